/*
 * Checks the task queue's rules for ordering, failure, cancellation and blocking. A named task
 * logs its title when it runs and throws if its title starts with fail. It reports whether it can
 * run through a flag that the test can change between cycles. One test runs tasks through a named
 * queue that its container starts. The other drives a bare queue by calling its cycle directly.
 */
package cattura.task_queue.model;

import cattura.task_queue.vos.Task;

import com.google.common.util.concurrent.ListenableFuture;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TaskQueueTest {

    static class Named extends Task<String> {
        final List<String> _log;
        /**
         * Volatile so that a change made on the test thread is seen by whichever thread checks
         * canRun.
         */
        volatile boolean _runnable = true;

        Named(String $title, List<String> $log) {
            setTitle($title);
            _log = $log;
        }

        @Override
        public boolean canRun() {
            return _runnable;
        }

        @Override
        public String call() throws Exception {
            if (getTitle().startsWith("fail")) {
                throw new IllegalStateException(getTitle());
            }
            _log.add(getTitle());
            return getTitle();
        }
    }

    @Test
    void queuesRunTasksOldestFirstOnTheirRunner() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        // Created back to back, so only the clock's resolution keeps them apart and in order.
        Named first = new Named("b", log);
        Named second = new Named("a", log);
        // Created last and submitted first, so the expected results below follow creation order,
        // not submission order.
        Named third = new Named("fail", log);
        Queues queues = new Queues();
        queues.addQueue("maintenance", new TaskQueue());
        TaskQueue queue = queues.getQueue("maintenance").get();
        ListenableFuture<String> failed = queue.submit(third);
        ListenableFuture<String> last = queue.submit(second);
        ListenableFuture<String> result = queue.submit(first);
        BlockingQueue<Task> finished = new LinkedBlockingQueue<>();
        // The finish listener is added after the tasks are submitted but before startup, so it is
        // expected to see every task finish.
        queues.onTaskFinish(finished::add);

        queues.requestStartup();

        assertEquals("b", result.get(5, SECONDS));
        assertEquals("a", last.get(5, SECONDS));
        // A task that throws is expected to complete its future with an ExecutionException
        // wrapping the thrown exception, and it never reaches the log.
        ExecutionException error = assertThrows(ExecutionException.class, () -> failed.get(5, SECONDS));
        assertTrue(error.getCause() instanceof IllegalStateException);
        assertEquals(List.of("b", "a"), log);
        // Finish order matches creation order, and the failed task comes last.
        assertEquals(first, finished.poll(5, SECONDS));
        assertEquals(second, finished.poll(5, SECONDS));
        assertEquals(third, finished.poll(5, SECONDS));
    }

    @Test
    void cancelledAndBlockedTasksDoNotRun() {
        List<String> log = new CopyOnWriteArrayList<>();
        Named blocked = new Named("blocked", log);
        Named cancelled = new Named("cancelled", log);
        Named free = new Named("free", log);
        blocked._runnable = false;
        TaskQueue queue = new TaskQueue();
        queue.submit(blocked);
        ListenableFuture<String> cancelledResult = queue.submit(cancelled);
        queue.submit(free);

        // Cancelling is expected to succeed only once; a second cancel of the same task returns
        // false.
        assertTrue(queue.cancel(cancelled));
        assertFalse(queue.cancel(cancelled));
        // Over these cycles, only free should run: the blocked task stays queued because canRun is
        // false, and the cancelled one is skipped.
        queue.onCycle();
        queue.onCycle();

        assertEquals(List.of("free"), log);
        assertThrows(CancellationException.class, cancelledResult::get);
        // Only the blocked task should remain queued, and a task that was never submitted has no
        // result.
        assertEquals(List.of(blocked), queue.getQueuedTasks());
        assertFalse(queue.getResultOf(new Named("other", log)).isPresent());
        // Once it becomes runnable, the blocked task should run on the next cycle, after free in
        // the log.
        blocked._runnable = true;
        queue.onCycle();
        assertEquals(List.of("free", "blocked"), log);
    }
}
