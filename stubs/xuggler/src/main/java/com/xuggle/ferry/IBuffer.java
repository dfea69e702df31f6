/*
 * Stand-in for Xuggler's com.xuggle.ferry.IBuffer (Xuggler is not served by any registry reached
 * here). A block of bytes held in a Java array; pictures, samples and packets made from a buffer
 * share its bytes, so deleting the buffer leaves their data in place.
 */
package com.xuggle.ferry;

public final class IBuffer extends RefCounted
{
   private byte[] _bytes;

   private IBuffer(final byte[] $bytes)
   {
      _bytes = $bytes;
   }

   /**
    * @param $requestor unused; kept for the callers' signature;
    * @return a buffer holding a copy of $length bytes of $src from $offset.
    */
   public static IBuffer make(final RefCounted $requestor, final byte[] $src, final int $offset, final int $length)
   {
      final byte[] bytes = new byte[$length];

      System.arraycopy($src, $offset, bytes, 0, $length);
      return new IBuffer(bytes);
   }

   public static IBuffer make(final RefCounted $requestor, final int $size)
   {
      return new IBuffer(new byte[$size]);
   }

   /**
    * A new buffer object over the same bytes (no copy).
    */
   public static IBuffer wrap(final byte[] $bytes)
   {
      return new IBuffer($bytes);
   }

   public int getBufferSize()
   {
      return _bytes == null ? 0 : _bytes.length;
   }

   /**
    * The bytes themselves (no copy); null once deleted.
    */
   public byte[] getBytes()
   {
      return _bytes;
   }

   @Override
   protected void release()
   {
      _bytes = null;
   }
}
