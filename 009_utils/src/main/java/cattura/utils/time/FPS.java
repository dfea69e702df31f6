package cattura.utils.time;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

public class FPS {
    private FPS() {}

    // ============================================================================
    // ============================================================================
    // == CONVERSION METHODS
    // ============================================================================
    // ============================================================================
    public static double toRatioFromTarget(double fpsTarget) {
        // Seconds per frame: 30 fps gives 0.0333. A target of 0 gives Infinity under double
        // division.
        return 1D / fpsTarget;
    }
    public static long toMillisFromTarget(double fpsTarget) {
        // Truncated: 30 fps gives 33 ms. A target of 0 gives Infinity, and the cast turns it into
        // Long.MAX_VALUE.
        return (long)(1000.0D / fpsTarget);
    }
    public static long toNsFromTarget(double fpsTarget) {
        // 30 fps gives 33_333_333 ns.
        return (long)(1000000000.0D / fpsTarget);
    }
    public static double toTargetFromNs(long fpsStep) {
        // Divides 1e9 by a nanosecond step: 33_333_333 gives 30.0000003.
        return 1000000000.0D / (double)fpsStep;
    }



    // ============================================================================
    // ============================================================================
    // == TIME RELATED METHODS
    // ============================================================================
    // ============================================================================

    /**
     * Represents a time-period in nanoseconds, from a start point up to an end point.
     */
    public static final class TimePeriod {
        public final long startWallNs;
        // thread safe for uses with counters
        private final AtomicLong _endWallNs = new AtomicLong(-1L);

        public TimePeriod(long startWallNs) {
            this.startWallNs = startWallNs;
        }

        public long getEndWallNs() {
            return _endWallNs.get();
        }

        /**
         * If it has already ended (was set) IGNORES the attempt. Execute {@code forceSetEnd(long)} if you really know what u are doing
         */
        public void setEnd(long endWallNs) {
            // -1 is the "open" marker. With concurrent callers, the first one to set the end wins.
            _endWallNs.compareAndSet(-1L, endWallNs);
        }

        /**
         * If it has already ended (was set) it will be force by overriding exiting value
         */
        public void forceSetEnd(long endWallNs) {
            _endWallNs.set(endWallNs);
        }

        /**
         * returns wall-ns if it has ended otherwise current ns
         */
        public long getEndWallOrNowNs() {
            long endWallNs = getEndWallNs();
            // The end is read once, so the check and the return use the same value.
            return endWallNs==-1?System.nanoTime():endWallNs;
        }

        /**
         * Returns the duration in nanoseconds if timer ended otherwise the elapsed time so far not having ended
         */
        public long durationOrElapsedToNowNs() {
            return getEndWallOrNowNs() - startWallNs;
        }

        public boolean hasEnded() {
            return _endWallNs.get()!=-1L;
        }

        /**
         * Checks if the timestamp lies between the start and the end stamp
         */
        public boolean isWithin(long timestampNs) {
            // Both ends are inclusive. Until an end is set, the upper bound reads as -1.
            return timestampNs>=startWallNs && timestampNs<=_endWallNs.get();
        }

        public boolean isWithin(long startWallNs, long endWallNs) {
            // The range must lie inside this period, with both ends inclusive.
            return startWallNs>=this.startWallNs && endWallNs<=_endWallNs.get();
        }
    }


    /**
     * Value Objects that explicitly manages times in {@link TimeUnit#NANOSECONDS Nanoseconds}
     */
    public final static class VO {
        private VO() {}

        /**
         * Conversions from a target defined in FPS to Ratio, Milliseconds, Nanoseconds
         */
        @ToString
        @EqualsAndHashCode
        static class Conversion {
            protected volatile double _targetFPS;
            protected double _ratio = 1D;
            protected long _targetFPSStepInMillis;
            protected long _targetFPSStepInNs;

            public Conversion() {}

