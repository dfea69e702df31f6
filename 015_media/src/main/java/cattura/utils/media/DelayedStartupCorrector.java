/*
 * Rebases media timestamps against the first timestamp a stream delivers, held in one AtomicLong
 * where -1 means not yet set. fstTsNs claims that slot with compareAndSet, so only the first
 * caller stores a value until invalidate resets it to -1. FstToZero, RebaseToFst and AdjustToFst
 * each turn an incoming timestamp into an output timestamp using that slot. Fabricate handles the
 * first audio buffer by prepending zero-filled period chunks for wall-clock time that passed
 * before capture started. The static helpers stamp chunk lists from a shared counter that they
 * advance by one period per chunk, so consecutive calls continue the same timeline.
 */
package cattura.utils.media;

import cattura.utils.data_structures.Tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public abstract class DelayedStartupCorrector {

    /**
     * Because -1 is the unset marker, a real first timestamp of -1 reads as unset and is replaced
     * by the next fstTsNs call.
     */
    protected final AtomicLong _fstTsNs = new AtomicLong(-1);

    public final boolean hasFstTs() {
        return _fstTsNs.get() != -1;
    }

    /**
     * Atomically sets the first timestamp only if it hasn't been set before.
     * @return False If it has already been set.
     */
    public final boolean fstTsNs(final long $fstTsNs) {
        return _fstTsNs.compareAndSet(-1, $fstTsNs);
    }

    /**
     * After this, the next fstTsNs call stores a new first timestamp, so the subclass mapping
     * restarts from that input.
     */
    public void invalidate() {
        _fstTsNs.set(-1);
    }

    /**
     * Each chunk is a new zeroed array of $periodB bytes stamped with the counter's current value,
     * after which the counter advances by $periodNs. The counter is left one period past the last
     * chunk so callers can keep stamping from there. Example: 3 chunks from 0 with a 20 ms period
     * get 0, 20 and 40 ms, leaving the counter at 60 ms. A zero or negative $numChunks returns an
     * empty list and leaves the counter unchanged.
     */
    public static List<TimestampedData<byte[]>> mkEmptyByteChunks(
            final int $numChunks, final AtomicLong $timestampNs, final int $periodB, final long $periodNs) {
        final List<TimestampedData<byte[]>> outChunks = new ArrayList<>();
        for (int i = 0; i < $numChunks; i++) {
            final TimestampedData<byte[]> emptyData = new TimestampedData<>();
            emptyData.data = new byte[$periodB];
            emptyData.timestampNs =  $timestampNs.get();
            outChunks.add(emptyData);
            $timestampNs.addAndGet($periodNs);
        }
        return outChunks;
    }

    /**
     * Untimestamped form that only builds $numChunks zeroed arrays of $periodB bytes each.
     */
    public static List<byte[]> mkEmptyByteChunks(final int $numChunks,
                                                 final int $periodB) {
        final List<byte[]> outChunks = new ArrayList<>();
        for (int i = 0; i < $numChunks; i++) {
            outChunks.add(new byte[$periodB]);
        }
        return outChunks;
    }

    /**
     * Short-array counterpart of the timestamped byte version; each array holds $periodShort
     * zeroed shorts, and the counter advances the same way.
     */
    public static List<TimestampedData<short[]>> mkEmptyShortChunks(
            final int $numChunks, final AtomicLong $timestampNs, final int $periodShort, final long $periodNs) {
        final List<TimestampedData<short[]>> outChunks = new ArrayList<>();
        for (int i = 0; i < $numChunks; i++) {
            final TimestampedData<short[]> emptyData = new TimestampedData<>();
            emptyData.data = new short[$periodShort];
            emptyData.timestampNs =  $timestampNs.get();
            outChunks.add(emptyData);
            $timestampNs.addAndGet($periodNs);
        }
        return outChunks;
    }

    /**
     * Wraps each given array itself, not a copy, in a TimestampedData stamped from the counter,
     * then advances the counter by $periodNs, so the input list order sets timestamp order. An
     * empty list returns an empty result and leaves the counter as it was.
     */
    public static List<TimestampedData<byte[]>> chunkBytes(
            final AtomicLong $timestampNs, final long $periodNs, final List<byte[]> $chunks) {
        final List<TimestampedData<byte[]>> outChunks = new ArrayList<>();
        for (final byte[] rawChunk : $chunks) {
            final TimestampedData<byte[]> chunk = new TimestampedData<>();
            chunk.data = rawChunk;
            chunk.timestampNs = $timestampNs.get();
            outChunks.add(chunk);
            $timestampNs.addAndGet($periodNs);
        }
        return outChunks;
    }

    /**
     * Same stamping as chunkBytes, applied to short arrays.
     */
    public static List<TimestampedData<short[]>> chunkShorts(
            final AtomicLong $timestampNs, final long $periodNs, final List<short[]> $chunks) {
        final List<TimestampedData<short[]>> outChunks = new ArrayList<>();
        for (final short[] rawChunk : $chunks) {
            final TimestampedData<short[]> chunk = new TimestampedData<>();
            chunk.data = rawChunk;
            chunk.timestampNs = $timestampNs.get();
            outChunks.add(chunk);
            $timestampNs.addAndGet($periodNs);
        }
        return outChunks;
    }

    /** Used for filling output buffer for chunks input of imperfect size. */
    public static final class TimestampedData<T> {
        /**
         * Both fields are public and mutable; the helpers fill them in after construction.
         */
        public T data;
        public long timestampNs;

        /**
         * Drops the timestamps and keeps the arrays in list order.
         */
        public static List<byte[]> toByteArrList(final List<TimestampedData<byte[]>> $tsData) {
            final List<byte[]> byteArr = new ArrayList<>();
            for (final TimestampedData<byte[]> tsData : $tsData) {
                byteArr.add(tsData.data);
            }
            return byteArr;
        }

        public static List<short[]> toShortArrList(final List<TimestampedData<short[]>> $tsData) {
            final List<short[]> byteArr = new ArrayList<>();
            for (final TimestampedData<short[]> tsData : $tsData) {
                byteArr.add(tsData.data);
            }
            return byteArr;
        }
    }

    // **************************  First TIMESTAMP TO ZERO *********************

    /** Sets the first timestamp to start at 0. */
    public static final class FstToZero extends DelayedStartupCorrector {
        /**
         * The call that claims the first-timestamp slot returns 0; any call that doesn't claim it
         * returns its input unchanged, so later timestamps are not shifted by the first.
         */
        public long timestampNs(final long $timestampNs) {
            return fstTsNs($timestampNs) ? 0 : $timestampNs;
        }
    }

    // **************************  REBASE TIMESTAMP TO FIRST ********************
    public static final class RebaseToFst extends DelayedStartupCorrector {
        public long timestampNs(final long $timestampNs) {
            // The claiming call yields 0; other calls yield their distance from the stored first
            // timestamp, clamped to 0 when earlier than it. Example: first 5_000 then 7_500 give 0
            // then 2_500, and a later 4_000 gives 0.
            final long elapsed = fstTsNs($timestampNs) ? 0 : $timestampNs - _fstTsNs.get();
            return elapsed < 0 ? 0 : elapsed;
        }
    }

    // **************************  ADJUST ALL TIMESTAMP IN THREAD *****************

    /**
     * Shifts the recorded timestamps based on the wall clock time elapsed since {@link #markStart()}
     * when the first timestamp arrived.
     *
     * <blockquote>timestamp = recordedTimestamp - (firstRecordedTimestamp - (firstArrivalNs - startNs))</blockquote>
     */
    public static final class AdjustToFst extends DelayedStartupCorrector {

        /**
         * markStart must set this before the first timestamp arrives, since the wall-clock delta
         * is measured from it.
         */
        private long _startNs = -1;
        /**
         * Input-minus-output offset, fixed when the first timestamp is claimed and subtracted from
         * every later timestamp.
         */
        private long _shiftNs = -1;
        public void markStart() {
            _startNs = System.nanoTime();
        }
        /**
         * The first timestamp maps to the wall-clock time since markStart and fixes _shiftNs, so
         * later timestamps keep their spacing from it. Example: the first timestamp 5_000_000
         * arrives 2_000_000 ns after markStart, so the shift is 3_000_000 and it returns
         * 2_000_000; a later 9_000_000 returns 6_000_000.
         */
        public long timestampNs(final long $timestampNs) {
            if (fstTsNs($timestampNs)) {
                final long wallClockDeltaNs = System.nanoTime() - _startNs;
                _shiftNs = $timestampNs - wallClockDeltaNs;
                return wallClockDeltaNs;
            }
            return $timestampNs - _shiftNs;
        }
        /**
         * Clears the start mark along with the first timestamp, so markStart must be called again
         * before the next first timestamp; _shiftNs is recomputed when that timestamp is claimed.
         */
        @Override public void invalidate() {
            _startNs = -1;
            super.invalidate();
        }
    }


    // **************************  FABRICATE TILL ELAPSED ON SE CAPTURE *******
    /**
     * Computes how much time has elapsed in the wall clock time and fills out the missing data based
     * on size of the media stream recorded.
     *
     * @param <T> Class of data to fabricate.
     */
    public static abstract class Fabricate<T> extends DelayedStartupCorrector {

        /**
         * Lets only one put call do any work; invalidate does not reset it.
         */
        protected final AtomicBoolean _hasDispatchedFst = new AtomicBoolean(false);

        /**
         * _periodB sizes each output chunk and the bounded buffer, _periodNs is the timestamp step
         * between chunks, and _frameSizeB is the granularity used to round the partial-period
         * padding.
         */
        protected final int _frameSizeB;
        protected final int _periodB;
        protected final long _periodNs;

        public Fabricate(final int $frameSizeB, final int $periodB, final long $periodNs) {
            _frameSizeB = $frameSizeB;
            _periodB = $periodB;
            _periodNs = $periodNs;
        }

        public final boolean hasDispatchedFst() {
            return _hasDispatchedFst.get();
        }

        /**
         * Takes the wall-clock time elapsed before the first buffer arrived and returns the
         * timestamped chunks with the buffer that cut them, or null once a call has already been
         * made.
         */
        public abstract Tuple.TwoTuple<List<TimestampedData<T>>,
                PrimitiveStruct.Chunk.Utils.BoundedBuffer<T>> put(final long $elapsedWallClockNs, final boolean $isTsLHanded,
                                            final T $buf, final int $lenB,
                                            final long $lenNs, final double $tolerance);

        public static final class Bytes extends Fabricate<byte[]> {
            public Bytes(final int $frameSizeB, final int $periodB, final long $periodNs) {
                super($frameSizeB, $periodB, $periodNs);
            }
            @Override public Tuple.TwoTuple<List<TimestampedData<byte[]>>, PrimitiveStruct.Chunk.Utils.BoundedBuffer<byte[]>> put(
                    final long $elapsedWallClockNs, final boolean $isTsLHanded,
                    final byte[] $buf, final int $lenB,
                    final long $lenNs, final double $tolerance) {
                // Only the first call proceeds; every later call returns null without touching
                // state.
                if (!_hasDispatchedFst.compareAndSet(false, true)) return null;
                // The return value is ignored: if the slot was already set, the earlier value, not
                // $elapsedWallClockNs, drives the period count below.
                fstTsNs($elapsedWallClockNs);

                // Counts how many periods of silence fit in the elapsed time, less the buffer's
                // own duration unless $isTsLHanded. Example: 100 ms elapsed, a 10 ms buffer and a
                // 20 ms period give 4.5 periods, so four zero chunks and a half-period remainder.
                final double numPeriods = MediaData.Utils.Audio.numPeriods(_fstTsNs.get(), $isTsLHanded, $lenNs, _periodNs);
                final int numWholePeriods = (int) Math.floor(numPeriods);

                // add all the necessary chunks of 0s if necessary
                final AtomicLong timestampNs = new AtomicLong(0L);
                // A zero or negative count, as when the buffer is at least as long as the elapsed
                // time, yields no zero chunks; otherwise they are stamped from 0 and the shared
                // counter ends one period past them.
                final List<TimestampedData<byte[]>> outChunks = numWholePeriods <= 0
                        ? new ArrayList<>() : mkEmptyByteChunks(numWholePeriods, timestampNs, _periodB, _periodNs);

                // Turns the leftover fraction into padding bytes: 0 or a whole period when within
                // tolerance, otherwise the remainder rounded to a multiple of the frame size.
                final int fracOfPeriodB = MediaData.Utils.Audio.fracOfPeriodRoundPeriodB(
                        $tolerance, _periodB, _frameSizeB, numPeriods, numWholePeriods);

                final PrimitiveStruct.Chunk.Utils.BoundedBuffer.ByteArr boundedArr =
                        new PrimitiveStruct.Chunk.Utils.BoundedBuffer.ByteArr(_periodB);
                // The padding goes into the buffer ahead of the data, so the first data chunk
                // begins with the zeros that fill out the partial period.
                if (fracOfPeriodB > 0) {
                    boundedArr.put(new byte[fracOfPeriodB]);
                }

                // Whatever the buffer cuts from the padded data is stamped from where the zero
                // chunks left off, keeping one continuous timeline.
                final List<byte[]> dataBytes = boundedArr.put($buf, $lenB);
                final List<TimestampedData<byte[]>> dataChunks = chunkBytes(timestampNs, _periodNs, dataBytes);
                outChunks.addAll(dataChunks);

                // The buffer is returned with the chunks, so the caller keeps the same instance
                // after this call.
                return Tuple.TwoTuple.make(outChunks, boundedArr);
            }
        }

        public static final class Shorts extends Fabricate<short[]> {
            public Shorts(final int $frameSizeB, final int $periodB, final long $periodNs) {
                super($frameSizeB, $periodB, $periodNs);
            }
            @Override public Tuple.TwoTuple<List<TimestampedData<short[]>>, PrimitiveStruct.Chunk.Utils.BoundedBuffer<short[]>> put(
                    final long $elapsedWallClockNs, final boolean $isTsLHanded,
                    final short[] $buf, final int $lenB,
                    final long $lenNs, final double $tolerance) {
                // Same steps as the byte version, using short arrays, mkEmptyShortChunks,
                // chunkShorts and a ShortArr buffer.
                if (!_hasDispatchedFst.compareAndSet(false, true)) return null;
                fstTsNs($elapsedWallClockNs);

                final double numPeriods = MediaData.Utils.Audio.numPeriods(_fstTsNs.get(), $isTsLHanded, $lenNs, _periodNs);
                final int numWholePeriods = (int) Math.floor(numPeriods);

                // add all the necessary chunks of 0s if necessary
                final AtomicLong timestampNs = new AtomicLong(0L);
                final List<TimestampedData<short[]>> outChunks = numWholePeriods <= 0
                        ? new ArrayList<>() : mkEmptyShortChunks(
                        numWholePeriods, timestampNs, _periodB, _periodNs);

                final int fracOfPeriodB = MediaData.Utils.Audio.fracOfPeriodRoundPeriodB(
                        $tolerance, _periodB, _frameSizeB, numPeriods, numWholePeriods);

                final PrimitiveStruct.Chunk.Utils.BoundedBuffer.ShortArr boundedArr =
                        new PrimitiveStruct.Chunk.Utils.BoundedBuffer.ShortArr(_periodB);
                if (fracOfPeriodB > 0) {
                    boundedArr.put(new short[fracOfPeriodB]);
                }

                final List<short[]> chunks = boundedArr.put($buf, $lenB);
                final List<TimestampedData<short[]>> populatedChunks = chunkShorts(
                        timestampNs, _periodNs, chunks);

                outChunks.addAll(populatedChunks);
                return Tuple.TwoTuple.make(outChunks, boundedArr);
            }
        }
    }
}
