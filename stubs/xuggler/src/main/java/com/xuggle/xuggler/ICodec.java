/*
 * Stand-in for Xuggler's com.xuggle.xuggler.ICodec (Xuggler is not served by any registry reached
 * here): an FFmpeg encoder, found by name or guessed from a container format, file name or MIME
 * type through org.bytedeco:ffmpeg. The IDs are those the project names.
 */
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avcodec.avcodec_descriptor_get_by_name;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_find_encoder;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_find_encoder_by_name;
import static org.bytedeco.ffmpeg.global.avformat.av_guess_codec;
import static org.bytedeco.ffmpeg.global.avformat.av_guess_format;

import com.xuggle.ferry.RefCounted;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecDescriptor;
import org.bytedeco.ffmpeg.avformat.AVOutputFormat;

public final class ICodec extends RefCounted
{
   public enum Type
   {
      CODEC_TYPE_UNKNOWN(-1), CODEC_TYPE_VIDEO(0), CODEC_TYPE_AUDIO(1);

      final int _avType;

      Type(final int $avType)
      {
         _avType = $avType;
      }

      static Type of(final int $avType)
      {
         for (final Type type : values())
            if (type._avType == $avType)
               return type;
         return CODEC_TYPE_UNKNOWN;
      }
   }

   public enum ID
   {
      CODEC_ID_NONE, CODEC_ID_H264, CODEC_ID_AAC, CODEC_ID_MP3;

      /**
       * @return FFmpeg's AV_CODEC_ID (0 for none).
       */
      int avId()
      {
         Xuggler.load();
         final AVCodecDescriptor descriptor = this == CODEC_ID_NONE ? null :
          avcodec_descriptor_get_by_name(name().substring(9).toLowerCase());

         return descriptor == null ? 0 : descriptor.id();
      }

      /**
       * @return the ID for FFmpeg's $avId, or CODEC_ID_NONE for one the project doesn't name.
       */
      static ID of(final int $avId)
      {
         for (final ID id : values())
            if (id != CODEC_ID_NONE && id.avId() == $avId)
               return id;
         return CODEC_ID_NONE;
      }
   }

   private final AVCodec _codec;

   private ICodec(final AVCodec $codec)
   {
      _codec = $codec;
   }

   static ICodec of(final AVCodec $codec)
   {
      return $codec == null || $codec.isNull() ? null : new ICodec($codec);
   }

   public static ICodec findEncodingCodec(final ID $id)
   {
      return $id == null || $id == ID.CODEC_ID_NONE ? null : of(avcodec_find_encoder($id.avId()));
   }

   public static ICodec findEncodingCodecByName(final String $name)
   {
      Xuggler.load();
      return $name == null ? null : of(avcodec_find_encoder_by_name($name));
   }

   /**
    * Guesses the encoder of $type that FFmpeg picks for the container format $format or, when it
    * is null, for the format named by $shortName, $url's extension or $mimeType.
    *
    * @return the encoder, or null when none is guessed or it is not one of the IDs named here.
    */
   public static ICodec guessEncodingCodec(final IContainerFormat $format, final String $shortName,
    final String $url, final String $mimeType, final Type $type)
   {
      Xuggler.load();
      final AVOutputFormat outputFormat = $format != null && $format.getOutputFormat() != null ?
       $format.getOutputFormat() : av_guess_format($shortName, $url, $mimeType);

      if (outputFormat == null || outputFormat.isNull() || $type == null)
         return null;
      final int avId = av_guess_codec(outputFormat, $shortName, $url, $mimeType, $type._avType);

      return ID.of(avId) == ID.CODEC_ID_NONE ? null : of(avcodec_find_encoder(avId));
   }

   public ID getID()
   {
      return ID.of(_codec.id());
   }

   public Type getType()
   {
      return Type.of(_codec.type());
   }

   public String getName()
   {
      return _codec.name().getString();
   }

   AVCodec avCodec()
   {
      return _codec;
   }

   @Override
   public String toString()
   {
      return getName() + " (" + getID() + ")";
   }

   @Override
   protected void release()
   {
   }
}
