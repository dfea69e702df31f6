/*
 * Checks a runner's lifecycle transitions and the listener callbacks that each one fires. A
 * recording listener queues event names, and next skips cycle entries so a test can wait for the
 * next state change while cycles keep arriving. The tests cover a full start, halt, resume,
 * shutdown and restart. They also cover a shutdown that races a fresh startup, and a repeated
 * startup while a cycle is blocked.
 */
package cattura.utils.concurrent.vos;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RunnerTest {

    static class Recorder implements Runner.Listener {
        final BlockingQueue<String> _events = new LinkedBlockingQueue<>();

        @Override public void onCycle() { _events.add("cycle"); }
        @Override public void onStart() { _events.add("start"); }
        @Override public void onHalt() { _events.add("halt"); }
        @Override public void onResume() { _events.add("resume"); }
        @Override public void onShutdown() { _events.add("shutdown"); }

        /** Skips cycles up to the next other event. */
        String next() throws InterruptedException {
            String event;
            do {
                event = _events.poll(5, SECONDS);
            } while ("cycle".equals(event));
            return event;
        }
    }

    @Test
    void startsPausesResumesStopsAndStartsAgain() throws Exception {
        Recorder recorder = new Recorder();
        Runner runner = new Runner.Atomic("test runner", true);
        // Wrapped in CycleEvery with 5 ms, so cycle events keep arriving while the runner is
        // started.
        runner.register(new Runner.Listener.CycleEvery(recorder, Duration.ofMillis(5)));

        assertTrue(runner.requestStartup());
        assertEquals("start", recorder._events.poll(5, SECONDS));
        assertEquals("cycle", recorder._events.poll(5, SECONDS));

        // A second halt request, made while the first still holds, is expected to return false.
        assertTrue(runner.requestHalt());
        assertFalse(runner.requestHalt());
        assertEquals("halt", recorder.next());
        assertEquals(Runner.Listener.STATE.PAUSED, runner.state());
        // Cleared after the halt, so any cycle arriving in the next 100 ms would show that the
        // pause did not hold.
        recorder._events.clear();
        assertNull(recorder._events.poll(100, MILLISECONDS));

        assertTrue(runner.requestResume());
        assertEquals("resume", recorder._events.poll(5, SECONDS));
        assertEquals("cycle", recorder._events.poll(5, SECONDS));

        // Cycles may still be queued before the shutdown event, so next skips them.
        assertTrue(runner.requestShutdown());
        assertEquals("shutdown", recorder.next());
        runner.join(5000);
        assertFalse(runner.isAliveAndUsable());
        assertEquals(Runner.Listener.STATE.IDLE, runner.state());

        // A runner that has been shut down and joined is expected to start again on the same
        // instance.
        runner.requestStartup();
        assertEquals("start", recorder._events.poll(5, SECONDS));
        runner.requestShutdown();
        runner.join(5000);
    }

    @Test
    void shutdownRightAfterStartupStopsTheRunner() throws Exception {
        // The thread may not have entered run yet when the shutdown comes; a few rounds make that
        // likely at least once.
        for (int i = 0; i < 20; i++) {
            Runner runner = new Runner.Atomic("test runner " + i, true);
            runner.register(new Runner.Listener.CycleEvery(new Recorder(), Duration.ofMillis(5)));
            runner.requestStartup();
            // Shutdown must succeed even if it comes before the thread enters run, and the runner
            // must end within the join.
            assertTrue(runner.requestShutdown());
            runner.join(5000);
            assertFalse(runner.isAliveAndUsable());
        }
    }

    @Test
    void startupWhileTheCycleWaitsKeepsItsOneThread() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // onCycle blocks on the latch, which holds the runner thread inside its first cycle.
        Recorder recorder = new Recorder() {
            @Override public void onCycle() {
                super.onCycle();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        Runner runner = new Runner.Atomic("test runner", true);
        runner.register(recorder);
        runner.requestStartup();
        assertEquals("start", recorder._events.poll(5, SECONDS));
        assertEquals("cycle", recorder._events.poll(5, SECONDS));
        // Waits until the runner thread is parked in the latch wait, so the second startup surely
        // arrives mid-cycle.
        while (runner.threadState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }

        // A startup while the runner is running is expected to add no start event and no second
        // cycling thread, so nothing should appear for 200 ms.
        runner.requestStartup();
        assertNull(recorder._events.poll(200, MILLISECONDS));

        // Shutdown is requested before the latch is released, so the blocked cycle returns into a
        // runner that is already shutting down.
        runner.requestShutdown();
        release.countDown();
        assertEquals("shutdown", recorder.next());
    }
}