            /**
             * Sets the {@link #_targetFPS TargetFPS}, calculates the Ratio and Steps in Milliseconds and Nanoseconds
             * @param targetFPS the new target fps will change calcs
             */
            public void targetFPS(double targetFPS) {
                // The derived values are truncated. 60 fps gives a ratio of 0.016666, 16_666_666
                // ns and 16 ms.
                _ratio = FPS.toRatioFromTarget(targetFPS);
                _targetFPSStepInNs = (long)(1000000000.0D * _ratio);
                _targetFPSStepInMillis = (long)(1000.0D * _ratio);
                // Written last. As a volatile write, it publishes the derived fields to a thread
                // that reads targetFPS() first.
                _targetFPS = targetFPS;
            }
            public double targetFPS() {return _targetFPS;}
            public double targetFPSRatio() {return _ratio;}
            public long targetFPSStepInMillis() {return _targetFPSStepInMillis;}
            public long targetFPSStepInNs() {return _targetFPSStepInNs;}

            /**
             * @return true if the ratio is not the default {@code 1}
             */
            public final boolean hasSetFPS() { return _ratio != 1D; }
        }


        /**
         * Keeps track of the total paused time (diff)
         */
        @ToString
        @EqualsAndHashCode
        public static class ElapsedPause {
            /**
             * One lock guards all four fields, so a pause stamp and its total are always read and
             * written together.
             */
            private final Object LOCK = new Object();
            private boolean _isPaused = false;
            private long _diff = 0L ;
            private long _pausedAt = 0L;
            private long _resumedAt = 0L;

            public void pause() {
                // The stamp is taken before locking, so time spent waiting for the lock is not
                // counted.
                long nowNs = System.nanoTime();
                synchronized (LOCK) {
                    // Pausing again while paused moves the stamp later. Only the time since the
                    // last pause is added on resume.
                    this._pausedAt = nowNs;
                    this._isPaused = true;
                }
            }

            /**
             * If counter was paused, will add the time elapsed from pause to resume stamps to then be accounted for
             */
            public long resume() {
                long nowNs = System.nanoTime();
                long totalPause;
                synchronized(LOCK) {
                    // A resume without a pause changes nothing, and the current total is still
                    // returned.
                    if (this._isPaused==true) {
                        this._resumedAt = nowNs;
                        // will add pause time which will be taken into account when returning totalElapsedInNs
                        long pauseDur = nowNs - this._pausedAt;
                        this._diff += pauseDur;
                        this._isPaused = false;
                    }
                    totalPause = this._diff;
                }

                return totalPause;
            }

            public void reset() {
                synchronized (LOCK) {
                    this._isPaused = false;
                    this._diff = 0L;
                    this._pausedAt = 0L;
                    this._resumedAt = 0L;
                }
            }

            public final long pausedAtNs() {synchronized (LOCK) {return this._pausedAt;}}
            public final long resumedAtNs() {synchronized (LOCK) {return this._resumedAt;}}
            public final boolean isPaused() {synchronized (LOCK) {return this._isPaused;}}

            /**
             * Only the total elapsed time paused (diff) without taking into consideration any incomplete start-to-pause operations
             */
            public final long totalElapsedPauseInNs() {synchronized (LOCK) {return this._diff;}}

            /**
             * If not paused, returns the total paused time (diff); otherwise adds the time from the last pause stamp
             * up to the given timestamp.
             * @param timestampInNs a later timestamp from start time
             * @return the accumulated time
             */
            public final long totalElapsedPauseInNsFrom(long timestampInNs) {
                synchronized (LOCK) {
                    // While not paused, only the completed pauses are returned.
                    if (!_isPaused) {
                        return _diff;
                    }
                    else {
                        // Adds the pause in progress since the last pause stamp. With a total of 5, a
                        // pause at 100 and a timestamp of 130, the result is 35.
                        return timestampInNs - _pausedAt + _diff;
                    }
                }
            }
        }



        /**
         * Keep track of the total paused time from the moment of start, see {@link ElapsedPause}
         */
        public static class ElapsedPauseFrom extends ElapsedPause {
            /**
             * 0 means "not started". Counter relies on this in compareAndSetStartInNs.
             */
            private final AtomicLong _startTimeInNs = new AtomicLong(0L);

            public ElapsedPauseFrom() {}
            public ElapsedPauseFrom(long startTimeInNs) {
                startInNs(startTimeInNs);
            }


            /**
             * See {@link ElapsedPause#resume()}
             * @return elapsed time taking account start age
             */
            public long resume() {
                // Returns the shifted start, not the total pause returned by the parent.
                super.resume();
                return totalElapsedInNs();
            }

