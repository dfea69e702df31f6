/*
 * Defines the contract for processors and the plugin factories that build them, plus the state
 * model processors report through. A processor exposes an identity (plugin ID and TYPE), a mutable
 * STATE (stage, message, progress) and a STATUS (outcome and optional error). Each of these calls
 * its registered observers synchronously whenever a setter actually changes something. Factories
 * verify a configuration, build processors from it and describe their options and element
 * interests. Option classes return fixed inert values, Default classes hold mutable fields with
 * null fallbacks, and runtime-retained marker annotations can be read by reflection.
 */
package com.obmevan.share.processor;

import cattura.utils.data_structures.ModifyIf;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.time.FPS;
import cattura.utils.validators.Validate;

import com.obmevan.share.processor.data_provider.Element;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.xeoh.plugins.base.Plugin;

public interface Processor<K, V> {

    /**
     * Shared by the nested Default classes for error and warning logs; it is named after
     * Processor, so every record logged here goes to one logger.
     */
    public static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(Processor.class.getName());

    /**
     * A separator-wrapped segment, such as "/lib/" on Unix or "\lib\" on Windows, so it can be
     * appended to an absolute directory path without adding another separator.
     */
    public static final String RELATIVE_PATH_LIB_DIR = File.separator + "lib" + File.separator;

    /**
     * Keys of a JSON configuration: Factory.Option.make reads PLUGIN_ID and TYPE from the parsed
     * map, and OPTION is also the fallback ID of the Option processor and factory.
     */
    public static final class RESERVED_KEY {

        public static final String PLUGIN_ID = "pluginID";
        public static final String TYPE = "type";
        public static final String OPTIONS = "options";
        public static final String OPTION = "Option";

    }

    /**
     * <br> <br> <span style="color:red">IMPLEMENTATION NOTES: This class should be regarded as immutable.</span> <br> <br>
     */
    public static class Events {

        /**
         * Event name strings in lowercase, so they differ from the uppercase labels in
         * StateNotifications even where the words match.
         */
        public static final String SETUP = "setup";
        public static final String START = "start";
        public static final String STOP = "stop";
        public static final String PAUSE = "pause";
        public static final String RESUME = "resume";
        public static final String REGISTER = "register";

        public static final String STATE = "state";
        public static final String STATUS = "status";

        private Events() {
        }

    }

    /**
     * Kind of processor; OPTION marks the placeholder kind and is what every failed lookup in
     * match resolves to.
     */
    public static enum TYPE {

        READ,
        ADAPT,
        WRITE,
        METADATA,
        INTEGRATION,
        OPTION;

        public boolean isValid() {

            return isValid(this);
        }

        /**
         * Static form so a null TYPE can be tested; null and OPTION count as invalid, every other
         * constant as valid.
         */
        public static boolean isValid(final TYPE type) {

            return type != null && type != OPTION;
        }

        /**
         * Case-insensitive lookup by constant name: "write" and "WRITE" both give WRITE, while an
         * unknown name such as "writer", or any string Validate.isValid rejects, gives OPTION
         * rather than null or an exception.
         */
        public static TYPE match(final String type) {

            if (!Validate.isValid(type)) {

                return OPTION;

            }

            for (final TYPE candidate : values()) {

                if (candidate.toString().equalsIgnoreCase(type)) {

                    return candidate;

                }

            }

            return OPTION;
        }

    }

    /**
     * Mutable lifecycle snapshot of a processor; each field is volatile so readers on other
     * threads see the latest write without locking, and the copy-on-write observer set lets
     * callbacks be added while a notification loop runs.
     */
    public static final class STATE {

        /**
         * Declaration order matters because isAtLevel compares ordinals, giving NEW < STARTING <
         * RUNNING < PAUSED < STOPPING < UNLOCKED < TERMINATED; inserting or reordering constants
         * changes every level check.
         */
        public static enum TYPE {

            NEW,
            STARTING,
            RUNNING,
            PAUSED,
            STOPPING,
            UNLOCKED,
            TERMINATED;

