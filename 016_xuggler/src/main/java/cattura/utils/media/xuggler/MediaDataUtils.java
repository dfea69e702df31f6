/*
 * Converts Xuggler audio samples, video pictures and packets to and from raw byte and short
 * arrays, copies them, and checks or fills in their settings before they are used. Timestamps pass
 * through assureValid, which returns microseconds and falls back from the given stamp to a default
 * and then to the current System.nanoTime reading. Most factory and copy paths call an
 * assureComplete helper that fills in missing sample rate, channel count, size, pixel format or
 * timestamp. The library only accepts a buffer once it is marked complete. Video pixel work
 * assumes the planar YUV 4:2:0 layout: a full-size Y plane followed by quarter-size U and V
 * planes.
 */
package cattura.utils.media.xuggler;

import cattura.utils.media.MediaData;
import cattura.utils.time.Time;

import com.xuggle.ferry.IBuffer;
import com.xuggle.xuggler.Global;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Color;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

public final class MediaDataUtils
{
   public static final String NAME = MediaDataUtils.class.getSimpleName();
   /**
    * Named after the class's simple name; the video Factory writes its warning for non-positive
    * sizes here.
    */
   public static final Logger LOGGER = Logger.getLogger(MediaDataUtils.NAME);

   private MediaDataUtils()
   {
   }

   /**
    * @param pTimestamp raw timestamp value;
    * @param pTimeUnit unit of the raw timestamp;
    * @return timestamp value expressed in microseconds;
    */
   public static long assureValid(final long pTimestamp, final TimeUnit pTimeUnit)
   {
      // Passing the current nanoTime as the default means the result is either the given stamp or
      // "now". nanoTime has an arbitrary origin, so a stamp taken from it is not wall-clock time.
      return assureValid(pTimestamp, pTimeUnit, System.nanoTime(), TimeUnit.NANOSECONDS);
   }

   /**
    * @param pTimestamp raw timestamp value;
    * @param pTimeUnit unit of the raw timestamp;
    * @param pDefaultTimestamp optional default timestamp value;
    * @param pDefaultTimeUnit unit of the default timestamp;
    * @return timestamp value expressed in microseconds;
    */
   public static long assureValid(final long pTimestamp, final TimeUnit pTimeUnit,
    final long pDefaultTimestamp, final TimeUnit pDefaultTimeUnit)
   {
      // Tries the raw stamp, then the default, then the current time, converting the first one the
      // Timestamp helper reports as positive. Example: (0, SECONDS, 5, MILLISECONDS) skips the
      // zero and returns 5000.
      return Time.VO.Timestamp.isPositive(pTimestamp, pTimeUnit) ?
       TimeUnit.MICROSECONDS.convert(pTimestamp, pTimeUnit) :
       Time.VO.Timestamp.isPositive(pDefaultTimestamp, pDefaultTimeUnit) ?
        TimeUnit.MICROSECONDS.convert(pDefaultTimestamp, pDefaultTimeUnit) :
        TimeUnit.MICROSECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
   }

   public static final class AudioSamples
   {
      private AudioSamples()
      {
      }

      /**
       * Allocates a new buffer with the same sample count, channels and format, and moves
       * getSize() bytes through a temporary Java array. It then marks the clone complete with the
       * source's completeness flag, sample rate and pts, so the clone carries the same timing.
       */
      public static IAudioSamples copy(IAudioSamples $src)
      {
         final long numbSamples = $src.getNumSamples();
         final int numbChannels = $src.getChannels();
         final IAudioSamples.Format format = $src.getFormat();

         final IAudioSamples cloneSamples = IAudioSamples.make(numbSamples, numbChannels, format);
         final int size = $src.getSize();
         final byte[] data = new byte[size];

         $src.get(0, data, 0, size);
         cloneSamples.put(data, 0, 0, size);
         cloneSamples.setComplete($src.isComplete(),
          numbSamples,
          $src.getSampleRate(),
          numbChannels,
          format,
          $src.getPts());

         return cloneSamples;
      }

      /**
       * Maps a bit depth to a Xuggler format: 8 bits map to an unsigned format, and 16 or 32 bits
       * to signed ones, each with a planar or interleaved variant. Any other depth, including
       * negatives caught before the switch, gives an empty Optional.
       */
      public static Optional<IAudioSamples.Format> toAudioFormat(final int pBitDepth, final boolean pIsPlanar)
      {
         if (pBitDepth < 0)
            return Optional.empty();

         switch (pBitDepth) {
            case 8:
               return Optional.ofNullable(pIsPlanar ? IAudioSamples.Format.FMT_U8P : IAudioSamples.Format.FMT_U8);
            case 16:
               return Optional.ofNullable(pIsPlanar ? IAudioSamples.Format.FMT_S16P : IAudioSamples.Format.FMT_S16);
            case 32:
               return Optional.ofNullable(pIsPlanar ? IAudioSamples.Format.FMT_S32P : IAudioSamples.Format.FMT_S32);
            default:
               return Optional.empty();
         }
      }

