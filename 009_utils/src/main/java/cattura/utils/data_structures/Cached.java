/*
 * Lazily computed values that can be read, dropped and replaced, with two storage styles behind
 * one interface. Default keeps the value strongly through a memoizing Guava supplier, and
 * invalidate() swaps that supplier for a fresh one. Soft holds the value through a SoftReference
 * and loads it under a lock, so the garbage collector may drop it and the next get() loads it
 * again. Both expose a loading flag set around the supplier call, and Abstract builds its
 * conditional callbacks on isLoaded() and isLoading(). clear() is routed to invalidate(), so
 * clearing never runs the supplier.
 */
package cattura.utils.data_structures;

import cattura.utils.interfaces.IClearable;

import com.google.common.base.Suppliers;

import java.lang.ref.SoftReference;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

public interface Cached<TYPE> extends Supplier<TYPE>, IClearable {
    void invalidate();

    void set(TYPE value);

    @Override
    default void clear() {
        invalidate();
    }

    public static abstract class Abstract<TYPE> implements Cached<TYPE> {
        public abstract boolean isLoaded();

        public abstract boolean isLoading();

        public void ifLoadedThen(Consumer<TYPE> callback) {
            if (!isLoaded()) {
                return;
            }

            callback.accept(get());
        }

        /**
         * Also accepts a load in progress; in that case get() may wait for the running load to
         * finish before the callback receives its value.
         */
        public void ifLoadingOrLoadedThen(Consumer<TYPE> callback) {
            if ((!isLoaded()) && (!isLoading())) {
                return;
            }

            callback.accept(get());
        }
    }

    public static class Default<TYPE> extends Abstract<TYPE> {
        private Supplier<TYPE> _originalSupplier;
        private volatile boolean _isLoading = false;
        private volatile boolean _isLoaded = false;
        private Supplier<TYPE> _memoizedSupplier;

        /**
         * The constructor must call invalidate(), because that is where the first memoized
         * supplier is created.
         */
        protected Default(Supplier<TYPE> supplier) {
            _originalSupplier = supplier;
            invalidate();
        }

        @Override
        public void invalidate() {
            // Each call builds a new memoizing wrapper, so after get() returns v1, invalidate()
            // makes the next get() run the original supplier again and return v2.
            _memoizedSupplier = Suppliers.memoize(
                    () -> {
                        _isLoading = true;
                        TYPE value = _originalSupplier.get();
                        _isLoaded = true;
                        _isLoading = false;
                        return value;
                    });
            _isLoading = false;
            _isLoaded = false;
        }

        @Override
        public TYPE get() {
            return _memoizedSupplier.get();
        }

        @Override
        public void set(TYPE value) {
            // A fixed-instance supplier replaces the memoized one, so the original supplier is not
            // called again until the next invalidate().
            _memoizedSupplier = Suppliers.ofInstance(value);
            _isLoaded = true;
            _isLoading = false;
        }

        @Override
        public boolean isLoaded() {
            return _isLoaded;
        }

        @Override
        public boolean isLoading() {
            return _isLoading;
        }

        public static <TYPE> Cached<TYPE> make(Supplier<TYPE> supplier) {
            return new Default<>(supplier);
        }
    }

    public static class Soft<TYPE> extends Abstract<TYPE> {
        private final Object _lock = new Object();
        private final Supplier<TYPE> _supplier;
        /**
         * The value is wrapped in an Optional so a loaded null (an empty Optional) is told apart
         * from not loaded or collected (a null referent), which is also the starting state.
         */
        private volatile java.lang.ref.SoftReference<Optional<TYPE>> _reference = new java.lang.ref.SoftReference<>(null);
        private volatile boolean _isLoading = false;

        protected Soft(Supplier<TYPE> supplier) {
            _supplier = supplier;
            invalidate();
        }

        @Override
        public void invalidate() {
            synchronized (_lock) {
                _reference.clear();
            }
        }

        @Override
        public boolean isLoaded() {
            return _reference.get() != null;
        }

        @Override
        public boolean isLoading() {
            return _isLoading;
        }

        @Override
        public void set(TYPE value) {
            _reference = new java.lang.ref.SoftReference<>(Optional.ofNullable(value));
            _isLoading = false;
        }

        @Override
        public TYPE get() {
            synchronized (_lock) {
                Optional<TYPE> value = _reference.get();
                if (value != null) {
                    return value.orElse(null);
                }

                return load();
            }
        }

        @Override
        public void ifLoadedThen(Consumer<TYPE> callback) {
            // Reads the reference once and never calls get(), so a collected value just skips the
            // callback instead of starting a load.
            Optional<TYPE> value = _reference.get();
            if (value != null) {
                callback.accept(value.orElse(null));
            }
        }

        protected TYPE load() {
            _isLoading = true;
            TYPE value = _supplier.get();
            this.set(value);
            return value;
        }

        public static <TYPE> Cached<TYPE> make(Supplier<TYPE> supplier) {
            return new Soft<>(supplier);
        }
    }
}
