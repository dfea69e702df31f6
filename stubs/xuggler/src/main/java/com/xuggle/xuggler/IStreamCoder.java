/*
 * Stand-in for Xuggler's com.xuggle.xuggler.IStreamCoder (Xuggler is not served by any registry
 * reached here): the coder of one container stream, handing on to the FFmpeg codecs of
 * org.bytedeco:ffmpeg. Encoding takes pictures of the coder's pixel format and size, and samples of
 * any format the stand-in holds (converted to the encoder's own sample format and cut into the
 * encoder's frame size). Each call hands back at most one encoded packet; packets the encoder has
 * ready beyond that come out in the next calls, and a call with null flushes the encoder.
 */
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_FLAG_GLOBAL_HEADER;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_alloc;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_free;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_unref;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_alloc_context3;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_find_decoder;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_free_context;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_open2;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_parameters_from_context;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_parameters_to_context;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_receive_packet;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_send_frame;
import static org.bytedeco.ffmpeg.global.avformat.AVFMT_GLOBALHEADER;
import static org.bytedeco.ffmpeg.global.avutil.AVERROR_EAGAIN;
import static org.bytedeco.ffmpeg.global.avutil.AVERROR_EINVAL;
import static org.bytedeco.ffmpeg.global.avutil.AVERROR_EOF;
import static org.bytedeco.ffmpeg.global.avutil.av_audio_fifo_alloc;
import static org.bytedeco.ffmpeg.global.avutil.av_audio_fifo_free;
import static org.bytedeco.ffmpeg.global.avutil.av_audio_fifo_read;
import static org.bytedeco.ffmpeg.global.avutil.av_audio_fifo_size;
import static org.bytedeco.ffmpeg.global.avutil.av_audio_fifo_write;
import static org.bytedeco.ffmpeg.global.avutil.av_channel_layout_copy;
import static org.bytedeco.ffmpeg.global.avutil.av_channel_layout_default;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_alloc;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_free;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_get_buffer;
import static org.bytedeco.ffmpeg.global.avutil.AV_OPT_TYPE_CONST;
import static org.bytedeco.ffmpeg.global.avutil.av_free;
import static org.bytedeco.ffmpeg.global.avutil.av_opt_get;
import static org.bytedeco.ffmpeg.global.avutil.av_opt_next;
import static org.bytedeco.ffmpeg.global.avutil.av_rescale_q;
import static org.bytedeco.ffmpeg.global.avutil.av_sample_fmt_is_planar;
import static org.bytedeco.ffmpeg.global.swresample.swr_alloc_set_opts2;
import static org.bytedeco.ffmpeg.global.swresample.swr_convert;
import static org.bytedeco.ffmpeg.global.swresample.swr_free;
import static org.bytedeco.ffmpeg.global.swresample.swr_init;

import com.xuggle.ferry.RefCounted;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVAudioFifo;
import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVOption;
import org.bytedeco.ffmpeg.swresample.SwrContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

public final class IStreamCoder extends RefCounted
{
   public enum Direction
   {
      ENCODING, DECODING
   }

   private final Direction _direction;
   private final IStream _stream;
   private ICodec _codec;
   private int _width;
   private int _height;
   private IPixelFormat.Type _pixelType = IPixelFormat.Type.YUV420P;
   private IRational _frameRate;
   private int _bitRate;
   private int _bitRateTolerance;
   private int _globalQuality;
   private int _flags;
   private int _numPicturesInGroupOfPictures = 12;
   private int _channels;
   private int _sampleRate;
   private IAudioSamples.Format _sampleFormat = IAudioSamples.Format.FMT_S16;
   /**
    * Pictures refused because their format, size or completeness doesn't fit the encoder.
    */
   private long _numDroppedFrames;

   private AVCodecContext _ctx;
   private AVPacket _avPacket;
   private AVAudioFifo _fifo;
   private SwrContext _swr;
   private IAudioSamples.Format _swrInputFormat;
   private long _nextPts = Global.NO_PTS;
   private boolean _flushing;
   private final Deque<IPacket> _ready = new ArrayDeque<>();

