/*
 * Checks that ProcessHelper runs a command with its arguments and environment, returns the output
 * and reports the process id. It also checks that a signal reaches a running process, with the
 * start and death callbacks firing around it.
 */
package cattura.utils.io;

import com.google.common.util.concurrent.SettableFuture;

import org.junit.jupiter.api.Test;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ProcessHelperTest {

    @Test
    void callReturnsTheOutputAndKnowsThePid() throws Exception {
        // The shell prints its own pid through $$ and then the greeting padded with spaces. The
        // expected output keeps the leading spaces but drops the trailing space and the final
        // newline.
        ProcessHelper shell = new ProcessHelper("sh").args("-c", "echo $$; echo \"  $GREETING \"").env("GREETING", "hello");

        String output = shell.call();

        assertEquals(shell.pid() + "\n  hello", output);
    }

    @Test
    void signalReachesTheRunningProcess() throws Exception {
        ProcessHelper sleep = new ProcessHelper("sleep").args("30");
        SettableFuture<Process> started = SettableFuture.create();
        SettableFuture<Process> died = SettableFuture.create();
        sleep.onStart(started::set).onDeath(died::set);
        Thread runner = new Thread(sleep);
        runner.start();
        // Waits for the start callback so that the signal goes to a live process.
        started.get(5, SECONDS);

        // TERM should end sleep long before its 30 seconds are up, firing the death callback.
        sleep.signal("TERM");

        assertFalse(died.get(5, SECONDS).isAlive());
        runner.join(5000);
    }
}
