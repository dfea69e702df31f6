/*
 * Part of the Xuggler stand-in (Xuggler is not served by any registry reached here): the
 * IMediaWriter that ToolFactory makes, over the stand-in's IContainer.
 */
package com.xuggle.mediatool;

import com.xuggle.mediatool.event.IAddStreamEvent;
import com.xuggle.mediatool.event.ICloseCoderEvent;
import com.xuggle.mediatool.event.ICloseEvent;
import com.xuggle.mediatool.event.IOpenCoderEvent;
import com.xuggle.mediatool.event.IOpenEvent;
import com.xuggle.mediatool.event.IWriteHeaderEvent;
import com.xuggle.mediatool.event.IWritePacketEvent;
import com.xuggle.mediatool.event.IWriteTrailerEvent;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IStream;
import com.xuggle.xuggler.IStreamCoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

final class MediaWriter implements IMediaWriter
{
   private final String _url;
   private final List<IMediaListener> _listeners = new CopyOnWriteArrayList<>();
   private final Map<Integer, IStream> _inputStreams = new HashMap<>();
   private final IContainer _container = new IContainer()
   {
      @Override
      protected void onOpenCoder(final IStreamCoder $coder)
      {
         // Each event here is an empty object that carries no data, unlike Xuggler's, which give
         // the listener their source writer and the coder, packet or stream concerned.
         tell(l -> l.onOpenCoder(new IOpenCoderEvent() { }));
      }

      @Override
      protected void onCloseCoder(final IStreamCoder $coder)
      {
         tell(l -> l.onCloseCoder(new ICloseCoderEvent() { }));
      }

      @Override
      protected void onWriteHeader()
      {
         tell(l -> l.onWriteHeader(new IWriteHeaderEvent() { }));
      }

      @Override
      protected void onWritePacket(final IPacket $packet)
      {
         tell(l -> l.onWritePacket(new IWritePacketEvent() { }));
      }

      @Override
      protected void onWriteTrailer()
      {
         tell(l -> l.onWriteTrailer(new IWriteTrailerEvent() { }));
      }

      @Override
      protected void onClose()
      {
         tell(l -> l.onClose(new ICloseEvent() { }));
      }
   };

   MediaWriter(final String $url)
   {
      _url = $url;
   }

   private void tell(final Consumer<IMediaListener> $event)
   {
      _listeners.forEach($event);
   }

   @Override
   public void open()
   {
      final int ret = _container.open(_url, IContainer.Type.WRITE, null);

      if (ret < 0)
         throw new IllegalStateException("Can't open " + _url + " for writing: error " + ret);
      tell(l -> l.onOpen(new IOpenEvent() { }));
   }

   @Override
   public boolean isOpen()
   {
      return _container.isOpened();
   }

   @Override
   public String getUrl()
   {
      return _url;
   }

   @Override
   public IContainer getContainer()
   {
      return _container;
   }

   @Override
   public void setForceInterleave(final boolean $forceInterleave)
   {
      _container.setForceInterleave($forceInterleave);
   }

   @Override
   public boolean addListener(final IMediaListener $listener)
   {
      return _listeners.add($listener);
   }

   @Override
   public int addVideoStream(final int $inputIndex, final int $streamId, final ICodec.ID $codecId,
    final int $width, final int $height)
   {
      // $streamId is ignored in this stub, unlike Xuggler, which gives it to the new stream as its
      // id; here the container numbers each added stream by its position instead.
      final IStream stream = addStream($inputIndex, $codecId, ICodec.Type.CODEC_TYPE_VIDEO);

      if (stream == null)
         return -1;
      stream.getStreamCoder().setWidth($width);
      stream.getStreamCoder().setHeight($height);
      return stream.getIndex();
   }

   @Override
   public int addAudioStream(final int $inputIndex, final int $streamId, final ICodec.ID $codecId,
    final int $channelCount, final int $sampleRate)
   {
      // As in addVideoStream, $streamId goes unused here, unlike Xuggler, where it becomes the
      // stream's id.
      final IStream stream = addStream($inputIndex, $codecId, ICodec.Type.CODEC_TYPE_AUDIO);

      if (stream == null)
         return -1;
      stream.getStreamCoder().setChannels($channelCount);
      stream.getStreamCoder().setSampleRate($sampleRate);
      return stream.getIndex();
   }

   private IStream addStream(final int $inputIndex, final ICodec.ID $codecId, final ICodec.Type $type)
   {
      final ICodec codec = ICodec.findEncodingCodec($codecId);

      if (codec == null || codec.getType() != $type || _inputStreams.containsKey($inputIndex) || !isOpen())
         return null;
      final IStream stream = _container.addNewStream(codec);

      if (stream != null) {
         _inputStreams.put($inputIndex, stream);
         tell(l -> l.onAddStream(new IAddStreamEvent() { }));
      }
      return stream;
   }

   @Override
   public void close()
   {
      if (!isOpen())
         return;
      for (int i = 0; i < _container.getNumStreams(); i++) {
         final IStreamCoder coder = _container.getStream(i).getStreamCoder();

         while (coder.isOpen()) {
            final IPacket packet = IPacket.make();
            final int ret = coder.getCodecType() == ICodec.Type.CODEC_TYPE_VIDEO ?
             coder.encodeVideo(packet, null, 0) : coder.encodeAudio(packet, null, 0);

            if (ret < 0 || !packet.isComplete())
               break;
            _container.writePacket(packet);
         }
      }
      _container.writeTrailer();
      _container.close();
      _inputStreams.clear();
   }
}
