/*
 * Stand-in for Xuggler's com.xuggle.xuggler.video.ConverterFactory (Xuggler is not served by any
 * registry reached here): makes the converter between BufferedImages (held as BGR24 bytes) and
 * pictures of a pixel format; the pixel format conversion is the stand-in's IVideoResampler.
 */
package com.xuggle.xuggler.video;

import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.IVideoResampler;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * Turns BufferedImages into pictures and back through BGR24. toPicture redraws an image that is
 * not TYPE_3BYTE_BGR into one that is, copies its bytes into a BGR24 picture and, for another
 * format, resamples that picture. toImage does the reverse. Each direction keeps one
 * IVideoResampler, which is reused while the input size and format match and otherwise deleted and
 * remade, so delete() frees them.
 */
public final class ConverterFactory
{
   private ConverterFactory()
   {
   }

   /**
    * @param $image an image of the kind to convert (its size is not kept: each conversion takes
    * the size of what it converts);
    * @param $pictureType the pixel format of the pictures.
    */
   public static IConverter createConverter(final BufferedImage $image, final IPixelFormat.Type $pictureType)
   {
      if ($image == null || $pictureType == null)
         throw new IllegalArgumentException("An image and a pixel format are needed.");
      return new BgrConverter($pictureType);
   }

   private static final class BgrConverter implements IConverter
   {
      private final IPixelFormat.Type _pictureType;
      private IVideoResampler _toPicture;
      private IVideoResampler _toImage;

      private BgrConverter(final IPixelFormat.Type $pictureType)
      {
         _pictureType = $pictureType;
      }

      @Override
      public IVideoPicture toPicture(final BufferedImage $image, final long $timestamp)
      {
         final int w = $image.getWidth(), h = $image.getHeight();
         final BufferedImage bgr = asBgr($image);
         final IVideoPicture picture = IVideoPicture.make(IPixelFormat.Type.BGR24, w, h);

         picture.put(((DataBufferByte)bgr.getRaster().getDataBuffer()).getData(), 0, 0, picture.getSize());
         picture.setComplete(true, IPixelFormat.Type.BGR24, w, h, $timestamp);
         if (_pictureType == IPixelFormat.Type.BGR24)
            return picture;
         _toPicture = fit(_toPicture, w, h, _pictureType, w, h, IPixelFormat.Type.BGR24);
         final IVideoPicture out = IVideoPicture.make(_pictureType, w, h);

         if (_toPicture == null || _toPicture.resample(out, picture) < 0)
            throw new IllegalStateException("Can't convert BGR24 to " + _pictureType);
         picture.delete();
         return out;
      }

      @Override
      public BufferedImage toImage(final IVideoPicture $picture)
      {
         final int w = $picture.getWidth(), h = $picture.getHeight();
         IVideoPicture bgr = $picture;

         if ($picture.getPixelType() != IPixelFormat.Type.BGR24) {
            _toImage = fit(_toImage, w, h, IPixelFormat.Type.BGR24, w, h, $picture.getPixelType());
            bgr = IVideoPicture.make(IPixelFormat.Type.BGR24, w, h);
            if (_toImage == null || _toImage.resample(bgr, $picture) < 0)
               throw new IllegalStateException("Can't convert " + $picture.getPixelType() + " to BGR24");
         }
         final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);

         bgr.get(0, ((DataBufferByte)image.getRaster().getDataBuffer()).getData(), 0, bgr.getSize());
         if (bgr != $picture)
            bgr.delete();
         return image;
      }

      @Override
      public void delete()
      {
         if (_toPicture != null)
            _toPicture.delete();
         if (_toImage != null)
            _toImage.delete();
      }

      private static IVideoResampler fit(final IVideoResampler $resampler, final int $outW, final int $outH,
       final IPixelFormat.Type $outType, final int $inW, final int $inH, final IPixelFormat.Type $inType)
      {
         if ($resampler != null && $resampler.getInputWidth() == $inW && $resampler.getInputHeight() == $inH &&
          $resampler.getInputPixelFormat() == $inType)
            return $resampler;
         if ($resampler != null)
            $resampler.delete();
         return IVideoResampler.make($outW, $outH, $outType, $inW, $inH, $inType);
      }

      private static BufferedImage asBgr(final BufferedImage $image)
      {
         if ($image.getType() == BufferedImage.TYPE_3BYTE_BGR)
            return $image;
         final BufferedImage bgr = new BufferedImage($image.getWidth(), $image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);

         bgr.getGraphics().drawImage($image, 0, 0, null);
         return bgr;
      }
   }
}
