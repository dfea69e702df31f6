/*
 * assureInSync is the per-sample entry point: the first sample goes through sync1stAudioSample,
 * which seeds the timeline from a preset baseline or from the sample itself, and each later one
 * through assureMonotonic, which compares it with _nextLTimestampNs. The generateSilence methods
 * produce zero-filled frames that also advance _nextLTimestampNs, so silence and samples share one
 * timeline. Both timestamps live in AtomicLongs with -1 meaning unset, and reset returns both to
 * that state so the next sample is handled as a first one again.
 */
package cattura.utils.media.utilities.audio;

import cattura.utils.media.MediaData;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

/**
 * Keeps consecutive audio samples in sync with a baseline timestamp.
 *
 * The baseline is either set beforehand (e.g., from a video timestamp)
 * or taken from the L-hand timestamp of the first audio sample.
 * Afterwards the next expected L-hand timestamp is tracked:
 *
 * 1) A sample whose R-hand timestamp is at or before the next
 * expected timestamp (or the baseline, for the first sample) is
 * dropped.
 *
 * 2) A sample whose L-hand timestamp differs from the next expected
 * timestamp by no more than the tolerance, or any sample when gap and
 * overlap detection is off, is moved onto the expected timestamp.
 *
 * 3) Otherwise a gap is filled with generated silence and an overlap
 * is trimmed by a whole number of frames.
 */
public final class BaselineAudioSync {

    /**
     * One second in nanoseconds (1,000,000,000), a value callers can pass as the tolerance.
     */
    public static final long TIMESTAMP_TOLERANCE_NS = TimeUnit.NANOSECONDS.convert(1, TimeUnit.SECONDS);

    private final Object LOCK;

    private final Logger _logger;

    /**
     * Reference point for elapsedNs; -1 until set explicitly, by the first sample, or by
     * generating silence.
     */
    private final AtomicLong _baselineNs;

    /**
     * Expected L-hand timestamp of the next sample; -1 until the first sample or silence, which is
     * what hasReceived1st tests.
     */
    private final AtomicLong _nextLTimestampNs;

    private final AudioFormat _fmt;

    /**
     * Only consulted when gap and overlap detection is on and the caller allows tolerance.
     */
    private final long _timestampToleranceNs;

    private final boolean _isDetectGapOverlap;

    /**
     * Silence lengths and overlap offsets are whole multiples of this frame size and its duration.
     */
    private final int _frameSizeB;

    private final long _frameSizeNs;

    public BaselineAudioSync(AudioFormat fmt, long timestampToleranceNs, boolean isDetectGapOverlap, Logger logger) {
        LOCK = new Object();
        _baselineNs = new AtomicLong(-1);
        _nextLTimestampNs = new AtomicLong(-1);
        _fmt = fmt;
        _timestampToleranceNs = timestampToleranceNs;
        _isDetectGapOverlap = isDetectGapOverlap;
        _logger = logger;
        _frameSizeB = MediaData.Utils.Audio.frameSize(fmt);
        _frameSizeNs = MediaData.Utils.Audio.bytesToNs(_frameSizeB, fmt);
    }

    /**
     * Overwrites unconditionally, including with -1 from reset.
     */
    public void setBaselineNs(long baselineNs) {
        _logger.log(Level.FINEST,"Set the baseline [Ns] to {0}", baselineNs);
        _baselineNs.set(baselineNs);
    }

    /**
     * Sets the baseline only while it is unset, so an earlier baseline always wins.
     */
    public void assureBaselineNsSet(long baselineNs) {
        if(_baselineNs.compareAndSet(-1, baselineNs)) {
            _logger.log(Level.FINEST,"Set the baseline [Ns] to {0}", baselineNs);
        }
    }

    /**
     * The first sample after a preset baseline is checked without tolerance; later samples may be
     * snapped within the tolerance.
     */
    public Result assureInSync(long lHandTimestampNs, byte[] aData, int aDataLenB) {
        final long aDurationNs = MediaData.Utils.Audio.bytesToNs(aDataLenB, _fmt);
        _logger.log(Level.FINEST, "1:: L-hand timestamp:{0} [Ns], data len:{1} [B], duration:{2} [Ns]", new Object[]{ lHandTimestampNs, aDataLenB, aDurationNs });
        if(!hasReceived1st()) {
            return sync1stAudioSample(lHandTimestampNs, aDurationNs);
        } else {
            return assureMonotonic(lHandTimestampNs, aDurationNs, true);
        }
    }

