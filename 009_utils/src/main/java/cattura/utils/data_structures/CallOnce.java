/*
 * Wrappers that let a Runnable, Callable or Consumer run at most once until invalidate() re-arms
 * them, each guarded by an AtomicBoolean flag that hasBeenCalled() reports.
 */
package cattura.utils.data_structures;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An implementation of the command pattern.
 */
public interface CallOnce<T> {
    T call();

    boolean hasBeenCalled();
    void invalidate();

    static public final class Runnables implements CallOnce<Void>, Runnable {
        private java.lang.Runnable _runnable;
        private AtomicBoolean _hasBeenCalled = new AtomicBoolean(false);

        public Runnables(java.lang.Runnable runnable) {
            _runnable = runnable;
        }

        @Override
        public Void call() {
            // compareAndSet lets exactly one caller win the race; the flag is set before the
            // runnable runs, so it stays set even if the runnable throws.
            if (_hasBeenCalled.compareAndSet(false, true)) {
                _runnable.run();
            }
            return null;
        }

        @Override
        public void invalidate() {
            // Re-arms the wrapper so the next call() runs the wrapped code again.
            _hasBeenCalled.set(false);
        }

        @Override
        public boolean hasBeenCalled() {
            return _hasBeenCalled.get();
        }

        @Override
        public void run() {
            call();
        }
    }

    static public final class Callables<T> implements CallOnce<T>, Callable<T> {
        private Callable<T> _callable;
        /**
         * Holds the last computed result, which every call after the first returns until
         * invalidate().
         */
        private T _result;
        private AtomicBoolean _hasBeenCalled = new AtomicBoolean(false);
        private final Object LOCK = new Object();

        public Callables(Callable<T> callable) {
            _callable = callable;
        }

        @Override
        public T call() {
            // The lock makes concurrent callers wait for the first computation, so none returns
            // before _result is assigned.
            synchronized (LOCK) {
                if (_hasBeenCalled.compareAndSet(false, true)) {
                    try {
                        _result = _callable.call();
                    }
                    catch (Exception ex) {
                        // Checked exceptions are wrapped; the flag stays set, so later calls
                        // return the stored result without calling again.
                        throw new RuntimeException(ex);
                    }
                }
                return _result;
            }
        }

        @Override
        public void invalidate() {
            _hasBeenCalled.set(false);
        }

        @Override
        public boolean hasBeenCalled() {
            return _hasBeenCalled.get();
        }
    }

    static public final class Consumer<T> implements CallOnce<Void>, java.util.function.Consumer<T> {
        private java.util.function.Consumer<T> _callback;
        private AtomicBoolean _hasBeenCalled = new AtomicBoolean(false);

        public Consumer(java.util.function.Consumer<T> callback) {
            _callback = callback;
        }

        @Override
        public Void call() {
            // Passes null as the argument, since call() has none to supply.
            this.accept(null);
            return null;
        }

        @Override
        public void invalidate() {
            _hasBeenCalled.set(false);
        }

        @Override
        public boolean hasBeenCalled() {
            return _hasBeenCalled.get();
        }

        public void run() {
            call();
        }

        @Override
        public void accept(T value) {
            // Only the first accept() reaches the callback; later values are dropped until
            // invalidate().
            if (_hasBeenCalled.compareAndSet(false, true)) {
                _callback.accept(value);
            }
        }
    }
}