            /**
             * Builds a new STATE at this stage with no observers, no message and zero progress.
             */
            public STATE asState() {

                return new STATE(this);
            }

        } // STATE

        private volatile STATE.TYPE _type;
        private volatile String _message;
        /**
         * toString renders this as a percentage of 1.0, so 1.0 prints as 100%.
         */
        private volatile double _progress;
        /**
         * Not copied by the copy constructor, and ignored by equals and hashCode.
         */
        private Set<Consumer<STATE>> _observers = Sets.newCopyOnWriteArraySet();

        public STATE(final STATE.TYPE type) {

            _type = type;

        }

        /**
         * Copies stage, message and progress only; the copy starts with no observers, so callbacks
         * on the source never hear about changes to the copy.
         */
        public STATE(final STATE state) {

            _type = state._type;
            _message = state._message;
            _progress = state._progress;
        }

        /**
         * Both terminal stages count as unlocked.
         */
        public boolean isUnlocked() {
            return _type == TYPE.UNLOCKED || _type == TYPE.TERMINATED;
        }

        /**
         * True when the current stage is the given one or later in declaration order: PAUSED is at
         * level RUNNING but STARTING is not; a null argument gives false.
         */
        public boolean isAtLevel(final STATE.TYPE type) {

            return (type == null) ? false : (_type.ordinal() >= type.ordinal());
        }