    /**
     * Before any sample this only starts the timeline at now and emits nothing. It also returns
     * DROP when the expected timestamp is not yet at least one frame behind now.
     */
    public Result generateSilenceUntilNow() {
        final long nowNs = System.nanoTime();
        if(!hasReceived1st()) {
            assureBaselineNsSet(nowNs);
            _nextLTimestampNs.set(nowNs);
            return Result.DROP;
        }
        // Time since the expected timestamp; it is negative when samples ran ahead of now and then
        // also returns DROP.
        final long elapsedNs = nowNs - _nextLTimestampNs.get();
        if(elapsedNs < _frameSizeNs) {
            return Result.DROP;
        }
        return generateSilenceElapsed(elapsedNs);
    }

    /**
     * Rejects non-positive input and floors to whole frames; with a 20,000 ns frame, 50,000 ns
     * gives 2 frames and the leftover 10,000 ns is not emitted, while anything under one frame
     * gives 0 and generateSilence throws.
     */
    public Result generateSilenceElapsed(long elapsedNs) {
        if(elapsedNs <= 0) {
            throw new RuntimeException("Invalid elapsed time: "+elapsedNs+" [Ns]");
        }
        final int numFrames = (int)Math.floorDiv(elapsedNs, _frameSizeNs);
        return generateSilence(numFrames);
    }

    /**
     * Before any sample the timeline starts at now. With next at 1,000,000 and 3 frames of 20,000
     * ns, the silence is stamped 1,000,000 and the result's timestampNs, 1,060,000, is where
     * following audio belongs; the array is zero-filled by Java.
     */
    public Result generateSilence(int numFrames) {
        if(numFrames <= 0) {
            throw new RuntimeException("Invalid number of frames: "+numFrames);
        }
        if(!hasReceived1st()) {
            final long nowNs = System.nanoTime();
            assureBaselineNsSet(nowNs);
            _nextLTimestampNs.set(nowNs);
        }
        final int silenceLenB = numFrames * _frameSizeB;
        byte[] silence = new byte[silenceLenB];
        final long silenceDurationNs = numFrames * _frameSizeNs;
        final long silenceTimestampNs = _nextLTimestampNs.get();
        _nextLTimestampNs.getAndAdd(silenceDurationNs);
        Result result = new Result(silence, silenceTimestampNs, _nextLTimestampNs.get());
        return result;
    }

    /**
     * Afterwards hasReceived1st is false and no baseline exists, so the next sample sets both
     * itself.
     */
    public void reset() {
        _nextLTimestampNs.set(-1);
        setBaselineNs(-1);
    }

    /**
     * Also true after silence was generated, not only after a real sample.
     */
    public boolean hasReceived1st() {
        return _nextLTimestampNs.get() != -1;
    }

    public long baselineNs() {
        return _baselineNs.get();
    }

    public long nextLTimestampNs() {
        return _nextLTimestampNs.get();
    }

    public long elapsedNs() {
        return elapsedNs(_nextLTimestampNs.get());
    }

    /**
     * Offset of a timestamp from the baseline.
     */
    public long elapsedNs(long timestampNs) {
        return timestampNs - _baselineNs.get();
    }