      /**
       * Inverse of toAudioFormat for the six integer formats; any other format, such as a float
       * one, gives -1. A null format throws NullPointerException from the switch.
       */
      public static int toBitDepth(final IAudioSamples.Format pFmt)
      {
         switch (pFmt) {
            case FMT_S16:
            case FMT_S16P:
               return 16;
            case FMT_S32:
            case FMT_S32P:
               return 32;
            case FMT_U8:
            case FMT_U8P:
               return 8;
            default:
               return -1;
         }
      }

      public static int toByteDepth(final IAudioSamples.Format pFmt)
      {
         final int bitDepth = toBitDepth(pFmt);

         // Keeps the -1 sentinel instead of dividing it; for example FMT_S16 gives 16 / 8 = 2
         // bytes.
         return bitDepth == -1 ? -1 : bitDepth / 8;
      }

      public static final class Defaults
      {
         private Defaults()
         {
         }

         /**
          * Signed 16-bit interleaved; the byte-array and short-array factories stamp every buffer
          * they build with this format.
          */
         public static final IAudioSamples.Format FORMAT = IAudioSamples.Format.FMT_S16;

         public static int encoderFrameSizeInSamples(final ICodec.ID pCodecID)
         {
            // Samples per channel in one encoder frame: 1024 for AAC and 1152 for MP3. Any other
            // codec gives -1, so callers must check for it before sizing buffers.
            return pCodecID == ICodec.ID.CODEC_ID_AAC ?
             1024 :
             pCodecID == ICodec.ID.CODEC_ID_MP3 ?
              1152 :
              -1;
         }
      }

      public static final class Validate
      {
         private Validate()
         {
         }

         public static boolean isValidNumbSamples(final long pNumSamples)
         {
            return pNumSamples > 0;
         }

         public static boolean isValidSampleRate(final int pSampleRate)
         {
            // A rate counts as valid only if it is in MediaData's list of accepted rates, not
            // merely because it is positive.
            return MediaData.Utils.Audio.SAMPLE_RATES.contains(pSampleRate);
         }

         public static boolean isValidNumberChannels(final int pNumChannels)
         {
            return MediaData.Utils.Audio.NUMBER_OF_CHANNELS.contains(pNumChannels);
         }

         public static boolean isMatch(final AudioFormat pAudioFormat, final IAudioSamples.Format $samplesFormat)
         {
            // Compares bit depths only. Signedness, planarity and byte order of the AudioFormat
            // are not checked.
            return AudioSamples.toBitDepth($samplesFormat) == pAudioFormat.getSampleSizeInBits();
         }

         public static boolean isValid(final IAudioSamples... pSamples)
         {
            // An empty argument list passes. A null entry fails before any of its getters are
            // called.
            for (final IAudioSamples pSample : pSamples) {
               if ((pSample == null) ||
                !isValidSampleRate(pSample.getSampleRate()) ||
                !isValidNumberChannels(pSample.getChannels()))
                  return false;
            }
            return true;
         }

         public static boolean isComplete(final IAudioSamples... pSamples)
         {
            // Runs the validity pass first so that a null entry returns false instead of reaching
            // isComplete().
            if (!isValid(pSamples))
               return false;

            for (final IAudioSamples pSample : pSamples) {
               if (!pSample.isComplete())
                  return false;
            }
            return true;
         }

         public static boolean assureComplete(final IAudioSamples pSamples)
         {
            // The -1 and null arguments are all invalid on purpose, so every setting is taken from
            // the samples themselves and the timestamp falls back to theirs.
            return assureComplete(pSamples, -1, null, -1, -1, -1);
         }

