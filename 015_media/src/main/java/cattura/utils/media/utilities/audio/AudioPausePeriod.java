/*
 * Removes audio recorded during pauses from a stream of timestamped sample buffers and closes the
 * timeline gaps they leave. pause and resume mark an open pause in _pausedAtNs and turn it into a
 * closed Period appended to _periods. process compares each buffer's span with those periods and
 * the open pause, cuts overlapping bytes in whole frames, and subtracts the duration of pauses
 * already passed from the timestamp. Periods lying before a processed buffer are removed from the
 * list and their durations folded into _totalPauseDurNs, which relies on buffers arriving in
 * rising timestamp order.
 */
package cattura.utils.media.utilities.audio;

import cattura.utils.media.MediaData;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

public final class AudioPausePeriod {

    /**
     * Closed pauses in the order resume added them; process walks them from the front and removes
     * passed ones only from the front.
     */
    private final CopyOnWriteArrayList<Period> _periods;

    /**
     * Start of the pause in progress, or -1 when not paused; -1 is the value pause() compares
     * against.
     */
    private final AtomicLong _pausedAtNs;

    /**
     * Sum of the durations of periods process has already removed from _periods; it is subtracted
     * from every later timestamp.
     */
    private final AtomicLong _totalPauseDurNs;

    private final AudioFormat _fmt;

    /**
     * Every cut position is a multiple of this frame size, so trimmed buffers keep whole frames.
     */
    private final int _frameSizeB;

    private final long _frameSizeNs;

    private final Logger _logger;

    public AudioPausePeriod(AudioFormat fmt, Logger logger) {
        _periods = new CopyOnWriteArrayList<>();
        _pausedAtNs = new AtomicLong(-1);
        _totalPauseDurNs = new AtomicLong(0);
        _fmt = fmt;
        _logger = logger;
        _frameSizeB = MediaData.Utils.Audio.frameSize(_fmt);
        _frameSizeNs = MediaData.Utils.Audio.bytesToNs(_frameSizeB, _fmt);
    }

    // Cuts the parts of a sample that fall into pause periods and shifts
    // its timestamp back by the pause time preceding it.
    public Result process(byte[] data, int dataLenB, long lSampleTsNs) {
        // The buffer spans [lSampleTsNs, rSampleTsNs], with its length derived from the byte count
        // and format.
        final long durationNs = MediaData.Utils.Audio.bytesToNs(dataLenB, _fmt);
        final long rSampleTsNs = lSampleTsNs + durationNs;
        final long totalPausedDurNs = _totalPauseDurNs.get();
        final long pausedAtNs = _pausedAtNs.get();
        final boolean isPaused = pausedAtNs != -1;
        int numPeriods = _periods.size();
        // Fast path with no closed pauses: an open pause that began before the buffer drops it
        // whole, and no pause or a pause starting after the buffer only shifts the timestamp; an
        // open pause starting inside the buffer falls through to the tail cut below.
        if(numPeriods == 0) {
            if(isPaused && pausedAtNs < lSampleTsNs) {
                return Result.DROP;
            } else if(!isPaused || pausedAtNs > rSampleTsNs) {
                return new Result(lSampleTsNs - totalPausedDurNs);
            }
        }
        // lastPastPeriod tracks the index of the last period handled as passed; pastPauseDur sums
        // the durations found passed in this call.
        int lastPastPeriod = -1;
        long pastPauseDur = 0;
        ArrayList<Chunk> cuts = new ArrayList<>();
        int cutLenB = 0;
        for(int i=0; i<numPeriods; i++) {
            final Period period = _periods.get(i);
            final long lPauseNs = period.startNs;
            final long rPauseNs = period.endNs;
            final long pauseDurNs = period.durationNs;
            // The period ended before this buffer began, so its time is only subtracted from the
            // timestamp.
            if(rPauseNs < lSampleTsNs) {
                lastPastPeriod = i;
                pastPauseDur += pauseDurNs;
            } else if(lPauseNs > rSampleTsNs) {
                break;
            } else {
                final long diffL = lPauseNs - lSampleTsNs;
                final long diffR = rPauseNs - rSampleTsNs;
                // The pause starts before and ends after the buffer, so every byte is cut.
                if(diffL < 0 && diffR > 0) {
                    cutLenB = dataLenB;
                    break;
                } else if(diffL > 0 && diffR < 0) {
                    lastPastPeriod = i;
                    final int lCutB = roundToFrameB(lPauseNs - lSampleTsNs);
                    final int cutDurLenB = roundToFrameB(pauseDurNs);
                    Chunk cutChunk = new Chunk(lCutB, lCutB + cutDurLenB);
                    cuts.add(cutChunk);
                    cutLenB += cutChunk.lenB;
                } else {
                    // One-sided overlap: a pause that began before the buffer cuts its head, while
                    // one that begins inside and runs to or past the end cuts its tail and ends
                    // the scan.
                    final boolean isOverlapL = diffL < 0;
                    final long overlapExactNs = isOverlapL ? rPauseNs - lSampleTsNs : rSampleTsNs - lPauseNs;
                    final int overlapB = roundToFrameB(overlapExactNs);
                    if(!isOverlapL) {
                        final int cutStart = dataLenB - overlapB;
                        Chunk cut = new Chunk(cutStart, dataLenB);
                        cuts.add(cut);
                        cutLenB += cut.lenB;
                        break;
                    } else {
                        lastPastPeriod = i;
                        pastPauseDur += pauseDurNs;
                        Chunk cut = new Chunk(0, overlapB);
                        cuts.add(cut);
                        cutLenB += cut.lenB;
                    }
                }
            }
        }
        // An open pause starting before the buffer ends cuts everything from pausedAtNs on; min
        // keeps the cut inside the buffer when the pause began before it.
        if(isPaused && pausedAtNs < rSampleTsNs) {
            final int overlapB = Math.min(roundToFrameB(rSampleTsNs - pausedAtNs), dataLenB);
            final int cutStart = dataLenB - overlapB;
            Chunk cut = new Chunk(cutStart, dataLenB);
            cuts.add(cut);
            cutLenB += cut.lenB;
        }
        // Removes the first lastPastPeriod entries, so a value of 2 removes indices 0 and 1, and
        // moves their durations into the running total for later calls.
        long tmpPauseDurNs = 0;
        while(lastPastPeriod-- > 0) {
            Period period = _periods.remove(0);
            tmpPauseDurNs += period.durationNs;
        }
        _totalPauseDurNs.addAndGet(tmpPauseDurNs);
        // Uses the total read at the start, so periods just moved into it are not subtracted a
        // second time alongside pastPauseDur.
        long sampleTsNs = lSampleTsNs;
        sampleTsNs -= pastPauseDur;
        sampleTsNs -= totalPausedDurNs;
        if(cutLenB == dataLenB) {
            return Result.DROP;
        } else if(cutLenB > 0) {
            // Copies the stretches between cuts, which relies on the cuts being in ascending byte
            // order as they are collected; with 24 bytes and a cut [8, 16), it copies [0, 8) and
            // then [16, 24) into 16 bytes.
            final int copyLenB = dataLenB - cutLenB;
            final byte[] copy = new byte[copyLenB];
            int copyPos = 0;
            int prevCutEndB = 0;
            final int numCuts = cuts.size();
            for(int i=0; i<numCuts; i++) {
                final Chunk cut = cuts.get(i);
                final int amt = cut.startB - prevCutEndB;
                if(amt > 0) {
                    System.arraycopy(data, prevCutEndB, copy, copyPos, amt);
                    copyPos += amt;
                }
                prevCutEndB = cut.endB;
                final boolean isLast = i == numCuts - 1;
                if(isLast) {
                    final int remainingB = dataLenB - prevCutEndB;
                    if(remainingB > 0) {
                        System.arraycopy(data, prevCutEndB, copy, copyPos, remainingB);
                    }
                }
            }
            return new Result(sampleTsNs, copy, copyLenB);
        }
        return new Result(sampleTsNs);
    }

