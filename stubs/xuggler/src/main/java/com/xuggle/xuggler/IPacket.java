/*
 * Stand-in for Xuggler's com.xuggle.xuggler.IPacket (Xuggler is not served by any registry reached
 * here): one encoded packet of a stream, its bytes held in Java with its stream index, time stamps
 * and flags.
 */
package com.xuggle.xuggler;

import com.xuggle.ferry.IBuffer;

import java.util.Arrays;

public final class IPacket extends IMediaData
{
   private int _streamIndex;
   private int _flags;
   private long _position = -1;
   private long _dts = Global.NO_PTS;
   private long _duration;
   private int _size;

   private IPacket(final IBuffer $buffer)
   {
      super($buffer);
      _size = $buffer.getBufferSize();
      _key = false;
   }

   /**
    * @return an empty packet, for a coder to fill.
    */
   public static IPacket make()
   {
      return new IPacket(IBuffer.make(null, 0));
   }

   /**
    * @return a packet over the bytes of $buffer (shared, not copied).
    */
   public static IPacket make(final IBuffer $buffer)
   {
      return new IPacket(IBuffer.wrap($buffer.getBytes()));
   }

   /**
    * @return a packet with the attributes of $src, its bytes copied when $copyData, else shared.
    */
   public static IPacket make(final IPacket $src, final boolean $copyData)
   {
      final IPacket packet =
       new IPacket(IBuffer.wrap($copyData ? Arrays.copyOf($src.bytes(), $src.capacity()) : $src.bytes()));

      final IBuffer buffer = packet._buffer;

      packet.assign($src);
      packet._buffer = buffer;
      return packet;
   }

   /**
    * Takes the bytes and every attribute of $src, a packet a coder made.
    */
   void assign(final IPacket $src)
   {
      _buffer = $src._buffer;
      _size = $src._size;
      _streamIndex = $src._streamIndex;
      _flags = $src._flags;
      _position = $src._position;
      _dts = $src._dts;
      _duration = $src._duration;
      _timeStamp = $src._timeStamp;
      _timeBase = $src._timeBase;
      _key = $src._key;
      _complete = $src._complete;
   }

   /**
    * Marks the packet complete (or not) with $size bytes of data; the buffer grows when needed.
    */
   public void setComplete(final boolean $complete, final int $size)
   {
      if ($size > capacity())
         _buffer = IBuffer.wrap(Arrays.copyOf(bytes(), $size));
      _complete = $complete;
      _size = $size;
   }

   @Override
   public int getSize()
   {
      return _buffer == null ? 0 : _size;
   }

   public int getStreamIndex()
   {
      return _streamIndex;
   }

   public void setStreamIndex(final int $streamIndex)
   {
      _streamIndex = $streamIndex;
   }

   public int getFlags()
   {
      return _flags;
   }

   public void setFlags(final int $flags)
   {
      _flags = $flags;
   }

   public long getPosition()
   {
      return _position;
   }

   public void setPosition(final long $position)
   {
      _position = $position;
   }

   public boolean isKeyPacket()
   {
      return _key;
   }

   public void setKeyPacket(final boolean $key)
   {
      _key = $key;
   }

   public long getDts()
   {
      return _dts;
   }

   public void setDts(final long $dts)
   {
      _dts = $dts;
   }

   public long getDuration()
   {
      return _duration;
   }

   public void setDuration(final long $duration)
   {
      _duration = $duration;
   }

   @Override
   public String toString()
   {
      return "IPacket[stream " + _streamIndex + " " + getSize() + " B pts " + _timeStamp + " dts " + _dts +
       (_key ? " key" : "") + (isComplete() ? " complete]" : "]");
   }
}
