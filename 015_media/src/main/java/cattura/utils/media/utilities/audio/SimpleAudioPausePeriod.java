package cattura.utils.media.utilities.audio;

import cattura.utils.bytes.PrimitiveUtils;
import cattura.utils.media.MediaData;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

/**
 * Tracks one open pause and at most one closed pause that has not yet been applied. It rewrites
 * sample timestamps and payloads so that paused spans are cut out of the audio stream.
 */
public final class SimpleAudioPausePeriod {
	/**
	 * Holds -1 while not paused. Otherwise it holds the start of the open pause.
	 */
	private final AtomicLong				_pausedAtNs = new AtomicLong(-1L);
	/**
	 * Sum of the pauses already applied, subtracted from every outgoing timestamp.
	 */
	private final AtomicLong				_pastPauseDurNs = new AtomicLong(0L);
	/**
	 * A closed pause waiting for the sample that reaches past its end. It is cleared once applied.
	 */
	private final AtomicReference<Period>	_prevPause = new AtomicReference<>();
	private final AudioFormat				_fmt;
	private final int						_frameSizeB;
	private final long						_frameSizeNs;
	private final Logger					_logger;

	public SimpleAudioPausePeriod(AudioFormat fmt, Logger logger) {
		_fmt = fmt;
		_logger = logger;
		_frameSizeB = MediaData.Utils.Audio.frameSize(_fmt);
		// Duration of one frame. Every cut is floored to whole frames so output lengths stay frame
		// aligned.
		_frameSizeNs = MediaData.Utils.Audio.bytesToNs(_frameSizeB, _fmt);
	}

