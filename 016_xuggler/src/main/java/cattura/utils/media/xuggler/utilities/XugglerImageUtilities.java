/*
 * Converts video frames between Xuggler IVideoPicture objects, AWT BufferedImages and raw byte
 * chunks that carry size, timestamp and pixel-format metadata, and loads or saves images through
 * ImageUtilities. Each public operation except needsToResample runs its work inside asEither and
 * returns an Either, and nested results are unwrapped with getOrRethrow so a failure surfaces as a
 * thrown exception within the outer lambda. Pixel formats pass between Xuggler's Type and the
 * project's PIX_FMT through one bidirectional map, read forward for export and inverted for
 * import. Native objects such as converters, resamplers and intermediate pictures are deleted once
 * they are no longer needed. Loading runs file, BufferedImage, IVideoPicture, then an optional
 * resample; saving runs the reverse.
 */
package cattura.utils.media.xuggler.utilities;

import static cattura.utils.exception.ExceptionUtils.asEither;

import cattura.utils.data_structures.Either;
import cattura.utils.media.PrimitiveStruct;
import cattura.utils.media.PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata;
import cattura.utils.media.PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata.PIX_FMT;
import cattura.utils.media.vos.image.ImageUtilities;
import cattura.utils.media.xuggler.MediaDataUtils.VideoPicture;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.xuggle.ferry.RefCounted;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IPixelFormat.Type;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.IVideoResampler;
import com.xuggle.xuggler.video.ConverterFactory;
import com.xuggle.xuggler.video.IConverter;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class XugglerImageUtilities {
    public final static String NAME = XugglerImageUtilities.class.getSimpleName();    
    public final static Logger LOGGER = Logger.getLogger(NAME);  

    
    /**
     * One-to-one table between Xuggler pixel types and PIX_FMT values; the ImmutableBiMap builder
     * rejects a repeated key or value at build time, which is what lets inverse() give a single
     * answer. A format left out of this table makes both chunk conversions fail with
     * IllegalArgumentException.
     */
    private static final BiMap<Type, PIX_FMT> PIXEL_FORMAT_MAPPING = ImmutableBiMap.<Type, PIX_FMT>builder()
            .put(Type.ABGR, PIX_FMT.ABGR)
            .put(Type.ARGB, PIX_FMT.ARGB)
            .put(Type.BGR24, PIX_FMT.BGR24)
            .put(Type.BGR4, PIX_FMT.BGR4)
            .put(Type.BGR4_BYTE, PIX_FMT.BGR4_BYTE)
            .put(Type.BGR565BE, PIX_FMT.BGR565be)
            .put(Type.BGR565LE, PIX_FMT.BGR565le)
            .put(Type.BGR8, PIX_FMT.BGR8)
            .put(Type.BGRA, PIX_FMT.BGRA)
            .put(Type.BGRA64BE, PIX_FMT.BGRA64be)
            .put(Type.BGRA64LE, PIX_FMT.BGRA64le)
            .put(Type.GRAY16BE, PIX_FMT.GRAY16be)
            .put(Type.GRAY16LE, PIX_FMT.GRAY16le)
            .put(Type.GRAY8, PIX_FMT.GRAY8)
            .put(Type.MONOBLACK, PIX_FMT.MONOBLACK)
            .put(Type.MONOWHITE, PIX_FMT.MONOWHITE)
            .put(Type.NV12, PIX_FMT.NV12)
            .put(Type.NV21, PIX_FMT.NV21)
            .put(Type.PAL8, PIX_FMT.PAL8)
            .put(Type.RGB24, PIX_FMT.RGB24)
            .put(Type.RGB4, PIX_FMT.RGB4)
            .put(Type.RGB48BE, PIX_FMT.RGB48be)
            .put(Type.RGB48LE, PIX_FMT.RGB48le)
            .put(Type.RGB4_BYTE, PIX_FMT.RGB4_BYTE)
            .put(Type.RGB555BE, PIX_FMT.RGB555be)
            .put(Type.RGB555LE, PIX_FMT.RGB555le)
            .put(Type.RGB565BE, PIX_FMT.RGB565be)
            .put(Type.RGB565LE, PIX_FMT.RGB565le)
            .put(Type.RGB8, PIX_FMT.RGB8)
            .put(Type.RGBA, PIX_FMT.RGBA)
            .put(Type.RGBA64BE, PIX_FMT.RGBA64be)
            .put(Type.RGBA64LE, PIX_FMT.RGBA64le)
            .put(Type.UYVY422, PIX_FMT.UYVY422)
            .put(Type.UYYVYY411, PIX_FMT.UYYVYY411)
            .put(Type.VAAPI_IDCT, PIX_FMT.VAAPI_IDCT)
            .put(Type.VAAPI_MOCO, PIX_FMT.VAAPI_MOCO)
            .put(Type.VAAPI_VLD, PIX_FMT.VAAPI_VLD)
            .put(Type.VDA_VLD, PIX_FMT.VDA_VLD)
            .put(Type.VDPAU_H264, PIX_FMT.VDPAU_H264)
            .put(Type.VDPAU_MPEG1, PIX_FMT.VDPAU_MPEG1)
            .put(Type.VDPAU_MPEG2, PIX_FMT.VDPAU_MPEG2)
            .put(Type.VDPAU_VC1, PIX_FMT.VDPAU_VC1)
            .put(Type.VDPAU_WMV3, PIX_FMT.VDPAU_WMV3)
            .put(Type.DXVA2_VLD, PIX_FMT.DXVA2_VLD)
            .put(Type.XVMC_MPEG2_IDCT, PIX_FMT.XVMC_MPEG2_IDCT)
            .put(Type.XVMC_MPEG2_MC, PIX_FMT.XVMC_MPEG2_MC)
            .put(Type.YUV410P, PIX_FMT.YUV410p)
            .put(Type.YUV411P, PIX_FMT.YUV411p)
            .put(Type.YUV420P, PIX_FMT.YUV420p)
            .put(Type.YUV420P9BE, PIX_FMT.YUV420p9be)
            .put(Type.YUV420P9LE, PIX_FMT.YUV420p9le)
            .put(Type.YUV420P10BE, PIX_FMT.YUV420p10be)
            .put(Type.YUV420P10LE, PIX_FMT.YUV420p10le)
            .put(Type.YUV420P16BE, PIX_FMT.YUV420p16be)
            .put(Type.YUV420P16LE, PIX_FMT.YUV420p16le)
            .put(Type.YUV422P, PIX_FMT.YUV422p)
            .put(Type.YUV422P9BE, PIX_FMT.YUV422p9be)
            .put(Type.YUV422P9LE, PIX_FMT.YUV422p9le)
            .put(Type.YUV422P10BE, PIX_FMT.YUV422p10be)
            .put(Type.YUV422P10LE, PIX_FMT.YUV422p10le)
            .put(Type.YUV422P16BE, PIX_FMT.YUV422p16be)
            .put(Type.YUV422P16LE, PIX_FMT.YUV422p16le)
            .put(Type.YUV440P, PIX_FMT.YUV440p)
            .put(Type.YUV444P, PIX_FMT.YUV444p)
            .put(Type.YUV444P9BE, PIX_FMT.YUV444p9be)
            .put(Type.YUV444P9LE, PIX_FMT.YUV444p9le)
            .put(Type.YUV444P10BE, PIX_FMT.YUV444p10be)
            .put(Type.YUV444P10LE, PIX_FMT.YUV444p10le)
            .put(Type.YUV444P16BE, PIX_FMT.YUV444p16be)
            .put(Type.YUV444P16LE, PIX_FMT.YUV444p16le)
            .put(Type.YUVJ420P, PIX_FMT.YUVJ420p)
            .put(Type.YUVJ422P, PIX_FMT.YUVJ422p)
            .put(Type.YUVJ440P, PIX_FMT.YUVJ440p)
            .put(Type.YUVJ444P, PIX_FMT.YUVJ444p)
            .put(Type.YUYV422, PIX_FMT.YUYV422)
            .build();
    

    /**
     * Static helpers only, so instantiation is blocked.
     */
    private XugglerImageUtilities() {
        
    }
    
    
    // Xuggle/FFMPEG package
    public static Either<BufferedImage> getBufferedImageFromIVideoPicture(IVideoPicture videoPicture) {
        // Defaults to 30 conversion attempts.
        return getBufferedImageFromIVideoPicture(videoPicture, 30); 
    }
    
    /**
     * Checks completeness up front, then builds a converter that targets a TYPE_3BYTE_BGR image of
     * the picture's width and height from the picture's own pixel type. Each attempt calls toImage
     * only while the picture reports complete; exceptions are swallowed and the next attempt
     * starts at once, with no wait. If every attempt is used up, a generic exception is thrown.
     */
    public static Either<BufferedImage> getBufferedImageFromIVideoPicture(IVideoPicture videoPicture,
                                                                          int retryAttempts) {
        return asEither(() -> {
            // Not complete so drop
            if (!VideoPicture.Validate.assureComplete(videoPicture, System.nanoTime(), TimeUnit.NANOSECONDS))
                throw new IllegalArgumentException(
                        "Unable to getBufferedImageFromIVideoPicture because IVideoPicture is not valid.");

            // Create new converter
            final IConverter videoPictureConverter = ConverterFactory.createConverter(
                new BufferedImage(videoPicture.getWidth(), videoPicture.getHeight(),
                        BufferedImage.TYPE_3BYTE_BGR), videoPicture.getPixelType());

            // Post-decrement means the body runs exactly retryAttempts times: with 30, the checks
            // see 30 down to 1. With zero or a negative count the loop never runs and control goes
            // straight to the failure throw.
            int currentAttempt = retryAttempts;
            try {
            while (currentAttempt-- > 0) {
                try {
                    // An incomplete picture makes the attempt a no-op, so the loop just uses up
                    // one more attempt.
                    if (videoPictureConverter != null && videoPicture != null && videoPicture.isComplete())
                        return videoPictureConverter.toImage(videoPicture);
                } catch (Exception e) {
                    // Waiting for completion
                }
            }

            throw new Exception("Failed to convert IVideoPicture into BufferedImage after several attempts.");
            } finally {
                // The finally block also runs after a successful return, so the converter is
                // deleted on every path; the image is produced before this deletion.
                if (videoPictureConverter != null)
                    videoPictureConverter.delete();
            }
        });
    }

    public static Either<IVideoPicture> getIVideoPictureFromBufferedImage(final BufferedImage bufferedImage,
                                                                          final Type targetPixelType) {
        // Passing -1 for both sizes keeps the source dimensions, because needsToResample and
        // resample replace any non-positive target with the picture's own width or height.
        return getIVideoPictureFromBufferedImage(bufferedImage, targetPixelType, -1, -1);
    }
    
    public static Either<IVideoPicture> getIVideoPictureFromBufferedImage(final BufferedImage bi,
                                                                          final Type targetPixelType,
                                                                          final int targetW, final int targetH) {
        return asEither(() -> {
            // Requirement
            if (bi == null)
                throw new IllegalArgumentException("BufferedImage cannot be null.");

            // Get Converter
            IConverter converter = null;
            try {
                // The converter maps from the image's layout to targetPixelType; a null result is
                // treated the same as a thrown error and both are rewrapped with the same message.
                converter = ConverterFactory.createConverter(bi, targetPixelType);
                if (converter == null)
                    throw new Exception("Unable to create converter for image.");
            } catch (final Exception e) {
                if (converter != null)
                    converter.delete();

                throw new Exception("Unable to create converter for image.", e);
            }

            // Get Picture
            IVideoPicture outPict = null;
            try {
                // Get Raw Converted Data
                outPict = converter.toPicture(bi, TimeUnit.MICROSECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS));
                if (outPict == null)
                    throw new Exception("Unable to convert from BufferedImage to IVideoPicture.");
            } catch (final Exception e) {
                // On failure both the converter and any partial picture are deleted before the
                // exception is rewrapped.
                converter.delete();
                if (outPict != null)
                    outPict.delete();

                throw new Exception("Unable to convert BufferedImage to IVideoPicture", e);
            }
            // The converter is no longer needed once the picture exists, so it is released here on
            // the success path.
            converter.delete();

            // Resample
            if (needsToResample(outPict, targetW, targetH, targetPixelType)) {
                // Since needsToResample just reported a difference in size or format, resample
                // builds a new picture and the unscaled outPict can be deleted; getOrRethrow then
                // returns the new picture or rethrows its failure after the cleanup.
                final Either<IVideoPicture> resampledPic = resample(outPict, targetW, targetH, targetPixelType);

                // Clean up and report
                safeDelete(outPict);
                return resampledPic.getOrRethrow();
            }

            // Return the data
            return outPict;
        });
    }
    
    
    public static Either<PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata> getVideoDataFromIVideoPicture(IVideoPicture vPic) {
        return asEither(() -> {
            // The byte count comes from the picture itself and sizes the copy buffer below.
            final int size = vPic.getSize();
            // PTS is in microseconds and the chunk stores nanoseconds, so 40,000 becomes
            // 40,000,000; getIVideoPictureFromVideoData divides by 1000 to reverse this.
            final long elapsedNs = vPic.getPts() * 1000;
            final Dimension dimensions = new Dimension(vPic.getWidth(), vPic.getHeight());
            // Types missing from the mapping come back as null and are rejected just below.
            final PIX_FMT pxType = PIXEL_FORMAT_MAPPING.get(vPic.getPixelType());
            if (pxType == null)
                throw new IllegalArgumentException("Pixel format [" + vPic.getPixelType() + "] not supported");

            final byte[] data = new byte[size];
            // Copies the picture's whole buffer from offset 0 into a fresh array, so the chunk
            // does not share memory with the picture.
            vPic.get(0, data, 0, size);

            return new PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata(data, size, elapsedNs, dimensions, pxType);
        });
    }

    public static Either<IVideoPicture> getIVideoPictureFromVideoData(final WithVideoMetadata chunk) {
        return asEither(() -> {
            // The inverse view maps PIX_FMT back to Xuggler's Type, mirroring the lookup used for
            // export.
            final Type pxType = PIXEL_FORMAT_MAPPING.inverse().get(chunk.pixFmt);
            if (pxType == null)
                throw new IllegalArgumentException("Pixel format [" + chunk.pixFmt + "] not supported");

            // Integer division truncates, so 40,000,999 ns yields 40,000 µs and sub-microsecond
            // precision is lost on the round trip.
            final long ptsUs = chunk.elapsedNs / 1000;
            final IVideoPicture picture =
                    VideoPicture.Factory.make(pxType, chunk.size.width, chunk.size.height, chunk.data);
            // Marking the picture complete with its size, format and timestamp lets the
            // completeness checks in the other conversions accept it.
            picture.setComplete(true, pxType, chunk.size.width, chunk.size.height, ptsUs);

            return picture;
        });
    }

    // Conversions
    public static Either<IVideoPicture> resample(final IVideoPicture inPic, final int targetW, final int targetH,
                                          final Type targetPFType) {
      // Non-positive targets fall back to the input's size: a target width of -1 on a 640-wide
      // picture gives 640.
      final int targetWidth = targetW > 0 ? targetW : inPic.getWidth();
      final int targetHeight = targetH > 0 ? targetH : inPic.getHeight();

      return asEither(() -> {
              if (inPic == null || targetWidth <= 0 || targetHeight <= 0 || targetPFType == null)
                  throw new IllegalArgumentException();

              // Is it already resampled?
              if (VideoPicture.Validate.isEqual(inPic, targetWidth, targetHeight, targetPFType))
                  return inPic;

              // Resample
              final IVideoPicture outPict = IVideoPicture.make(targetPFType, targetWidth, targetHeight);
              // The resampler is sized from target to source, in that argument order, covering
              // both scaling and pixel-format conversion in one pass.
              final IVideoResampler videoResampler = IVideoResampler.make(targetWidth, targetHeight, targetPFType,
                      inPic.getWidth(), inPic.getHeight(), inPic.getPixelType());

              // A negative return from resample signals failure; zero or more counts as success.
              final boolean successfulResample = videoResampler.resample(outPict, inPic) >= 0;
              // The resampler is released before the result is checked, so it is freed whether or
              // not the resample worked.
              safeDelete(videoResampler);

              // The output picture is deleted before throwing so a failed resample leaves nothing
              // allocated.
              if (!successfulResample) {
                  safeDelete(outPict);
                  throw new Exception("Failed to resample image");
              }

              // Make sure we completed it
              if (!VideoPicture.Validate.assureComplete(outPict, System.nanoTime(), TimeUnit.NANOSECONDS)) {
                  // Same cleanup when the resampled picture cannot be marked complete.
                  safeDelete(outPict);
                  throw new Exception("Failed to complete image");
              }

              // Good to go
              return outPict;
          });
    }
    
    /**
     * Returns true when the picture's width, height or pixel type differs from the target, with
     * non-positive targets meaning keep the current size. Unlike the other helpers it throws
     * directly instead of returning an Either.
     */
    public static boolean needsToResample(IVideoPicture inPic,
                                          int targetW, int targetH, 
                                          Type targetPFType) {
      final int targetWidth = targetW > 0 ? targetW : inPic.getWidth();
      final int targetHeight = targetH > 0 ? targetH : inPic.getHeight();

      if (inPic == null || targetWidth <= 0 || targetHeight <= 0 || targetPFType == null)
          throw new RuntimeException("Params must be valid.");

      // Is it already resampled?
      return !VideoPicture.Validate.isEqual(inPic, targetWidth, targetHeight, targetPFType);
    }
    
    // Loading & Saving
    public static Either<IVideoPicture> load(final File imageFile, final IPixelFormat.Type targetPixelType) {
        // File overloads just pass the path string on to the string versions.
        return load(imageFile.getPath(), targetPixelType);
    }
    
    public static Either<IVideoPicture> load(final File imageFile, final IPixelFormat.Type targetPixelType,
                                             final int targetWidth, final int targetHeight) {
        return load(imageFile.getPath(), targetPixelType, targetWidth, targetHeight);
    }

    public static Either<IVideoPicture> load(final String imageFilePath,
                                             final IPixelFormat.Type targetPixelType) {
        // -1 for both sizes keeps the loaded image's own dimensions.
        return load(imageFilePath, targetPixelType, -1, -1);
    }

    public static Either<IVideoPicture> load(final String imageFilePath,
                                             final IPixelFormat.Type targetPixelType,
                                             final int targetWidth, final int targetHeight) {
        // Reads the image through ImageUtilities and then converts it; getOrRethrow turns a
        // conversion failure into an exception inside the mapping function rather than returning a
        // nested Either.
        return ImageUtilities.loadImage(imageFilePath).map(image ->
            getIVideoPictureFromBufferedImage(image, targetPixelType, targetWidth, targetHeight).getOrRethrow());
    }
    
    public static Either<File> save(final IVideoPicture picture, 
                                    final String directory, final String filename, final String imageExtension) {
        // Builds the save descriptor from directory, filename and extension and uses the shared
        // save path.
        return save(picture, new ImageUtilities.VO.SaveImage(directory, filename, imageExtension));
    }
    
    public static Either<File> save(IVideoPicture picture, final File file) {
        return save(picture, new ImageUtilities.VO.SaveImage(file));
    }
    
    public static Either<File> save(final IVideoPicture picture, final ImageUtilities.VO.SaveImage saveImageVO) {
        // When the descriptor says nothing should be saved, an Either holding null comes back and
        // no conversion is attempted.
        if (!saveImageVO.willSaveImage())
            return Either.make(null);

        // Converts with the default 30 attempts, then passes the image value and descriptor to
        // ImageUtilities to write the file.
        return ImageUtilities.saveImage(getBufferedImageFromIVideoPicture(picture).getVal(), saveImageVO);
    }
    
    // Helpers
   private static void safeDelete(final RefCounted refCounted) {
       // Null is allowed so cleanup code can call this without checking whether the object was
       // ever created.
       if (refCounted != null)
           refCounted.delete();
   }
}