    public boolean pause() {
        return pause(System.nanoTime());
    }

    public boolean pause(long pausedAtNs) {
        // Only the first pause takes effect; pausing again while paused returns false and keeps
        // the earlier start.
        return _pausedAtNs.compareAndSet(-1, pausedAtNs);
    }

    public boolean resume() {
        return resume(System.nanoTime());
    }

    public boolean resume(long resumedAtNs) {
        // The atomic swap clears the open pause, so of two concurrent resumes only one records a
        // period.
        final long pausedAtNs = _pausedAtNs.getAndSet(-1);
        if(pausedAtNs < 0) {
            return false;
        }
        _periods.add(_periods.size(), new Period(pausedAtNs, resumedAtNs));
        return true;
    }

    public long pausedAtNs() {
        return _pausedAtNs.get();
    }

    /**
     * Floors a duration to whole frames and returns their byte length; with a 20,000 ns, 4-byte
     * frame, 50,000 ns gives 2 frames = 8 bytes, and a negative input yields a negative length
     * through floorDiv.
     */
    public int roundToFrameB(long elapsedNs) {
        final int numFrames = (int)Math.floorDiv(elapsedNs, _frameSizeNs);
        final int lenB = numFrames * _frameSizeB;
        return lenB;
    }

    /**
     * A closed pause interval, with its duration fixed at construction.
     */
    private static final class Period {

        public Period(long startNs, long endNs) {
            this.startNs = startNs;
            this.endNs = endNs;
            this.durationNs = endNs - startNs;
        }

        public final long startNs;

        public final long endNs;

        public final long durationNs;

    }

    /**
     * A half-open byte range [startB, endB) within one buffer.
     */
    public static final class Chunk {

        public Chunk(int startB, int endB) {
            this.startB = startB;
            this.endB = endB;
            this.lenB = endB - startB;
        }

        public final int startB;

        public final int endB;

        public final int lenB;

    }

    /**
     * Outcome of process: DROP carries nothing, ADJUST_TIMESTAMP carries only the shifted
     * timestamp, and OVERLAP also carries the trimmed copy; unused fields hold -1 or null.
     */
    public static final class Result {

        private Result(Status status) {
            this.status = status;
            this.timestampNs = -1;
            this.data = null;
            this.dataLenB = -1;
        }

        public Result(long timestampNs) {
            this.status = Status.ADJUST_TIMESTAMP;
            this.timestampNs = timestampNs;
            this.data = null;
            this.dataLenB = -1;
        }

        public Result(long timestampNs, byte[] data, int dataLenB) {
            this.status = Status.OVERLAP;
            this.timestampNs = timestampNs;
            this.data = data;
            this.dataLenB = dataLenB;
        }

        public static enum Status {
            DROP,
            ADJUST_TIMESTAMP,
            OVERLAP,
        }

        public static final Result DROP = new Result(Status.DROP);

        public final Status status;

        public final long timestampNs;

        public final byte[] data;

        public final int dataLenB;

    }
}
