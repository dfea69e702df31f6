/*
 * Stand-in for Xuggler's com.xuggle.xuggler.IAudioSamples (Xuggler is not served by any registry
 * reached here): audio samples of a given format and channel count whose bytes are held in Java,
 * interleaved (or one plane per channel for the planar formats), 16 and 32-bit samples in the
 * machine's byte order as FFmpeg keeps them.
 */
package com.xuggle.xuggler;

import com.xuggle.ferry.IBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class IAudioSamples extends IMediaData
{
   public enum Format
   {
      FMT_NONE(0), FMT_U8(1), FMT_S16(2), FMT_S32(4), FMT_U8P(1), FMT_S16P(2), FMT_S32P(4);

      private final int _bytes;

      Format(final int $bytes)
      {
         _bytes = $bytes;
      }

      public int getBytesPerSample()
      {
         return _bytes;
      }
   }

   private final int _channels;
   private Format _format;
   private long _numSamples;
   private int _sampleRate;

   private IAudioSamples(final IBuffer $buffer, final int $channels, final Format $format)
   {
      super($buffer);
      _channels = $channels;
      _format = $format;
   }

   /**
    * @return room for $numSamples samples of $channels channels in signed 16-bit format.
    */
   public static IAudioSamples make(final long $numSamples, final int $channels)
   {
      return make($numSamples, $channels, Format.FMT_S16);
   }

   public static IAudioSamples make(final long $numSamples, final int $channels, final Format $format)
   {
      return new IAudioSamples(IBuffer.make(null,
       Math.toIntExact($numSamples * $channels * $format.getBytesPerSample())), $channels, $format);
   }

   /**
    * @return samples over the bytes of $buffer (shared, not copied); room for as many samples as
    * the buffer holds.
    */
   public static IAudioSamples make(final IBuffer $buffer, final int $channels, final Format $format)
   {
      return new IAudioSamples(IBuffer.wrap($buffer.getBytes()), $channels, $format);
   }

   /**
    * Marks the samples complete (or not). $numSamples is cut to the room the buffer has.
    */
   public void setComplete(final boolean $complete, final long $numSamples, final int $sampleRate,
    final int $channels, final Format $format, final long $pts)
   {
      _complete = $complete;
      _format = $format;
      _numSamples = Math.min($numSamples, getMaxSamples());
      _sampleRate = $sampleRate;
      _timeStamp = $pts;
   }

   /**
    * @return how many samples fit in the buffer.
    */
   public long getMaxSamples()
   {
      final int frame = _channels * _format.getBytesPerSample();

      return frame == 0 ? 0 : capacity() / frame;
   }

   public long getNumSamples()
   {
      return _numSamples;
   }

   public int getChannels()
   {
      return _channels;
   }

   public Format getFormat()
   {
      return _format;
   }

   public int getSampleRate()
   {
      return _sampleRate;
   }

   public long getSampleBitDepth()
   {
      return _format.getBytesPerSample() * 8L;
   }

   @Override
   public int getSize()
   {
      return _buffer == null ? 0 : (int)(_numSamples * _channels * _format.getBytesPerSample());
   }

   /**
    * Writes $length shorts of $src from $srcPos into the buffer from short $destPos on.
    */
   public void put(final short[] $src, final int $srcPos, final int $destPos, final int $length)
   {
      ByteBuffer.wrap(bytes()).order(ByteOrder.nativeOrder()).asShortBuffer().position($destPos)
       .put($src, $srcPos, $length);
   }

   @Override
   public String toString()
   {
      return "IAudioSamples[" + _numSamples + " x " + _channels + " " + _format + " @ " + _sampleRate +
       " Hz pts " + _timeStamp + (isComplete() ? " complete]" : "]");
   }
}