         public static boolean assureComplete(final IAudioSamples pSamples, final long pTimestamp,
          final TimeUnit pTimeUnit, final long pNumSamples, final int pSampleRate,
          final int pNumChannels)
         {
            // Samples that are already complete are returned untouched, even when explicit
            // arguments are supplied.
            if (pSamples == null)
               return false;
            if (pSamples.isComplete())
               return true;

            long numSamples = pNumSamples;
            int sampleRate = pSampleRate;
            int numChannels = pNumChannels;
            long timestamp = pTimestamp;

            // Each argument is replaced by the samples' own value when invalid. If that value is
            // invalid too, the method gives up and leaves the samples incomplete.
            if (!isValidNumbSamples(numSamples)) {
               numSamples = pSamples.getNumSamples();
               if (!isValidNumbSamples(numSamples))
                  return false;
            }

            if (!isValidSampleRate(sampleRate)) {
               sampleRate = pSamples.getSampleRate();
               if (!isValidSampleRate(sampleRate))
                  return false;
            }

            if (!isValidNumberChannels(numChannels)) {
               numChannels = pSamples.getChannels();
               if (!isValidNumberChannels(numChannels))
                  return false;
            }

            // The fallback order is the caller's stamp, then the samples' own microsecond stamp,
            // then the current time.
            timestamp = assureValid(pTimestamp, pTimeUnit, pSamples.getTimeStamp(), TimeUnit.MICROSECONDS);
            // The format is kept as the one the sample already holds.
            pSamples.setComplete(true, numSamples, sampleRate, numChannels, pSamples.getFormat(), timestamp);

            // Reports what the library now says rather than assuming setComplete succeeded.
            return pSamples.isComplete();
         }
      }

      public static final class Factory
      {
         private Factory()
         {
         }

         /**
          * A Supplier that allocates a new, empty native buffer of a fixed shape on each get call.
          * Nothing is reused, so callers own every buffer it returns.
          */
         public static class Generator implements Supplier<IAudioSamples>
         {

            private final int _numbSamples;
            private final int _numbChannels;
            private final IAudioSamples.Format _format;

            public Generator(final int pNumSamples, final int pNumChannels,
             final IAudioSamples.Format pFmt)
            {
               _numbSamples = pNumSamples;
               _numbChannels = pNumChannels;
               _format = pFmt;
            }

            @Override
            public final IAudioSamples get()
            {
               return IAudioSamples.make(_numbSamples, _numbChannels, _format);
            }
         }

         /**
          * Works the same way as AudioSamples.copy: a same-shaped buffer, a byte copy through a
          * Java array, and the source's completeness, rate, channels, format and pts.
          */
         public static IAudioSamples copy(final IAudioSamples pSrc)
         {
            final IAudioSamples cloneSamples = IAudioSamples.make(pSrc.getNumSamples(), pSrc.getChannels(),
             pSrc.getFormat());
            final int length = pSrc.getSize();
            final byte[] data = new byte[length];

            pSrc.get(0, data, 0, length);
            cloneSamples.put(data, 0, 0, length);
            cloneSamples.setComplete(pSrc.isComplete(), pSrc.getNumSamples(),
             pSrc.getSampleRate(), pSrc.getChannels(), pSrc.getFormat(), pSrc.getPts());

            return cloneSamples;
         }

         public static IAudioSamples make(final byte[] pSamples)
         {
            // -1 with a null unit makes the timestamp fall through to the current time.
            return make(pSamples, -1, null);
         }

         public static IAudioSamples make(final byte[] pSamples, final long pTimestamp, final TimeUnit pTimeUnit)
         {
            // Wraps the array starting at offset 0, with the length argument set to the default
            // sample rate constant, not to pSamples.length.
            final IBuffer buffer = IBuffer.make(null, pSamples, 0, MediaData.Utils.Audio.Defaults.SAMPLE_RATE);
            final IAudioSamples samples = IAudioSamples.make(buffer,
             MediaData.Utils.Audio.Defaults.NUMBER_OF_CHANNELS, Defaults.FORMAT);

            samples.setTimeBase(IRational.make(1, MediaData.Utils.Audio.Defaults.SAMPLE_RATE));
            // The sample count comes from numbFrames applied to that same length, a byte depth of
            // 2 for FMT_S16 and the default channel count. The rate, channels and format are all
            // the defaults, whatever the data holds.
            samples.setComplete(true, MediaData.Utils.Audio.numbFrames(MediaData.Utils.Audio.Defaults.SAMPLE_RATE,
             toByteDepth(Defaults.FORMAT), MediaData.Utils.Audio.Defaults.NUMBER_OF_CHANNELS),
             MediaData.Utils.Audio.Defaults.SAMPLE_RATE,
             MediaData.Utils.Audio.Defaults.NUMBER_OF_CHANNELS,
             Defaults.FORMAT,
             assureValid(pTimestamp, pTimeUnit, Global.NO_PTS, Global.DEFAULT_TIME_UNIT));

            // Releases this method's wrapper reference once the samples object has been built on
            // the buffer.
            buffer.delete();

            return samples;
         }

