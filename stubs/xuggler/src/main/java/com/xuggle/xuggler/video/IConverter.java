/*
 * Stand-in for Xuggler's com.xuggle.xuggler.video.IConverter (Xuggler is not served by any
 * registry reached here): converts BufferedImages to pictures and back.
 */
package com.xuggle.xuggler.video;

import com.xuggle.xuggler.IVideoPicture;

import java.awt.image.BufferedImage;

public interface IConverter
{
   /**
    * @return a complete picture of the converter's pixel format and the image's size, stamped
    * $timestamp (microseconds).
    */
   IVideoPicture toPicture(BufferedImage $image, long $timestamp);

   /**
    * @return a TYPE_3BYTE_BGR image of the picture's size.
    */
   BufferedImage toImage(IVideoPicture $picture);

   /**
    * Frees what the converter holds.
    */
   void delete();
}
