package cattura.utils.concurrent.vos;

import cattura.utils.data_structures.Reference;
import cattura.utils.time.FPS;
import cattura.utils.time.Time;

import com.google.common.util.concurrent.Monitor;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A controllable runnable: contains the basic functionality to start,
 * pause/resume and stop a runnable, while at the same time hiding the
 * details of such functionality from a client as an implementation detail.
 * <p>
 * In the case of {@link Atomic}, the underlying {@link Thread} is managed
 * internally, and its behaviours can be customised by providing to an
 * {@link Atomic} an implementation of a {@link Listener}.
 *
 * @see Thread
 * @see Runnable
 * @see Atomic
 * @see Listener
 */
public interface Runner {

  /**
   * The default behaviour to signify the state of a runner at the time of its
   * instantiation.
   */
  Thread.State DEFAULT_THREAD_STATE = Thread.State.NEW;

  /**
   * Dummy object used in place of a real object for two reasons:
   * <p>
   * 1. As a form of structured, object-oriented null-check alternative.
   * <p>
   * 2. As a means of preventing any null-pointer exceptions.
   */
  Runner Option = new Abstract() {
  };

  //region runner extension methods

  /**
   * Notify the runner to start running.
   * <p>
   * This is largerly a convenience method, and is the equivalent of making a
   * call to pass {@code false} into {@link #requestStartup(boolean)}.
   *
   * @return {@code true} if the runner will successfully start, {@code false}
   * otherwise.
   *
   * @see #requestStartup(boolean)
   * @see #requestResume()
   * @see #requestHalt()
   * @see #requestShutdown()
   * @see #requestInterrupt()
   */
  boolean requestStartup();

  /**
   * Notify the runner to start running.
   * <p>
   * The argument {@param attemptHalt} determines the behaviour that will be
   * invoked by the message once executed.
   * <p>
   * The calling thread of this method will be released as soon as the
   * underlying runnable/thread implementation acknowledges the request.
   *
   * @param attemptHalt When set to {@code true} it implies that the request
   *                    will halt the run cycle before the runner is
   *                    re-initialised for the next run cycle. When set to
   *                    {@code false} it will simply start a new run cycle.
   *
   * @return {@code true} if the runner will successfully start, {@code false}
   * otherwise.
   *
   * @see #requestStartup()
   * @see #requestResume()
   * @see #requestHalt()
   * @see #requestShutdown()
   * @see #requestInterrupt()
   */
  boolean requestStartup(final boolean attemptHalt);

  /**
   * Notify the runner to halt the current running cycle.
   * <p>
   * The calling thread of this method will be released as soon as the
   * underlying runnable/thread implementation acknowledges the request.
   *
   * @return {@code true} if the request has been acknowledged as a valid
   * request that the runner object can successfully respond to, {@code false}
   * otherwise.
   *
   * @see #requestStartup()
   * @see #requestStartup(boolean)
   * @see #requestResume()
   * @see #requestShutdown()
   * @see #requestInterrupt()
   */
  boolean requestHalt();

  /**
   * Notify the runner to resume its operation cycle.
   * <p>
   * The calling thread of this method will be released as soon as the
   * underlying runnable/thread implementation acknowledges the request.
   *
   * @return {@code true} if the request has been acknowledged as a valid
   * request that the runner object can successfully respond to, {@code false}
   * otherwise.
   *
   * @see #requestStartup()
   * @see #requestStartup(boolean)
   * @see #requestHalt()
   * @see #requestShutdown()
   * @see #requestInterrupt()
   */
  boolean requestResume();

  /**
   * Notify the runner to shutdown its operation cycle.
   * <p>
   * The calling thread of this method will be released as soon as the
   * underlying runnable/thread implementation acknowledges the request.
   *
   * @return {@code true} if the request has been acknowledged as a valid
   * request that the runner object can successfully respond to, {@code false}
   * otherwise.
   *
   * @see #requestStartup()
   * @see #requestStartup(boolean)
   * @see #requestResume()
   * @see #requestHalt()
   * @see #requestInterrupt()
   */
  boolean requestShutdown();

  /**
   * Request an interrupt of the runner's underlying thread.
   *
   * @return {@code true} if the request has been acknowledged as a valid
   * request that the runner object can successfully respond to, {@code false}
   * otherwise.
   *
   * @see #requestStartup()
   * @see #requestStartup(boolean)
   * @see #requestResume()
   * @see #requestHalt()
   * @see #requestShutdown()
   */
  boolean requestInterrupt();

  /**
   * Unregister the current listener.
   * <p>
   * This method wraps {@link #register(Listener)} as a more convenient means
   * of unregistering the current listener.
   *
   * @see #register(Listener)
   */
  void unregister();

  /**
   * Register a listener that will handle all the default behavioural
   * mechanisms of the runner object.
   *
   * @param listener The listener to register
   *
   * @return {@code true} if the provided {@param listener} is valid and will
   * be successfully registered, {@code false} otherwise.
   */
  boolean register(final Listener listener);
  //endregion