         public static IAudioSamples make(final short[] $samples, final AudioFormat $fmt, final long $timestamp,
          final TimeUnit $timeUnit)
         {
            // The float sample rate is truncated to int, and the bit size is divided by 8, so
            // 16-bit audio passes 2.
            return make($samples, (int)$fmt.getSampleRate(), $fmt.getSampleSizeInBits() / 8, $fmt.getChannels(),
             $timestamp, $timeUnit);
         }

         public static IAudioSamples make(final short[] $samples, final int $sampleRate,
          final int $sampleSizeInBytes, final int $numChannels, final long $timestamp, final TimeUnit $timeUnit)
         {
            final int length = $samples.length;
            // Each short is two bytes, so the byte count is length * 2. For example, 2048 shorts
            // become 4096 bytes, which numbFrames turns into a frame count using the given sample
            // size and channel count.
            final int numbSamples = MediaData.Utils.Audio.numbFrames(length * 2, $sampleSizeInBytes, $numChannels);

            // Built without an explicit format. The format recorded by setComplete below is always
            // Defaults.FORMAT, whatever $sampleSizeInBytes says.
            final IAudioSamples audioFrame = IAudioSamples.make(numbSamples, $numChannels);

            audioFrame.put($samples, 0, 0, length);
            audioFrame.setComplete(true,
             numbSamples,
             $sampleRate,
             $numChannels,
             Defaults.FORMAT,
             assureValid($timestamp, $timeUnit, Global.NO_PTS, Global.DEFAULT_TIME_UNIT));

            return audioFrame;
         }

         public static Optional<IAudioSamples> make(final byte[] $buf, final long $timestampUs,
          final boolean $isPlanar, final AudioFormat $fmt)
         {
            final int dataLen = $buf.length;
            // An unsupported bit depth, such as 24, stops here with an empty result before
            // anything native is allocated.
            final Optional<IAudioSamples.Format> fmt = toAudioFormat($fmt.getSampleSizeInBits(), $isPlanar);

            if (!fmt.isPresent())
               return Optional.empty();

            // Byte depth is the bit size divided by 8. The whole array length is used as the
            // payload size.
            final long numSamples = MediaData.Utils.Audio.numbFrames(dataLen, $fmt.getSampleSizeInBits() / 8,
             $fmt.getChannels());

            final IAudioSamples samples =
             IAudioSamples.make(numSamples, $fmt.getChannels(), fmt.get());

            samples.put($buf, 0, 0, dataLen);
            // $timestampUs is stored as given, with no positivity check or fallback, unlike the
            // other factories. The format is read back from the new buffer so it matches what
            // toAudioFormat chose.
            samples.setComplete(true, numSamples,
             (int)$fmt.getSampleRate(), $fmt.getChannels(),
             samples.getFormat(), $timestampUs);

            return Optional.ofNullable(samples);
         }
      }
   }

   public static final class VideoPicture
   {
      /**
       * Used whenever a pixel format is null, both in Validate.assureValid and in new Templates.
       */
      public static final IPixelFormat.Type DEFAULT_PIXEL_FORMAT = IPixelFormat.Type.YUV420P;

      private VideoPicture()
      {
      }

      public static double determineAspectRatio(final IVideoPicture $frame)
      {
         // Returns -1 for a null or invalid picture. Otherwise it gives width over height in
         // floating point, for example 1920 / 1080 ≈ 1.778.
         return !Validate.isValid($frame) ? -1 : (double)$frame.getWidth() / $frame.getHeight();
      }

      public static final class Util
      {
         public static IVideoPicture compose(final IVideoPicture $canvas, final IVideoPicture $frame,
          final int $x, final int $y)
         {
            // Invalid input returns the canvas unchanged, so the caller cannot tell from the
            // result whether anything was drawn.
            if (!Validate.isValid($canvas, $frame))
               return $canvas;

            // Both pictures must be YUV420P or YUVA420P. Only the Y, U and V planes are touched,
            // so an alpha plane on YUVA420P is left as it was.
            if (!(($canvas.getPixelType() == IPixelFormat.Type.YUV420P ||
             $canvas.getPixelType() == IPixelFormat.Type.YUVA420P) &&
             ($frame.getPixelType() == IPixelFormat.Type.YUV420P ||
              $frame.getPixelType() == IPixelFormat.Type.YUVA420P)))
               return $canvas;

            byte[] canvasBytes = new byte[$canvas.getSize()];

            $canvas.get(0, canvasBytes, 0, $canvas.getSize());

            byte[] frameBytes = new byte[$frame.getSize()];

            $frame.get(0, frameBytes, 0, $frame.getSize());

            // The frame must fit inside the canvas at ($x, $y); otherwise System.arraycopy throws
            // IndexOutOfBoundsException partway through.
            canvasBytes = composeYUV420P(canvasBytes, $canvas.getWidth(), $canvas.getHeight(),
             frameBytes, $frame.getWidth(), $frame.getHeight(), $x, $y);

            $canvas.put(canvasBytes, 0, 0, canvasBytes.length);
            // The canvas is restamped with the current time, and its previous timestamp is lost.
            $canvas.setTimeStamp(
             TimeUnit.MICROSECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS));