	public Result process(final byte[] data, final int dataLenB, final long lSampleTsNs) {
		final Period prevPause = _prevPause.get();
		final boolean hasPrevPause = prevPause != null;
		
		final long tmpPausedAtNs = _pausedAtNs.get();
		// resume publishes the period before clearing the start, so both can be seen at once. A
		// start not after the closed pause's end is that same pause, so it is ignored.
		final long pausedAtNs = (!hasPrevPause || tmpPausedAtNs > prevPause.endNs) ? tmpPausedAtNs : -1L;
		final boolean hasPausedAt = pausedAtNs != -1L;
		
		final long pastPauseDurNs = _pastPauseDurNs.get();
		
		if (!hasPrevPause && !hasPausedAt) {
			return new Result(lSampleTsNs - pastPauseDurNs);
		}
		
		// The sample covers lSampleTsNs to rSampleTsNs.
		final long durationNs = MediaData.Utils.Audio.bytesToNs(dataLenB, _fmt);
		final long rSampleTsNs = lSampleTsNs + durationNs;

		final boolean isPausedAtBeforeSample = hasPausedAt && pausedAtNs < lSampleTsNs;
		final boolean isPauseAtAfterSample = hasPausedAt && pausedAtNs > rSampleTsNs;
		// Both edges are inclusive: a pause starting exactly at either end counts as within the
		// sample.
		final boolean isPausedAtWnSample = hasPausedAt && !isPausedAtBeforeSample && !isPauseAtAfterSample;
		
		if (hasPrevPause) {
			final long pauseStartNs = prevPause.startNs;
			final long pauseEndNs = prevPause.endNs;
			final long pauseDurNs = prevPause.durationNs;
			
			final boolean isPausePast= pauseEndNs < rSampleTsNs;
			
			// <editor-fold defaultstate="collapsed" desc="Previous Pause Is In The Past">
			if (isPausePast) {
				// Example: with 10 ns frames, a 55 ns pause is applied as 40 ns.
				final long pauseDurRoundedNs = roundToFrameNs(pauseDurNs);
				// This is applied now so later samples subtract it. This sample still uses the
				// total read above, so the pause is subtracted explicitly below.
				compoundPrevPause(pauseDurRoundedNs);
				
				// <editor-fold defaultstate="collapsed" desc="Current Pause Processing">
				if (isPausedAtBeforeSample) {
					// It's OK to drop this entirely
					return Result.DROP;
				}
				
				// Pause has ended
				// Drop any leading data
				if (pauseEndNs < lSampleTsNs) {
					// Pause is wn the sample
					// copy from current pause start to end
					if (isPausedAtWnSample) {
						// Copy the leading data to the left of the new pause within this sample
						final long copyDurNs = pausedAtNs - lSampleTsNs;
						final byte[] copy = copyL(data, copyDurNs);
						return new Result(lSampleTsNs - pastPauseDurNs - pauseDurRoundedNs, copy, copy.length);
					}
					
					// Pause isn't in this sample
					//  Copy the full thing as-is
					return new Result(lSampleTsNs - pastPauseDurNs - pauseDurRoundedNs);
				}
				
				// Previous pause started before the sample and ends within it
				//	Copy from the previous pause end to the current pause start
				if (pauseStartNs < lSampleTsNs) {
					// Offset into the sample where audio resumes.
					final long copyPosNs = pauseEndNs - lSampleTsNs;
					// If the current pause starts within the sample,
					//	then let's only copy until the pause start
					final long copyEndNs = isPausedAtWnSample ? pausedAtNs - lSampleTsNs : durationNs;
					
					final byte[] copy = copyR(data, copyPosNs, copyEndNs);
					
					return new Result(lSampleTsNs + roundToFrameNs(copyPosNs) - pastPauseDurNs - pauseDurRoundedNs, copy, copy.length);
				}

				// Sample spans in two or three places:
				//	Cut out the previous pause from the middle of the sample
				//	Could also cut off trailing data if the current pause also occurs in this sample

				final long rOverlapNs = isPausedAtWnSample ? rSampleTsNs - pausedAtNs : 0L;
				// Bytes cut off the tail when a new pause begins inside this sample.
				final int rOverlapLenB = roundToFrameB(rOverlapNs);
				final int keptLenB = dataLenB - rOverlapLenB;

				final long lRemainingNs = pauseStartNs - lSampleTsNs;
				// Example: with 4-byte, 10 ns frames, a 0..100 ns sample of 40 bytes and a 20..50
				// ns pause keep 8 bytes, skip 12, copy 20 from byte 20, giving 28.
				final int lCopyLenB = roundToFrameB(lRemainingNs);

				final int pauseLenB = roundToFrameB(pauseDurNs);

				// The right side starts after the previous pause ends
				final int rSrcPosB = lCopyLenB + pauseLenB;
				// Copy what's left until whatever pause start is
				final int rCopyLenB = keptLenB - rSrcPosB;

				final int copyLenB = lCopyLenB + rCopyLenB;

				final byte[] copy = new byte[copyLenB];

				System.arraycopy(data, 0, copy, 0, lCopyLenB);
				System.arraycopy(data, rSrcPosB, copy, lCopyLenB, rCopyLenB);
				
				// </editor-fold>
				
				return new Result(lSampleTsNs - pastPauseDurNs, copy, copyLenB);
			}
			// </editor-fold>
			
			// Previous Pause Is In The Future
			if (pauseStartNs > rSampleTsNs) {
				// The pause lies wholly after this sample: keep it whole and leave the pause
				// pending.
				return new Result(lSampleTsNs - pastPauseDurNs);
			}

			if (pauseStartNs > lSampleTsNs) {
				// Pause is within the sample, with more leading audio
				final byte[] copy = copyL(data, pauseStartNs - lSampleTsNs);
				return new Result(lSampleTsNs - pastPauseDurNs, copy, copy.length);
			}
			// The sample lies entirely inside the pending pause.
			return Result.DROP;
		}
		
		// We have a current pause but no previous pause
		if (hasPausedAt) {
			// Drop if we're pausing before this sample
			if (isPausedAtBeforeSample) {
				return Result.DROP;
			}
			
			// Retain the full sample if we're pausing sometime later after this sample
			if (isPauseAtAfterSample) {
				return new Result(lSampleTsNs - pastPauseDurNs);
			}
			
			// Pausing somewhere within the sample, copy the left side
			final byte[] copy = copyL(data, pausedAtNs - lSampleTsNs);
			return new Result(lSampleTsNs - pastPauseDurNs, copy, copy.length);
		}
		
		return new Result(lSampleTsNs - pastPauseDurNs);
	}
	
	/**
	 * Leading elapsedNs of data, floored to whole frames.
	 */
	private byte[] copyL(final byte[] data, final long elapsedNs) {
		final int copyLenB = roundToFrameB(elapsedNs);
		final byte[] copy = PrimitiveUtils.deepCopyAmt(data, copyLenB);
		return copy;
	}
	
	private byte[] copyR(final byte[] data, final long startNs, final long endNs) {
		final int copyStartB = roundToFrameB(startNs);
		final int copyEndB = roundToFrameB(endNs);
		
		final byte[] copy = PrimitiveUtils.deepCopyAmt(data, copyStartB, copyEndB - copyStartB);
		return copy;
	}
	