  //region getters: states

  /**
   * The current listener registered to handle all the runner's default
   * behavioural methods.
   *
   * @return The currently registered listener.
   *
   * @see #register(Listener)
   */
  Listener getListener();

  /**
   * The state of the current {@link Thread} underlying the runner, meaningless
   * in the case of certain runnner implementations which do not adopt a thread
   * cycle as part of their lifecycle.
   *
   * @return The current state of the runner, returns
   * {@link Thread.State#TERMINATED} in the case of runners that do not
   * implement threads.
   */
  Thread.State threadState();

  /**
   * The current behavious state of the runner.
   * <p>
   * The end results of a message sent to the runner will be reflected within
   * this attribute once executed.
   *
   * @return The behavious state of the runner.
   */
  Listener.STATE state();

  /**
   * The target behavious state of the runner to reached once it successfully
   * consumes any messages sent to it.
   *
   * @return The behaviour state of the runner that it will reach once
   * consuming any pending messages.
   */
  Listener.STATE targetState();

  /**
   * Obtain the duration of the current pause in nanoseconds.
   * <p>
   * This equates to calling
   * {@code pausedDuration(TimeUnit.NANOSECONDS)}
   *
   * @return The duration of the current pause in nanoseconds.
   */
  long pausedDurationInNs();

  /**
   * Obtain the duration of the current pause in the given time units.
   *
   * @param unit The units of time to convert the duration for.
   *
   * @return The duration of the current pause.
   */
  long pausedDuration(final TimeUnit unit);
  //endregion

  //region getters: booleans

  /**
   * Indicates whether the runner is alive and usable.
   *
   * @return {@code true} if the runner has been started and has not yet
   * finished, {@code false} otherwise.
   */
  boolean isAliveAndUsable();

  /**
   * Indicates whether the runner is currently running.
   *
   * @return {@code true} if the runner is currently running, otherwise
   * {@code false}.
   *
   * @see #isAliveAndUsable()
   * @see #isRunningOrWaiting()
   */
  boolean isRunning();

  /**
   * Indicates whether a message requesting to start a runner has been received,
   * however the underlying task is still processing the request.
   * <p>
   * For instance, if a message to start or resume is sent to the runner, the
   * behadioral method will return {@code true} yet the runner will have to
   * reach its target state before {@code isRunning()} begins to return
   * {@code true}.
   *
   * @return {@code true} if a request for the runner to start is currently
   * being processed, {@code false} otherwise.
   *
   * @see #isRunning()
   * @see #isAliveAndUsable()
   */
  boolean isRunningOrWaiting();

  //endregion

  //region functional methods

  /**
   * Waits for the runner to die.
   * <p>
   * This is equivalent to calling {@code join(0L)}.
   *
   * @see #join(long)
   * @see Thread#join()
   */
  void join() throws InterruptedException;

  /**
   * Waits up to {@code millis} time (in milliseconds) for the runner to die.
   *
   * @param millis the time to wait in milliseconds.
   *
   * @see #join()
   * @see Thread#join(long)
   */
  void join(final long millis) throws InterruptedException;
  //endregion

  final class KillThreadException extends Exception {
  };

  //region implementations

  /**
   * The most basic, minimal implementation possible for a class within the
   * {@link Runner} class hierarchy.
   * <p>
   * This class simply encapsulate the required behaviour to register the
   * runner with a client as well as to house the default implementations for
   * all behavioural major methods.
   *
   * @see Thread
   * @see Runner
   * @see Listener
   */
  abstract class Abstract implements Runner {

    /**
     * Dummy object used in place of a real object for two reasons:
     * <p>
     * 1. As a form of structured, object-oriented null-check alternative.
     * <p>
     * 2. As a means of preventing any null-pointer exceptions.
     */
    private final Listener _noopListener = new Listener.Option();

    /**
     * The current listener registered to handle all dynamic runner behaviours.
     */
    protected volatile Listener _listener = _noopListener;

    /**
     * Final, so every subclass routes the no-argument form through requestStartup(false).
     */
    @Override
    public final boolean requestStartup() {
      return requestStartup(false);
    }

    /**
     * Base runners have no thread, so every request is refused. The shared Runner.Option instance
     * relies on these defaults.
     */
    @Override
    public boolean requestStartup(final boolean attemptHalt) {
      return false;
    }

    @Override
    public boolean requestHalt() {
      return false;
    }

    @Override
    public boolean requestResume() {
      return false;
    }

    @Override
    public boolean requestShutdown() {
      return false;
    }

    @Override
    public boolean requestInterrupt() {
      return false;
    }

    @Override
    public void unregister() {
      register(null);
    }

    @Override
    public boolean register(final Listener listener) {
      final boolean isValid = listener != null;
      this._listener = isValid
        ? listener
        : _noopListener;

      return isValid;
    }

    @Override
    public final Listener getListener() {
      return _listener;
    }