            return $canvas;
         }

         public static byte[] composeYUV420P(byte[] $canvasBytes,
          final int $canvasW, final int $canvasH,
          final byte[] $frameBytes,
          final int $frameW, final int $frameH,
          final int $x,
          final int $y)
         {
            // Plane offsets in a packed 4:2:0 buffer: U starts at W*H and V at W*H*5/4, because
            // each chroma plane is W/2 by H/2, that is W*H/4 bytes.
            final int canvasWxH = $canvasW * $canvasH;
            final int canvasWD2 = $canvasW / 2;
            final int canvasWidthxHeightM5D4AsInt = canvasWxH * 5 / 4;

            final int frameWxH = $frameW * $frameH;
            final int frameWD2 = $frameW / 2;
            final int frameWidthxHeightM5D4AsInt = frameWxH * 5 / 4;

            // Chroma columns are half the luma columns, so an odd $x is rounded down in the U and
            // V planes.
            final int xD2AsInt = $x / 2;

            // Each luma row is copied. On even rows, one chroma row from each of U and V is copied
            // as well. uvIndex steps by 2, so uvIndex*frameWD2/2 is the chroma row number times
            // the chroma width.
            for (int yIndex = 0, uvIndex = 0; yIndex < $frameH; ++yIndex) {
               System.arraycopy($frameBytes, yIndex * $frameW,
                $canvasBytes, ($y + yIndex) * $canvasW + $x, $frameW);

               if (yIndex % 2 == 0) {
                  // Example: a 4x2 frame on an 8x4 canvas at (2,2). Row 0 copies Y bytes 0..3 to
                  // canvas offset 18, U bytes 8..9 to 37 (32 + 2*4/2 + 1), and V bytes 10..11 to
                  // 45.
                  System.arraycopy($frameBytes, frameWxH + uvIndex * frameWD2 / 2,
                   $canvasBytes, canvasWxH + ($y + yIndex) * canvasWD2 / 2 + xD2AsInt, frameWD2);
                  System.arraycopy($frameBytes, frameWidthxHeightM5D4AsInt + uvIndex * frameWD2 / 2,
                   $canvasBytes, canvasWidthxHeightM5D4AsInt + ($y + yIndex) * canvasWD2 / 2 + xD2AsInt, frameWD2);

                  uvIndex += 2;
               }
            }
            return $canvasBytes;
         }

         /**
          * @param $frame video frame;
          * @param $scanLineIndex scan line index for which we want an index in a frame array that represent the first
          * Y byte of the scan line
          *
          * @return index to a first Y byte for the requested scan line;
          */
         public static int getY0ForScanLine(final IVideoPicture $frame, final int $scanLineIndex)
         {
            return $scanLineIndex * $frame.getWidth();
         }

         public static int getU0ForScanLine(final IVideoPicture $frame, final int $scanLineIndex)
         {
            // For an even scan line s this lands on chroma row s/2. Example: width 8, height 4, s
            // = 2 gives 32 + 4 = 36, the start of U row 1.
            return $frame.getWidth() * $frame.getHeight()      // Skips all Y bytes;
             + $scanLineIndex * $frame.getWidth() / 4;         // U plane has half the width and half the height of the frame;
         }

         public static int getV0ForScanLine(final IVideoPicture $frame, final int $scanLineIndex)
         {
            // Example: width 8, height 4, s = 2 gives 40 + 4 = 44, the start of V row 1.
            return $frame.getWidth() * $frame.getHeight() * 5 / 4  // Skips all Y bytes and all U bytes;
             + $scanLineIndex * $frame.getWidth() / 4;             // V plane has half the width and half the height of the frame;
         }
      }

      /**
       * A mutable description of a picture to build: size, pixel format and background colour.
       * Setters return this so calls can be chained.
       */
      public static final class Template
      {
         /**
          * -1 marks an unset size; isValid stays false until both dimensions are set positive.
          */
         private int _width = -1;
         private int _height = -1;
         private IPixelFormat.Type _pixelFormat = DEFAULT_PIXEL_FORMAT;
         private Color _color = Color.BLACK;

         public Template()
         {
         }

         public Template(final int $w, final int $h)
         {
            this($w, $h, DEFAULT_PIXEL_FORMAT);
         }