            /**
             * See {@link ElapsedPause#reset()}, but also resets pause time elapsed back to zero plus
             * start time now
             */
            @Override
            public void reset() {
                super.reset();
                // The pause totals are cleared first and then the start is restamped to now.
                startNow();
            }

            public void startNow() {
                startInNs(System.nanoTime());
            }
            public long totalElapsedInNs() {
                // The start is shifted later by the completed pause time, so now minus this is the
                // active time. With a start of 1_000, 200 paused and now at 2_000, 800 is active.
                // A pause still in progress is not included.
                return _startTimeInNs.get() + totalElapsedPauseInNs();
            }
            public void startInNs(long startTimeInNs) {
                _startTimeInNs.set(startTimeInNs);
            }
            public boolean compareAndSetStartInNs(long expect, long update) {
                return _startTimeInNs.compareAndSet(expect, update);
            }
        }



        /**
         * Keeps track of time last step with each call to {@link #check()}
         */
        public static final class Checkpoint extends Conversion {
            private long _prevInNs = -1;

            public Checkpoint(int checkpoint) {
                super.targetFPS(checkpoint);
            }

            /**
             * TRUE = having passed the {@link #targetFPSStepInNs} delay </br>
             * FALSE = didn't pass the {@link #targetFPSStepInNs} delay
             * @return TRUE when the remaining nanoseconds before last invocation has passed the step-limit
             */
            public boolean check() {
                // A remaining time of exactly 0 counts as passed.
                if (remaining() > 0L) {
                    return false;
                } else {
                    // Restarts from now, not from the scheduled time, so lateness is not carried
                    // into the next interval.
                    reset();
                    return true;
                }
            }

            public long remaining() {
                // Positive while the step has not yet elapsed. At 30 fps, 10 ms after the last
                // stamp gives 23_333_333.
                return _targetFPSStepInNs - (System.nanoTime() - _prevInNs);
            }

            /**
             * Resets the last stamp to current timestamp
             */
            public void reset() {
                this._prevInNs = System.nanoTime();
            }
        }



        /**
         * Analyzes input timestamp against target step (in nanoseconds).<br>
         * <u>NOT</u> thread-safe
         */
        public static final class TimestampCheckpoint extends Conversion {
            /**
             * Starting at -1 makes the first call pass once the timestamp is at least one step
             * minus 1.
             */
            private long _previousTimestampInNS = -1L;

            public TimestampCheckpoint (int targetFPS) {
                super.targetFPS(targetFPS);
            }

            public TimestampCheckpoint (double targetFPS) {
                super.targetFPS(targetFPS);
            }


            /**
             * @return {@code true} if input timestamp verified and updated history otherwise does {@code nothing}
             */
            public boolean checkTimestamp(long currentTimestampInNS) {
                long remaining = currentTimestampInNS - _previousTimestampInNS;
                // A gap of exactly one step passes. Rejected timestamps leave the base where it
                // was.
                if (remaining < _targetFPSStepInNs) {
                    return false;
                } else {
                    // The base moves to the accepted timestamp itself, so lateness is not carried
                    // forward.
                    _previousTimestampInNS = currentTimestampInNS;
                    return true;
                }
            }
        }




        /**
         * Keeps track of the total calls for an operation within an amount of time. PLUS any
         * complete stop-and-go operation calculations where the counter was STOPPED
         * then RESUMED
         * <u>Thread safe</u>
         */
        @NoArgsConstructor
        public static final class Counter {
            private final AtomicInteger _count = new AtomicInteger(0);
            private final ElapsedPauseFrom _pauseTime = new ElapsedPauseFrom();

            public int increment(int amount) {
                // Only the first increment claims the start, while it is still 0. Later calls
                // leave it unchanged, and so does any value set by startInNs or invalidate.
                _pauseTime.compareAndSetStartInNs(0L, System.nanoTime());
                return _count.addAndGet(amount);
            }

            /**
             * Resets only the count
             */
            public void resetCount() {
                _count.set(0);
            }
            /**
             * Will completely reset all calcs, counter, stamps
             */
            public void invalidate() {
                this.resetCount();
                // reset() clears the pause totals and then restarts the start again, so the start
                // ends at the later stamp.
                this._pauseTime.startNow();
                this._pauseTime.reset();
            }

            public void pause() {
                _pauseTime.pause();
            }


