/*
 * Hands values from producer threads to a consumer through a bounded, fair ArrayBlockingQueue, and
 * pairs each value with a callback that gets the value back if it is refused or dropped. push runs
 * a chain of refusal checks, lets the Listener rewrite the value, and offers it to the queue.
 * startup installs a new Runner whose onCycle takes at most one entry per call and passes it to
 * Listener.onRead. Its onShutdown either drains the queue through onRead or discards it with
 * callbacks, then marks the buffer flushed. The queue and the configuration flags stay in place
 * across restarts.
 */
package cattura.utils.concurrent.vos;

import cattura.utils.interfaces.IPausable;
import cattura.utils.time.Time;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A simple FIFO buffer for data of type &lt;V&gt; that buffers data to a slower thread.
 *
 * <code><pre>
 * FrameBuffer<V> fb = new FrameBuffer<>(
 *     {@code this is your buffer size},
 *     {@code this is how long you want to wait} in millis,
 *     {@code this is your listener}
 * );
 * //Now let's dispatch data to the working thread
 * fb.push({@code your data}, (V $val) -> {
 *     //if the push fails, the value is handed back here.
 * });</pre></code>
 *
 */
@SuppressWarnings("SameParameterValue")
public final class FrameBuffer<V> implements IPausable {
	public static final String NAME = FrameBuffer.class.getName();
	public static final Logger LOGGER = Logger.getLogger(NAME);

	/**
	 * Replaced on every startup; volatile so producer threads calling push see the current
	 * runner's state.
	 */
	private volatile Runner _runner = Runner.Option;

	private final Listener<V> _listener;
	/**
	 * Holds values already passed through beforeEnque, each stored with the caller's callback, or
	 * NOOP when none was given.
	 */
	protected final ArrayBlockingQueue<FrameBuffer.WithCallback<V>> _frameBuffer;
	protected final int _frameBufferSize;
	/**
	 * Set by the current runner's onShutdown after it flushes or drops the queue, and reset by
	 * startup.
	 */
	private volatile boolean _hasFlushed = false;

	/**
	 * With these defaults, values are accepted before the thread runs, refused while paused,
	 * flushed through onRead on shutdown, and empty reads are logged.
	 */
	private volatile boolean _dropFramesUntilThreadRunning = false;
	private volatile boolean _dropFramesWhilePaused = true;
	private volatile boolean _flushBufferOnShutdown = true;
	private volatile boolean _logReadTimeouts = true;

	private final long _waitForNewFramesInMillis;
	private volatile String _threadName;
	private volatile Logger _logger = LOGGER;

	/**
	 * A size below 1 makes the ArrayBlockingQueue constructor throw IllegalArgumentException, and
	 * the true flag grants blocked threads access in FIFO order. A null listener falls back to
	 * Listener.noop, whose canEnque returns false, so every push is then refused.
	 */
	public FrameBuffer(final int $bufferSize, final long $waitForNewFramesInMillis, final Listener<V> $listener) {
		_waitForNewFramesInMillis = $waitForNewFramesInMillis;
		_listener = $listener == null ? Listener.noop : $listener;
		_frameBufferSize = $bufferSize;
		_frameBuffer = new ArrayBlockingQueue<>($bufferSize, true);
	}

