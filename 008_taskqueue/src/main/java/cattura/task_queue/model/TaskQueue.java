/*
 * A single-threaded work queue: pending tasks sit in a set ordered by Task.compareTo, and each
 * onCycle takes the first runnable one, runs it on the calling thread and stores its outcome in a
 * future keyed by task id. Futures are created on first lookup, so submit, getResultOf and the run
 * loop all share one future per id, whichever asks first. The pending set also serves as the lock
 * that orders cancel against the end of a run. Start and finish callbacks run on the worker thread
 * around each task.
 */
package cattura.task_queue.model;

import cattura.task_queue.vos.Task;
import cattura.utils.concurrent.vos.Runner;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

public class TaskQueue implements Runner.Listener
{
    /**
     * Oldest task first, by Task.compareTo; a task comparing equal to one already queued is not
     * added.
     */
    private final Set<Task>                                     _queue               = Sets.newTreeSet();
    /**
     * Written by the worker thread and cleared by cancel, read without the lock by getRunningTask,
     * hence volatile.
     */
    private       volatile Task                                 _currentTask;
    /**
     * Set in onStart; cancel interrupts this thread to stop a running task, so onStart and onCycle
     * must be called on the same thread.
     */
    private       volatile Thread                               _thisThread;
    private       Set<Consumer<Task>>                           _taskStartCallbacks  = Sets.newCopyOnWriteArraySet();
    private       Set<Consumer<Task>>                           _taskFinishCallbacks = Sets.newCopyOnWriteArraySet();
    /**
     * Raw future type so tasks of any result type share one cache; getUnchecked creates the future
     * the first time an id is asked for.
     */
    private final LoadingCache<String, SettableFuture>          _results             = CacheBuilder.newBuilder().build(new CacheLoader<String, SettableFuture>()
                                                                                     {
                                                                                         @Override
                                                                                         public SettableFuture load(final String $taskId) throws Exception
                                                                                         {
                                                                                             return SettableFuture.create();
                                                                                         }
                                                                                     });

    public TaskQueue()
    {
        this(Collections.EMPTY_LIST);
    }

    public TaskQueue(final Collection<Task> $initialTasks)
    {
        // Initial tasks get no future yet; one is made when onCycle runs them or a caller first
        // asks for their id.
        _queue.addAll($initialTasks);
    }

    @Override
    public void onStart()
    {
        _thisThread = Thread.currentThread();
    }

    @Override
    public void onHalt()
    {

    }

    @Override
    public void onResume()
    {

    }

    @Override
    public void onCycle()
    {
        getNextTask().ifPresent($task ->
        {
            // Set before the start callbacks so getRunningTask and getTaskById already report this
            // task while they run.
            _currentTask = $task;

            _taskStartCallbacks.forEach($callback -> $callback.accept($task));

            // The same future submit returned for this id, or a new one if the task came in
            // through the constructor.
            final SettableFuture result = _results.getUnchecked($task.getId());

            try
            {
                // If cancel has already cancelled this future, set and setException have no effect
                // and the cancelled state stays.
                result.set($task.call());
            }
            catch (final Exception $exception)
            {
                result.setException($exception);
            }

            _taskFinishCallbacks.forEach($callback -> $callback.accept($task));

            // Clearing under the lock that cancel holds means cancel sees either this task still
            // running or it already cleared, never an interrupt aimed at the next task.
            synchronized (_queue)
            {
                _currentTask = null;

                // A cancel that arrived after the task returned must not leave its interrupt for later work.
                if (result.isCancelled())
                {
                    Thread.interrupted();
                }
            }
        });
    }

    @Override
    public void onShutdown()
    {

    }

    public Optional<Task> getRunningTask()
    {
        return Optional.ofNullable(_currentTask);
    }

    /**
     * Snapshot copy in queue order; the running task has left the set and is not included.
     */
    public List<Task> getQueuedTasks()
    {
        synchronized (_queue)
        {
            final ImmutableList.Builder<Task> tasks = ImmutableList.builder();

            tasks.addAll(_queue);

            return tasks.build();
        }
    }

    public Optional<Task> getTaskById(final String $id)
    {
        synchronized (_queue)
        {
            // The running task is checked before the pending ones.
            if (_currentTask != null && Objects.equals(_currentTask.getId(), $id))
            {
                return Optional.of(_currentTask);
            }

            return _queue.stream()
                         .filter($task -> Objects.equals($task.getId(), $id))
                         .findFirst();
        }
    }

    /**
     * A task comparing equal to a queued one is not re-added, but the future is still fetched by
     * id, so tasks sharing an id share one future.
     */
    public <V> ListenableFuture<V> submit(final Task<V> $task)
    {
        synchronized (_queue)
        {
            _queue.add($task);
        }

        return _results.getUnchecked($task.getId());
    }

    /**
     * A pending task is removed and its future cancelled, so it never runs; the running task is
     * interrupted and its future cancelled, so its later result is dropped; a finished or unknown
     * task gives false.
     */
    public boolean cancel(final Task $task)
    {
        synchronized (_queue)
        {
            if (_queue.contains($task))
            {
                _queue.remove($task);

                _results.getUnchecked($task.getId())
                        .cancel(true);

                return true;
            }

            // Identity comparison: only the exact instance being run matches, not an equal copy.
            if ($task == _currentTask)
            {
                _thisThread.interrupt();

                _currentTask = null;

                _results.getUnchecked($task.getId())
                        .cancel(true);

                return true;
            }
        }

        return false;
    }

    public <V> Optional<ListenableFuture<V>> getResultOf(final Task<V> $task)
    {
        synchronized (_queue)
        {
            // Finished tasks keep their cache entry, so their futures stay reachable here after
            // they leave the queue.
            if (!_queue.contains($task) && !_results.asMap().containsKey($task.getId()))
            {
                return Optional.empty();
            }

            return Optional.of(_results.getUnchecked($task.getId()));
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
     * Hook for subclasses to hold a task back; by default the task decides.
     */
    protected boolean canRun(final Task $task)
    {
        return $task.canRun();
    }

    private Optional<Task> getNextTask()
    {
        synchronized (_queue)
        {
            // takes the first queued task that is allowed to run
            for (Task task : _queue)
            {
                if (canRun(task))
                {
                    // Removing and returning at once ends the iteration, so the set is never
                    // changed mid-loop; tasks that cannot run stay queued and are tried again next
                    // cycle without blocking later ones.
                    _queue.remove(task);

                    return Optional.of(task);
                }
            }
        }

        return Optional.empty();
    }
}