            /**
             * If counter was paused, will add the time elapsed from pause to resume stamps to then be accounted for
             */
            public void resume() {
                _pauseTime.resume();
            }

            /**
             * sets the start time of operations.
             * Helpful if u accounted for external processing before and not measured
             */
            public void startInNs(long startTimeNs) {
                _pauseTime.startInNs(startTimeNs);
            }

            /**
             * @return How many operations were completed since last reset
             */
            public int getCount() {
                return _count.get();
            }

            /**
             * Not a very good measure of avg count per unit time though inaccurate for a `SPECIFIC` unit time ie:
             * for 1 minute will not be as accurate as running for 1 minute based on Second Units
             *
             * @param timeUnit time unit for the divide
             * @return count per unit time
             */
            public double getCountPerUnit(TimeUnit timeUnit) {
                // Active seconds are now minus the shifted start, divided by the ns in one unit
                // (1_000_000_000 for SECONDS). For example, 90 counts over a 4 s span with 1 s
                // paused gives 90 / 3 = 30 per second.
                double elapsedTime = (double)(System.nanoTime() - _pauseTime.totalElapsedInNs()) / TimeUnit.NANOSECONDS.convert(1L, timeUnit);
                return _count.get() / elapsedTime;
            }
        }

        /**
         * Increments count. When the increment count breaches the limit will set {@link #isLimitReached} to true
         */
        public static final class Limit {
            private final int _limit;
            private final AtomicInteger _count = new AtomicInteger(0);
            private final AtomicBoolean _isLimitReached = new AtomicBoolean(false);

            public Limit(int limit) {
                // Zero and negative limits become 0, so any positive total reaches the limit.
                this._limit = (limit <= 0)?0:limit;
            }

            public boolean incrementBy(int amount) {
                // Once true, the flag stays true until reset(), while the count keeps growing. The
                // test is strictly greater: with a limit of 10, a count of 10 is false and 11 is
                // true.
                _isLimitReached.compareAndSet(false, _count.addAndGet(amount) > _limit);
                // A separate read, so it can reflect a flip made by another thread after this
                // thread's add.
                return _isLimitReached.get();
            }

            /**
             * Resets previous count back to 0
             */
            public void reset() {
                _count.set(0);
                _isLimitReached.set(false);
            }

            public boolean isLimitReached() {
                return _isLimitReached.get();
            }
        }


        @ToString
        @EqualsAndHashCode
        public static final class Sleeper {

            public static final String NAME = Sleeper.class.getName();
            public static final int DEFAULT_FPS = 30;
            public static final int MIN_FPS = 0;
            public static final int MAX_FPS = 200;

            private static final int MINIMUM_FPS_BUFFER_FOR_FRAMEWORK_AND_ENCODING = 3;

            private int _fps = DEFAULT_FPS;
            private int _fpsBuffer = MINIMUM_FPS_BUFFER_FOR_FRAMEWORK_AND_ENCODING;
            private long _fpsRatioInMilliseconds;
            private long _fpsWithBufferRatioInMilliseconds;

            private boolean _hasFPS = true;




            public Sleeper(int fps) {
                setFPS(fps);
            }

            public void setFPS(float fps) {
                // The cast truncates toward zero: 29.9 becomes 29.
                setFPS((int)fps);
            }

            /**
             * Sets the fps (clamped between MIN_FPS and MAX_FPS) and calculates the step in milliseconds
             * with and without the fps buffer
             */
            public void setFPS(int fps) {
                // Clamped to the range 0 to MAX_FPS. A value of 0 marks "no fps" through hasFPS.
                _fps = fps<0?0:(fps>MAX_FPS?MAX_FPS:fps);
                _hasFPS = (fps>0);
                // Float math is truncated. 30 fps gives 33 ms, and with the buffer of 3 the
                // buffered step is 1000 / 33 = 30.3, so 30 ms.
                _fpsRatioInMilliseconds = (long) (1.0f / (float)_fps * 1000.0f);
                _fpsWithBufferRatioInMilliseconds = (long)( 1.0f /(float)( _fps + _fpsBuffer ) * 1000.0f);
            }

            public void setFPSBuffer(int fpsBuffer) {
                setFPSBuffer(fpsBuffer, false);
            }