   IStreamCoder(final Direction $direction, final IStream $stream)
   {
      _direction = $direction;
      _stream = $stream;
      if ($direction == Direction.DECODING) {
         final AVCodecParameters parameters = $stream.avStream().codecpar();

         _width = parameters.width();
         _height = parameters.height();
         _channels = parameters.ch_layout().nb_channels();
         _sampleRate = parameters.sample_rate();
         _bitRate = (int)parameters.bit_rate();
         _codec = ICodec.of(avcodec_find_decoder(parameters.codec_id()));
      }
   }

   /**
    * Opens the encoder (or the decoder of a stream being read) with the settings made so far.
    *
    * @return 0, or a negative FFmpeg error.
    */
   public int open()
   {
      if (_ctx != null || _codec == null)
         return AVERROR_EINVAL();
      final AVCodec codec = _codec.avCodec();
      final AVCodecContext ctx = avcodec_alloc_context3(codec);
      int ret;

      if (_direction == Direction.DECODING)
         avcodec_parameters_to_context(ctx, _stream.avStream().codecpar());
      else if (getCodecType() == ICodec.Type.CODEC_TYPE_VIDEO) {
         ctx.width(_width).height(_height).pix_fmt(FFmpeg.pixelFormat(_pixelType));
         ctx.time_base(FFmpeg.rational(_frameRate != null ?
          IRational.make(_frameRate.getDenominator(), _frameRate.getNumerator()) : IRational.make(1, 1000)));
         if (_frameRate != null)
            ctx.framerate(FFmpeg.rational(_frameRate));
         ctx.gop_size(_numPicturesInGroupOfPictures);
      }
      else {
         av_channel_layout_default(ctx.ch_layout(), _channels);
         ctx.sample_rate(_sampleRate).time_base(FFmpeg.rational(IRational.make(1, Math.max(_sampleRate, 1))));
         ctx.sample_fmt(encoderSampleFormat(codec, FFmpeg.sampleFormat(_sampleFormat)));
      }
      if (_direction == Direction.ENCODING) {
         if (_bitRate > 0)
            ctx.bit_rate(_bitRate);
         if (_bitRateTolerance > 0)
            ctx.bit_rate_tolerance(_bitRateTolerance);
         ctx.global_quality(_globalQuality);
         ctx.flags(ctx.flags() | _flags);
         if ((_stream.getContainer().avContext().oformat().flags() & AVFMT_GLOBALHEADER) != 0)
            ctx.flags(ctx.flags() | AV_CODEC_FLAG_GLOBAL_HEADER);
      }
      if ((ret = avcodec_open2(ctx, codec, (AVDictionary)null)) < 0) {
         avcodec_free_context(ctx);
         return ret;
      }
      if (_direction == Direction.ENCODING) {
         avcodec_parameters_from_context(_stream.avStream().codecpar(), ctx);
         _stream.avStream().time_base(ctx.time_base());
         if (getCodecType() == ICodec.Type.CODEC_TYPE_AUDIO)
            _fifo = av_audio_fifo_alloc(ctx.sample_fmt(), _channels, Math.max(ctx.frame_size(), 1));
      }
      _ctx = ctx;
      _avPacket = av_packet_alloc();
      _flushing = false;
      _nextPts = Global.NO_PTS;
      _stream.getContainer().onOpenCoder(this);
      return 0;
   }

   private static int encoderSampleFormat(final AVCodec $codec, final int $wanted)
   {
      final IntPointer formats = $codec.sample_fmts();

      if (formats == null || formats.isNull())
         return $wanted;
      for (int i = 0; formats.get(i) != -1; i++)
         if (formats.get(i) == $wanted)
            return $wanted;
      return formats.get(0);
   }

   public boolean isOpen()
   {
      return _ctx != null;
   }

   /**
    * @return 0, or a negative error when the coder isn't open.
    */
   public int close()
   {
      if (_ctx == null)
         return AVERROR_EINVAL();
      avcodec_free_context(_ctx);
      av_packet_free(_avPacket);
      if (_fifo != null)
         av_audio_fifo_free(_fifo);
      if (_swr != null)
         swr_free(_swr);
      _ctx = null;
      _fifo = null;
      _swr = null;
      _ready.clear();
      _stream.getContainer().onCloseCoder(this);
      return 0;
   }

