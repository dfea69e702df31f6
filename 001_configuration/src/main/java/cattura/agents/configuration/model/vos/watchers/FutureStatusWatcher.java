package cattura.agents.configuration.model.vos.watchers;

import com.google.common.util.concurrent.ListenableFuture;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Waits on a future and runs the overdue callback each time a whole timeout passes without the
 * future finishing, at most a given number of times. It returns once the future finishes, however
 * it finishes.
 */
public class FutureStatusWatcher implements Runnable {
    private static final Logger LOGGER = Logger.getLogger(FutureStatusWatcher.class.getName());

    private final ListenableFuture<?> _future;
    private final Duration _timeout;
    private final int _maxReports;
    private final Runnable _onOverdue;

    public FutureStatusWatcher(ListenableFuture<?> future, Duration timeout, int maxReports, Runnable onOverdue) {
        _future = future;
        _timeout = timeout;
        _maxReports = maxReports;
        _onOverdue = onOverdue;
    }

    @Override
    public void run() {
        for (int reports = 0; reports < _maxReports; reports++) {
            try {
                _future.get(_timeout.toMillis(), TimeUnit.MILLISECONDS);
                return;
            } catch (TimeoutException exception) {
                LOGGER.log(Level.WARNING, "Future still pending after {0}", _timeout);
                _onOverdue.run();
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception exception) {
                // Failed or cancelled: finished all the same.
                return;
            }
        }
    }
}
