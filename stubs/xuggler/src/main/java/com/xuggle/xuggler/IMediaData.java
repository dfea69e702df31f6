/*
 * Stand-in for Xuggler's com.xuggle.xuggler.IMediaData (Xuggler is not served by any registry
 * reached here): what pictures, samples and packets share. The bytes are held in a Java buffer; the
 * time stamp is counted in the time base (microseconds unless set).
 */
package com.xuggle.xuggler;

import com.xuggle.ferry.IBuffer;
import com.xuggle.ferry.RefCounted;

public abstract class IMediaData extends RefCounted
{
   protected IBuffer _buffer;
   protected long _timeStamp = Global.NO_PTS;
   protected IRational _timeBase = IRational.make(1, Global.DEFAULT_PTS_PER_SECOND);
   protected boolean _complete;
   protected boolean _key = true;

   protected IMediaData(final IBuffer $buffer)
   {
      _buffer = $buffer;
   }

   /**
    * @return a new buffer object over this object's bytes (no copy).
    */
   public IBuffer getData()
   {
      return IBuffer.wrap(bytes());
   }

   /**
    * @return the number of bytes that hold data.
    */
   public abstract int getSize();

   public long getTimeStamp()
   {
      return _timeStamp;
   }

   public void setTimeStamp(final long $timeStamp)
   {
      _timeStamp = $timeStamp;
   }

   public long getPts()
   {
      return _timeStamp;
   }

   public void setPts(final long $pts)
   {
      _timeStamp = $pts;
   }

   public IRational getTimeBase()
   {
      return _timeBase;
   }

   public void setTimeBase(final IRational $timeBase)
   {
      _timeBase = $timeBase;
   }

   public boolean isComplete()
   {
      return _complete && _buffer != null;
   }

   public boolean isKey()
   {
      return _key;
   }

   /**
    * Copies $length bytes from $srcPos of this object's buffer into $dest at $destPos.
    */
   public void get(final int $srcPos, final byte[] $dest, final int $destPos, final int $length)
   {
      System.arraycopy(bytes(), $srcPos, $dest, $destPos, $length);
   }

   /**
    * Copies $length bytes from $srcPos of $src into this object's buffer at $destPos.
    */
   public void put(final byte[] $src, final int $srcPos, final int $destPos, final int $length)
   {
      System.arraycopy($src, $srcPos, bytes(), $destPos, $length);
   }

   /**
    * @return the bytes (no copy); throws once deleted.
    */
   public byte[] bytes()
   {
      if (_buffer == null || _buffer.getBytes() == null)
         throw new IllegalStateException(getClass().getSimpleName() + " was deleted");
      return _buffer.getBytes();
   }

   protected final int capacity()
   {
      return _buffer == null ? 0 : _buffer.getBufferSize();
   }

   @Override
   protected void release()
   {
      _buffer = null;
      _complete = false;
   }
}