            public void setFPSBuffer(int fpsBuffer, boolean updateFPS) {
                // An unchanged buffer returns early. With updateFPS false, the buffered step keeps
                // the old buffer until the next setFPS.
                if (_fpsBuffer == fpsBuffer) {return;}
                _fpsBuffer = fpsBuffer;
                if (updateFPS) {
                    setFPS(_fps);
                }
            }

            public int getFPS() {return _fps;}
            public int getFPSBuffer() {return _fpsBuffer;}
            public long getFPSRatioInMilliseconds() {return _fpsRatioInMilliseconds;}
            public long getFPSWithBufferRatioInMilliseconds() {return _fpsWithBufferRatioInMilliseconds;}
            public boolean hasFPS() {return _hasFPS;}
        }


        /**
         * Can use the method {@link #afterOperation()} to sleep in milliseconds the necessary time to meet the desired
         * {@link #_targetFPS fps}
         */
        @ToString
        @EqualsAndHashCode
        public static final class Throttled {
            public static final String NAME = Throttled.class.getName();

            private double _targetFPS;
            private long _fpsStepInNanos;
            private long _prevTimestamp;

            public Throttled(double targetFPS) {
                this.targetFPS(targetFPS);
                // The first afterOperation measures from construction.
                this.resetPrevTimestamp();
            }

            public void afterOperation() {
                // Sleeps only the part of the step not used by the operation. A step of 33_333_333
                // and a diff of 10_000_000 ask for 23 ms. Overruns do not sleep.
                long diff = System.nanoTime() - _prevTimestamp;
                if (diff < _fpsStepInNanos) {
                    Time.safeSleep( (long)((_fpsStepInNanos - diff) / 1000000f) );
                }
                // Stamped after the sleep, so sub-millisecond leftovers and oversleep are not
                // carried into the next step.
                resetPrevTimestamp();
            }

            public void resetPrevTimestamp() {
                this._prevTimestamp = System.nanoTime();
            }

            // ============================================================================
            // == ACCESSORS
            // ============================================================================
            public double targetFPS() {return this._targetFPS;}
            public void targetFPS(double targetFPS) {
                this._targetFPS = targetFPS;
                this._fpsStepInNanos = FPS.toNsFromTarget(targetFPS);
            }
        }




        /**
         * Helper class that will correct the target fps whenever outside tolerance range until effective fps is <u>between</u> desired fps
         * +- tolerance percentage
         */
        public static final class CorrectingWithStep extends Conversion {
            public static final double TOLERANCE_PERCENT = .05D;
            public static final double CORRECTION__STEP_PERCENT = .33D;

            private long _prevInNs = -1L;
            private long _effectiveFPSInNs = -1L;
            private double _tolerancePercentage = 0D;
            private double _correctionStepPercentage = 0D;

            private long _lowerTargetFPSInNs = -1L;
            private long _upperTargetFPSInNs = -1L;

            public CorrectingWithStep(double targetFPS, double tolerancePercentage, double correctionStepPercentage) {
                this._tolerancePercentage = tolerancePercentage;
                this._correctionStepPercentage = correctionStepPercentage;

                // Must run after the two percentages are stored, because targetFPS(double) reads
                // the tolerance to build the bounds.
                this.targetFPS(targetFPS);
            }

            /**
             * Sleeps the remaining time after an operation has been performed
             */
            public void afterOperationTrySleep() {
                // Nanoseconds are truncated to whole milliseconds: 23_999_999 ns becomes 23 ms.
                Time.safeSleep( (long)( afterOperationRemaingInNs() / 1000000f ) );
            }

            /**
             * Calculates the remainder time needed to meet the effective FPS desired
             * @return the amount of time remaining until FPS has been met for the frame
             */
            public long afterOperationRemaingInNs() {
                long elapsed = System.nanoTime() - this._prevInNs;
                long remaingTimeInNs = 0L;

                if (_prevInNs != -1L && (elapsed>_lowerTargetFPSInNs || elapsed<_upperTargetFPSInNs)) {
                    // Moves the effective step by a fraction of the gap to the target step, and
                    // this adds up across calls. For example, a target of 33_333_333, an elapsed
                    // time of 30_000_000 and 0.33 give +1_100_000.
                    long correctionStep = (long)((_targetFPSStepInNs - elapsed) * _correctionStepPercentage);
                    _effectiveFPSInNs += correctionStep;

                    // Negative when the elapsed time already exceeds the effective step.
                    remaingTimeInNs = _effectiveFPSInNs - elapsed;
                }

                // The stamp is taken before afterOperationTrySleep sleeps, so the sleep counts
                // toward the next elapsed time.
                _prevInNs = System.nanoTime();

                return remaingTimeInNs;
            }

