/*
 * Wraps non-null data with a reference count that starts at 1 and calls onNoReferences() when
 * releases bring it to zero; subclasses override that hook to free the data. Atomic uses an
 * AtomicInteger and a CallOnce guard, and reports misuse to stderr with a stack dump. Synchronized
 * and GuavaMonitor guard a plain int with a lock or a fair Guava Monitor, and refuse to move a
 * count that has reached zero. noop does nothing in every method, returning 0, null or false.
 */
package cattura.utils.data_structures;

import com.google.common.util.concurrent.Monitor;

import java.util.concurrent.atomic.AtomicInteger;

public interface RefCounted<T> {
    public int decrement();
    public int increment();
    public T get();
    public int numbRefs();
    public boolean hasReferences();
    public void onNoReferences(T data);

    static RefCounted noop = new RefCounted() {
                                    @Override
                                    public int decrement() {
                                        return 0;
                                    }
                                    @Override
                                    public int increment() {
                                        return 0;
                                    }
                                    @Override
                                    public Object get() {
                                        return null;
                                    }
                                    @Override
                                    public int numbRefs() {
                                        return 0;
                                    }
                                    @Override
                                    public boolean hasReferences() {
                                        return false;
                                    }
                                    @Override
                                    public void onNoReferences(Object data) { }
                                };

    public static abstract class Abstract<T> implements RefCounted<T> {
        protected final T _data;

        public Abstract(T data) {
            if (data == null) {
                // Null data is rejected at construction, so get() never returns null for these
                // classes.
                throw new RuntimeException("Data cannot be null.");
            }
            _data = data;
        }

        @Override
        public final T get() {
            return _data;
        }

        @Override
        public final boolean hasReferences() {
            return numbRefs() > 0;
        }

        @Override
        public void onNoReferences(T data) { }
    }

    public static class Atomic<T> extends RefCounted.Abstract<T> {
        protected final AtomicInteger _numbRefs = new AtomicInteger(1);
        /**
         * Wrapping the hook in CallOnce.Runnables keeps it from running a second time if the count
         * later returns to zero.
         */
        private final CallOnce.Runnables _onNoReferencesMethod = new CallOnce.Runnables(() -> onNoReferences(get()));

        public Atomic(T data) {
            super(data);
        }

        @Override
        public int decrement() {
            int numbRef = _numbRefs.decrementAndGet();
            // Only the decrement that moves the count from 1 to 0 sees zero, so a single thread
            // runs the hook; reaching zero again after an earlier release is reported, and the
            // hook is skipped.
            if (numbRef == 0) {
                if (_onNoReferencesMethod.hasBeenCalled()) {
                    System.err.println("\n\n\n\nREFCOUNTING ERROR!!! decrement() resulting in 0 count, but \"no references\" callback already run. Call stack:\n");
                    Thread.dumpStack();
                    return numbRef;
                }
                _onNoReferencesMethod.call();
            } else if (numbRef < 0) {
                System.err.println("\n\n\n\nREFCOUNTING ERROR!!! decrement() resulting in < 0 count. Call stack:\n");
                Thread.dumpStack();
            }

            return numbRef;
        }

        @Override
        public int increment() {
            int numbRef = _numbRefs.incrementAndGet();
            // A result of 1 means the count was 0 before, so the object had already been released;
            // this is reported, but the count is still increased.
            if (numbRef == 1) {
                System.err.println("\n\n\n\nREFCOUNTING ERROR!!! increment() on object with 0 count. Call stack:\n");
                Thread.dumpStack();
            }
            return numbRef;
        }

        @Override
        public int numbRefs() {
            return _numbRefs.get();
        }
    }

    public static class Synchronized<T> extends RefCounted.Abstract<T> {
        protected int _numbRefs = 1;
        protected final Object LOCK = new Object();

        public Synchronized(T data) {
            super(data);
        }

        @Override
        public int decrement() {
            synchronized (LOCK) {
                // Once the count is zero it stays there: further decrement() and increment() calls
                // return 0 and change nothing.
                if (!hasReferences()) {
                    return 0;
                }

                if (--_numbRefs > 0) {
                    return _numbRefs;
                }
            }
            // The hook runs after the lock is released, so it does not hold LOCK while freeing the
            // data; only the caller whose decrement reached zero gets here.
            onNoReferences(get());
            return _numbRefs;
        }

        @Override
        public int increment() {
            synchronized (LOCK) {
                if (!hasReferences()) {
                    return 0;
                }
                return ++_numbRefs;
            }
        }

        @Override
        public int numbRefs() {
            synchronized (LOCK) {
                return _numbRefs;
            }
        }
    }

    public static class GuavaMonitor<T> extends RefCounted.Abstract<T> {
        protected int _numbRefs = 1;
        /**
         * Created with fairness set to true, so waiting threads enter in arrival order.
         */
        private final Monitor _lock = new Monitor(true);

        public GuavaMonitor(T data) {
            super(data);
        }

        @Override
        public int decrement() {
            _lock.enter();
            try {
                // Follows the same rule as Synchronized, where zero is final; the finally block
                // leaves the monitor on every path, including the early returns.
                if (_numbRefs <= 0) {
                    return 0;
                }
                if (--_numbRefs > 0) {
                    return _numbRefs;
                }
            } finally {
                _lock.leave();
            }
            onNoReferences(get());
            return _numbRefs;
        }

        @Override
        public int increment() {
            _lock.enter();
            try {
                if (_numbRefs <= 0) {
                    return 0;
                }
                return ++_numbRefs;
            } finally {
                _lock.leave();
            }
        }

        @Override
        public int numbRefs() {
            _lock.enter();
            try {
                return _numbRefs;
            } finally {
                _lock.leave();
            }
        }
    }
}