	/**
	 * Queues the value. If it cannot be queued, the callback is called with it and false is returned.
	 *
	 */
	public boolean push(final V $val, final Consumer<V> $callback) {
		// The checks below run in a fixed order; the first that fails hands the original value to
		// this callback, logs a warning and returns false.
		final Consumer<V> callback = $callback == null ? WithCallback.NOOP : $callback;
		if (_dropFramesUntilThreadRunning && ! _runner.isRunningOrWaiting()) {
			callback.accept($val);
			_logger.log(Level.WARNING, "Cannot push anything to frame buffer \"{0}\" because hasn't yet started or is terminated.", _threadName);
			return false;
		}

		// Checks the target state, not the current one, so values are refused as soon as a pause
		// is requested, before the runner has halted.
		if (_dropFramesWhilePaused && _runner.targetState() == Runner.Listener.STATE.PAUSED) {
			callback.accept($val);
			_logger.log(Level.WARNING, "Cannot push anything to frame buffer \"{0}\" because paused and configured to drop frames while paused.", _threadName);
			return false;
		}

		if ( ! _listener.canEnque($val)) {
			callback.accept($val);
			_logger.log(Level.WARNING, "Cannot push anything to frame buffer \"{0}\" because test failed to enque; will be dropped and callback called.", _threadName);
			return false;
		}

		// Refuses before beforeEnque is called. Example: with capacity 4 and 4 entries queued, the
		// value goes to the callback and the listener never sees it.
		if (_frameBufferSize == _frameBuffer.size()) {
			callback.accept($val);
			_logger.log(Level.WARNING, "Cannot push anything to frame buffer \"{0}\" because frame buffer size is full" + (! _runner.isRunningOrWaiting() ? " (and frame buffer is not running)" : "") + "; will be dropped and callback called.", _threadName);
			return false;
		}

		final V altered = _listener.beforeEnque($val);
		// offer can still fail if another producer took the last slot after the size check. The
		// callback then gets the original value, and also the altered one when beforeEnque
		// returned a different object (compared by reference), so it may be called twice.
		if ( ! _frameBuffer.offer(new FrameBuffer.WithCallback<>(altered, $callback))) {
			final boolean isValEqAltered = $val == altered;

			callback.accept($val);
			if ( ! isValEqAltered) {
				callback.accept(altered);
			}

			_logger.log(Level.WARNING, "Cannot push anything to frame buffer \"{0}\" because offer() failed; will be dropped and callback called for each set of data.", _threadName);
			return false;
		}

		return true;
	}

	public boolean startup(final String $threadName) {
		threadName($threadName);

		return startup();
	}

	public boolean startup() {
		// The previous runner is asked to shut down before its replacement is installed, because
		// the new runner reads from the same queue.
		_runner.requestShutdown();
		_hasFlushed = false;

		// Kept in a local so the listener below can tell whether it still belongs to the current
		// runner.
		final Runner runner = new Runner.Atomic(_threadName, false);
		_runner = runner;
		_runner.register(new Runner.Listener.Default() {
			@Override
			public void onCycle() {
				try {
					// Each cycle consumes at most one entry and waits up to the configured time
					// for one to arrive.
					readHead(_waitForNewFramesInMillis, TimeUnit.MILLISECONDS);
				}
				catch (final Exception $ex) {
					final LogRecord record = new LogRecord(Level.WARNING, "Exception occurred in FrameBuffer thread \"{0}\" while reading queue.");
					record.setThrown($ex);
					record.setParameters(new Object[]{_threadName});

					// Exceptions from the listener's onRead stop here so they do not escape
					// onCycle. They go to the static LOGGER, not to a logger set through
					// logger(Logger).
					LOGGER.log(record);
				}
			}

			@Override
			public void onShutdown() {
				// An older runner that shuts down after startup has installed a new one returns
				// here, leaving the shared queue and the flushed flag to the new runner.
				if (_runner != runner) {
					return;
				}
				if (_flushBufferOnShutdown) {
					//each remaining read may wait up to the configured timeout.
					readRemaining(_waitForNewFramesInMillis, TimeUnit.MILLISECONDS, true);
				}
				else {
					// Callbacks run so producers get their undelivered values back.
					dropBuffer(true);
				}

				// Set before onFlush, so the listener sees hasFlushed() as true during that call.
				_hasFlushed = true;
				_listener.onFlush();
			}

			@Override
			public void onHalt() {
				_listener.onPause();
			}

			@Override
			public void onResume() {
				_listener.onResume();
			}
		});

		return _runner.requestStartup();
	}

	public boolean pauseProcessing() {
		return _runner.requestHalt();
	}

	public boolean resumeProcessing() {
		return _runner.requestResume();
	}

	public boolean shutdown() {
		return _runner.requestShutdown();
	}

	public void shutdownAndJoin() throws InterruptedException {
		shutdownAndJoin(0L);
	}

	public void shutdownAndJoin(final long $ms) throws InterruptedException {
		shutdown();
		join($ms);
	}

