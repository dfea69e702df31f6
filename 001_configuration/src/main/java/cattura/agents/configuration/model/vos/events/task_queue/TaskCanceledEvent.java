/*
 * Event of type OTHER reporting that a task was canceled. Its description is built from the task
 * title, and its data map holds only the task id under "taskId".
 */
package cattura.agents.configuration.model.vos.events.task_queue;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.task_queue.vos.Task;

import com.google.common.collect.ImmutableMap;

public class TaskCanceledEvent extends Event {
  private static final String DESCRIPTION_FORMAT = "Task \"%s\" was canceled.";

  private Task _task;

  public TaskCanceledEvent(final Task $task) {
    // The task must be non-null, because its title is read first. For example, a task titled
    // Encode gives: Task "Encode" was canceled.
    super(EventType.OTHER, String.format(DESCRIPTION_FORMAT, $task.getTitle()));
    _task = $task;

    setData(ImmutableMap.<String, Object>builder()
        .put("taskId", $task.getId())
        .build());
  }

  public Task getTask() {
    return _task;
  }
}
