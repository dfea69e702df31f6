/*
 * Defines the kinds of media a stream can carry, along with static arithmetic for them. TYPE
 * classifies kinds as audio frames or encoded data, and treats anything that is not audio as
 * video. Utils.Audio converts between byte counts, samples, frames and time, taking frame size as
 * byte depth times channels and bytes per second as sample rate times frame size. Its period
 * functions measure elapsed time in chunk periods and round leftover fractions to frame or period
 * multiples, which the Fabricate correctors use to size zero padding. The remaining helpers
 * rebuild AudioFormat instances and create, clone and check BufferedImage objects.
 */
package cattura.utils.media;

import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;

import javax.sound.sampled.AudioFormat;

public interface MediaData {

    enum TYPE {
        AUDIO_SAMPLES,
        AUDIO_BYTE_ARRAY, AUDIO_SHORT_ARRAY,
        ENCODED_AUDIO_PACKET, ENCODED_AUDIO_BYTE_ARRAY,
        BUFFERED_IMAGE,
        VIDEO_PICTURE, ENCODED_VIDEO_PACKET;
        /**
         * Audio covers the three raw frame kinds plus both encoded audio kinds.
         */
        public static boolean isAudio(final TYPE $type) {
            return isAudioFrame($type) || ENCODED_AUDIO_PACKET == $type || ENCODED_AUDIO_BYTE_ARRAY == $type;
        }
        public static boolean isAudioFrame(final TYPE $type)  {
            return AUDIO_SAMPLES == $type || AUDIO_BYTE_ARRAY == $type || AUDIO_SHORT_ARRAY == $type;
        }
        /**
         * Any type not matched by isAudio is treated as video, which includes BUFFERED_IMAGE,
         * VIDEO_PICTURE and ENCODED_VIDEO_PACKET.
         */
        public static boolean isVideo(final TYPE $type) {
            return !isAudio($type);
        }
        /**
         * Raw audio frames, BUFFERED_IMAGE and VIDEO_PICTURE all count as not encoded.
         */
        public static boolean isEncodedData(final TYPE $type) {
            return ENCODED_AUDIO_BYTE_ARRAY == $type
                    || ENCODED_AUDIO_PACKET == $type
                    || ENCODED_VIDEO_PACKET == $type;
        }
    }

    class Utils {

        private Utils() {}

        public static final class Audio {

            public static final List<Integer>
                    SAMPLE_RATES = ImmutableList.of(22050, 44100, 48000),
                    NUMBER_OF_CHANNELS = ImmutableList.of(1, 2);

            public interface Defaults {
                /**
                 * Index 1 picks 44100 and index 0 picks 1 channel; the channel constant qualifies
                 * Audio because the interface's own field of the same name would otherwise shadow
                 * it.
                 */
                int SAMPLE_RATE = SAMPLE_RATES.get(1);
                int NUMBER_OF_CHANNELS = Audio.NUMBER_OF_CHANNELS.get(0);
            }

            private Audio() {}

            public static int numbB(final int $numbSamples, final int $byteDepth) { return $numbSamples * $byteDepth; }

            /**
             * Integer division drops a trailing partial sample, so 5 bytes at depth 2 give 2
             * samples.
             */
            public static int numbSamples(final int $bufferSizeB, final int $byteDepth) {
                return $bufferSizeB / $byteDepth;
            }

            /**
             * Integer division of bits by 8, so 16-bit gives 2 and 24-bit gives 3.
             */
            public static int sampleSizeB(final AudioFormat $fmt) {
                return $fmt.getSampleSizeInBits() / 8;
            }

            /**
             * Frame count times bytes per sample times channels, so 100 frames of 16-bit stereo
             * give 400 bytes.
             */
            public static int numbB(final int $numFrames, final AudioFormat $fmt) {
                return $numFrames * sampleSizeB($fmt) * $fmt.getChannels();
            }

            public static int numbB(final int $numFrames, final int $byteDepth, final int $numChannels) {
                return $numFrames * $byteDepth * $numChannels;
            }

            public static int frameSize(final AudioFormat $fmt) {
                return frameSize(sampleSizeB($fmt), $fmt.getChannels());
            }

            public static int frameSize(final int $byteDepth, final int $numChannels) {
                return $byteDepth * $numChannels;
            }

