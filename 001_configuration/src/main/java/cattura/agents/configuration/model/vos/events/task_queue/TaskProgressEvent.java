/*
 * Internal user-interface event of type OTHER_INTERNAL reporting a task's progress. The
 * constructor builds a percentage description and a data map holding the task id and a JSON-shaped
 * copy of the Progress. The original Task and Progress objects stay available through the getters.
 */
package cattura.agents.configuration.model.vos.events.task_queue;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.task_queue.vos.Progress;
import cattura.task_queue.vos.Task;
import cattura.utils.parsing.JSON;

import com.google.common.collect.ImmutableMap;

@Internal(userInterfaceEvent = true)
public class TaskProgressEvent extends Event {
  private static final String DESCRIPTION_FORMAT = "Progress of task \"%s\" is %d";

  private Task _task;
  private Progress _progress;

  public TaskProgressEvent(final Task $task, final Progress $progress) {
    // The progress fraction is scaled to a percentage and truncated by the int cast. For example,
    // 0.457 becomes 45.7 and is shown as 45, giving: Progress of task "Encode" is 45.
    super(EventType.OTHER_INTERNAL, String.format(DESCRIPTION_FORMAT, $task.getTitle(), (int) ($progress.getProgress() * 100.0)));
    _task = $task;
    _progress = $progress;

    // Round-trip through JSON so the progress is stored as plain maps/lists
    setData(ImmutableMap.<String, Object>builder()
        .put("taskId", $task.getId())
        .put("progress", JSON.JSON_2.parse(JSON.JSON_2.stringify($progress).getOrRethrow()).getOrRethrow())
        .build());
  }

  public Progress getProgress() {
    return _progress;
  }

  public Task getTask() {
    return _task;
  }
}
