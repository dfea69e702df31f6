/*
 * Stand-in for Xuggler's com.xuggle.xuggler.IVideoResampler (Xuggler is not served by any registry
 * reached here): scales a picture to another size and converts it to another pixel format with
 * FFmpeg's swscale of org.bytedeco:ffmpeg.
 */
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.swscale.SWS_BICUBIC;
import static org.bytedeco.ffmpeg.global.swscale.sws_freeContext;
import static org.bytedeco.ffmpeg.global.swscale.sws_getContext;
import static org.bytedeco.ffmpeg.global.swscale.sws_scale;

import com.xuggle.ferry.RefCounted;

import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.DoublePointer;

public final class IVideoResampler extends RefCounted
{
   private final int _outputWidth;
   private final int _outputHeight;
   private final IPixelFormat.Type _outputPixelFormat;
   private final int _inputWidth;
   private final int _inputHeight;
   private final IPixelFormat.Type _inputPixelFormat;
   private SwsContext _sws;

   private IVideoResampler(final int $outputWidth, final int $outputHeight,
    final IPixelFormat.Type $outputPixelFormat, final int $inputWidth, final int $inputHeight,
    final IPixelFormat.Type $inputPixelFormat, final SwsContext $sws)
   {
      _outputWidth = $outputWidth;
      _outputHeight = $outputHeight;
      _outputPixelFormat = $outputPixelFormat;
      _inputWidth = $inputWidth;
      _inputHeight = $inputHeight;
      _inputPixelFormat = $inputPixelFormat;
      _sws = $sws;
   }

   /**
    * @return a resampler from the input size and format to the output ones, or null when FFmpeg
    * can't convert between them.
    */
   public static IVideoResampler make(final int $outputWidth, final int $outputHeight,
    final IPixelFormat.Type $outputPixelFormat, final int $inputWidth, final int $inputHeight,
    final IPixelFormat.Type $inputPixelFormat)
   {
      final int in = FFmpeg.pixelFormat($inputPixelFormat), out = FFmpeg.pixelFormat($outputPixelFormat);

      if (in < 0 || out < 0 || $outputWidth <= 0 || $outputHeight <= 0 || $inputWidth <= 0 || $inputHeight <= 0)
         return null;
      final SwsContext sws = sws_getContext($inputWidth, $inputHeight, in, $outputWidth, $outputHeight, out,
       SWS_BICUBIC, null, null, (DoublePointer)null);

      return sws == null || sws.isNull() ? null : new IVideoResampler($outputWidth, $outputHeight,
       $outputPixelFormat, $inputWidth, $inputHeight, $inputPixelFormat, sws);
   }

   /**
    * Writes $inputPicture, scaled and converted, into $outputPicture, which then is complete with
    * the input's time stamp. Both pictures must have this resampler's sizes and formats.
    *
    * @return the number of output rows written (0 or more) on success, a negative value on error.
    */
   public int resample(final IVideoPicture $outputPicture, final IVideoPicture $inputPicture)
   {
      if (_sws == null || $outputPicture == null || $inputPicture == null || !$inputPicture.isComplete() ||
       $inputPicture.getWidth() != _inputWidth || $inputPicture.getHeight() != _inputHeight ||
       $inputPicture.getPixelType() != _inputPixelFormat || $outputPicture.getWidth() != _outputWidth ||
       $outputPicture.getHeight() != _outputHeight || $outputPicture.getPixelType() != _outputPixelFormat)
         return -1;
      try (FFmpeg.Planes in = new FFmpeg.Planes($inputPicture, true);
       FFmpeg.Planes out = new FFmpeg.Planes($outputPicture, false)) {
         final int ret = sws_scale(_sws, in._data, in._lineSizes, 0, _inputHeight, out._data, out._lineSizes);

         if (ret < 0)
            return ret;
         out.copyOut($outputPicture);
         $outputPicture.setComplete(true, _outputPixelFormat, _outputWidth, _outputHeight, $inputPicture.getTimeStamp());
         return ret;
      }
   }

   public int getInputWidth()
   {
      return _inputWidth;
   }

   public int getInputHeight()
   {
      return _inputHeight;
   }

   public IPixelFormat.Type getInputPixelFormat()
   {
      return _inputPixelFormat;
   }

   public int getOutputWidth()
   {
      return _outputWidth;
   }

   public int getOutputHeight()
   {
      return _outputHeight;
   }

   public IPixelFormat.Type getOutputPixelFormat()
   {
      return _outputPixelFormat;
   }

   @Override
   protected void release()
   {
      sws_freeContext(_sws);
      _sws = null;
   }
}