    /**
     * Without a baseline the sample keeps its timestamp as NOOP and next becomes its R-hand edge.
     * With one, a sample reaching past the baseline goes through assureMonotonic without
     * tolerance: with a 20,000 ns frame, baseline 100,000 and a sample at 160,000 yield 3 frames
     * of silence from 100,000, while a sample at 50,000 lasting 200,000 has 2 leading frames cut
     * and is stamped 100,000.
     */
    private Result sync1stAudioSample(long lTimestampNs, long durationNs) {
        final long rTimestampNs = lTimestampNs + durationNs;
        final long baselineNs = _baselineNs.get();
        final boolean hasBaseline = baselineNs != -1;
        _logger.log(Level.FINEST, "sync1stAudioSample-0:: L-hand timestamp:{0} [Ns], duration:{1} [Ns], R-hand timestamp:{2} [Ns], baselineNs:{3} [Ns], has baseline:{4}, next timestamp:{5} [Ns]", new Object[]{ lTimestampNs, durationNs, rTimestampNs, baselineNs, hasBaseline, _nextLTimestampNs.get() });
        if(hasBaseline) {
            // Samples ending at or before the baseline are dropped.
            if(rTimestampNs <= baselineNs) {
                _logger.log(Level.FINEST, "Drop audio at {0} [Ns] b/c behind baseline {1} [Ns]", new Object[]{ lTimestampNs, baselineNs });
                return Result.DROP;
            }
            // The baseline set beforehand becomes the first
            // expected audio timestamp.
            _nextLTimestampNs.set(baselineNs);
            _logger.log(Level.FINEST, "sync1stAudioSample-1-0:: next timestamp:{0} [Ns]", new Object[]{ _nextLTimestampNs.get() });
            return assureMonotonic(lTimestampNs, durationNs, false);
        } else {
            // No baseline yet: the first sample's L-hand
            // timestamp becomes the baseline.
            setBaselineNs(lTimestampNs);
            _nextLTimestampNs.set(rTimestampNs);
            _logger.log(Level.FINEST, "sync1stAudioSample-1-1:: baseline:{0} [Ns], next timestamp:{1} [Ns]", new Object[]{ _baselineNs.get(), _nextLTimestampNs.get() });
            return Result.NOOP;
        }
    }

    /**
     * Drops samples that end at or before the expected timestamp, snaps ones within tolerance (or
     * any when detection is off) onto it, and otherwise fills a gap of at least one frame with
     * silence or cuts whole frames of overlap.
     */
    private Result assureMonotonic(
        long lTimestampNs,
        long durationNs,
        boolean isAllowTolerance
    ) {
        final long lTimestampNsNext = _nextLTimestampNs.get();
        final long rTimestampNs = lTimestampNs + durationNs;
        _logger.log(Level.FINEST, "assureMonotonic-0:: L-hand timestamp:{0} [Ns], duration:{1} [Ns], R-hand timestamp:{2} [Ns], baselineNs:{3} [Ns], next timestamp:{4} [Ns]", new Object[]{ lTimestampNs, durationNs, rTimestampNs, _baselineNs.get(), lTimestampNsNext });
        if(rTimestampNs <= lTimestampNsNext) {
            _logger.log(Level.FINEST, "assureMonotonic-1:: drop audio b/c behind", new Object[]{ });
            return Result.DROP;
        }
        final long diffNs = lTimestampNs - lTimestampNsNext;
        final long absDiffNs = Math.abs(diffNs);
        // Differences within the tolerance are absorbed by moving
        // the sample onto the expected timestamp.
        _logger.log(Level.FINEST, "assureMonotonic-2:: diff:{0} [Ns], timestamp tolerance:{1} [Ns]", new Object[]{ diffNs, _timestampToleranceNs });
        // The sample is restamped to the expected timestamp and next advances by its full
        // duration, so small jitter never shifts the timeline.
        if(isAllowTolerance && (!_isDetectGapOverlap || absDiffNs <= _timestampToleranceNs)) {
            _nextLTimestampNs.getAndAdd(durationNs);
            _logger.log(Level.FINEST, "assureMonotonic-3:: adjust timestamp from {0} [Ns] to {1} [Ns] b/c w/n threshold or not detecting gap/overlap and increment next timestamp to {2} [Ns]", new Object[]{ lTimestampNs, lTimestampNsNext, _nextLTimestampNs.get() });
            return new Result(lTimestampNsNext);
        } else {
            final long roundingErrNs = diffNs % _frameSizeNs;
            final boolean isGap = diffNs >= _frameSizeNs;
            if(isGap) {
                // generateSilence advances next across the gap first, so the later add places next
                // at the sample's R-hand edge; the result's timestampNs equals the sample's L-hand
                // timestamp minus any sub-frame remainder.
                Result result = generateSilenceElapsed(diffNs);
                _nextLTimestampNs.getAndAdd(durationNs);
                _logger.log(Level.FINEST, "assureMonotonic-4:: gap detected:: silence len:{0} [B], silence timestamp:{1} [Ns], adjusted timestamp:{2} [Ns], next timestamp: {3} [Ns]", new Object[]{ result.silence.length, result.silenceTimestampNs, result.timestampNs, _nextLTimestampNs.get() });
                return result;
            } else {
                // Also reached for a positive gap under one frame, which gives 0 frames and only
                // restamps. For a real overlap, next advances by the duration minus the cut
                // frames; with diff -50,000 and a 20,000 ns frame, 2 frames (40,000 ns) are cut
                // and 10,000 ns stays.
                final int numFramesCorrect = (int)Math.floorDiv(absDiffNs, _frameSizeNs);
                final int offsetB = numFramesCorrect * _frameSizeB;
                final long offsetNs = numFramesCorrect * _frameSizeNs;
                _nextLTimestampNs.getAndAdd(durationNs - offsetNs);
                _logger.log(Level.FINEST, "assureMonotonic-5:: overlap detected:: # frame to correct:{0}, offset:{1} [B], offset:{2} [Ns], adjusted timestamp:{3} [Ns], adjusted duration:{4} [Ns], next timestamp:{5} [Ns]", new Object[]{ numFramesCorrect, offsetB, offsetNs, lTimestampNsNext, durationNs - offsetNs, _nextLTimestampNs.get() });
                return new Result(offsetB, lTimestampNsNext);
            }
        }
    }