         public Template(final int $w, final int $h, final IPixelFormat.Type $pxFmt)
         {
            this.setWidth($w);
            this.setHeight($h);
            this.setPixelFormat($pxFmt);
         }

         public int getWidth()
         {
            return _width;
         }

         public Template setWidth(final int $w)
         {
            _width = $w;
            return this;
         }

         public int getHeight()
         {
            return _height;
         }

         public Template setHeight(final int $h)
         {
            _height = $h;
            return this;
         }

         public IPixelFormat.Type getPixelFormat()
         {
            return _pixelFormat;
         }

         public Template setPixelFormat(final IPixelFormat.Type $pxFmt)
         {
            _pixelFormat = $pxFmt;
            return this;
         }

         public Color getBackgroundColor()
         {
            return _color;
         }

         public Template setBackgroundColor(final Color $color)
         {
            _color = $color;
            return this;
         }

         public boolean isValid()
         {
            // The background colour plays no part in validity.
            return _width > 0 && _height > 0 && _pixelFormat != null;
         }

         public boolean isEqualIgnoringBackground(final Template $template)
         {
            // Two templates that differ only in colour count as equal here, which lets a caller
            // reuse a picture of the same shape.
            return $template != null &&
             $template.getWidth() == _width &&
             $template.getHeight() == _height &&
             $template.getPixelFormat() == _pixelFormat;
         }
      }

      public static final class Validate
      {
         private Validate()
         {
         }

         public static boolean isValid(final IVideoPicture... $pictures)
         {
            for (IVideoPicture picture : $pictures) {
               // Like the audio check: an empty list passes, and a null entry fails before its
               // getters are called.
               if (picture == null || !(isValid(picture.getWidth(), picture.getHeight(), picture.getPixelType())))
                  return false;
            }
            return true;
         }

         public static boolean isValid(final int $w, final int $h, final IPixelFormat.Type $pxFmt)
         {
            return $pxFmt != null && $w > 0 && $h > 0;
         }

         public static boolean isComplete(final IVideoPicture... $pictures)
         {
            if (!isValid($pictures))
               return false;

            for (IVideoPicture $picture : $pictures) {
               if (!$picture.isComplete())
                  return false;
            }

            return true;
         }

         public static boolean isEqual(final IVideoPicture $in, final IVideoPicture $out)
         {
            // $out must be a valid picture. Its size and format are then compared with $in, which
            // must also be valid.
            return isValid($out) && isEqual($in, $out.getWidth(), $out.getHeight(), $out.getPixelType());
         }

         public static boolean isEqual(final IVideoPicture $in, final int $w, final int $h,
          final IPixelFormat.Type $pxFmt)
         {
            return isValid($in) &&
             isValid($w, $h, $pxFmt) &&
             $in.getWidth() == $w &&
             $in.getHeight() == $h &&
             $in.getPixelType() == $pxFmt;
         }

         public static IPixelFormat.Type assureValid(final IPixelFormat.Type $toEval)
         {
            return assureValid($toEval, DEFAULT_PIXEL_FORMAT);
         }

         public static IPixelFormat.Type assureValid(final IPixelFormat.Type $toEval, final IPixelFormat.Type $default)
         {
            // Resolves the format in the order $toEval, $default, DEFAULT_PIXEL_FORMAT, so the
            // result is never null.
            return $toEval != null ? $toEval : $default != null ? $default : DEFAULT_PIXEL_FORMAT;
         }

         public static boolean assureComplete(final IVideoPicture $picture)
         {
            // Each shorter overload fills the missing arguments with invalid values (-1, null),
            // and all of them end in the six-argument version.
            return assureComplete($picture, null);
         }

         public static boolean assureComplete(final IVideoPicture $picture, final IPixelFormat.Type $pxFmt)
         {
            return assureComplete($picture, $pxFmt, -1, -1);
         }

         public static boolean assureComplete(final IVideoPicture $picture, final int $w, final int $h)
         {
            return assureComplete($picture, null, $w, $h);
         }

         public static boolean assureComplete(final IVideoPicture $picture, final long $timestamp,
          final TimeUnit $timeUnit)
         {
            return assureComplete($picture, $timestamp, $timeUnit, -1, -1);
         }

         public static boolean assureComplete(final IVideoPicture $picture, final long $timestamp,
          final TimeUnit $timeUnit, final int $w, final int $h)
         {
            return assureComplete($picture, $timestamp, $timeUnit, null, $w, $h);
         }

         public static boolean assureComplete(final IVideoPicture $picture, final IPixelFormat.Type $pxFmt,
          final int $w, final int $h)
         {
            return assureComplete($picture, -1, null, $pxFmt, $w, $h);
         }

