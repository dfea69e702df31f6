/*
 * Base for queued work: a subclass supplies call, and each instance gets a random UUID id and a
 * creation time stamped at construction. Task queues order their sets by compareTo, so older tasks
 * run first. Lombok equality ignores progress and its listeners, so progress updates leave equals
 * and hashCode unchanged.
 */
package cattura.task_queue.vos;

import cattura.task_queue.impl.NanoClock;

import com.google.common.collect.Sets;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.time.Clock;
import java.time.ZonedDateTime;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

@ToString
@EqualsAndHashCode(exclude = {"_progress", "_progressCallbacks"})
public abstract class Task<V> implements Callable<V>, Comparable<Task>
{
    private static final Clock CLOCK = new NanoClock();

    @Getter @Setter
    private String                          _title;
    @Getter @Setter
    private String                          _description;
    @Getter @Setter
    private String                          _id                = UUID.randomUUID().toString();
    @Getter
    private Progress                        _progress;
    @Getter @Setter
    private ZonedDateTime                   _creationDate      = ZonedDateTime.now(CLOCK);
    private final Set<Consumer<Progress>>   _progressCallbacks = Sets.newCopyOnWriteArraySet();

    // Returning false keeps the task queued; the queue asks again each cycle.
    public boolean canRun()
    {
        return true;
    }

    public void onProgressUpdate(final Consumer<Progress> $callback)
    {
        _progressCallbacks.add($callback);
    }

    // Callbacks run on whichever thread calls this, normally the one running call.
    protected void updateProgress(final Progress $progress)
    {
        _progress = $progress;

        _progressCallbacks.forEach($callback -> $callback.accept($progress));
    }

    @Override
    public int compareTo(final Task $other)
    {
        int comparison = _creationDate.compareTo($other.getCreationDate());
        if (comparison != 0)
        {
            return comparison;
        }

        // A null title on either side skips this step. For example, two tasks with the same
        // creation time and title fall back to hashCode, and equal hash codes give 0, so a sorted
        // set keeps only one.
        if (_title != null && $other.getTitle() != null)
        {
            comparison = _title.compareTo($other.getTitle());
            if (comparison != 0)
            {
                return comparison;
            }
        }

        return Integer.compare(hashCode(), $other.hashCode());
    }
}