        /**
         * Exact match against any listed stage; an empty argument list gives false.
         */
        public boolean isAny(final TYPE... types) {
            final TYPE myType = getType();

            for (final TYPE type : types) {
                if (myType == type) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Callbacks run synchronously on the thread calling a setter, after the new value is
         * stored, and receive this same object; adding an equal callback twice keeps one entry.
         */
        public void observe(Consumer<STATE> callback) {
            _observers.add(callback);
        }

        public STATE.TYPE getType() {

            return _type;
        }

        /**
         * Null and unchanged stages are ignored without notifying; the return value tells callers
         * whether observers were called.
         */
        public boolean setType(final STATE.TYPE type) {

            if (type != null && _type != type) {

                _type = type;
                _observers.forEach(callback -> callback.accept(this));
                return true;

            }

            return false;
        }

        public String getMessage() {

            return _message;
        }

        /**
         * The comparison is null-aware, so setting null over null is a no-op, while any real
         * change, including to null, notifies.
         */
        public boolean setMessage(final String message) {

            if (Objects.equal(_message, message)) {

                return false;

            }

            _message = message;
            _observers.forEach(callback -> callback.accept(this));
            return true;

        }

        public double getProgress() {

            return _progress;
        }

        /**
         * Compared with ==, so a NaN argument never equals the stored value and always notifies,
         * while 0.0 and -0.0 count as equal and do not.
         */
        public boolean setProgress(final double progress) {

            if (progress == _progress) {

                return false;

            }

            _progress = progress;
            _observers.forEach(callback -> callback.accept(this));
            return true;
        }

        @Override
        public String toString() {

            // Progress is scaled and truncated by the int cast: 0.5 prints 50%, 0.999 prints 99%.
            return String.format("[STATE=%s message=%s progress=%d%%]",
                    _type,
                    _message,
                    (int) (_progress * 100.0));

        }

        /**
         * Value equality on stage, message and progress, ignoring observers; Double.compare makes
         * NaN equal NaN and separates 0.0 from -0.0, matching the bit-based hashCode below.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof STATE)) {
                return false;
            }
            final STATE other = (STATE) o;

            final Object thisType = this.getType();
            final Object otherType = other.getType();
            if (thisType == null ? otherType != null : !thisType.equals(otherType)) {
                return false;
            }
            final Object thisMessage = this.getMessage();
            final Object otherMessage = other.getMessage();
            if (thisMessage == null ? otherMessage != null : !thisMessage.equals(otherMessage)) {
                return false;
            }
            if (!(Double.compare(this.getProgress(), other.getProgress()) == 0)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // PRIME is the multiplier and 43 is the term used for a null field; the progress term
            // folds the two 32-bit halves of its bit pattern with XOR.
            final int PRIME = 59;
            int result = 1;
            final Object type = this.getType();
            result = result * PRIME + (type == null ? 43 : type.hashCode());
            final Object message = this.getMessage();
            result = result * PRIME + (message == null ? 43 : message.hashCode());
            final long progressBits = Double.doubleToLongBits(this.getProgress());
            result = result * PRIME + (int) (progressBits >>> 32 ^ progressBits);
            return result;
        }
    } // STATE

    /**
     * Outcome of a processor's work plus an optional error; like STATE it notifies a copy-on-write
     * observer set, but only through update, setType and setException, never from the
     * constructors.
     */
    public static final class STATUS {

        public static enum TYPE {

            UNDETERMINED,
            SUCCEEDED,
            PARTIALLY_SUCCEEDED,
            FAILED;

            public STATUS asStatus() {

                return new STATUS(this);
            }

            public STATUS asStatus(final Throwable error) {

                return new STATUS(this, error);
            }

        }

        /**
         * Used for cases where an exception might not be absolutely necessary
         */
        public static final Throwable OPTIONAL_ERROR = new Throwable("Optional Exception");

        /**
         * Holds the OPTIONAL_ERROR sentinel instead of null when no error is known; hasException
         * tests it by identity, so a different Throwable with the same message still counts as an
         * error.
         */
        private Throwable _error = OPTIONAL_ERROR;
        /**
         * Type changes go through ModifyIf configured with the DIFFERENT and NOT_NULL conditions;
         * whatever its set returns is what setType reports and what decides notification.
         */
        private ModifyIf<TYPE> _type = new ModifyIf(
                null,
                new ModifyIf.CONDITION[]{ModifyIf.CONDITION.DIFFERENT, ModifyIf.CONDITION.NOT_NULL}
        );
        private Set<Consumer<STATUS>> _observers = Sets.newCopyOnWriteArraySet();

        public STATUS(final TYPE type) {
            innerSetType(type);
        }

        /**
         * A null error leaves the sentinel in place, because innerSetException maps null to
         * OPTIONAL_ERROR.
         */
        public STATUS(final TYPE type, final Throwable error) {
            innerSetType(type);
            innerSetException(error);

        }

        /**
         * Copies type and error, sentinel included, but not observers.
         */
        public STATUS(final STATUS status) {
            this(status.getType(), status._error);
        }

        /**
         * The non-short-circuit | makes both setters run even when the first reports a change, and
         * observers are notified at most once per call.
         */
        public void update(TYPE type, Throwable error) {
            if (innerSetType(type) | innerSetException(error)) {
                _observers.forEach(callback -> callback.accept(this));
            }
        }

        public void observe(Consumer<STATUS> callback) {
            _observers.add(callback);
        }

        public Throwable getException() {

            return _error;
        }

        /**
         * The result is hasException() after the store, not whether anything changed: storing the
         * same error again returns true and notifies again, while passing null resets to the
         * sentinel and returns false without notifying.
         */
        public boolean setException(final Throwable error) {
            final boolean setException = innerSetException(error);

            if (setException) {
                _observers.forEach(callback -> callback.accept(this));
            }

            return setException;
        }

        public boolean hasException() {

            return _error != OPTIONAL_ERROR;
        }

        public TYPE getType() {

            return _type.get();
        }

        /**
         * Notifies only when the ModifyIf holder accepted the new type.
         */
        public boolean setType(final TYPE type) {
            final boolean setType = innerSetType(type);
            if (setType) {
                _observers.forEach(callback -> callback.accept(this));
            }
            return setType;

        }

        @Override
        public int hashCode() {

            // Starts from 37 * 13 plus the type's hash; the error's hash is mixed in only for a
            // real error, so a status without one hashes by type alone.
            int result = 37 * 13 + Objects.hashCode(getType());

            if (_error != OPTIONAL_ERROR) {

                result = 37 * result + _error.hashCode();

            }

            return result;
        }

        /**
         * Equal when types match and errors are equal per Throwable.equals; two statuses of the
         * same type that both hold the sentinel are equal.
         */
        @Override
        public boolean equals(final Object other) {

            return (other == null) ? false
                    : (other == this) ? true
                            : ((!(other instanceof STATUS)) ? false
                                    : Objects.equal(getType(), ((STATUS) other).getType())
                                            && Objects.equal(_error, ((STATUS) other)._error));
        }

        /**
         * Always overwrites the stored error, mapping null to the sentinel.
         */
        private boolean innerSetException(final Throwable error) {
            _error = error == null ? OPTIONAL_ERROR : error;

            return hasException();

        }

        private boolean innerSetType(final TYPE type) {

            return _type.set(type);
        }

        @Override
        public String toString() {

            // A FAILED status whose error message is "disk full" prints "[STATUS=FAILED error=disk
            // full]"; without an error only the type is printed.
            return (hasException())
                    ? String.format(
                            "[STATUS=%s error=%s]",
                            getType(),
                            _error.getMessage())
                    : String.format("[STATUS=%s]",
                            getType());

        }

    } // STATUS

    /**
     * Returned by onError to tell the caller whether to keep going or stop after the error.
     */
    public static enum ERROR_ACTION {

        CONTINUE,
        STOP,

    }

    public String getPluginID();

    public TYPE getType();

    public STATE getState();

    public STATUS getStatus();

    public StringMimeType getOutput(final Element.TYPE subtype);

    /**
     * Receives the working directory, clock and parent processors; Default stores all three.
     */
    public void onRegister(final File workingDir, final cattura.utils.time.Clock clock, Collection<Processor> parents);

    public ERROR_ACTION onError(final Throwable error);

    /**
     * @return negative value if infinity is assumed
     */
    public long getFinishTimeout();

    /**
     * Inert processor whose methods are all final and return fixed values, so subclasses cannot
     * change its behaviour.
     */
    public static class Option<X, Y> implements Processor<X, Y> {

        private final String _pluginID;
        private final Processor.TYPE _type;

        /**
         * Uses "Option" as plugin ID and TYPE.OPTION, which TYPE.isValid rejects.
         */
        public Option() {

            this(RESERVED_KEY.OPTION, Processor.TYPE.OPTION);
        }

        public Option(final String pluginID) {

            this(pluginID, Processor.TYPE.OPTION);
        }

        public Option(final Processor.TYPE type) {

            this(RESERVED_KEY.OPTION, type);
        }

        public Option(final String pluginID, final Processor.TYPE type) {

            _pluginID = pluginID;
            _type = type;
        }

        @Override
        public final String getPluginID() {

            return _pluginID;
        }

        @Override
        public final Processor.TYPE getType() {

            return _type;
        }

        /**
         * A fresh NEW state per call, so observers added to a returned state never hear of
         * anything, and two calls return distinct objects that compare equal.
         */
        @Override
        public final Processor.STATE getState() {

            return new Processor.STATE(Processor.STATE.TYPE.NEW);
        }

        /**
         * Always reports failure, as a fresh object per call.
         */
        @Override
        public final Processor.STATUS getStatus() {

            return new Processor.STATUS(Processor.STATUS.TYPE.FAILED);
        }

        @Override
        public final StringMimeType getOutput(final Element.TYPE type) {

            return StringMimeType.Option.INVALID;
        }

        /**
         * Ignores all of its arguments.
         */
        @Override
        public final void onRegister(final File workingDir, final cattura.utils.time.Clock systemClock,
                Collection<Processor> parents) {

        }

        /**
         * CONTINUE, so an error never stops an Option processor.
         */
        @Override
        public final Processor.ERROR_ACTION onError(final Throwable error) {

            return Processor.ERROR_ACTION.CONTINUE;
        }

        @Override
        public final long getFinishTimeout() {

            return -1L;
        }

    }

    /**
     * Mutable base implementation: state and status accessors are final, while getPluginID,
     * getType, getOutput, getFinishTimeout, onRegister and onError can be overridden.
     */
    public static class Default<X, Y> implements Processor<X, Y> {

        /**
         * Private Option instance supplying the fallback type, output and NEW state used when
         * setters get null or nothing is set.
         */
        private final Processor<X, Y> OPTION = new Processor.Option<>();

        private String _pluginID = OPTION.getPluginID();
        private Processor.TYPE _type = OPTION.getType();
        /**
         * Volatile references so a state or status swapped in by setState or setStatus is seen by
         * other threads; changes inside those objects rely on their own fields.
         */
        private volatile Processor.STATE _state = new Processor.STATE(Processor.STATE.TYPE.NEW);
        private volatile Processor.STATUS _status = new Processor.STATUS(Processor.STATUS.TYPE.UNDETERMINED);
        private Optional<File> _workingDir = Optional.empty();
        private cattura.utils.time.Clock _systemClock = cattura.utils.time.Clock.option;
        /**
         * Empty until onRegister or setParents supplies a collection.
         */
        private Collection<Processor> _parents = Collections.emptyList();
        /**
         * getInFPS and getOutFPS report these counters' per-second rates.
         */
        private FPS.VO.Counter _inFPS = new FPS.VO.Counter();
        private FPS.VO.Counter _outFPS = new FPS.VO.Counter();

        public Default() {

        }

        public Default(final String pluginID, final Processor.TYPE type) {

            this(pluginID, type, null);
        }

        /**
         * A null workingDir becomes an empty Optional.
         */
        public Default(final String pluginID, final Processor.TYPE type, final File workingDir) {

            _pluginID = pluginID;
            _type = type;
            setWorkingDir(workingDir);
        }

        @Override
        public String getPluginID() {

            return _pluginID;
        }

        /**
         * Null becomes an empty ID rather than the "Option" value the field starts with.
         */
        public void setPluginID(final String pluginID) {

            _pluginID = MoreObjects.firstNonNull(pluginID, "");
        }

        @Override
        public Processor.TYPE getType() {

            return _type;
        }

        /**
         * Null falls back to TYPE.OPTION.
         */
        public void setType(final Processor.TYPE type) {

            _type = MoreObjects.firstNonNull(type, OPTION.getType());
        }

        @Override
        public final Processor.STATE getState() {

            return _state;
        }

        /**
         * Mutates the current STATE object, so its observers are notified; returns false for a
         * null or unchanged stage.
         */
        public final boolean setState(final Processor.STATE.TYPE type) {

            return _state.setType(type);
        }

        /**
         * Replaces the whole object: observers on the old STATE stop hearing changes and the new
         * one's observers are not called for the swap. Null installs a fresh NEW state from
         * OPTION, and passing the current reference is a no-op.
         */
        public final void setState(final Processor.STATE state) {

            if (_state == state) {

                return;
            }

            _state = MoreObjects.firstNonNull(state, OPTION.getState());
        }

        @Override
        public final Processor.STATUS getStatus() {

            return _status;
        }

        /**
         * Mutates the current STATUS and notifies its observers if the type changed.
         */
        public final boolean setStatus(final Processor.STATUS.TYPE type) {

            return _status.setType(type);
        }

        /**
         * Swaps the reference without notifying anyone; null or the same object returns false, and
         * observers of the old STATUS miss every later change.
         */
        public final boolean setStatus(final Processor.STATUS status) {

            if (status != null && _status != status) {

                _status = status;
                return true;

            }

            return false;
        }

        /**
         * Empty when no directory was given.
         */
        public final Optional<File> getWorkingDir() {

            return _workingDir;
        }

        public final void setWorkingDir(final File workingDir) {

            _workingDir = Optional.ofNullable(workingDir);
        }

        public final cattura.utils.time.Clock getSystemClock() {

            return _systemClock;
        }

        /**
         * Null falls back to Clock.option.
         */
        public final void setSystemClock(final cattura.utils.time.Clock systemClock) {

            _systemClock = MoreObjects.firstNonNull(systemClock, cattura.utils.time.Clock.option);
        }

        /**
         * Returns StringMimeType.Option.INVALID through OPTION for every element type.
         */
        @Override
        public StringMimeType getOutput(final Element.TYPE type) {

            return OPTION.getOutput(type);
        }

        public final Collection<Processor> getParents() {

            return _parents;
        }

        /**
         * ImmutableList.copyOf snapshots the collection, so later edits to the caller's collection
         * are not seen and getParents cannot be modified; Guava rejects a null collection or null
         * elements with NullPointerException.
         */
        public final void setParents(final Collection<Processor> parents) {

            _parents = ImmutableList.copyOf(parents);
        }

        public final double getInFPS() {

            return _inFPS.getCountPerUnit(TimeUnit.SECONDS);
        }

        public final double getOutFPS() {

            return _outFPS.getCountPerUnit(TimeUnit.SECONDS);
        }

        /**
         * Negative means no finish timeout; overrides can return a bound.
         */
        @Override
        public long getFinishTimeout() {

            return -1L;
        }

        /**
         * Stores directory, clock and parents in that order, with the same null handling as the
         * individual setters.
         */
        @Override
        public void onRegister(final File workingDir, final cattura.utils.time.Clock systemClock, Collection<Processor> parents) {

            setWorkingDir(workingDir);
            setSystemClock(systemClock);
            setParents(parents);
        }

        /**
         * Logs at SEVERE, moves state to TERMINATED (notifying state observers), then installs a
         * new FAILED status carrying the error, which does not notify observers of the previous
         * status; always returns STOP.
         */
        @Override
        public Processor.ERROR_ACTION onError(final Throwable error) {

            LOGGER.log(Level.SEVERE, "Unhandled error", error);
            setState(Processor.STATE.TYPE.TERMINATED);
            setStatus(new Processor.STATUS(Processor.STATUS.TYPE.FAILED, error));

            return Processor.ERROR_ACTION.STOP;
        }

    }

    /**
     * Builds processors from a configuration and extends the plugin library's Plugin type.
     */
    public static interface Factory extends Plugin {

        /**
         * For example "/temp/" on Unix; Factory.Default.onLoad appends it to the load directory's
         * absolute path.
         */
        public static final String RELATIVE_PATH_TEMP_DIR = File.separator.concat("temp").concat(File.separator);

        /**
         * Field annotations retained at runtime so reflection can find them; Settings is marked
         * deprecated.
         */
        public static final class Inject {

            @Retention(RetentionPolicy.RUNTIME)
            @Target(ElementType.FIELD)
            public static @interface Configuration {
            }

            @Retention(RetentionPolicy.RUNTIME)
            @Target(ElementType.FIELD)
            @Deprecated
            public static @interface Settings {
            }

            @Retention(RetentionPolicy.RUNTIME)
            @Target(ElementType.FIELD)
            public static @interface SystemSettings {
            }

            @Retention(RetentionPolicy.RUNTIME)
            @Target(ElementType.FIELD)
            public static @interface UserSettings {
            }

            @Retention(RetentionPolicy.RUNTIME)
            @Target(ElementType.FIELD)
            public static @interface Logger {
            }

        }

        /**
         * Runtime method annotation with an optional name and description, both empty by default;
         * its nested Parameter annotation carries the same pair for method parameters.
         */
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.METHOD)
        public static @interface Service {

            String name() default "";

            String description() default "";

            @Retention(RetentionPolicy.RUNTIME)
            @Target(ElementType.PARAMETER)
            public static @interface Parameter {

                String name() default "";

                String description() default "";
            }

        }

        /**
         * Alternative names for an annotated type; none by default.
         */
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.TYPE)
        public static @interface AlsoKnownAs {

            String[] value() default {};

        }

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.TYPE)
        public static @interface Info {