    @Override
    public Thread.State threadState() {
      //returning terminated state by default, as there is no thread.
      return Thread.State.TERMINATED;
    }

    @Override
    public Listener.STATE state() {
      return Listener.STATE.IDLE;
    }

    @Override
    public Listener.STATE targetState() {
      return Listener.STATE.IDLE;
    }

    @Override
    public long pausedDurationInNs() {
      return 0;
    }

    @Override
    public long pausedDuration(final TimeUnit unit) {
      return 0;
    }

    @Override
    public boolean isAliveAndUsable() {
      return false;
    }

    @Override
    public boolean isRunning() {
      return false;
    }

    @Override
    public boolean isRunningOrWaiting() {
      return false;
    }

    /**
     * Passes 0, which the interface defines as waiting with no time limit.
     */
    @Override
    public final void join() throws InterruptedException {
      join(0L);
    }

    /**
     * Without a thread there is nothing to wait for, so this returns at once for any millis.
     */
    @Override
    public void join(final long millis) throws InterruptedException {
    }
  }

  /**
   * A concrete implementation representing a basic runnable wrapped within a
   * reference type {@link Thread}, and which supports all of the basic runner
   * behavioural methods.
   *
   * @see Runner
   * @see Thread
   * @see Listener
   */
  class Atomic extends Abstract {

    /**
     * The default duration for the listener to sleep for in milliseconds.
     */
    public static final long DEFAULT_SLEEP_IN_MS = 10L;

    /**
     * The runnable that the Runner users in its wrapped {@link Thread} object
     * so as to implement the behavioural traits of the runner.
     *
     * @see ListenerRunnable
     */
    private final Listener.ListenerRunnable _runnable = new Listener.ListenerRunnable.UsingWait();

    /**
     * A wrapper around a Java Thread running {@link #_runnable}.
     *
     * @see ThreadWrapper
     */
    private final ThreadWrapper _thread;

    /**
     * Construct the thread wrapper to operate upon the internal runnable.
     *
     * @param name     The name to assign to the thread wrapper.
     * @param isDaemon {@code true} if the thread wrapper is a daemon thread,
     *                 {@code false} otherwise.
     */
    public Atomic(final String name, final boolean isDaemon) {
      // _runnable is assigned by its field initialiser before this body runs, so the wrapper
      // receives a non-null runnable.
      _thread = new ThreadWrapper(name, isDaemon, _runnable);
    }

    @Override
    public final boolean requestStartup(final boolean attemptHalt) {
      // Halting first turns a RUNNING target into PAUSED, which startup() then accepts and
      // switches back to RUNNING. Without it, startup() rejects the request for a runner whose
      // target is RUNNING.
      if (attemptHalt) {
        requestHalt();
      }

      // The result of startup() is ignored, so this method reports true even when the target was
      // already RUNNING.
      _runnable.startup();
      _thread.assureRunning(false);

      return true;
    }

    @Override
    public final boolean requestHalt() {
      return _runnable.pause();
    }

    @Override
    public final boolean requestResume() {
      return _runnable.resume();
    }

    @Override
    public final boolean requestShutdown() {
      return _runnable.shutdown();
    }

    @Override
    public final boolean requestInterrupt() {
      // Always reports true, whatever the thread is doing.
      _thread.interrupt();
      return true;
    }

    @Override
    public void unregister() {
      // super.unregister() calls register(null), which dispatches to the override below and
      // already hands the runnable a no-op. The next line then swaps that for the runnable's own
      // no-op.
      super.unregister();
      _runnable.listener(null);
    }

    @Override
    public boolean register(final Listener listener) {
      final boolean retVal = super.register(listener);
      // Passes getListener() rather than the argument, so a null argument reaches the runnable as
      // this runner's no-op listener, not as null.
      _runnable.listener(getListener());

      return retVal;
    }

    @Override
    public Thread.State threadState() {
      return _thread.state();
    }

    @Override
    public Listener.STATE state() {
      return _runnable.currState();
    }

    @Override
    public Listener.STATE targetState() {
      return _runnable.targetState();
    }

    @Override
    public long pausedDurationInNs() {
      return _runnable.pausedDurationInNs();
    }

    @Override
    public long pausedDuration(final TimeUnit unit) {
      return _runnable.pausedDuration(unit);
    }

    @Override
    public boolean isAliveAndUsable() {
      return _thread.isAliveAndUsable();
    }

    @Override
    public boolean isRunning() {
      return _thread.isRunning();
    }

    @Override
    public boolean isRunningOrWaiting() {
      return _thread.isRunningOrWaiting();
    }

    @Override
    public void join(final long millis) throws InterruptedException {
      _thread.join(millis);
    }
  }
  //endregion

  //region listener
  interface Listener {

