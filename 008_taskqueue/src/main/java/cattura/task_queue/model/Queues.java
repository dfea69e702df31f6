/*
 * Keeps named task queues, each paired with its own runner, and spreads lookups, cancellation and
 * startup across all of them. Start and finish callbacks registered here are relayed from every
 * added queue, because each queue is wired to iterate the shared callback sets when its event
 * fires, so callbacks added later still fire. A queue added after requestStartup is started at
 * once; before that, runners wait for requestStartup. Each search returns the first queue's hit in
 * the concurrent map's iteration order, which is not the order of addition.
 */
package cattura.task_queue.model;

import cattura.task_queue.vos.Task;
import cattura.utils.concurrent.vos.Runner;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;

import lombok.Data;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

public class Queues
{
    /**
     * Pairs a queue with the runner that drives it, so lookups can reach the queue and
     * requestStartup can reach the runner.
     */
    @Data
    private static class VO
    {
        private final TaskQueue _queue;
        private final Runner    _runner;

        @ConstructorProperties({"queue", "runner"})
        public VO(final TaskQueue queue, final Runner runner)
        {
            _queue = queue;
            _runner = runner;
        }
    }

    /**
     * Volatile so that addQueue on another thread sees a startup request; nothing here resets it
     * to false.
     */
    private volatile boolean                       _started;
    /**
     * A concurrent map lets queues be added while other threads iterate it; adding an existing
     * name replaces its earlier pair.
     */
    private          Map<String, VO>               _queues              = Maps.newConcurrentMap();
    /**
     * Copy-on-write sets let callbacks be added while a queue thread iterates them; adding the
     * same consumer twice keeps one entry.
     */
    private          Set<Consumer<Task>>           _taskStartCallbacks  = Sets.newCopyOnWriteArraySet();
    private          Set<Consumer<Task>>           _taskFinishCallbacks = Sets.newCopyOnWriteArraySet();

    public void addQueue(final String $name, final TaskQueue $queue)
    {
        // The relay lambdas read the callback sets when each event fires, not now, so callbacks
        // registered after this call are included.
        attachCallbacks($queue);

        final Runner runner = new Runner.Atomic("Queue \"" + $name + "\"", true);

        final VO vo = new VO($queue, runner);

        // The queue is a Runner.Listener, and this runner is the only one it is registered with
        // here.
        runner.register($queue);

        _queues.put($name, vo);

        // requestStartup only reaches runners already in the map, so a queue added afterwards has
        // to start itself here.
        if (_started)
        {
            runner.requestStartup();
        }
    }

    public Optional<TaskQueue> getQueue(final String $name)
    {
        final VO vo = _queues.get($name);
        if (vo == null)
        {
            return Optional.empty();
        }

        return Optional.of(vo.getQueue());
    }

    public List<Task> getRunningTasks()
    {
        // The TreeSet merges tasks from all queues into Task.compareTo order (creation date, then
        // title, then hash code), and keeps only one of any two that compare equal.
        final Set<Task> tasks = Sets.newTreeSet();
        for (final Map.Entry<String, VO> entry : _queues.entrySet())
        {
            entry.getValue().getQueue().getRunningTask().ifPresent($task -> tasks.add($task));
        }

        return ImmutableList.copyOf(tasks);
    }

    public List<Task> getQueuedTasks()
    {
        final Set<Task> tasks = Sets.newTreeSet();
        for (final Map.Entry<String, VO> entry : _queues.entrySet())
        {
            tasks.addAll(entry.getValue().getQueue().getQueuedTasks());
        }

        return ImmutableList.copyOf(tasks);
    }

    /**
     * Returns the first hit, so if several queues hold a task with this id, which one is returned
     * depends on map order.
     */
    public Optional<Task> getTaskById(final String $id)
    {
        for (final Map.Entry<String, VO> entry : _queues.entrySet())
        {
            final Optional<Task> result = entry.getValue().getQueue().getTaskById($id);
            if (result.isPresent())
            {
                return result;
            }
        }

        return Optional.empty();
    }

    /**
     * Stops at the first queue that reports a cancel, so a task is cancelled in at most one queue.
     */
    public boolean cancel(final Task $task)
    {
        for (final Map.Entry<String, VO> entry : _queues.entrySet())
        {
            if (entry.getValue().getQueue().cancel($task))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * A queue returns empty when it neither holds the task nor has a result entry for its id, so
     * the search continues to the next queue.
     */
    public <V> Optional<ListenableFuture<V>> getResultOf(final Task<V> $task)
    {
        for (final Map.Entry<String, VO> entry : _queues.entrySet())
        {
            final Optional<ListenableFuture<V>> result = entry.getValue().getQueue().getResultOf($task);
            if (result.isPresent())
            {
                return result;
            }
        }

        return Optional.empty();
    }

    public void requestStartup()
    {
        // Set before the loop, so a queue put into the map after the loop passes its slot still
        // starts through addQueue's check.
        _started = true;

        for (final Map.Entry<String, VO> entry : _queues.entrySet())
        {
            entry.getValue().getRunner().requestStartup();
        }
    }

    public void onTaskStart(final Consumer<Task> $callback)
    {
        _taskStartCallbacks.add($callback);
    }

    public void onTaskFinish(final Consumer<Task> $callback)
    {
        _taskFinishCallbacks.add($callback);
    }

    /**
     * Registers one relay per event on the queue; each relay fans the task out to every callback
     * currently in the matching set.
     */
    private void attachCallbacks(final TaskQueue $queue)
    {
        $queue.onTaskStart($task -> _taskStartCallbacks.forEach($callback -> $callback.accept($task)));
        $queue.onTaskFinish($task -> _taskFinishCallbacks.forEach($callback -> $callback.accept($task)));
    }
}