         public static boolean assureComplete(final IVideoPicture $picture, final long $timestamp,
          final TimeUnit $timeUnit, final IPixelFormat.Type $pxFmt, final int $w, final int $h)
         {
            if ($picture == null)
               return false;
            // A picture that is already complete keeps its settings even if new ones are passed.
            if ($picture.isComplete())
               return true;

            long timestamp = $timestamp;
            IPixelFormat.Type pxFmt = $pxFmt;
            int w = $w;
            int h = $h;

            timestamp = MediaDataUtils.assureValid($timestamp, $timeUnit,
             $picture.getTimeStamp(),
             TimeUnit.MICROSECONDS);
            // A null format falls back to the picture's own pixel type, and then to YUV420P.
            pxFmt = assureValid(pxFmt, $picture.getPixelType());

            // Width and height are replaced together if either is non-positive, so a
            // half-specified size is never mixed with the picture's own.
            if (w <= 0 || h <= 0) {
               w = $picture.getWidth();
               h = $picture.getHeight();
            }

            $picture.setComplete(true,
             pxFmt,
             w, h,
             timestamp);

            return $picture.isComplete();
         }
      }

      public static final class Factory
      {
         private Factory()
         {
         }

         public static IVideoPicture make(final IPixelFormat.Type $pxType, final int $w, final int $h)
         {
            if ($w > 0 && $h > 0) {
               // A null format becomes YUV420P. The new picture is stamped with the current time
               // while it is marked complete.
               final IVideoPicture vPic = IVideoPicture.make(Validate.assureValid($pxType), $w, $h);

               if (!Validate.assureComplete(vPic, System.nanoTime(), TimeUnit.NANOSECONDS)) {
                  // The native picture is released before returning null, so a failed completion
                  // does not keep the allocation.
                  vPic.delete();
                  return null;
               }
               return vPic;
            }
            LOGGER.warning("Can't create image less or equal to 0x0.");
            return null;
         }

         public static IVideoPicture make(final IPixelFormat.Type $pxType, final int $w, final int $h,
          final byte[] $content)
         {
            return make(make($pxType, $w, $h), $content);
         }

         public static IVideoPicture make(final IVideoPicture $vPic, final byte[] $content)
         {
            // Overwrites the picture's bytes from offset 0 with the whole array. Completeness and
            // the timestamp are not changed.
            $vPic.put($content, 0, 0, $content.length);

            return $vPic;
         }

         public static Optional<IVideoPicture> makeAndFill(final IPixelFormat.Type $pxType, final int $w, final int $h,
          final Color $color)
         {
            return fill(make($pxType, $w, $h), $color.getRed(), $color.getGreen(), $color.getBlue());
         }

         public static Optional<IVideoPicture> makeAndFill(final IPixelFormat.Type $pxType, final int $w, final int $h,
          final int $red, final int $green, final int $blue)
         {
            return fill(make($pxType, $w, $h), $red, $green, $blue);
         }

         /**
          * This method doesn't take account for an alpha channel.
          *
          * @param $videoPicture input picture;
          * @param $red 0 to 255;
          * @param $green 0 to 255;
          * @param $blue 0 to 255;
          *
          * @return input picture after fill.
          */
         public static Optional<IVideoPicture> fill(final IVideoPicture $videoPicture,
          final int $red, final int $green, final int $blue)
         {
            // Marks the picture complete first, so that getSize() below reports the full buffer.
            // Null or unfillable pictures give an empty result.
            if (!Validate.assureComplete($videoPicture))
               return Optional.empty();

            byte yColorAsByte, uColorAsByte, vColorAsByte;

            // Full-range BT.601 RGB-to-YUV conversion. Pure red (255,0,0) gives Y 76, U 84 and V
            // 255, and the last is stored as the byte bit pattern 0xFF.
            yColorAsByte = (byte)(+0.299 * $red + 0.587 * $green + 0.114 * $blue);
            uColorAsByte = (byte)(-0.168736 * $red + -0.331264 * $green + 0.5 * $blue + 128);
            vColorAsByte = (byte)(0.5 * $red + -0.418688 * $green + -0.081312 * $blue + 128);

            final byte[] byteArrayC = new byte[$videoPicture.getSize()];

            $videoPicture.get(0, byteArrayC, 0, $videoPicture.getSize());

            // Plane boundaries for a packed 4:2:0 buffer. Example: 640x480 gives maxY 307200, maxU
            // 384000 and maxV 460800. Any bytes past maxV, such as an alpha plane, are left
            // untouched.
            final int maxY = $videoPicture.getWidth() * $videoPicture.getHeight(),
             maxU = maxY / 4 + maxY,
             maxV = maxY / 4 + maxU;

            for (int y = 0; y < maxY; y++)
               byteArrayC[y] = yColorAsByte;

            for (int u = maxY; u < maxU; u++)
               byteArrayC[u] = uColorAsByte;

            for (int v = maxU; v < maxV; v++)
               byteArrayC[v] = vColorAsByte;

            $videoPicture.put(byteArrayC, 0, 0, byteArrayC.length);
            // Called again after put so the picture is reported complete once its contents change.
            Validate.assureComplete($videoPicture);

            return Optional.ofNullable($videoPicture);
         }
      }