    /**
     * Functional behaviour that must be exhibicted by the runnable object if
     * it does not possess any thread synchronisation mechanisms that alter
     * its core functionality in certain events.
     * <p>
     * For instance, a class with such a runnable object that does make use of
     * the {@code synchronised} property might be moifed to the following if
     * it is to be used with a {@link ThreadWrapper}:
     * <code>
     * {@code
     * for (;;) {
     * if (isHalted.get() | !isRunning.get()) {
     * //these two operations
     * synchronized (LOCK) {
     * if (isHalted.get()) {
     * onHalt();
     * <p>
     * while (isHalted.get()) {
     * try { LOCK.wait(); } catch (InterruptedException ignore) {}
     * }
     * <p>
     * onResume();
     * }
     * }
     * <p>
     * if (!isRunning.get()) {
     * break;
     * }
     * <p>
     * onCycle();
     * }
     * <p>
     * onShutdown();
     * }
     * </code>
     *
     * @throws InterruptedException The moment the provided runnable object
     *                              should exit its thread.
     */
    void onCycle() throws InterruptedException;

    /**
     * Called once, at the start of the {@link #onCycle()} loop.
     */
    void onStart();

    /**
     * Invoked when the {@link #onCycle()} of the provided runnable object
     * is halted.
     */
    void onHalt();

    /**
     * Invoked when the {@link #onCycle()} of the provided runnable objet
     * resumes its operation.
     */
    void onResume();

    /**
     * Invoked when the runnable object of the {@link ThreadWrapper} is to
     * be shutdown.
     */
    void onShutdown();

    /**
     * The possible states that a Runner can be in at any moment in time.
     */
    enum STATE {

      /**
       * Represents the fact that the Runner is either un-started or has been
       * shut down.
       */
      IDLE,

      /**
       * Represents the fact that the Runner is currently running.
       */
      RUNNING,

      /**
       * Represents the fact that the Runner has been halted and is waiting for
       * further resume instructions.
       */
      PAUSED;
    }

    /**
     * A default implementation for a {@link Listener} that is to be used by
     * a {@link Runner}.
     */
    class Mixin implements Listener {

      @Override
      public void onCycle() {
      }

      @Override
      public void onStart() {
      }

      @Override
      public void onHalt() {
      }

      @Override
      public void onResume() {
      }

      @Override
      public void onShutdown() {
      }
    }

    /**
     * A convenient choice of default implementation for a {@link Listener},
     * used as an alternate in place of a {@code null}-object.
     * <p>
     * Its {@link #onCycle()} implementation provides a context for a default
     * sleep functionality, while the other methods provide default no-op
     * implementations.
     */
    final class Option implements Listener {

      /**
       * The default FPS value to sleep each execution cycle for.
       */
      public static final int IDLE_FPS = 5;

      /**
       * An invalid instance of {@link Listener}.
       */
      public static final Listener.Option INVALID = new Option();

      /**
       * Controlls the rate at with the listener {@link #onCycle()} is invoked
       * by a {@link Runner}.
       */
      protected final FPS.VO.Sleeper _fps = new FPS.VO.Sleeper(IDLE_FPS);

      public Option() {
      }

      /**
       * The FPS is applied after the field initialiser has built the sleeper at IDLE_FPS; the
       * no-argument constructor keeps IDLE_FPS.
       */
      public Option(final int fps) {
        _fps.setFPS(fps);
      }

      @Override
      public void onCycle() {
        // Each cycle sleeps for the period derived from the configured FPS, so a runner with this
        // listener cycles at about that rate instead of spinning.
        Time.sleep(_fps.getFPSRatioInMilliseconds());
      }

      @Override
      public void onStart() {
      }

      @Override
      public void onHalt() {
      }

      @Override
      public void onResume() {
      }

      @Override
      public void onShutdown() {
      }
    }

    /**
     * An implementation for a {@link Listener} to be used by a {@link Runner}
     * with default no-op implementations for all methods.
     */
    class Default implements Listener {

      @Override
      public void onCycle() {
      }

      @Override
      public void onStart() {
      }

      @Override
      public void onHalt() {
      }

      @Override
      public void onResume() {
      }

      @Override
      public void onShutdown() {
      }
    }

    /**
     * A {@link Reference<Listener>} that forwards all calls to the referenced
     * listener, which can be exchanged for another listener.
     */
    class Delegate extends Reference.Delegate.Default<Listener> implements
      Listener {

      /**
       * Static dummy single instance used in place of a real object for two
       * reasons:
       * <p>
       * 1. As a form of structured, object-oriented null-check alternative.
       * <p>
       * 2. As a means of preventing any null-pointer exceptions.
       */
      private static final Listener NOOP_LISTENER = new Listener.Option();

      public Delegate() {
        super();
        // getOption() is called from the constructor, so an override runs before the subclass's
        // own fields are initialised and must not depend on them.
        update(getOption());
      }

      public Delegate(final Listener listener) {
        super();
        update(listener);
      }

      @Override
      public void onCycle() throws InterruptedException {
        get().onCycle();
      }

      @Override
      public void onStart() {
        get().onStart();
      }

      @Override
      public void onHalt() {
        get().onHalt();
      }

      @Override
      public void onResume() {
        get().onResume();
      }

      @Override
      public void onShutdown() {
        get().onShutdown();
      }

      /**
       * One static instance is shared by every delegate.
       */
      @Override
      public Listener getOption() {
        return NOOP_LISTENER;
      }
    }

