package cattura.utils.natives;

import cattura.utils.time.Time;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * Base for native members wrapping a struct or opaque type.
 * <p>
 *     When closing a member, {@link #close()} must be used to cleanly free the resource
 *     as multiple thread ops require busy waiting via {@link #awaitClose()}. Basically,
 *     if the member is busy and {@link #close()} is called, calls to {@link #close()} throw an
 *     {@link IllegalStateException} while calls to {@link #awaitClose()} will block until the
 *     thread can be freed and closed.
 * </p>
 *
 * @param <T> The type of the struct or opaque type
 */
public abstract class NativeWrapper<T> {
    public static final String NAME;
    public static final Logger LOGGER;
    static {
        NAME = NativeWrapper.class.getSimpleName();
        LOGGER = Logger.getLogger(NAME);
    }

    public static enum STATE {
        IDLE, BUSY, INVALID
    }

    /** @implNote  use compareAndSet when swapping between BUSY and IDLE */
    protected final AtomicReference<STATE> _state = new AtomicReference<>(STATE.INVALID);
    private final String _name;

    /**
     * The state starts INVALID, so a subclass must set it to IDLE once its native resource exists.
     * Until then reserveHandle throws, and close returns null without calling doClose.
     */
    public NativeWrapper(String name) {
        _name = name;
    }

    /**
     * Close the resource, then freeing any memory or native resources.
     * Called by {@link #close()} once the state has been set to {@link STATE#INVALID}.
     *
     * @return the result, if any, the client needs to perform
     */
    protected abstract T doClose();

    /**
     * Close the resource, freeing any native or malloc'd resources.
     * Once closed, a member is invalid and cannot be used again. To avoid
     * an accidentally freeing the resource, {@link NativeWrapper} first checks
     * if the resource is busy. If it is, the caller must use {@link #awaitClose()}
     * to wait until the resource is not busy.
     * <p>
     *     Once the thread state has been compareSwapped from {@link STATE#IDLE}
     *     to {@link STATE#INVALID}, the state enforces that the resource can no longer be
     *     edited. Therefore it is safe to call {@link #doClose()}.
     * </p>
     *
     * @return the result from {@link #doClose()}, or null if already closed
     *
     * @throws IllegalStateException if the state isn't {@link STATE#IDLE} and isn't {@link STATE#INVALID}
     */
    public T close() {
        // Only the thread whose swap succeeds runs doClose, so the resource is freed once. Later
        // calls return null.
        if (!_state.compareAndSet(STATE.IDLE, STATE.INVALID)) {
            // The state can change between the swap and this read. A wrapper that became IDLE in
            // between still throws here, and awaitClose retries.
            if (_state.get() == STATE.INVALID) {
                return null;
            } else {
                throw new IllegalStateException("Must wait for " + _name + " to not be busy before closing");
            }
        }
        return doClose();
    }
    /**
     * Closes the resource after waiting for it to be not busy (via {@link STATE#IDLE}). I.e.,
     * this triggers a busy wait until the resource can be freed. For further information
     * regarding this procedure, refer to {@link #close()}.
     */
    public T awaitClose() {
        // Polls every 100 ms and never returns while the wrapper stays BUSY.
        while (true) {
            try {
                return close();
            } catch (IllegalStateException ex) {
                Time.safeSleep(Duration.of(100L, ChronoUnit.MILLIS));
            }
        }
    }

    public STATE getState() {
        return _state.get();
    }

    protected void reserveHandle() {
        // Fails when BUSY or INVALID, so at most one operation holds the handle at a time. Each
        // success must be matched by releaseHandle, or close keeps throwing and awaitClose keeps
        // waiting.
        if (!_state.compareAndSet(STATE.IDLE, STATE.BUSY)) {
            throw new IllegalStateException(_name + " isn't available");
        }
    }
    protected void releaseHandle() {
        if (!_state.compareAndSet(STATE.BUSY, STATE.IDLE)) {
            throw new IllegalStateException(_name + " wasn't operating");
        }
    }

}
