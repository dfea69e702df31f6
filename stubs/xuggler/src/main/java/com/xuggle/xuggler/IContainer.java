/*
 * Stand-in for Xuggler's com.xuggle.xuggler.IContainer (Xuggler is not served by any registry
 * reached here): a media file or stream opened for reading or writing through the FFmpeg format
 * libraries of org.bytedeco:ffmpeg. Writing: streams are added, the header is written before the
 * first packet, packets are muxed (interleaved unless told otherwise), then the trailer. The
 * protected on* methods let a writer tell its listeners what happened.
 */
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avcodec.AV_PKT_FLAG_KEY;
import static org.bytedeco.ffmpeg.global.avcodec.av_new_packet;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_alloc;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_free;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_rescale_ts;
import static org.bytedeco.ffmpeg.global.avformat.AVFMT_NOFILE;
import static org.bytedeco.ffmpeg.global.avformat.AVIO_FLAG_WRITE;
import static org.bytedeco.ffmpeg.global.avformat.av_interleaved_write_frame;
import static org.bytedeco.ffmpeg.global.avformat.av_write_frame;
import static org.bytedeco.ffmpeg.global.avformat.av_write_trailer;
import static org.bytedeco.ffmpeg.global.avformat.avformat_alloc_output_context2;
import static org.bytedeco.ffmpeg.global.avformat.avformat_close_input;
import static org.bytedeco.ffmpeg.global.avformat.avformat_find_stream_info;
import static org.bytedeco.ffmpeg.global.avformat.avformat_free_context;
import static org.bytedeco.ffmpeg.global.avformat.avformat_new_stream;
import static org.bytedeco.ffmpeg.global.avformat.avformat_open_input;
import static org.bytedeco.ffmpeg.global.avformat.avformat_write_header;
import static org.bytedeco.ffmpeg.global.avformat.avio_closep;
import static org.bytedeco.ffmpeg.global.avformat.avio_open;
import static org.bytedeco.ffmpeg.global.avutil.AVERROR_EINVAL;
import static org.bytedeco.ffmpeg.global.avutil.av_dict_free;
import static org.bytedeco.ffmpeg.global.avutil.av_dict_set;

import com.xuggle.ferry.RefCounted;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.javacpp.PointerPointer;

import java.util.ArrayList;
import java.util.List;

public class IContainer extends RefCounted
{
   public enum Type
   {
      READ, WRITE
   }

   private AVFormatContext _ctx;
   private Type _type;
   private IContainerFormat _format;
   private IMetaData _metaData = IMetaData.make();
   private final List<IStream> _streams = new ArrayList<>();
   private boolean _forceInterleave = true;
   private boolean _headerWritten;
   private boolean _trailerWritten;

   protected IContainer()
   {
      Xuggler.load();
   }

   public static IContainer make()
   {
      return new IContainer();
   }

   /**
    * Opens $url for reading (the metadata set before are handed to FFmpeg as options) or for
    * writing (they become the file's metadata). A null $format is guessed from $url.
    *
    * @return 0, or a negative FFmpeg error.
    */
   public int open(final String $url, final Type $type, final IContainerFormat $format)
   {
      if (_ctx != null || $url == null || $type == null)
         return AVERROR_EINVAL();
      final AVFormatContext ctx = new AVFormatContext(null);
      final AVDictionary values = new AVDictionary(null);

      for (final String key : _metaData.getKeys())
         av_dict_set(values, key, _metaData.getValue(key), 0);
      int ret;
      if ($type == Type.READ) {
         ret = avformat_open_input(ctx, $url, $format == null ? null : $format.getInputFormat(), values);
         av_dict_free(values);
         if (ret < 0)
            return ret;
         if ((ret = avformat_find_stream_info(ctx, (PointerPointer)null)) < 0) {
            avformat_close_input(ctx);
            return ret;
         }
         _ctx = ctx;
         for (int i = 0; i < ctx.nb_streams(); i++)
            _streams.add(new IStream(this, ctx.streams(i), IStreamCoder.Direction.DECODING));
      }
      else {
         ret = avformat_alloc_output_context2(ctx, $format == null ? null : $format.getOutputFormat(), (String)null, $url);
         if (ret < 0) {
            av_dict_free(values);
            return ret;
         }
         if ((ctx.oformat().flags() & AVFMT_NOFILE) == 0) {
            final AVIOContext io = new AVIOContext(null);

            if ((ret = avio_open(io, $url, AVIO_FLAG_WRITE)) < 0) {
               av_dict_free(values);
               avformat_free_context(ctx);
               return ret;
            }
            ctx.pb(io);
         }
         ctx.metadata(values);
         _ctx = ctx;
      }
      _type = $type;
      _format = $format != null ? $format : $type == Type.WRITE ? IContainerFormat.of(ctx.oformat()) : null;
      return 0;
   }

   public boolean isOpened()
   {
      return _ctx != null;
   }

   public Type getType()
   {
      return _type;
   }

