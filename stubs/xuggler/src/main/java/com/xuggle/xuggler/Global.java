/*
 * Stand-in for Xuggler's com.xuggle.xuggler.Global (Xuggler is not served by any registry reached
 * here): the constants and the version the callers read. The version is this stand-in's own.
 */
package com.xuggle.xuggler;

import java.util.concurrent.TimeUnit;

public final class Global
{
   /**
    * Marks a time stamp that is not set (FFmpeg's AV_NOPTS_VALUE).
    */
   public static final long NO_PTS = Long.MIN_VALUE;

   /**
    * Time stamps of pictures, samples and packets are in microseconds unless a time base says
    * otherwise.
    */
   public static final TimeUnit DEFAULT_TIME_UNIT = TimeUnit.MICROSECONDS;

   public static final int DEFAULT_PTS_PER_SECOND = 1000000;

   static final int VERSION_MAJOR = 5;
   static final int VERSION_MINOR = 4;
   static final int VERSION_REVISION = 0;

   private Global()
   {
   }

   public static int getVersionMajor()
   {
      return VERSION_MAJOR;
   }

   public static int getVersionMinor()
   {
      return VERSION_MINOR;
   }

   public static int getVersionRevision()
   {
      return VERSION_REVISION;
   }
}