            /**
             * Truncates a partial frame: 10 bytes of 16-bit stereo, with 4-byte frames, give 2
             * frames.
             */
            public static int numbFrames(final int $bufferSizeB, final int $byteDepth, final int $numChannels) {
                return $bufferSizeB / frameSize($byteDepth, $numChannels);
            }

            /**
             * Yields bytes per second, not bits: 44100 Hz at 2 bytes and 2 channels gives 176400.
             */
            public static int bitRate(final int $sampleRate, final int $byteDepth, final int $numChannels) {
                return $sampleRate * frameSize($byteDepth, $numChannels);
            }

            /**
             * Computed in long arithmetic; 2 seconds at 176400 bytes per second give 352800.
             */
            public static long secToBytes(final long $numSecs, final int $sampleRate, final int $numChannels, final int $byteDepth) {
                return $numSecs * bitRate($sampleRate, $byteDepth, $numChannels);
            }

            /**
             * The integer result truncates: 176400 bytes of 44100 Hz 16-bit stereo give
             * 1_000_000_000 ns, while 1 byte gives 5_668 ns.
             */
            public static long bytesToNs(final long $numBytes, final AudioFormat $fmt) {
                // overflows once $numBytes * 1_000_000_000 exceeds Long.MAX_VALUE
                return ($numBytes * 1_000_000_000L) / bitRate(
                        (int) $fmt.getSampleRate(), sampleSizeB($fmt), $fmt.getChannels());
            }
            /**
             * Divides in BigDecimal under $mathCtx, shifts the decimal point nine places to get
             * nanoseconds, then longValue drops any fraction.
             */
            public static long bytesToNs(final long $numBytes, final AudioFormat $fmt, final MathContext $mathCtx) {
                return MediaData.Utils.Audio.bytesToSec($numBytes, (int) $fmt.getSampleRate(),
                        $fmt.getChannels(), sampleSizeB($fmt), $mathCtx).movePointRight(9).longValue();
            }

            public static double bytesToSec(final long $numBytes, final AudioFormat $fmt) {
                return bytesToSec($numBytes, (int) $fmt.getSampleRate(), $fmt.getChannels(), sampleSizeB($fmt));
            }
            /**
             * Floating-point seconds, so 88200 bytes at 176400 bytes per second give 0.5.
             */
            public static double bytesToSec(final long $numBytes, final int $sampleRate, final int $numChannels, final int $byteDepth) {
                return (double)$numBytes / bitRate($sampleRate, $byteDepth, $numChannels);
            }
            public static BigDecimal bytesToSec(final long $numBytes, final AudioFormat $fmt, final MathContext $mathContext) {
                return bytesToSec($numBytes, (int)
                        $fmt.getSampleRate(), $fmt.getChannels(), sampleSizeB($fmt), $mathContext);
            }
            /**
             * Precision and rounding come from $mathContext; an unlimited context makes divide
             * throw ArithmeticException for a non-terminating quotient such as 1/3.
             */
            public static BigDecimal bytesToSec(final long $numBytes, final int $sampleRate, final int $numChannels,
                                                final int $byteDepth, final MathContext $mathContext) {
                return BigDecimal.valueOf($numBytes).divide(
                        BigDecimal.valueOf(bitRate($sampleRate, $byteDepth, $numChannels)), $mathContext);
            }

            /**
             * @param $lenNs Deducted from the elapsed time unless $isTsLHanded.
             */
            public static double numPeriods(final long $elapsedWallClockNs,
                                            final boolean $isTsLHanded, final long $lenNs, final long $periodNs) {
                // With $isTsLHanded false, 250 ms elapsed and a 50 ms buffer leave 200 ms, which
                // at a 20 ms period is 10.0 periods. The result goes negative when the buffer is
                // longer than the elapsed time.
                final long amtToDeduct = $isTsLHanded ? 0 : $lenNs;
                final long deltaNs = $elapsedWallClockNs - amtToDeduct;
                final double numPeriods =  ((double) deltaNs) / $periodNs;
                return numPeriods;
            }

            /**
             * The int cast truncates toward zero, so -0.5 periods becomes 0, unlike the Math.floor
             * used by Fabricate.
             */
            public static int numWholePeriods(final long $elapsedWallClockNs, final long $periodNs) {
                return (int) numPeriods($elapsedWallClockNs, $periodNs);
            }

            public static double numPeriods(final long $elapsedWallClockNs, final long $periodNs) {
                return ((double) $elapsedWallClockNs) / $periodNs;
            }