	public boolean pause() {
		return pause(System.nanoTime());
	}
	
	public boolean pause(final long pausedAtNs) {
		// Only the first call wins until resume. Returns false if already paused.
		return _pausedAtNs.compareAndSet(-1, pausedAtNs);
	}
	
	public boolean resume() {
		return resume(System.nanoTime());
	}
	
	/**
	 * Closes the open pause into a period for process to apply. Returns false when not paused. A
	 * second resume before process applies the first period throws.
	 */
	public boolean resume(final long resumedAtNs) {
		final long pausedAtNs = _pausedAtNs.get();
		if (pausedAtNs < 0L) {
			return false;
		}
		
		if (!_prevPause.compareAndSet(null, new Period(pausedAtNs, resumedAtNs))) {
			throw new RuntimeException("We're attempting to pause again before we've processed the previous");
		}
		// Cleared only after the period is published, so process never sees neither.
		_pausedAtNs.set(-1);
		return true;
	}
	
	public long pausedAtNs() {
		return _pausedAtNs.get();
	}
	
	private long compoundPrevPause() {
		final Period prevPause = _prevPause.getAndSet(null);
		return _pastPauseDurNs.addAndGet(prevPause.durationNs);
	}
	
	private long compoundPrevPause(final long pauseDurNs) {
		_prevPause.set(null);
		return _pastPauseDurNs.addAndGet(pauseDurNs);
	}
	
	private int overlapCurrentPause(final long lSampleTsNs, final long rSampleTsNs, final int sampleLenB, final long pausedAtNs) {
		final boolean isPaused = pausedAtNs != -1L;
		final boolean pauseIsFuture = isPaused && pausedAtNs > rSampleTsNs;
		if (pauseIsFuture) {
			return 0;
		}
		
		final boolean pauseIsPast = isPaused && pausedAtNs < lSampleTsNs;
		if (pauseIsPast) {
			return sampleLenB;
		}
				
		final long overlapNs = rSampleTsNs - pausedAtNs;
				
		final int overlapB = roundToFrameB(overlapNs);
		return overlapB;
	}
	
	public long roundToFrameNs(final long elapsedNs) {
		// floorDiv rounds negatives down too: -5 ns with 10 ns frames gives -10 ns.
		final long numFrames = Math.floorDiv(elapsedNs, _frameSizeNs);
		final long roundedNs = numFrames * _frameSizeNs;
		return roundedNs;
	}
	
	public int roundToFrameB(final long elapsedNs) {
		final int numFrames = (int) Math.floorDiv(elapsedNs, _frameSizeNs);
		final int lenB = numFrames * _frameSizeB;
		return lenB;
	}
	
	private static final class Period {
		public final long	startNs;
		public final long	endNs;
		public final long	durationNs;
		
		public Period(final long startNs, final long endNs) {
			this.startNs = startNs;
			this.endNs = endNs;
			
			this.durationNs = endNs - startNs;
		}
	}
	
	public static final class Chunk {
		public final int	startB;
		public final int	endB;
		public final int	lenB;
		
		public Chunk(final int startB, final int endB) {
			this.startB = startB;
			this.endB = endB;
			
			this.lenB = endB - startB;
		}
	}
	
	public static final class Result {
		public enum Status {
			// Nothing to output
			DROP,
			// Adjust timestamp
			ADJUST_TIMESTAMP,
			// Adjust timestamp and output only the returned part of the sample
			OVERLAP
		}
		
		public static final Result	DROP = new Result(Status.DROP);
		
		public final Status			status;
		
		public final long			timestampNs;
		public final byte[]			data;
		public final int			dataLenB;
		
		private Result(final Status status) {
			this.status = status;
			
			this.timestampNs = -1L;
			this.data = null;
			this.dataLenB = -1;
		}
		
		public Result(final long timestampNs) {
			this.status = Status.ADJUST_TIMESTAMP;
			
			this.timestampNs = timestampNs;
			this.data = null;
			this.dataLenB = -1;
		}
		
		public Result(final long timestampNs, final byte[] data, final int dataLenB) {
			this.status = Status.OVERLAP;
			
			this.timestampNs = timestampNs;
			this.data = data;
			this.dataLenB = dataLenB;
		}
	}
}
