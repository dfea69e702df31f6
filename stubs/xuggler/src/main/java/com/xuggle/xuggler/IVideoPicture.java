/*
 * Stand-in for Xuggler's com.xuggle.xuggler.IVideoPicture (Xuggler is not served by any registry
 * reached here): a picture of a given pixel format and size whose bytes are held in Java, laid out
 * as IPixelFormat.Type describes.
 */
package com.xuggle.xuggler;

import com.xuggle.ferry.IBuffer;

import java.util.Arrays;

public final class IVideoPicture extends IMediaData
{
   private IPixelFormat.Type _pixelType;
   private int _width;
   private int _height;
   private int _quality;

   private IVideoPicture(final IPixelFormat.Type $pixelType, final int $width, final int $height)
   {
      super(IBuffer.make(null, $pixelType.getSize($width, $height)));
      _pixelType = $pixelType;
      _width = $width;
      _height = $height;
   }

   /**
    * @return a new, not yet complete, picture whose bytes are zero.
    */
   public static IVideoPicture make(final IPixelFormat.Type $pixelType, final int $width, final int $height)
   {
      return new IVideoPicture($pixelType, $width, $height);
   }

   /**
    * @return a copy of $src: its bytes, format, size, time stamp and completeness.
    */
   public static IVideoPicture make(final IVideoPicture $src)
   {
      final IVideoPicture picture = new IVideoPicture($src._pixelType, $src._width, $src._height);

      picture.copy($src);
      return picture;
   }

   /**
    * Copies the bytes and the attributes of $src into this picture.
    *
    * @return false if $src holds no data.
    */
   public boolean copy(final IVideoPicture $src)
   {
      if ($src == null || $src.capacity() == 0 && $src._pixelType.getSize($src._width, $src._height) > 0)
         return false;
      _pixelType = $src._pixelType;
      _width = $src._width;
      _height = $src._height;
      _buffer = IBuffer.wrap(Arrays.copyOf($src.bytes(), $src.capacity()));
      _timeStamp = $src._timeStamp;
      _timeBase = $src._timeBase;
      _complete = $src._complete;
      _key = $src._key;
      _quality = $src._quality;
      return true;
   }

   /**
    * Marks the picture complete (or not) with the given format, size and time stamp. The buffer
    * grows, keeping its bytes, when the new format and size need more room.
    */
   public void setComplete(final boolean $complete, final IPixelFormat.Type $pixelType, final int $width,
    final int $height, final long $pts)
   {
      final int size = $pixelType.getSize($width, $height);

      if (size > capacity())
         _buffer = IBuffer.wrap(Arrays.copyOf(bytes(), size));
      _complete = $complete;
      _pixelType = $pixelType;
      _width = $width;
      _height = $height;
      _timeStamp = $pts;
   }

   public IPixelFormat.Type getPixelType()
   {
      return _pixelType;
   }

   public int getWidth()
   {
      return _width;
   }

   public int getHeight()
   {
      return _height;
   }

   @Override
   public int getSize()
   {
      return _buffer == null ? 0 : _pixelType.getSize(_width, _height);
   }

   public int getQuality()
   {
      return _quality;
   }

   public void setQuality(final int $quality)
   {
      _quality = $quality;
   }

   @Override
   public String toString()
   {
      return "IVideoPicture[" + _pixelType + " " + _width + "x" + _height + " pts " + _timeStamp +
       (isComplete() ? " complete]" : "]");
   }
}