            /**
             * When target is set, the LOWER {@link #_lowerTargetFPSInNs} and UPPER {@link #_upperTargetFPSInNs} also get set
             */
            @Override
            public void targetFPS(double targetFPS) {
                super.targetFPS(targetFPS);
                // Every target change restarts the effective step at the exact target step and
                // drops earlier corrections.
                this._effectiveFPSInNs = _targetFPSStepInNs;
                // Bounds are steps in ns, not fps. With 30 fps and 0.05, the lower fps of 28.5
                // gives 35_087_719 and the upper fps of 31.5 gives 31_746_031.
                this._lowerTargetFPSInNs = FPS.toNsFromTarget(targetFPS - (targetFPS * this._tolerancePercentage));
                this._upperTargetFPSInNs = FPS.toNsFromTarget(targetFPS + (targetFPS * this._tolerancePercentage));
            }

            public long effectiveFPS() {return this._effectiveFPSInNs;}
        }






        /**
         * Can analyze timestamps with {@link #shouldUseWithUpdateInternals(long)} and based on target FPS will pass through every
         * timestamp if timestamps are on average the same.
         * <u>Is NON-Thread-Safe</u>
         */
        public static final class AnalyzeTimestamps extends Conversion {
            private long _fpsRemainder = 0L;
            private long _nextSuccessfulTimestamp = 0L;

            public AnalyzeTimestamps(double targetFPS) {
                // The next timestamp starts at 0, so the first non-negative timestamp is accepted.
                // If it is more than one step, it becomes the base.
                super.targetFPS(targetFPS);
            }

            /**
             * Accepts the timestamp when it reaches the next expected timestamp, adjusted by the stored remainder.
             * If timestamp provided carries more time than the desired fps step ({@link #_targetFPSStepInNs}), it becomes the new base
             * for the *next* timestamp.<br>
             * Any overflow modulo the step is stored as remainder, to make up for later frames
             * @return true if the timestamp is accepted
             */
            public boolean shouldUseWithUpdateInternals(long timestampInNs) {
                // Worked numbers with a step of 100 and a fresh state. 0 is accepted and the next
                // becomes 100. 50 gives -50 and is rejected. 130 gives 30, which is kept, and the
                // next becomes 200. 190 gives 20 and the next becomes 300. 450 gives 170, which is
                // more than one step, so the base jumps to 450 and the next becomes 550.
                long remainder = calcRemainder(timestampInNs);
                if (remainder < 0L) {return false;}
                // Only the part of the overshoot below one step is carried. A step of 0 makes this
                // long modulo throw ArithmeticException.
                _fpsRemainder = remainder % _targetFPSStepInNs;
                // An overshoot of exactly one step does not rebase. The next timestamp just
                // advances by one step.
                if (remainder>_targetFPSStepInNs) {
                    _nextSuccessfulTimestamp = timestampInNs;
                }
                _nextSuccessfulTimestamp += _targetFPSStepInNs;
                return true;
            }
            public boolean shouldUseWithoutUpdateInternals(long timestampInNs) {
                // Runs the same test as shouldUseWithUpdateInternals but leaves the remainder and
                // the next timestamp untouched.
                return calcRemainder(timestampInNs) >= 0L;
            }

            /**
             * reset both the remainder and the next successful timestamp
             */
            public void reset() {
                _fpsRemainder = 0L;
                _nextSuccessfulTimestamp = 0L;
            }
            private long calcRemainder(long timestampInNs) {
                // collect any remainder for calculation: if is + will JUMP count, if -(negative) will DELAY
                return timestampInNs + _fpsRemainder - _nextSuccessfulTimestamp;
            }
        }


        /**
         * Wraps an {@link AnalyzeTimestamps} and counts the accepted timestamps to measure the effective FPS.
         * <u>Is NON-Thread-Safe</u>
         */
        public static final class AnalyzeTimestampsCounter {
            private final AnalyzeTimestamps _analyzer;
            private final Counter _effectiveFPS;