    /**
     * Bytes to skip so the data starts at markTsNs, truncated to whole frames and 0 when the mark
     * is at or before the sample; a 50,000 ns difference with a 20,000 ns, 4-byte frame gives 8
     * bytes.
     */
    public static int computeOffsetB(long lHandTsNs, long markTsNs, AudioFormat fmt) {
        final long diffNs = markTsNs - lHandTsNs;
        if(diffNs <= 0) {
            return 0;
        }
        final int frameSizeB  = MediaData.Utils.Audio.frameSize(fmt);
        final long frameSizeNs = MediaData.Utils.Audio.bytesToNs(frameSizeB, fmt);
        final int diffNumFrames = (int)(diffNs / frameSizeNs);
        final int offsetB = diffNumFrames * frameSizeB;
        return offsetB;
    }

    /**
     * Outcome of a sync step; fields that do not apply to a status hold -1 or null, and NOOP and
     * DROP are shared instances.
     */
    public static final class Result {

        private Result(Status status) {
            this.status = status;
            this.offsetB = -1;
            this.timestampNs = -1;
            this.silenceTimestampNs = -1;
            this.silence = null;
        }

        public Result(long timestampNs) {
            this.status = Status.ADJUST_TIMESTAMP;
            this.offsetB = -1;
            this.timestampNs = timestampNs;
            this.silenceTimestampNs = -1;
            this.silence = null;
        }

        public Result(int offsetB, long timestampNs) {
            this.status = Status.OFFSET;
            this.offsetB = offsetB;
            this.timestampNs = timestampNs;
            this.silenceTimestampNs = -1;
            this.silence = null;
        }

        public Result(byte[] silence, long silenceTimestampNs, long timestampNs) {
            this.status = Status.GEN_SILENCE;
            this.offsetB = -1;
            this.timestampNs = timestampNs;
            this.silenceTimestampNs = silenceTimestampNs;
            this.silence = silence;
        }

        /**
         * NOOP keeps the sample as is, ADJUST_TIMESTAMP restamps it, OFFSET skips offsetB leading
         * bytes and restamps, and GEN_SILENCE adds silence before the restamped sample.
         */
        public static enum Status {
            NOOP,
            DROP,
            GEN_SILENCE,
            ADJUST_TIMESTAMP,
            OFFSET,
        }

        public static final Result NOOP = new Result(Status.NOOP);

        public static final Result DROP = new Result(Status.DROP);

        public final Status status;

        public final int offsetB;

        /**
         * For GEN_SILENCE this is the timestamp after the silence, not the silence's own.
         */
        public final long timestampNs;

        public final byte[] silence;

        public final long silenceTimestampNs;

    }

}