    //region Forwarded Listener Decorators

    /**
     * A decorator that wraps around a supplied instance of {@link Listener }
     * and forwards all method calls to the underlying instance while throttling
     * the provided runner to the specified {@param targetFPS} after each
     * invocation of {@link Listener#onCycle()}
     */
    final class Throttled extends Delegate {

      private FPS.VO.Throttled _throttle;

      public Throttled(final Listener listener, final int targetFPS) {
        super(listener);
        _throttle = new FPS.VO.Throttled(targetFPS);
      }

      @Override
      public void onCycle() throws InterruptedException {
        super.onCycle();
        // Throttling follows the wrapped cycle; if that cycle throws InterruptedException, the
        // throttle step is skipped.
        _throttle.afterOperation();
      }

      public double targetFPS() {
        return _throttle.targetFPS();
      }

      public void targetFPS(final double targetFPS){
        _throttle.targetFPS(targetFPS);
      }

    }

    /**
     * A decorator that wraps around a supplied instance of {@link Listener}
     * and forwards all method calls to the underlying instance while sleeping
     * each call to {@link #onCycle()} for a given delay once the method from
     * the underlying listener has been invoked.
     */
    final class CycleEvery extends Delegate {

      private final long _delayMillis;

      public CycleEvery(final Listener listener, final Duration delay) {
        super(listener);
        // Duration.toMillis truncates: 1.5 ms becomes 1 and anything under 1 ms becomes 0. A null
        // delay throws here, as does a duration too large for a long count of milliseconds
        // (ArithmeticException).
        _delayMillis = delay.toMillis();
      }

      @Override
      public void onCycle() throws InterruptedException {
        super.onCycle();
        // The delay comes after the wrapped cycle, so the time between cycle starts is the cycle's
        // own time plus the delay.
        Time.safeSleep(_delayMillis);
      }
    }
    //endregion

    //region Listener implementations

    class WithRunnable extends Default {

      private final Runnable _runnable;

      public WithRunnable(final Runnable runnable) {
        super();
        _runnable = runnable;
      }

      @Override
      public void onCycle() {
        // Only onCycle is forwarded; the other callbacks keep Default's empty bodies. A null
        // runnable is not noticed until the first cycle.
        _runnable.run();
      }

    }

    /**
     * An implementation of a {@link Listener} object for use in debugging
     * {@link Runner} objects.
     * <p>
     * It logs a message with the current time whenever a message is forwarded
     * to it.
     */
    class Debug implements Listener {

      private final Option _listener;

      private final Logger _logger;

      public Debug() {
        this(Logger.getAnonymousLogger());
      }

      public Debug(final Logger logger) {
        this(logger, Listener.Option.IDLE_FPS);
      }

      public Debug(final int fps) {
        this(Logger.getAnonymousLogger(), fps);
      }

      public Debug(final Logger logger, final int fps) {
        _logger = logger;
        _listener = new Option(fps);
      }

      @Override
      public void onCycle() {
        // The logger formats the nanoTime argument with MessageFormat as a number, so it appears
        // with locale grouping separators.
        _logger.log(Level.INFO, "Listener.onCycle at ({0}).", System.nanoTime());
        // Only onCycle is paced by the inner Option; the other callbacks just log.
        _listener.onCycle();
      }

      @Override
      public void onStart() {
        _logger.log(Level.INFO, "Listener.onStart at ({0}).", System.nanoTime());
      }

      @Override
      public void onHalt() {
        _logger.log(Level.INFO, "Listener.onHalt at ({0}).", System.nanoTime());
      }

      @Override
      public void onResume() {
        _logger.log(Level.INFO, "Listener.onResume at ({0}).", System.nanoTime());
      }

      @Override
      public void onShutdown() {
        _logger.log(Level.INFO, "Listener.onShutdown at ({0}).", System.nanoTime());
      }

    }

    class WithExceptionHandling implements Listener {

      /**
       * The handler notified in the event of an exception being thrown upon
       * the {@link Thread} that is calling upon a particular method on the
       * wrapped {@link Listener}.
       */
      private Thread.UncaughtExceptionHandler _handler;

      /**
       * The listener to surround with validation for exception handling.
       */
      private Listener _listener;

      public WithExceptionHandling(final Listener listener) {
        // Thread.getDefaultUncaughtExceptionHandler() returns null when none has been installed. In
        // that case errors are passed to the calling thread's own uncaught exception handler.
        this(listener, Thread.getDefaultUncaughtExceptionHandler() != null
          ? Thread.getDefaultUncaughtExceptionHandler()
          : (thread, throwable) -> thread.getUncaughtExceptionHandler().uncaughtException(thread, throwable));
      }

