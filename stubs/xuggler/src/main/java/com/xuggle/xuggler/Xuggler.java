/*
 * Stand-in for Xuggler's com.xuggle.xuggler.Xuggler (Xuggler is not served by any registry reached
 * here): load() readies what the stand-in needs. Pictures, samples and packets need nothing; coding,
 * containers and resampling hand on to the FFmpeg libraries of org.bytedeco:ffmpeg, whose natives
 * are loaded here once. A machine without them still starts: the failure is logged, and only the
 * coding work fails later.
 */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swresample;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.javacpp.Loader;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Xuggler
{
   private static final Logger LOGGER = Logger.getLogger(Xuggler.class.getName());
   private static boolean _isLoaded;

   private Xuggler()
   {
   }

   public static synchronized void load()
   {
      if (_isLoaded)
         return;
      _isLoaded = true;
      try {
         for (final Class<?> library : new Class<?>[] {avutil.class, avcodec.class, avformat.class,
          swscale.class, swresample.class})
            Loader.load(library);
         avutil.av_log_set_level(avutil.AV_LOG_WARNING);
         LOGGER.log(Level.FINE, "Xuggler stand-in {0} on FFmpeg {1}",
          new Object[] {Version.getVersionString(), avutil.av_version_info().getString()});
      } catch (final Throwable e) {
         LOGGER.log(Level.WARNING, "FFmpeg natives could not be loaded; coding will fail", e);
      }
   }
}