   /**
    * Encodes $picture (or, when null, flushes the encoder) and hands back in $packet the next
    * encoded packet, if one is ready.
    *
    * @return 0 or more on success, a negative FFmpeg error otherwise.
    */
   public int encodeVideo(final IPacket $packet, final IVideoPicture $picture, final int $suggestedBufferSize)
   {
      if (_ctx == null || _direction != Direction.ENCODING || getCodecType() != ICodec.Type.CODEC_TYPE_VIDEO)
         return AVERROR_EINVAL();
      int ret = 0;
      if ($picture != null) {
         if ($picture.getPixelType() != _pixelType || $picture.getWidth() != _ctx.width() ||
          $picture.getHeight() != _ctx.height() || !$picture.isComplete()) {
            _numDroppedFrames++;
            return AVERROR_EINVAL();
         }
         final AVFrame frame = av_frame_alloc();

         try (FFmpeg.Planes planes = new FFmpeg.Planes($picture, true)) {
            for (int i = 0; i < 4; i++)
               frame.data(i, planes._data.get(BytePointer.class, i)).linesize(i, planes._lineSizes.get(i));
            frame.width(_ctx.width()).height(_ctx.height()).format(_ctx.pix_fmt());
            frame.pts(nextPts($picture.getTimeStamp(), $picture.getTimeBase(), 1));
            ret = avcodec_send_frame(_ctx, frame);
         } finally {
            av_frame_free(frame);
         }
      }
      else
         ret = flush();
      if (ret < 0 || (ret = drain()) < 0)
         return ret;
      return handOn($packet);
   }

   /**
    * Encodes the samples of $samples from $startingSample on (or, when null, flushes the encoder)
    * and hands back in $packet the next encoded packet, if one is ready. At most one encoder frame
    * of samples is taken in a call.
    *
    * @return the number of samples taken, or a negative FFmpeg error.
    */
   public int encodeAudio(final IPacket $packet, final IAudioSamples $samples, final long $startingSample)
   {
      if (_ctx == null || _direction != Direction.ENCODING || getCodecType() != ICodec.Type.CODEC_TYPE_AUDIO)
         return AVERROR_EINVAL();
      int ret;
      int taken = 0;
      if ($samples != null) {
         if ($samples.getChannels() != _channels || !$samples.isComplete() || $startingSample < 0)
            return AVERROR_EINVAL();
         final int frameSize = _ctx.frame_size();
         final long available = $samples.getNumSamples() - $startingSample;

         taken = (int)Math.max(0, frameSize > 0 ? Math.min(available, frameSize - av_audio_fifo_size(_fifo)) : available);
         if (_nextPts == Global.NO_PTS)
            _nextPts = nextPts($samples.getTimeStamp(), $samples.getTimeBase(), 0) + $startingSample;
         if (taken > 0 && (ret = queue($samples, $startingSample, taken)) < 0)
            return ret;
         while (av_audio_fifo_size(_fifo) > 0 && av_audio_fifo_size(_fifo) >= frameSize)
            if ((ret = sendAudioFrame(frameSize > 0 ? frameSize : av_audio_fifo_size(_fifo))) < 0)
               return ret;
      }
      else {
         if (!_flushing && av_audio_fifo_size(_fifo) > 0 && (ret = sendAudioFrame(av_audio_fifo_size(_fifo))) < 0)
            return ret;
         if ((ret = flush()) < 0)
            return ret;
      }
      if ((ret = handOn($packet)) < 0)
         return ret;
      return taken;
   }

   /**
    * Converts $count samples of $samples from $start into the encoder's format and queues them.
    */
   private int queue(final IAudioSamples $samples, final long $start, final int $count)
   {
      if (_swr == null || _swrInputFormat != $samples.getFormat()) {
         if (_swr != null)
            swr_free(_swr);
         final AVChannelLayout layout = new AVChannelLayout();

         av_channel_layout_default(layout, _channels);
         final SwrContext swr = new SwrContext(null);
         int ret = swr_alloc_set_opts2(swr, layout, _ctx.sample_fmt(), _sampleRate, layout,
          FFmpeg.sampleFormat($samples.getFormat()), _sampleRate, 0, null);

         if (ret < 0 || (ret = swr_init(swr)) < 0)
            return ret < 0 ? ret : AVERROR_EINVAL();
         _swr = swr;
         _swrInputFormat = $samples.getFormat();
      }
      final int bytes = $samples.getFormat().getBytesPerSample();
      final boolean planar = av_sample_fmt_is_planar(FFmpeg.sampleFormat($samples.getFormat())) != 0;
      final int planes = planar ? _channels : 1;
      final int frameBytes = planar ? bytes : bytes * _channels;
      final BytePointer in = new BytePointer($samples.bytes());
      final PointerPointer<BytePointer> inPlanes = new PointerPointer<>(planes);

      for (int i = 0; i < planes; i++)
         inPlanes.put(i, in.getPointer(i * $samples.getMaxSamples() * frameBytes + $start * frameBytes));
      final AVFrame out = audioFrame($count);

      try {
         final int converted = swr_convert(_swr, out.data(), $count, inPlanes, $count);

         return converted < 0 ? converted : av_audio_fifo_write(_fifo, out.data(), converted);
      } finally {
         av_frame_free(out);
         inPlanes.close();
         in.close();
      }
   }