            String title() default "";

            String description() default "";

            String copyright() default "";

        }

        /**
         * Factory.Option always returns false here, and Factory.Default delegates to it.
         */
        public boolean verify(StringMimeType config);

        /**
         * @param props additional optional parameters, preferably key-value
         *              pairs
         */
        public <K, V> Processor<K, V> make(final StringMimeType config, final String... props);

        public String getID();

        public TYPE getType();

        /**
         * Gives the options asynchronously from the parents' outputs; Factory.Option returns an
         * already completed future.
         */
        public ListenableFuture<StringMimeType> getOptions(final StringMimeType... parentOutputs);

        public List<Element.TYPE> getInputInterests();

        public List<Element.TYPE> getOutputInterests();

        /**
         * Called when the plugin is loaded from the given directory.
         *
         * @param loadedFromDirectory
         */
        public void onLoad(final File loadedFromDirectory);

        /**
         * WARNING: use only if avoided other means of polymorphism.
         */
        public static class Default implements Factory {

            /**
             * Empty string when the ID fails Validate.isValid, unlike Factory.Option, which falls
             * back to "Option".
             */
            private final String _id;
            private final TYPE _type;
            /**
             * Both stay empty until onLoad receives a directory.
             */
            private Optional<File> _loadedFromDir = Optional.empty();
            private Optional<File> _loadedFromTempDir = Optional.empty();