      public static IVideoPicture copy(final IVideoPicture $inputPicture)
      {
         // Keeps the original and lets the copy inherit the source's timestamp.
         return copy($inputPicture, false);
      }

      public static IVideoPicture copy(final IVideoPicture $inputPicture,
       final long $timestamp, final TimeUnit $timeUnit)
      {
         return copy($inputPicture, false, $timestamp, $timeUnit);
      }

      public static IVideoPicture copy(final IVideoPicture $inputPicture, final boolean $deleteOriginal)
      {
         return copy($inputPicture, $deleteOriginal, -1, null);
      }

      /**
       * Copies video picture without resize, etc.
       *
       * @param $inputPicture a video picture to copy;
       * @param $deleteOriginal flag if delete the original;
       * @param $timeUnit a <CODE>java.util.concurrent.TimeUnit</CODE> instance;
       *
       * @return a copy of the passed video picture.
       *
       * @see java.util.concurrent.TimeUnit to read more about TimeUnit class.
       */
      public static IVideoPicture copy(final IVideoPicture $inputPicture, final boolean $deleteOriginal,
       final long $timestamp, final TimeUnit $timeUnit)
      {
         // The source is marked complete first so its size, format and stamp can be read. If that
         // fails, null is returned and nothing is allocated.
         if (!Validate.assureComplete($inputPicture))
            return null;

         final IVideoPicture outputPicture =
          Factory.make($inputPicture.getPixelType(), $inputPicture.getWidth(), $inputPicture.getHeight());

         // The library copies the source's data into the new picture of the same format and size.
         outputPicture.copy($inputPicture);
         // The copy takes the source's microsecond stamp. A positive explicit stamp then replaces
         // it.
         Validate.assureComplete(outputPicture, $inputPicture.getTimeStamp(), TimeUnit.MICROSECONDS);
         if (Time.VO.Timestamp.isPositive($timestamp, $timeUnit))
            outputPicture.setTimeStamp(TimeUnit.MICROSECONDS.convert($timestamp, $timeUnit));

         // The original is released only after its data has been copied, so the copy stays usable.
         if ($deleteOriginal)
            $inputPicture.delete();

         return outputPicture;
      }
   }

   public static final class Packet
   {
      private Packet()
      {
      }

      public static final class Factory
      {
         private Factory()
         {
         }

         public static IPacket copy(final IPacket $packet, final boolean $isShallowCopy)
         {
            // The library's second argument asks whether to copy the payload, so it is the
            // negation of the shallow flag. A shallow copy shares the source's data buffer.
            return IPacket.make($packet, !$isShallowCopy);
         }

         public static IPacket make(final byte[] $data, final int $offset,
          final int $bufferSize, final int $streamIndex,
          final IRational $timebase, final int $flags, final long $position,
          final boolean $isKeyPacket, final long $timestamp,
          final long $pts, final long $dts)
         {
            // Wraps $bufferSize bytes of $data starting at $offset.
            final IPacket packet = IPacket.make(IBuffer.make(null, $data, $offset, $bufferSize));

            packet.setStreamIndex($streamIndex);
            packet.setTimeBase($timebase);
            packet.setFlags($flags);
            packet.setPosition($position);
            packet.setKeyPacket($isKeyPacket);
            packet.setTimeStamp($timestamp);
            packet.setPts($pts);
            packet.setDts($dts);
            // Marked complete last, with $bufferSize as its size, so the metadata is set before
            // the packet is reported usable.
            packet.setComplete(true, $bufferSize);

            return packet;
         }
      }

      public static final class Validate
      {
         private Validate()
         {
         }

         public static boolean assurePacketIsComplete(final IPacket $packet)
         {
            if ($packet == null)
               return false;
            if ($packet.isComplete())
               return true;

            // Marks the packet complete with whatever size it already reports, so no payload
            // length is changed.
            $packet.setComplete(true, $packet.getSize());

            return $packet.isComplete();
         }
      }

      public static final class Utils
      {
         private Utils()
         {
         }
      }
   }
}
