/*
 * Stand-in for Xuggler's com.xuggle.xuggler.IContainerFormat (Xuggler is not served by any
 * registry reached here): an FFmpeg input or output container format of org.bytedeco:ffmpeg, found
 * by name (or, for output, guessed from a file name or MIME type).
 */
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avformat.av_find_input_format;
import static org.bytedeco.ffmpeg.global.avformat.av_guess_format;
import static org.bytedeco.ffmpeg.global.avformat.avformat_query_codec;
import static org.bytedeco.ffmpeg.global.avutil.AVERROR_EINVAL;

import com.xuggle.ferry.RefCounted;

import org.bytedeco.ffmpeg.avformat.AVInputFormat;
import org.bytedeco.ffmpeg.avformat.AVOutputFormat;

import java.util.ArrayList;
import java.util.List;

public final class IContainerFormat extends RefCounted
{
   private static final int FF_COMPLIANCE_NORMAL = 0;

   private AVInputFormat _inputFormat;
   private AVOutputFormat _outputFormat;

   private IContainerFormat()
   {
   }

   public static IContainerFormat make()
   {
      Xuggler.load();
      return new IContainerFormat();
   }

   static IContainerFormat of(final AVOutputFormat $outputFormat)
   {
      final IContainerFormat format = make();

      format._outputFormat = $outputFormat;
      return format;
   }

   /**
    * @return 0, or a negative error when FFmpeg has no input format of that name.
    */
   public int setInputFormat(final String $shortName)
   {
      final AVInputFormat format = $shortName == null ? null : av_find_input_format($shortName);

      if (format == null || format.isNull())
         return AVERROR_EINVAL();
      _inputFormat = format;
      return 0;
   }

   /**
    * @return 0, or a negative error when FFmpeg guesses no output format from the arguments.
    */
   public int setOutputFormat(final String $shortName, final String $url, final String $mimeType)
   {
      final AVOutputFormat format = av_guess_format($shortName, $url, $mimeType);

      if (format == null || format.isNull())
         return AVERROR_EINVAL();
      _outputFormat = format;
      return 0;
   }

   /**
    * @return the codec IDs named here that the output format can hold.
    */
   public List<ICodec.ID> getOutputCodecsSupported()
   {
      final List<ICodec.ID> ids = new ArrayList<>();

      if (_outputFormat != null)
         for (final ICodec.ID id : ICodec.ID.values())
            if (id != ICodec.ID.CODEC_ID_NONE && avformat_query_codec(_outputFormat, id.avId(), FF_COMPLIANCE_NORMAL) == 1)
               ids.add(id);
      return ids;
   }

   AVInputFormat getInputFormat()
   {
      return _inputFormat;
   }

   AVOutputFormat getOutputFormat()
   {
      return _outputFormat;
   }

   @Override
   protected void release()
   {
   }
}