            public Default(final String id, final TYPE type) {

                _id = Validate.isValid(id) ? id : "";
                // Null type becomes OPTION.
                _type = (type != null) ? type : TYPE.OPTION;
            }

            /**
             * verify, make, getOptions and both interest lists delegate to the shared
             * Option.INVALID, so a Default without overrides never verifies, builds an inert
             * Processor.Option and reports empty interests.
             */
            @Override
            public boolean verify(final StringMimeType config) {

                return Option.INVALID.verify(config);
            }

            @Override
            public <K, V> Processor<K, V> make(final StringMimeType config, final String... props) {

                return Option.INVALID.make(config, props);
            }

            @Override
            public final String getID() {

                return _id;
            }

            @Override
            public final TYPE getType() {

                return _type;
            }

            @Override
            public ListenableFuture<StringMimeType> getOptions(final StringMimeType... parentOutputs) {

                return Option.INVALID.getOptions(parentOutputs);
            }

            @Override
            public List<Element.TYPE> getInputInterests() {

                return Option.INVALID.getInputInterests();
            }

            @Override
            public List<Element.TYPE> getOutputInterests() {

                return Option.INVALID.getOutputInterests();
            }

            public final Optional<File> getLoadedFromDir() {

                return _loadedFromDir;
            }

            public final Optional<File> getLoadedFromTempDir() {

                return _loadedFromTempDir;
            }