	/**
	 * drainTo moves every entry into a local list in one step; each callback then receives its
	 * stored value, which is the value after beforeEnque.
	 */
	public void dropBuffer(final boolean $callCallback) {
		final List<FrameBuffer.WithCallback<V>> remaining = new ArrayList<>();
		_frameBuffer.drainTo(remaining);

		if ($callCallback) {
			for (final FrameBuffer.WithCallback<V> callback : remaining) {
				callback.call();
			}
		}
	}

	public void join() throws InterruptedException {
		join(0L);
	}

	public void join(final long $ms) throws InterruptedException {
		_runner.join($ms);
	}

	public boolean dropFramesUntilThreadRunning() {
		return _dropFramesUntilThreadRunning;
	}

	public void dropFramesUntilThreadRunning(final boolean $dropFramesUntilThreadRunning) {
		_dropFramesUntilThreadRunning = $dropFramesUntilThreadRunning;
	}

	public boolean dropFramesWhilePaused() {
		return _dropFramesWhilePaused;
	}

	public void dropFramesWhilePaused(final boolean $dropFramesWhilePaused) {
		_dropFramesWhilePaused = $dropFramesWhilePaused;
	}

	public boolean flushBufferOnShutdown() {
		return _flushBufferOnShutdown;
	}

	public void flushBufferOnShutdown(final boolean $flushBufferOnShutdown) {
		_flushBufferOnShutdown = $flushBufferOnShutdown;
	}

	public boolean logReadTimeouts() {
		return _logReadTimeouts;
	}

	public void logReadTimeouts(final boolean $logReadTimeouts) {
		_logReadTimeouts = $logReadTimeouts;
	}

	public Logger logger() {
		return _logger;
	}

	public void logger(final Logger $logger) {
		_logger = $logger;
	}

	public String threadName() {
		return _threadName;
	}

	public void threadName(final String $threadName) {
		_threadName = $threadName;
	}

	public Runner.Listener.STATE currState() {
		return _runner.state();
	}

	public Runner.Listener.STATE targetState() {
		return _runner.targetState();
	}

	public boolean isRunning() {
		return _runner.isRunning();
	}

	/**
	 * True once the target state is IDLE, even while the current state has not reached it yet.
	 */
	public boolean isShuttingDown() {
		return _runner.targetState() == Runner.Listener.STATE.IDLE;
	}

	/**
	 * Also true when the runner reports it is no longer alive and usable, whatever its state.
	 */
	public boolean isShutdown() {
		return _runner.state() == Runner.Listener.STATE.IDLE || ! _runner.isAliveAndUsable();
	}

	public boolean hasFlushed() {
		return _hasFlushed;
	}

	/**
	 * True only when both the current and the target state are PAUSED; after a resume is requested
	 * the current state may still be PAUSED while this returns false.
	 */
	public boolean isPaused() {
		return _runner.state() == Runner.Listener.STATE.PAUSED && isPausing();
	}

	public boolean isPausing() {
		return _runner.targetState() == Runner.Listener.STATE.PAUSED;
	}

	public long pausedDurationInNs() {
		return _runner.pausedDurationInNs();
	}

	public long pausedDuration(final TimeUnit $timeunit) {
		return _runner.pausedDuration($timeunit);
	}

	public int size() {
		return _frameBuffer.size();
	}

	public int remainingCapacity() {
		return _frameBuffer.remainingCapacity();
	}

	/**
	 * Divides by the configured capacity; e.g. 3 entries queued in a buffer of 4 gives 0.75.
	 */
	public double filledRatio() {
		return (double) size() / _frameBufferSize;
	}

	private boolean readHead() {
		return readHead(-1, null);
	}

