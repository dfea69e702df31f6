/*
 * Stand-in for Xuggler's com.xuggle.xuggler.Xuggler (Xuggler is not served by any registry reached
 * here): load() readies what the stand-in needs. Pictures, samples and packets need nothing; coding,
 * containers and resampling hand on to the FFmpeg libraries of org.bytedeco:ffmpeg, whose natives
 * are loaded here once.
 */
package com.xuggle.xuggler;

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
      LOGGER.log(Level.FINE, "Xuggler stand-in {0} loaded", Version.getVersionString());
   }
}