            @Override
            public void onLoad(final File loadedFromDir) {

                // A null directory empties this Optional and returns early, leaving any earlier
                // temp directory value as it was.
                _loadedFromDir = Optional.ofNullable(loadedFromDir);

                if (!_loadedFromDir.isPresent()) {

                    return;
                }

                // Always present, because a new File is never null; a load directory of /plugins/x
                // gives /plugins/x/temp/.
                _loadedFromTempDir = Optional.ofNullable(
                        new File(_loadedFromDir.get().getAbsolutePath()
                                + Factory.RELATIVE_PATH_TEMP_DIR)
                );

                // mkdirs returns false when the directory already exists as well as on failure, so
                // a repeat load also logs the warning.
                if (_loadedFromTempDir.isPresent()
                        && !_loadedFromTempDir.get().mkdirs()) {

                    // The doubled quote is MessageFormat escaping, so the logged text reads
                    // "Couldn't" with {0} replaced by the path.
                    LOGGER.log(Level.WARNING, "Couldn''t create directory for ({0}).", _loadedFromTempDir.get().getAbsolutePath());

                }

            }

        }

        public static class Option implements Factory {

            /**
             * Shared inert instance that Factory.Default delegates to.
             */
            public static final Option INVALID = new Option();

            private final String _id;
            private final TYPE _type;