   private AVFrame audioFrame(final int $count)
   {
      final AVFrame frame = av_frame_alloc();

      frame.nb_samples($count).format(_ctx.sample_fmt()).sample_rate(_sampleRate);
      av_channel_layout_copy(frame.ch_layout(), _ctx.ch_layout());
      av_frame_get_buffer(frame, 0);
      return frame;
   }

   private int sendAudioFrame(final int $count)
   {
      final AVFrame frame = audioFrame($count);

      try {
         frame.nb_samples(av_audio_fifo_read(_fifo, frame.data(), $count));
         frame.pts(_nextPts);
         _nextPts += frame.nb_samples();
         final int ret = avcodec_send_frame(_ctx, frame);

         return ret < 0 ? ret : drain();
      } finally {
         av_frame_free(frame);
      }
   }

   /**
    * @return the frame's time stamp in the coder's time base: $timeStamp counted in $timeBase, or
    * the next one when it is not set or not past the last one.
    */
   private long nextPts(final long $timeStamp, final IRational $timeBase, final int $step)
   {
      long pts = $timeStamp == Global.NO_PTS || $timeBase == null ? _nextPts :
       av_rescale_q($timeStamp, FFmpeg.rational($timeBase), _ctx.time_base());

      if (pts == Global.NO_PTS)
         pts = 0;
      if ($step > 0 && _nextPts != Global.NO_PTS && pts < _nextPts)
         pts = _nextPts;
      _nextPts = pts + $step;
      return pts;
   }

   private int flush()
   {
      if (_flushing)
         return 0;
      _flushing = true;
      final int ret = avcodec_send_frame(_ctx, null);

      return ret < 0 && ret != AVERROR_EOF ? ret : drain();
   }

   /**
    * Takes every packet the encoder has ready into the queue.
    */
   private int drain()
   {
      int ret;
      final IRational timeBase = FFmpeg.rational(_ctx.time_base());

      while ((ret = avcodec_receive_packet(_ctx, _avPacket)) >= 0) {
         final IPacket packet = FFmpeg.packet(_avPacket, timeBase);

         packet.setStreamIndex(_stream.getIndex());
         // With a frame rate the time base is one frame, so a picture the encoder gave no
         // duration lasts one tick.
         if (packet.getDuration() <= 0 && _frameRate != null && getCodecType() == ICodec.Type.CODEC_TYPE_VIDEO)
            packet.setDuration(1);
         _ready.add(packet);
         av_packet_unref(_avPacket);
      }
      return ret == AVERROR_EOF || ret == AVERROR_EAGAIN() ? 0 : ret;
   }

   private int handOn(final IPacket $packet)
   {
      final IPacket ready = _ready.poll();

      if (ready != null && $packet != null)
         $packet.assign(ready);
      return 0;
   }

   public Direction getDirection()
   {
      return _direction;
   }

   public IStream getStream()
   {
      return _stream;
   }

   public ICodec getCodec()
   {
      return _codec;
   }

   public void setCodec(final ICodec $codec)
   {
      _codec = $codec;
   }

   public ICodec.ID getCodecID()
   {
      return _codec == null ? ICodec.ID.CODEC_ID_NONE : _codec.getID();
   }

   public ICodec.Type getCodecType()
   {
      return _codec == null ? ICodec.Type.CODEC_TYPE_UNKNOWN : _codec.getType();
   }