            public AnalyzeTimestampsCounter(double targetFPS) {
                this._analyzer = new AnalyzeTimestamps(targetFPS);
                this._effectiveFPS = new Counter();
            }

            /**
             * Passes the timestamp to the analyzer; if {@code true} will also increment the internal effective FPS counter
             */
            public boolean shouldUseWithUpdateInternals(long timestampInNs) {
                if (! _analyzer.shouldUseWithUpdateInternals(timestampInNs)) {return false;}
                // The counter's start is claimed at the first accepted timestamp. Its rate uses
                // System.nanoTime(), not the timestamps passed in.
                _effectiveFPS.increment(1);
                return true;
            }

            public boolean shouldUseWithoutUpdateInternals(long timestampInNs) {
                return _analyzer.shouldUseWithoutUpdateInternals(timestampInNs);
            }

            public void resetEffectiveFPSCount() {_effectiveFPS.resetCount();}
            public void resetEffectiveFPSCalculation() {_effectiveFPS.invalidate();}
            public void pause() {_effectiveFPS.pause();}
            public void resume() {_effectiveFPS.resume();}

            public double targetFPS() {return _analyzer.targetFPS();}
            public void targetFPS(double targetFPS) {_analyzer.targetFPS(targetFPS);}
            public long fpsInMillis() {return _analyzer.targetFPSStepInMillis();}
            public long fpsInNs() {return _analyzer.targetFPSStepInNs();}

            public double effectiveFPS() {return _effectiveFPS.getCountPerUnit(TimeUnit.SECONDS);}
            public double effectiveFramePerUnit(TimeUnit timeunit) {return _effectiveFPS.getCountPerUnit(timeunit);}
        }


        /**
         * Will compare the count of consumers against the Producers flow.<br>
         * The producer's target FPS is set 5% above the target FPS.
         * No correction is applied yet.
         */
        @Deprecated
        public static final class ProducerConsumer extends Conversion {
            private static final double PERCENTAGE_PRODUCER_BUFFER = .05D;

            private final AnalyzeTimestampsCounter _producer;
            private final Counter _consumer;

            public ProducerConsumer(double targetFPS) {
                this._producer = new AnalyzeTimestampsCounter(targetFPS); // target is raised by the buffer in targetFPS(double)
                this._consumer = new Counter();
                // Sets this object's own step and raises the producer target by 5%: 30 fps becomes
                // 31.5 fps.
                this.targetFPS(targetFPS); // reset the values
            }

            public int incrementConsumed(int amount) {
                int count = _consumer.increment(amount);
                double producerFPS = _producer.effectiveFPS();
                double consumerFPS = _consumer.getCountPerUnit(TimeUnit.SECONDS);

                if (consumerFPS < _targetFPS) {

                }

                return count;
            }

            /**
             * @param timestampInNs current timestamp in ns
             * @return TRUE if the producer's analyzer accepts the timestamp
             */
            public boolean canProduce(long timestampInNs) {
                return _producer.shouldUseWithUpdateInternals(timestampInNs);
            }


            public boolean canProducePeek(long timestampInNs) {
                return _producer.shouldUseWithoutUpdateInternals(timestampInNs);
            }

            public void resetCount() {
                _producer.resetEffectiveFPSCount();
                _consumer.resetCount();
            }

            /**
             * take care when using this as will reset the internal producerFPS
             * */
            public void resetCalculation() {
                // Restarts the start stamps and pause totals of both sides as well as the counts.
                _producer.resetEffectiveFPSCalculation();
                _consumer.invalidate();
            }

            public void pause() {
                _producer.pause();
                _consumer.pause();
            }
            public void resume() {
                _producer.resume();
                _consumer.resume();
            }

            @Override
            public double targetFPS() {
                return super.targetFPS();
            }

            @Override
            public void  targetFPS(double targetFPS) {
                super.targetFPS(targetFPS);
                this._producer.targetFPS(targetFPS * (1D + PERCENTAGE_PRODUCER_BUFFER));
            }

            public double producerFramerate(TimeUnit unit) {return _producer.effectiveFramePerUnit(unit);}
            public double consumerFramerate(TimeUnit unit) {return _consumer.getCountPerUnit(unit);}
        }
    }
}