            /**
             * Default constructor for the default Option plugin.
             */
            public Option() {

                this(RESERVED_KEY.OPTION, TYPE.OPTION);
            }

            public Option(final String id) {

                this(id, TYPE.OPTION);
            }

            public Option(final TYPE type) {

                this(RESERVED_KEY.OPTION, type);
            }

            public Option(final String id, final TYPE type) {

                // Invalid IDs fall back to "Option" and null types to OPTION.
                _id = Validate.isValid(id) ? id : RESERVED_KEY.OPTION;
                _type = (type != null) ? type : TYPE.OPTION;
            }

            // WARNING: use 'make' only if avoided other means of polymorphism.
            @Override
            public final <K, V> Processor<K, V> make(final StringMimeType config, final String... props) {

                // Parses the config content as a JSON object and uses an empty map when parsing
                // yields nothing, so missing keys lead to the defaults below.
                final Map<String, Object> parsed = JSON.JSON.parse(config.getContent(), Map.class).or(Collections.emptyMap());

                // A missing key becomes "", and String.valueOf turns a non-string value into text,
                // so a number 7 becomes "7".
                final String pluginID = String.valueOf(MoreObjects.firstNonNull(parsed.get(RESERVED_KEY.PLUGIN_ID), ""));
                // {"pluginID":"cam","type":"read"} yields Option("cam", READ); a missing or
                // unknown type yields OPTION.
                final TYPE type = TYPE.match(String.valueOf(MoreObjects.firstNonNull(parsed.get(RESERVED_KEY.TYPE), "")));

                // The result is an inert Processor.Option whatever this factory's own ID and type
                // are.
                return new Processor.Option(pluginID, type);
            }

