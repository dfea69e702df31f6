/*
 * Stand-in for Xuggler's com.xuggle.xuggler.IStream (Xuggler is not served by any registry reached
 * here): one stream of an open container and the coder that encodes or decodes it.
 */
package com.xuggle.xuggler;

import com.xuggle.ferry.RefCounted;

import org.bytedeco.ffmpeg.avformat.AVStream;

public final class IStream extends RefCounted
{
   private final IContainer _container;
   private final AVStream _stream;
   private final IStreamCoder _coder;

   IStream(final IContainer $container, final AVStream $stream, final IStreamCoder.Direction $direction)
   {
      _container = $container;
      _stream = $stream;
      _coder = new IStreamCoder($direction, this);
   }

   public IStreamCoder getStreamCoder()
   {
      return _coder;
   }

   public int getIndex()
   {
      return _stream.index();
   }

   IContainer getContainer()
   {
      return _container;
   }

   AVStream avStream()
   {
      return _stream;
   }

   @Override
   protected void release()
   {
   }
}