            /**
             * Truncates, so a period of 1764 at ratio 0.25 gives 441.
             */
            public static int fracOfPeriod(final int $period, final double $fracOfPeriodRatio) {
                final int frac = (int) (((double) $period) * $fracOfPeriodRatio);
                return frac;
            }

            /**
             * Example: 1764-byte periods, 4-byte frames and ratio 0.25 give 441 bytes, which
             * rounds to 440.
             */
            public static int fracOfPeriodRoundFrameB(final int $periodB, final int $frameSizeB, final double $fracOfPeriodRatio) {
                return roundTo($periodB, $frameSizeB, $fracOfPeriodRatio);
            }

            /**
             * Rounds the fraction of the period to either 0 or a whole period, whichever is nearer.
             *
             * @return 0 or $periodB.
             */
            public static int fracOfPeriodRoundPeriodB(final int $periodB, final double $fracOfPeriodRatio) {
                // For a ratio in [0,1) the result is 0 or $periodB, and an exact half goes up:
                // ratio 0.5 of 1764 gives 882, equally far from both ends, so 1764 is returned.
                return roundTo($periodB, $periodB, $fracOfPeriodRatio);
            }
            /**
             * The fractional remainder of the periods is dropped when within tolerance of 0, padded to a
             * whole period when within tolerance of 1, and otherwise rounded to the frame size.
             *
             * @return Number of bytes of 0 padding to add.
             */
            public static int fracOfPeriodRoundPeriodB(
                    final double $tolerance, final int $periodB, final int $frameSizeB,
                    final double $numPeriodExact, final int $numWholePeriods) {
                // Example with 1764-byte periods, 4-byte frames and tolerance 0.1: 10.25 periods
                // leave 0.25, outside tolerance of both 0 and 1, so 441 bytes round to 440. 10.5
                // periods leave 0.5, which gives 882 bytes and rounds half-up to 884.
                final double periodRemainder = $numPeriodExact - $numWholePeriods;

                // A tolerance of 0 or less disables both snaps, so the remainder is always rounded
                // to frames.
                if ($tolerance > 0 && $tolerance > periodRemainder) {
                    return 0;
                } else if ($tolerance > 0 && $tolerance > 1 - periodRemainder) {
                    return $periodB;
                }
                return fracOfPeriodRoundFrameB($periodB, $frameSizeB, periodRemainder);
            }

            /**
             * @return {@link #roundTo(int, int)} of $ratio times $period
             */
            // @formatter:off
            public static int roundTo(final int $period, final int $integral, final double $ratio) {
                // The cast truncates the scaled amount before it is rounded to a multiple of
                // $integral.
                final int frac = (int) (((double) $period) * $ratio);
                return roundTo(frac, $integral);
            }

            /** @return The nearer multiple of $integral below or above $amt. */
            public static int roundTo(final int $amt, final int $integral) {
                // For a non-negative $amt, prev is the multiple at or below it and next is the one
                // above: roundTo(7, 4) compares 4 and 8 and picks 8. An exact multiple has
                // prevDiff 0 and comes back unchanged.
                final int
                        remainder = ($amt % $integral),
                        prev = $amt - remainder, // prev 0 if $amt less than
                        next = prev + $integral, //  $integral
                        prevDiff = $amt - prev,
                        nextDiff = next - $amt;

                // Ties go to next, so roundTo(6, 4) returns 8; an $integral of 0 throws
                // ArithmeticException from the % above.
                return prevDiff < nextDiff ? prev : next;
            } // @formatter:on

            /** @return the ratio of amount to fabricate to period length.
             * @see #amtToFabricateNs(long, long) */
            public static double amtToFabricatePeriodRatio(
                    final long $sessionStartNs, final long $readTsNs, final long $periodNs) {
                // Passes -1 through rather than dividing it, so a read before the session start
                // yields -1, not a negative ratio.
                final long amtToFabricateNs = amtToFabricateNs($sessionStartNs, $readTsNs);
                return amtToFabricateNs == -1 ? -1 : ((double) amtToFabricateNs) / $periodNs;
            }

            /**
             * @return -1 If the read timestamp is before the session start, else the elapsed time since it.
             */
            public static long amtToFabricateNs(
                    final long $sessionStartNs, final long $readTsNs) {
                // A read exactly at the session start gives 0, not -1.
                final long elapsedNs = $readTsNs - $sessionStartNs;
                return elapsedNs < 0 ? -1: elapsedNs;
            }