            @Override
            public final boolean verify(final StringMimeType config) {

                return false;
            }

            @Override
            public final String getID() {

                return _id;
            }

            @Override
            public final TYPE getType() {

                return _type;
            }

            /**
             * Not part of Factory; it returns the invalid mime type.
             */
            public final StringMimeType getInput() {

                return StringMimeType.Option.INVALID;
            }

            /*
             * Declares what input interests this processor has
             */
            @Override
            public final List<Element.TYPE> getInputInterests() {

                // A new mutable empty list per call, so a caller may modify it without affecting
                // others.
                return new ArrayList<>();
            }

            @Override
            public final List<Element.TYPE> getOutputInterests() {

                return new ArrayList<>();
            }

            // WARNING: Use onLoad only if avoided other means of polymorphism.
            @Override
            public final void onLoad(final File loadedFromDirectory) {

            }

            // WARNING: Use 'getOptions' only if avoided other means of polymorphism.
            @Override
            public final ListenableFuture<StringMimeType> getOptions(final StringMimeType... parentOutputs) {

                // Completed before it is returned, so listeners run at once and get() never
                // blocks.
                final SettableFuture<StringMimeType> future = SettableFuture.create();
                future.set(StringMimeType.Option.INVALID);

                return future;
            }

        }

    }

    /**
     * Field annotations retained at runtime and readable by reflection; none declares members, and
     * this Logger is distinct from Factory.Inject.Logger.
     */
    public static final class Inject {

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        public static @interface Logger {
        }

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        public static @interface Node {
        }

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        public static @interface Session {
        }

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        public static @interface Graph {
        }

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        public static @interface Dispatcher {
        }

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        public static @interface ExceptionHandler {
        }

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        public static @interface Clock {
        }

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        public static @interface Output {
        }

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        public static @interface PerfEventEmitter {
        }

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        public static @interface ThreadFactory {
        }

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        public static @interface NodeID {
        }

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        public static @interface ParentProcessors {
        }

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        public static @interface WorkingDirectory {
        }

    }

    /**
     * Method annotation with a single event defaulting to "*", an events list defaulting to empty,
     * and a type defaulting to Object.class.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public static @interface Subscribe {

        String event() default "*";

        String[] events() default {};

        Class type() default Object.class;
    }

} // Processor