      public WithExceptionHandling(final Listener listener,
                                   final Thread.UncaughtExceptionHandler handler) {
        super();
        _listener = listener;
        _handler = handler;
      }

      @Override
      public final void onCycle() {
        // Catching Throwable also absorbs Errors and InterruptedException. A runner using this
        // wrapper does not leave its loop when the wrapped onCycle is interrupted, and keeps
        // cycling after the handler returns.
        try {
          _listener.onCycle();
        } catch (final Throwable throwable) {
          _handler.uncaughtException(Thread.currentThread(), throwable);
        }
      }

      @Override
      public final void onStart() {
        try {
          _listener.onStart();
        } catch (final Throwable throwable) {
          _handler.uncaughtException(Thread.currentThread(), throwable);
        }
      }

      @Override
      public final void onHalt() {
        try {
          _listener.onHalt();
        } catch (final Throwable throwable) {
          _handler.uncaughtException(Thread.currentThread(), throwable);
        }
      }

      @Override
      public final void onResume() {
        try {
          _listener.onResume();
        } catch (final Throwable throwable) {
          _handler.uncaughtException(Thread.currentThread(), throwable);
        }
      }

      @Override
      public final void onShutdown() {
        try {
          _listener.onShutdown();
        } catch (final Throwable throwable) {
          _handler.uncaughtException(Thread.currentThread(), throwable);
        }
      }
    }

    //endregion

    /**
     * A runnable that proxies to a {@link Listener} object to handle it its
     * basic operational states.
     * <p>
     * All behaviours will be handled through an internal imperative
     * implementation that is to be wrapped within a {@link Runnable} of
     * a Java {@link Thread}.
     * <p>
     * A customisation mechanism is exposed via the internal
     * {@link Listener} object.
     *
     * @see Runnable
     * @see Listener
     * @see Thread
     */
    interface ListenerRunnable extends Runnable {

      boolean startup();

      boolean pause();

      boolean resume();

      boolean shutdown();

      STATE currState();

      STATE targetState();

      Listener listener();

      Listener listener(final Listener listener);

      long pausedDurationInNs();

      long pausedDuration(final TimeUnit unit);

      abstract class Abstract implements ListenerRunnable {

        /**
         * Dummy object used in place of a real object for two reasons:
         * <p>
         * 1. As a form of structured, object-oriented null-check alternative.
         * <p>
         * 2. As a means of preventing any null-pointer exceptions.
         */
        private final Listener _noopListener = new Option();

        /**
         * The listener used to handle all state operations for the
         * given {@link Runner}.
         */
        protected volatile Listener _listener = _noopListener;

        /**
         * The state that the runnable is requested to reach.
         */
        protected volatile STATE _targetState = STATE.IDLE;

        /**
         * The state that the runnable is currently in.
         */
        protected volatile STATE _currState = STATE.IDLE;

        /**
         * The timestamp of the moment when a pause operation took place
         * on the current {@link Runnable} object.
         * <p>
         * This value must only be used to calculate {@link #_pausedDurationaInNs}.
         */
        protected volatile long _pausedTimestampInNs = 0L;

        /**
         * The duration of the last paused state for the current
         * {@link Runnable} object.
         * <p>
         * It is reset on startup and updated on resume.
         */
        protected volatile long _pausedDurationaInNs = 0L;

        @Override
        public STATE currState() {
          return _currState;
        }

        @Override
        public STATE targetState() {
          return _targetState;
        }

        @Override
        public final Listener listener() {
          return _listener;
        }

        @Override
        public final Listener listener(final Listener listener) {
          // A null listener is replaced by this runnable's own no-op Option, so run() calls the
          // listener without null checks. That Option's onCycle sleeps, so an unregistered runner
          // keeps looping at its idle pace.
          _listener = listener == null
            ? _noopListener
            : listener;

          return _listener;
        }

        /**
         * Clear/Reset the paused timespan for the current "paused" state of
         * the object.
         */
        protected void resetPauseDuration() {
          _pausedDurationaInNs = 0L;
        }

        /**
         * Update the value for {@link #_pausedTimestampInNs} with
         * the current system time value in ns.
         */
        protected void updatePauseTimestamp() {
          _pausedTimestampInNs = System.nanoTime();
        }

        /**
         * Update the value for {@link #_pausedDurationaInNs} against the
         * current system time value in ns.
         */
        protected void updatePauseDuration() {
          // Meaningful only after updatePauseTimestamp(). System.nanoTime values are comparable
          // only within one JVM.
          _pausedDurationaInNs = System.nanoTime() - _pausedTimestampInNs;
        }

        @Override
        public long pausedDurationInNs() {
          return _pausedDurationaInNs;
        }

        @Override
        public long pausedDuration(final TimeUnit unit) {
          // TimeUnit.convert truncates toward zero: 1,999,999 ns gives 1 in MILLISECONDS.
          return unit.convert(_pausedDurationaInNs, TimeUnit.NANOSECONDS);
        }
      }

