/*
 * Stand-in for Xuggler's com.xuggle.xuggler.IError (Xuggler is not served by any registry reached
 * here): an FFmpeg error number and FFmpeg's description of it.
 */
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avutil.av_strerror;

import com.xuggle.ferry.RefCounted;

import java.nio.charset.StandardCharsets;

public final class IError extends RefCounted
{
   private final int _errorNumber;

   private IError(final int $errorNumber)
   {
      _errorNumber = $errorNumber;
   }

   /**
    * @return the error for a negative return value; null for a value that is no error.
    */
   public static IError make(final int $errorNumber)
   {
      return $errorNumber < 0 ? new IError($errorNumber) : null;
   }

   public int getErrorNumber()
   {
      return _errorNumber;
   }

   public String getDescription()
   {
      Xuggler.load();
      final byte[] text = new byte[256];

      if (av_strerror(_errorNumber, text, text.length) < 0)
         return "Error number " + _errorNumber;
      int length = 0;
      while (length < text.length && text[length] != 0)
         length++;
      return new String(text, 0, length, StandardCharsets.UTF_8);
   }

   @Override
   public String toString()
   {
      return getDescription();
   }

   @Override
   protected void release()
   {
   }
}
