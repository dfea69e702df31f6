/*
 * Carries a result value, a Throwable and a message together; both value and error may be set at
 * once, and hasValue() and hasError() only test each for null. Callers build it through the make()
 * factories and read it with or(), getOrRethrow(), asOptional() or the if callbacks. They can also
 * chain it with map() and flatMap(), which turn a mapper exception into a new error-holding Either
 * instead of throwing. log() and rethrow() report the error when one exists.
 */
package cattura.utils.data_structures;

import cattura.utils.interfaces.function.CheckedFunction;
import cattura.utils.validators.Validate;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Either<V> {
    private String _message = "";
    private V _val;
    private Throwable _throwable;

    public Either() {
    }

    public Either(V val) {
        this.setVal(val);
    }

    public Either(Throwable ex) {
        this.setException(ex);
    }

    public Either(String message, Throwable ex) {
        this.setMessage(message);
        this.setException(ex);
    }

    public Either(String message, Throwable ex, V val) {
        this.setMessage(message);
        this.setException(ex);
        this.setVal(val);
    }

    public static <T> Either<T> make(T t) {
        return new Either<>(t);
    }

    public static <T> Either<T> make(Throwable ex) {
        return new Either<>(ex);
    }

    public static <T> Either<T> make(String message, Throwable ex) {
        return new Either<>(message, ex);
    }

    public static <T> Either<T> make(String message, Throwable ex, T t) {
        return new Either<>( message, ex, t);
    }

    public static <T> Either<T> fromOptional(Optional<T> optional) {
        // An empty Optional gives an Either with neither value nor error.
        return make(optional.orElse(null));
    }

    // Return either this._val if (this._val != null) or "val"
    public final V or(V val) {
        return hasValue() ? _val : val;
    }

    /**
     * An error wins over a value: if both are set, this throws a RuntimeException wrapping the
     * Throwable, and the value is not returned.
     */
    public final V getOrRethrow() {
        if (hasError()) {
            throw new RuntimeException(_throwable);
        }

        return _val;
    }

    /**
     * Returns false when there is no error; it never returns true, because with an error it
     * throws.
     */
    public final boolean rethrow() {
        if (!hasError()) {
            return false;
        }
        throw new RuntimeException(_throwable);
    }

    public final boolean log(Logger logger) {
        return log(_message, logger);
    }

    public final boolean log(String customMessage, Logger logger) {
        return log(customMessage, logger, Level.WARNING);
    }

    /**
     * Returns true only when an error exists, the logger and level are non-null and the level is
     * loggable; the Throwable is passed so its stack trace is logged.
     */
    public final boolean log(String customMessage, Logger logger, Level level) {
        if (!hasError()) {
            return false;
        }
        if (logger == null || level == null || !logger.isLoggable(level)) {
            return false;
        }
        logger.log(level, customMessage, _throwable);
        return true;
    }

    public final V getVal() {
        return _val;
    }

    public final void setVal(V val) {
        this._val = val;
    }

    public final Throwable getException() {
        return _throwable;
    }

    public final void setException(Throwable throwable) {
        this._throwable = throwable;
    }

    public final String getMessage() {
        return _message;
    }

    public final void setMessage(String message) {
        this._message = (message == null) ? "" : message;
    }

    public final void appendMessage(String message) {
        if (!Validate.isValid(message)) {
            return;
        }
        // Joins with " and ", e.g. a message "a" followed by appendMessage("b") gives "a and b".
        _message = Joiner.on(" and ").join(_message, message);
    }

    public final boolean hasError() {
        return _throwable != null;
    }

    public final boolean hasValue() {
        return _val != null;
    }

    public Set<V> asSet() {
        if (!hasValue()) {
            return Collections.EMPTY_SET;
        }

        return ImmutableSet.of(_val);
    }

    public Optional<V> asOptional() {
        return hasValue() ? Optional.ofNullable(_val) : Optional.empty();
    }

    public void ifPresent(Consumer<V> callback) {
        if (!hasValue()) {
            return;
        }
        callback.accept(_val);
    }

    public void ifError(Consumer<Throwable> callback) {
        if (!hasError()) {
            return;
        }
        callback.accept(_throwable);
    }

    public <U> Either<U> map(Function<? super V, ? extends U> mapper) {
        try {
            // The mapper runs only on a non-null value; the existing Throwable is copied to the
            // result, but the message is not.
            Either retval = make(hasValue() ? mapper.apply(_val) : null);
            retval.setException(_throwable);
            return retval;
        }
        catch (Exception exception) {
            // A mapper that throws yields a new Either holding just that exception; the old value
            // and message are dropped.
            return make(exception);
        }
    }

    public <U> Either<U> map(CheckedFunction<? super V, ? extends U> mapper) {
        try {
            Either retval = make(hasValue() ? mapper.applyChecked(_val) : null);
            retval.setException(_throwable);
            return retval;
        }
        catch (Exception exception) {
            return make(exception);
        }
    }

    public <U> Either<U> flatMap(Function<? super V, ? extends Either<U>> mapper) {
        try {
            // Without a value, the result carries only the current exception (possibly null), not
            // the message; with a value, the mapper's Either is returned as is, so this Either's
            // error is not carried over.
            return hasValue() ? mapper.apply(_val) : make(getException());
        }
        catch (Exception exception) {
            return make(exception);
        }
    }

    public <U> Either<U> flatMap(CheckedFunction<? super V, ? extends Either<U>> mapper) {
        try {
            return hasValue() ? mapper.applyChecked(_val) : make(getException());
        }
        catch (Exception exception) {
            return make(exception);
        }
    }
}