   public int getCodecTag()
   {
      return _ctx != null ? _ctx.codec_tag() :
       _direction == Direction.DECODING ? _stream.avStream().codecpar().codec_tag() : 0;
   }

   /**
    * @return the codec tag as its four characters.
    */
   public char[] getCodecTagArray()
   {
      final int tag = getCodecTag();

      return new char[] {(char)(tag & 0xff), (char)(tag >> 8 & 0xff), (char)(tag >> 16 & 0xff), (char)(tag >>> 24)};
   }

   public int getWidth()
   {
      return _width;
   }

   public void setWidth(final int $width)
   {
      _width = $width;
   }

   public int getHeight()
   {
      return _height;
   }

   public void setHeight(final int $height)
   {
      _height = $height;
   }

   public IPixelFormat.Type getPixelType()
   {
      return _pixelType;
   }

   public void setPixelType(final IPixelFormat.Type $pixelType)
   {
      _pixelType = $pixelType;
   }

   public IRational getFrameRate()
   {
      return _frameRate;
   }

   public void setFrameRate(final IRational $frameRate)
   {
      _frameRate = $frameRate;
   }

   public int getBitRate()
   {
      return _ctx != null ? (int)_ctx.bit_rate() : _bitRate;
   }

   public void setBitRate(final int $bitRate)
   {
      _bitRate = $bitRate;
   }

   public int getBitRateTolerance()
   {
      return _ctx != null ? _ctx.bit_rate_tolerance() : _bitRateTolerance;
   }

   public int getGlobalQuality()
   {
      return _globalQuality;
   }

   public void setGlobalQuality(final int $globalQuality)
   {
      _globalQuality = $globalQuality;
   }

   public int getFlags()
   {
      return _ctx != null ? _ctx.flags() : _flags;
   }

   public int getNumPicturesInGroupOfPictures()
   {
      return _numPicturesInGroupOfPictures;
   }

   public int getChannels()
   {
      return _channels;
   }

   public void setChannels(final int $channels)
   {
      _channels = $channels;
   }

   public int getSampleRate()
   {
      return _sampleRate;
   }

   public void setSampleRate(final int $sampleRate)
   {
      _sampleRate = $sampleRate;
   }

   /**
    * @return the format of the samples this coder takes (they are converted for the encoder).
    */
   public IAudioSamples.Format getSampleFormat()
   {
      return _sampleFormat;
   }

   public long getNumDroppedFrames()
   {
      return _numDroppedFrames;
   }

   /**
    * @return the number of samples in one encoder frame, 0 when the encoder takes any number.
    */
   public int getDefaultAudioFrameSize()
   {
      return _ctx == null ? 0 : _ctx.frame_size();
   }

   /**
    * @return the time stamp, in the coder's time base, the next frame is given when it has none.
    */
   public long getNextPredictedPts()
   {
      return _nextPts;
   }

   /**
    * Packets are stamped with the index of this coder's stream.
    */
   public boolean getAutomaticallyStampPacketsForStream()
   {
      // Always true in this stub, and it offers no way to turn it off. In Xuggler this is a
      // setting, changed through setAutomaticallyStampPacketsForStream, that is true by default.
      return true;
   }

   /**
    * @return the names of the FFmpeg options of the open codec (empty when not open).
    */
   public Collection<String> getPropertyNames()
   {
      final List<String> names = new ArrayList<>();

      if (_ctx != null)
         for (AVOption option = av_opt_next(_ctx, null); option != null && !option.isNull(); option = av_opt_next(_ctx, option))
            if (option.type() != AV_OPT_TYPE_CONST && !names.contains(option.name().getString()))
               names.add(option.name().getString());
      return names;
   }

   public String getPropertyAsString(final String $name)
   {
      if (_ctx == null)
         return null;
      try (PointerPointer<BytePointer> out = new PointerPointer<>(1)) {
         if (av_opt_get(_ctx, new BytePointer($name), 0, out) < 0 || out.get(BytePointer.class, 0) == null)
            return null;
         final BytePointer value = out.get(BytePointer.class, 0);
         final String text = value.getString();

         av_free(value);
         return text;
      }
   }

   @Override
   protected void release()
   {
      if (_ctx != null)
         close();
   }

   @Override
   public String toString()
   {
      return "IStreamCoder[" + _direction + " " + _codec + "]";
   }
}