   public IContainerFormat getContainerFormat()
   {
      return _format;
   }

   public IMetaData getMetaData()
   {
      return _metaData;
   }

   public void setMetaData(final IMetaData $metaData)
   {
      _metaData = $metaData == null ? IMetaData.make() : $metaData;
   }

   public void setForceInterleave(final boolean $forceInterleave)
   {
      _forceInterleave = $forceInterleave;
   }

   public int getNumStreams()
   {
      return _streams.size();
   }

   public IStream getStream(final int $index)
   {
      return $index >= 0 && $index < _streams.size() ? _streams.get($index) : null;
   }

   /**
    * Adds a stream to a container open for writing; its coder encodes with $codec.
    *
    * @return the new stream, or null when the container is not open for writing or its header is
    * written.
    */
   public IStream addNewStream(final ICodec $codec)
   {
      if (_type != Type.WRITE || _headerWritten)
         return null;
      final AVStream stream = avformat_new_stream(_ctx, null);

      if (stream == null)
         return null;
      stream.id(_streams.size());
      final IStream iStream = new IStream(this, stream, IStreamCoder.Direction.ENCODING);

      iStream.getStreamCoder().setCodec($codec);
      _streams.add(iStream);
      return iStream;
   }

   /**
    * Opens the coders not yet open and writes the header.
    *
    * @return 0, or a negative FFmpeg error.
    */
   public int writeHeader()
   {
      if (_type != Type.WRITE || _headerWritten)
         return AVERROR_EINVAL();
      int ret;
      for (final IStream stream : _streams)
         if (!stream.getStreamCoder().isOpen() && (ret = stream.getStreamCoder().open()) < 0)
            return ret;
      if ((ret = avformat_write_header(_ctx, (AVDictionary)null)) < 0)
         return ret;
      _headerWritten = true;
      onWriteHeader();
      return 0;
   }

   /**
    * Writes a complete packet to the stream its index names, its times counted in its time base;
    * the header is written first when it isn't yet. An empty packet is skipped.
    *
    * @return 0, or a negative FFmpeg error.
    */
   public int writePacket(final IPacket $packet)
   {
      if (_type != Type.WRITE || $packet == null || !$packet.isComplete() || getStream($packet.getStreamIndex()) == null)
         return AVERROR_EINVAL();
      int ret;
      if (!_headerWritten && (ret = writeHeader()) < 0)
         return ret;
      if ($packet.getSize() == 0)
         return 0;
      final AVPacket pkt = av_packet_alloc();

      try {
         if ((ret = av_new_packet(pkt, $packet.getSize())) < 0)
            return ret;
         pkt.data().put($packet.bytes(), 0, $packet.getSize());
         pkt.pts($packet.getPts());
         pkt.dts($packet.getDts());
         pkt.duration($packet.getDuration());
         pkt.flags($packet.isKeyPacket() ? AV_PKT_FLAG_KEY : 0);
         pkt.stream_index($packet.getStreamIndex());
         av_packet_rescale_ts(pkt, FFmpeg.rational($packet.getTimeBase()),
          _ctx.streams($packet.getStreamIndex()).time_base());
         if ((ret = _forceInterleave ? av_interleaved_write_frame(_ctx, pkt) : av_write_frame(_ctx, pkt)) < 0)
            return ret;
      } finally {
         av_packet_free(pkt);
      }
      onWritePacket($packet);
      return 0;
   }

   /**
    * @return 0, or a negative FFmpeg error; an error too when the header was never written.
    */
   public int writeTrailer()
   {
      if (!_headerWritten || _trailerWritten)
         return AVERROR_EINVAL();
      final int ret = av_write_trailer(_ctx);

      if (ret < 0)
         return ret;
      _trailerWritten = true;
      onWriteTrailer();
      return 0;
   }

   /**
    * Closes the open coders, then the file, and frees FFmpeg's context.
    *
    * @return 0, or a negative FFmpeg error.
    */
   public int close()
   {
      if (_ctx == null)
         return AVERROR_EINVAL();
      for (final IStream stream : _streams)
         if (stream.getStreamCoder().isOpen())
            stream.getStreamCoder().close();
      int ret = 0;
      if (_type == Type.READ)
         avformat_close_input(_ctx);
      else {
         if ((_ctx.oformat().flags() & AVFMT_NOFILE) == 0)
            ret = avio_closep(_ctx.pb());
         avformat_free_context(_ctx);
      }
      _ctx = null;
      _streams.clear();
      onClose();
      return ret;
   }

   protected void onOpenCoder(final IStreamCoder $coder)
   {
   }

   protected void onCloseCoder(final IStreamCoder $coder)
   {
   }

   protected void onWriteHeader()
   {
   }

   protected void onWritePacket(final IPacket $packet)
   {
   }

   protected void onWriteTrailer()
   {
   }

   protected void onClose()
   {
   }

   AVFormatContext avContext()
   {
      return _ctx;
   }

   @Override
   protected void release()
   {
      if (_ctx != null)
         close();
   }
}