      /**
       * A runnable object that halts and resumes the currently assigned
       * listener's operations.
       * <p>
       * This current implementation uses {@code wait} and {@code notify} to
       * achieve the listenre operational effect in an imperative manner.
       */
      final class UsingWait extends Abstract {

        /**
         * The {@link Thread} currently running this runnable.
         */
        private volatile Thread _thread;

        /**
         * The lock used to perpetrate any {@code wait} or {@code notify}
         * operations so as to properly start, pause, resume, and stop
         * the wrapped runnable, as well as to ensure that the behaviours
         * will be rendered valid depending on the current state of the
         * runnable at any given time or operation executed.
         */
        private final Object LOCK = new Object();

        /**
         * Construct the runnable using a {@link Listener.Option} as its
         * listener.
         */
        public UsingWait() {
        }

        public UsingWait(final Listener listener) {
          listener(listener);
        }

        @Override
        public boolean startup() {
          // Only a target of RUNNING rejects the request; an IDLE or PAUSED target becomes
          // RUNNING. It does not start a thread; it notifies the lock so that a paused run thread
          // wakes.
          synchronized (LOCK) {
            if (_targetState == STATE.RUNNING) {
              return false;
            }

            _targetState = STATE.RUNNING;
            // Starting over clears the pause length left from the previous run; the stored pause
            // timestamp is left as it is.
            resetPauseDuration();
            LOCK.notify();
            return true;
          }
        }

        @Override
        public boolean pause() {
          synchronized (LOCK) {
            // Only a RUNNING target can be paused. No notify is needed, because the run loop
            // checks the target at the top of each pass.
            if (_targetState != STATE.RUNNING) {
              return false;
            }

            _targetState = STATE.PAUSED;
            // Stamped on the requesting thread when the request is made, not when the runner
            // actually stops. The measured pause therefore includes the rest of the cycle in
            // progress.
            updatePauseTimestamp();
            return true;
          }
        }

        @Override
        public boolean resume() {
          synchronized (LOCK) {
            if (_targetState != STATE.PAUSED) {
              return false;
            }

            _targetState = STATE.RUNNING;
            // The duration is now minus the timestamp taken in pause(). For example, paused at
            // 1,000,000,000 ns and resumed at 1,250,000,000 ns gives 250,000,000 ns, which is 250
            // ms. Until the first resume it stays 0 after startup.
            updatePauseDuration();
            // Wakes the run thread blocked in LOCK.wait(). Only run() waits on this private lock,
            // so notify reaches the thread that needs it.
            LOCK.notify();
            return true;
          }
        }

        @Override
        public boolean shutdown() {
          synchronized (LOCK) {
            //the thread has never been initialised, as the runnable has
            //never been started and thus never ran.
            if (_thread == null) {
              // With no thread yet there is nothing to wake; the request is accepted and only the
              // target changes.
              _targetState = STATE.IDLE;
              return true;
            }

            //e.g dead or already shutting down
            if (!_thread.isAlive()
              || _thread.getState() == Thread.State.TERMINATED
              || _targetState == STATE.IDLE) {
              // Also rejects a repeated shutdown once the target is already IDLE.
              return false;
            }

            _targetState = STATE.IDLE;
            // Wakes a paused run thread; its wait loop exits because the target is no longer
            // PAUSED. That thread still calls onResume and one more onCycle before the outer loop
            // sees IDLE.
            LOCK.notify();
            return true;
          }
        }

        /**
         * Runs on the runner's thread. The target state is read once per pass, so a pause or
         * shutdown request takes effect only after the current onCycle returns; a listener whose
         * onCycle never returns never sees either request.
         */
        @Override
        public void run() {
          // Recorded before anything else so that shutdown() can tell a runnable that has never
          // been run (null) from one whose thread has since died.
          _thread = Thread.currentThread();

          _currState = STATE.RUNNING;
          // Any target requested before this thread entered run is replaced by RUNNING here,
          // except an IDLE set by shutdown() while _thread was still null: that shutdown was
          // accepted, so the loop below ends at once.
          synchronized (LOCK) {
            if (_targetState != STATE.IDLE) {
              _targetState = STATE.RUNNING;
            }
          }
          _listener.onStart();

          try {
            while (_targetState != STATE.IDLE) {
              if (_targetState == STATE.PAUSED) {
                _currState = STATE.PAUSED;
                _listener.onHalt();

                // onHalt runs before the lock is taken. A resume that lands in between makes the
                // wait loop below exit at once, so that notify is not lost.
                synchronized (LOCK) {
                  // Loops on the condition rather than a single wait, so a spurious wakeup sends
                  // the thread back to waiting. Both resume() and shutdown() move the target away
                  // from PAUSED before notifying.
                  while (_targetState == STATE.PAUSED) {
                    try {
                      // An interrupt while paused is swallowed and the thread keeps waiting; only
                      // a change of target ends the pause.
                      LOCK.wait();
                    } catch (final InterruptedException e) {
                    }
                  }
                }

                _currState = STATE.RUNNING;
                _listener.onResume();
              }

              // InterruptedException from onCycle leaves the loop and falls through to the
              // shutdown steps below; no other exception does.
              _listener.onCycle();
            }
          } catch (final InterruptedException e) {
          }

          // Reached after the target becomes IDLE or onCycle throws InterruptedException. An
          // unchecked exception from any callback propagates out of run and skips these steps,
          // leaving _currState as it was; WithExceptionHandling keeps such exceptions inside the
          // callbacks.
          _currState = STATE.IDLE;
          // The target is forced to IDLE as well, so a later startup() is accepted; startup()
          // rejects only a RUNNING target.
          _targetState = STATE.IDLE;
          _listener.onShutdown();
        }
      }

