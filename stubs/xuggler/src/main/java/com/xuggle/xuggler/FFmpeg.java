/*
 * Part of the Xuggler stand-in (Xuggler is not served by any registry reached here): the bridge
 * between the Java-held pictures, samples and packets and the FFmpeg structures of
 * org.bytedeco:ffmpeg. Not a Xuggler type.
 */
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avcodec.AV_PKT_FLAG_KEY;
import static org.bytedeco.ffmpeg.global.avutil.av_get_pix_fmt;
import static org.bytedeco.ffmpeg.global.avutil.av_get_sample_fmt;
import static org.bytedeco.ffmpeg.global.avutil.av_image_fill_arrays;

import com.xuggle.ferry.IBuffer;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

final class FFmpeg
{
   private FFmpeg()
   {
   }

   /**
    * @return FFmpeg's AV_PIX_FMT for $type, or -1 (AV_PIX_FMT_NONE) when FFmpeg has none.
    */
   static int pixelFormat(final IPixelFormat.Type $type)
   {
      Xuggler.load();
      return $type == null ? -1 : av_get_pix_fmt($type.name().toLowerCase());
   }

   static int sampleFormat(final IAudioSamples.Format $format)
   {
      Xuggler.load();
      return av_get_sample_fmt($format.name().substring(4).toLowerCase());
   }

   static AVRational rational(final IRational $rational)
   {
      return new AVRational().num($rational.getNumerator()).den($rational.getDenominator());
   }

   static IRational rational(final AVRational $rational)
   {
      return IRational.make($rational.num(), $rational.den());
   }

   /**
    * The planes of a picture's bytes, copied into native memory, as FFmpeg's data and line size
    * arrays. Closing frees the native copy.
    */
   static final class Planes implements AutoCloseable
   {
      final BytePointer _bytes;
      final PointerPointer<BytePointer> _data = new PointerPointer<>(4);
      final IntPointer _lineSizes = new IntPointer(4);

      Planes(final IVideoPicture $picture, final boolean $copyIn)
      {
         final int size = Math.max($picture.getPixelType().getSize($picture.getWidth(), $picture.getHeight()), 1);

         _bytes = new BytePointer(size);
         if ($copyIn)
            _bytes.put($picture.bytes(), 0, Math.min(size, $picture.bytes().length));
         av_image_fill_arrays(_data, _lineSizes, _bytes, pixelFormat($picture.getPixelType()),
          $picture.getWidth(), $picture.getHeight(), 1);
      }

      void copyOut(final IVideoPicture $picture)
      {
         _bytes.get($picture.bytes(), 0, $picture.getSize());
      }

      @Override
      public void close()
      {
         _data.close();
         _lineSizes.close();
         _bytes.close();
      }
   }

   /**
    * @return a complete packet holding a copy of $pkt's bytes and times, counted in $timeBase.
    */
   static IPacket packet(final AVPacket $pkt, final IRational $timeBase)
   {
      final byte[] bytes = new byte[$pkt.size()];

      $pkt.data().get(bytes);
      final IPacket packet = IPacket.make(IBuffer.wrap(bytes));

      packet.setTimeBase($timeBase);
      packet.setPts($pkt.pts());
      packet.setDts($pkt.dts());
      packet.setDuration($pkt.duration());
      packet.setKeyPacket(($pkt.flags() & AV_PKT_FLAG_KEY) != 0);
      packet.setFlags($pkt.flags());
      packet.setComplete(true, bytes.length);
      return packet;
   }
}
