/*
 * Checks the background countdown and the non-positive cases of safeSleep, timing both with the
 * Elapsed stopwatch.
 */
package cattura.utils.time;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TimeTest {

    @Test
    void countdownRunsOnceInTheBackgroundAfterTheDelay() throws Exception {
        BlockingQueue<Thread> ran = new LinkedBlockingQueue<>();
        Time.VO.Elapsed elapsed = new Time.VO.Elapsed();

        // The task hands back its own thread, which should differ from the test thread, arrive no
        // earlier than 100 ms, and arrive only once.
        Time.VO.Timeout.countdown(Duration.ofMillis(100), () -> ran.add(Thread.currentThread()));

        Thread runner = ran.poll(5, TimeUnit.SECONDS);
        assertTrue(elapsed.getElapsed(TimeUnit.MILLISECONDS) >= 100);
        assertNotSame(Thread.currentThread(), runner);
        // A second entry within 200 ms would mean the task ran twice.
        assertNull(ran.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    void safeSleepReturnsAtOnceForNonPositiveValues() {
        Time.VO.Elapsed elapsed = new Time.VO.Elapsed();
        Time.safeSleep(-5);
        Time.safeSleep(Duration.ofSeconds(-1));
        Time.safeSleep(0);
        // The one-second bound is loose; it fails only if one of these calls actually sleeps.
        assertTrue(elapsed.getElapsed(TimeUnit.MILLISECONDS) < 1000);
    }
}