      /**
       * A runnable using a {@link Monitor.Guard}-based implementation.
       * <p>
       * All behaviour continue to run on a dedicated thread, while any
       * imperative operations are delegated to methods excecuted on the
       * monitor and its guards.
       */
      @Deprecated
      final class ListenerRunnableWithGuavaMonitor extends Abstract {
        /**
         * A fair monitor: waiting threads enter in arrival order.
         */
        private final Monitor _monitor = new Monitor(true);

        private final Monitor.Guard _isPausedGuard = new Monitor.Guard(_monitor) {
          @Override
          public boolean isSatisfied() {
            return _targetState == STATE.PAUSED;
          }
        };

        private final Monitor.Guard _isRunningGuard = new Monitor.Guard(_monitor) {
          @Override
          public boolean isSatisfied() {
            return _targetState == STATE.RUNNING;
          }
        };

        private final Monitor.Guard _isShutdownGuard = new Monitor.Guard(_monitor) {
          @Override
          public boolean isSatisfied() {
            // Guards are evaluated on the thread calling enterIf, so the interrupt check applies
            // to the caller of startup(), not to the runner thread.
            return _targetState == STATE.IDLE
              || Thread.currentThread().isInterrupted();
          }
        };

        private final Monitor.Guard _isNotShutdownGuard = new Monitor.Guard(_monitor) {
          @Override
          public boolean isSatisfied() {
            return _targetState != STATE.IDLE;
          }
        };

        /**
         * Construct the runnable using a {@link Option} as its listener.
         */
        public ListenerRunnableWithGuavaMonitor() {
        }

        public ListenerRunnableWithGuavaMonitor(final Listener listener) {
          listener(listener);
        }

        @Override
        public boolean startup() {
          //only start when shut down or interrupted
          if (!_monitor.enterIf(_isShutdownGuard)) {
            return false;
          }

          try {
            _targetState = STATE.RUNNING;
            resetPauseDuration();
            return true;
          } finally {
            _monitor.leave();
          }
        }

        @Override
        public boolean pause() {
          if (!_monitor.enterIf(_isRunningGuard)) {
            return false;
          }

          try {
            _targetState = STATE.PAUSED;
            updatePauseTimestamp();
            return true;
          } finally {
            _monitor.leave();
          }
        }

        @Override
        public boolean resume() {
          if (!_monitor.enterIf(_isPausedGuard)) {
            return false;
          }

          try {
            _targetState = STATE.RUNNING;
            updatePauseDuration();
            // onResume runs here on the requesting thread while it holds the monitor, not on the
            // runner thread.
            _listener.onResume();
            return true;
          } finally {
            _monitor.leave();
          }
        }

        @Override
        public boolean shutdown() {
          if (!_monitor.enterIf(_isNotShutdownGuard)) {
            return false;
          }

          try {
            // A shutdown from PAUSED calls onResume first, so an earlier onHalt is matched by an
            // onResume before the target becomes IDLE.
            if (_targetState == STATE.PAUSED) {
              _listener.onResume();
            }

            _targetState = STATE.IDLE;
            return true;
          } finally {
            _monitor.leave();
          }
        }

        @Override
        public void run() {
          _targetState = STATE.RUNNING;
          _currState = STATE.RUNNING;
          _listener.onStart();

          try {
            while ((_targetState != STATE.IDLE)
              && !Thread.currentThread().isInterrupted()) {

              if (_monitor.enterWhen(_isRunningGuard, 100, TimeUnit.MILLISECONDS)) {
                //running...
                _monitor.leave();
              }

              // tryEnterIf does not block; if another thread holds the monitor, the pause is
              // noticed on a later pass. While the target stays PAUSED, onHalt repeats and onCycle
              // still runs on each pass.
              if (_monitor.tryEnterIf(_isPausedGuard)) {
                try {
                  _currState = STATE.PAUSED;
                  _listener.onHalt();
                } finally {
                  _monitor.leave();
                }
              }

              _listener.onCycle();
            }
          } catch (final InterruptedException e) {
          }

          // Unlike UsingWait, the target state is left as it is here.
          _currState = STATE.IDLE;
          _listener.onShutdown();
        }
      }
    }
  }

  //endregion
}