            /** @return the ratio of the overlap to period length. */
            public static double amtOverlapPeriodRatio(
                    final long $sessionStartNs, final long $readTsNs, final long $timeReadNs, final long $periodNs) {
                // amtOverlapNs returns only -1 or a positive value, so the -1 check covers every
                // case with no overlap.
                final long amtOverlapNs = amtOverlapNs($sessionStartNs, $readTsNs, $timeReadNs);
                return amtOverlapNs == -1 ? -1 : ((double) amtOverlapNs) / $periodNs;
            }

            /** @return A value less than 0 if none. **/
            public static long amtOverlapNs(
                    final long $sessionStartNs, final long $readTsNs, final long $timeReadNs) {
                // Overlap exists only when the read began at or before the session start and ran
                // past it. Example: a session start of 1000 and a read at 900 lasting 300 give
                // elapsed -100 and overlap 200, while a read at 900 lasting 50 ends before the
                // start and gives -1.
                final long elapsedNs = $readTsNs - $sessionStartNs;
                if (elapsedNs > 0) return -1;
                final long overlapNs = elapsedNs + $timeReadNs;
                if (overlapNs <= 0) return -1;
                return overlapNs;
            }

            public static AudioFormat copy(final AudioFormat $fmt) {
                // Builds a new AudioFormat from every constructor field; the format's properties
                // map is not passed, so it is not carried over.
                return new AudioFormat(
                        $fmt.getEncoding(), $fmt.getSampleRate(), $fmt.getSampleSizeInBits(),
                        $fmt.getChannels(), $fmt.getFrameSize(), $fmt.getFrameRate(), $fmt.isBigEndian());
            }

            public static AudioFormat swapEndianness(final AudioFormat $fmt) {
                // Flips only the big-endian flag and leaves the sample data alone, so existing
                // bytes must be swapped separately for the new format to describe them.
                return new AudioFormat(
                        $fmt.getEncoding(), $fmt.getSampleRate(), $fmt.getSampleSizeInBits(),
                        $fmt.getChannels(), $fmt.getFrameSize(), $fmt.getFrameRate(), !$fmt.isBigEndian());
            }

            /**
             * Encoding, sample size and endianness are kept from $fmt.
             */
            public static AudioFormat update(final AudioFormat $fmt, final int $sampleRate, final int $numbChannels) {
                // Frame size and frame rate are recomputed from the new rate and channel count.
                return new AudioFormat(
                        $fmt.getEncoding(), $sampleRate, $fmt.getSampleSizeInBits(),
                        $numbChannels, frameSize(sampleSizeB($fmt), $numbChannels), $sampleRate, $fmt.isBigEndian());
            }

            public static final class ShortArray {

                private ShortArray() {}

                public static final class Factory {

                    private Factory() {}

                }
            }

            public static class ByteArray {

            }
        }
        public static final class Video {

            private Video() {}

            public static final class BufferedImage {

                private BufferedImage() {}

                public static final class Factory {

                    private Factory() {}

                    public static java.awt.image.BufferedImage make(final int $w, final int $h) {
                        // Defaults to TYPE_3BYTE_BGR, which stores three bytes per pixel in blue,
                        // green, red order.
                        return make($w, $h, java.awt.image.BufferedImage.TYPE_3BYTE_BGR);
                    }
                    public static java.awt.image.BufferedImage make(
                            final int $w, final int $h, final int $imageType) {
                        return new java.awt.image.BufferedImage($w, $h, $imageType);
                    }

                    public static java.awt.image.BufferedImage deepClone(
                            final java.awt.image.BufferedImage $buffImg) {
                        // copyData(null) allocates a new raster holding a copy of the pixels, so
                        // the clone shares no pixel storage with $buffImg; image properties are
                        // passed as null and are not copied.
                        return new java.awt.image.BufferedImage(
                                $buffImg.getColorModel(), $buffImg.copyData(null),
                                $buffImg.isAlphaPremultiplied(), null);
                    }
                }

                public static final class Validate { private Validate() {}
                    /**
                     * Returns false at the first image with a non-positive width or height, and
                     * true for an empty argument list.
                     */
                    public static boolean isValid(final java.awt.image.BufferedImage ...$imgs) {
                        for (final java.awt.image.BufferedImage img : $imgs) {
                            if (img.getWidth() <= 0 || img.getHeight() <= 0) return false;
                        }
                        return true;
                    }
                }
            }
        }
    }
}