	private boolean readHead(final long $waitDuration, final TimeUnit $timeUnit) {
		final FrameBuffer.WithCallback<V> valWithCallback;

		try {
			// When Time.VO.Timestamp.isPositive accepts the wait, poll blocks up to that long;
			// otherwise it returns at once. Either way it yields null when nothing arrived.
			valWithCallback = Time.VO.Timestamp.isPositive($waitDuration, $timeUnit)
			                  ? _frameBuffer.poll($waitDuration, $timeUnit)
			                  : _frameBuffer.poll();

			if (valWithCallback == null) {
				if (_logReadTimeouts) {
					// The reason is inferred from the wait alone: with no wait, a null means the
					// queue was empty; with a wait, it means the timeout passed.
					final boolean frameBufferIsEmpty = $waitDuration <= 0;
					final String justification = ! frameBufferIsEmpty ? "failed to get new packets while reading before timeout." : "frame buffer is empty.";
					_logger.log(Level.WARNING, "{0} failed to retrieve packet from frame buffer (name:{1}) because {2}", new Object[]{this.
							                                                                                                                getClass().getSimpleName(), _threadName, justification});
				}

				return false;
			}
		}
		catch (final InterruptedException $dropFrame) {
			_logger.log(Level.WARNING, "Failed to retrieve packet from frame buffer (name:{0}) because read interrupted.", _threadName);
			return false;
		}

		_listener.onRead(valWithCallback.getVal(), valWithCallback.getCallback());

		return true;
	}

	private void readRemaining(final boolean $dropRemaining) {
		readRemaining(-1, null, $dropRemaining);
	}

	private void readRemaining(final long $timestamp, final TimeUnit $timeUnit, final boolean $dropRemaining) {
		final int numbRemaining = _frameBuffer.size();
		int numbProcessed = 0;
		// Reads exactly as many entries as were queued at the start, so values pushed during the
		// flush cannot keep it looping. A read may come back empty if the queue has already
		// emptied.
		while (numbProcessed++ < numbRemaining) {
			readHead($timestamp, $timeUnit);
		}

		// Anything still queued after those reads, such as values pushed meanwhile, is handed back
		// to its callback.
		if ($dropRemaining) {
			dropBuffer(true);
		}
	}

	@SuppressWarnings("unchecked")
	public final static class WithCallback<V> {
		public static final Consumer NOOP = $arg -> {
		};
		private final V _val;
		private final Consumer<V> _callback;

		public WithCallback(final V $val, final Consumer<V> $callback) {
			_val = $val;
			// Because of this guard, call() and getCallback() never yield null.
			_callback = $callback == null ? NOOP : $callback;
		}

		public V getVal() {
			return _val;
		}

		public Consumer<V> getCallback() {
			return _callback;
		}

		public void call() {
			_callback.accept(_val);
		}
	}

	public static interface Listener<V> {
		/**
		 * The fallback for a null listener: it refuses every value and inherits Mixin's no-op
		 * handlers.
		 */
		Listener noop = new Listener.Mixin() {
			@Override
			public boolean canEnque(final Object $val) {
				return false;
			}
		};

		boolean canEnque(final V $val);

		V beforeEnque(final V $val);

		void onRead(final V $val, final Consumer<V> $callback);

		void onFlush();

		void onPause();

		void onResume();

		/**
		 * Accepts every value unchanged and ignores all events; subclasses override only the
		 * methods they need.
		 */
		class Mixin<V> implements Listener<V> {
			@Override
			public boolean canEnque(final V $val) {
				return true;
			}

			@Override
			public V beforeEnque(final V $val) {
				return $val;
			}

			@Override
			public void onRead(final V $val, final Consumer<V> $callback) {

			}

			@Override
			public void onFlush() {

			}

			@Override
			public void onPause() {

			}

			@Override
			public void onResume() {

			}
		}

		/**
		 * Prints each read value and each lifecycle event to the given stream, without changing or
		 * refusing anything.
		 */
		class Debug<V> implements Listener<V> {
			private final PrintStream _logger;

			public Debug(final PrintStream $logger) {
				_logger = $logger;
			}

			@Override
			public boolean canEnque(final V $val) {
				return true;
			}

			@Override
			public V beforeEnque(final V $val) {
				return $val;
			}

			@Override
			public void onRead(final V $val, final Consumer<V> $callback) {
				_logger.println("FrameBuffer.Listener.onRead(val:" + $val + ")");
			}

			@Override
			public void onFlush() {
				_logger.println("FrameBuffer.Listener.onFlush()");
			}

			@Override
			public void onPause() {
				_logger.println("FrameBuffer.Listener.onPause()");
			}

			@Override
			public void onResume() {
				_logger.println("FrameBuffer.Listener.onResume()");
			}
		}
	}
}
