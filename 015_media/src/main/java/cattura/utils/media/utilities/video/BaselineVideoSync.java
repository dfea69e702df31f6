package cattura.utils.media.utilities.video;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Drops frames older than the baseline or the previous frame. When the baseline was preset, the
 * first accepted frame is restamped to it.
 */
public final class BaselineVideoSync {
	public static final String				NAME = BaselineVideoSync.class.getSimpleName();
	
	private final Logger					_logger;
	
	/**
	 * -1 until the first frame is accepted.
	 */
	private long							_prevTimestampNs = -1l;
	private final AtomicLong						_baselineNs = new AtomicLong(-1L);
	
	public BaselineVideoSync(final Logger logger) {
		_logger = logger;
	}
	
	public boolean setBaselineNs(final long baselineNs) {
		// Takes effect only while no baseline exists. Returns false otherwise.
		return _baselineNs.compareAndSet(-1l, baselineNs);
	}
	
	public Result assureInSync(final long lHandTimestampNs) {
		// We have a timestamp.
		// If we're out-of-sync but we've sent our first frame,
		//  we can go ahead and send it.
		if (hasReceived1st()) {
			// Equal timestamps are dropped too, so accepted timestamps strictly increase.
			if (lHandTimestampNs <= _prevTimestampNs) {
				// Too stale; drop it
				return Result.DROP;
			}
			
			_prevTimestampNs = lHandTimestampNs;
			return Result.NOOP;
		}

		// Attempt to set our baseline to this frame's timestamp
		// If we succeed, then we're not out-of-sync.
		// Retain this timestamp as the new baseline.
		if (_baselineNs.compareAndSet(-1l, lHandTimestampNs)) {
			_prevTimestampNs = lHandTimestampNs;

			return Result.NOOP;
		}
		
		// Can we wait for the baseline to be more apt, or
		// do we modify the timestamp to match the sent baseline?
		final long baselineNs = _baselineNs.get();
		// A first frame earlier than a preset baseline is dropped.
		if (lHandTimestampNs < baselineNs) {
			return Result.DROP;
		}
		
		_prevTimestampNs = lHandTimestampNs;
		// Elapsed time then starts at zero for this frame.
		return new Result(Result.Status.FRAME_AT_TIMESTAMP, baselineNs);
	}
	
	public long baselineNs() {
		return _baselineNs.get();
	}
	
	public long prevTimestampNs() {
		return _prevTimestampNs;
	}
	
	public long elapsedNs() {
		return elapsedNs(_prevTimestampNs);
	}
	
	public long elapsedNs(final long timestampNs) {
		return timestampNs - _baselineNs.get();
	}
	
	public void reset() {
		_baselineNs.set(-1L);
		_prevTimestampNs = -1L;
	}
	
	private boolean hasReceived1st() {
		return _prevTimestampNs != -1l;
	}
	
	public static final class Result {
		public enum Status {
			// We're in sync, continue
			NOOP,
			// Too stale, drop the frame entirely
			DROP,
			// Frame must be modified to adjust timestamp
			FRAME_AT_TIMESTAMP
		}
		
		public static final Result NOOP = new Result(Status.NOOP);
		public static final Result DROP = new Result(Status.DROP);
		
		public final Status	status;
		public final long		timestampNs;
		
		private Result(final Status status) {
			this(status, -1L);
		}
		
		public Result(final Status status, final long timestampNs) {
			if (timestampNs < 0L && status == Status.FRAME_AT_TIMESTAMP) {
				throw new RuntimeException("A timestamp must be >= 0 if generating a frame or adjusting the timestamp");
			}
			
			this.status = status;
			this.timestampNs = timestampNs;
		}
	}
}
