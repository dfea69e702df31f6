/*
 * Stand-in for Xuggler's com.xuggle.xuggler.Version (Xuggler is not served by any registry reached
 * here): the version string of this stand-in.
 */
package com.xuggle.xuggler;

public final class Version
{
   private Version()
   {
   }

   public static String getVersionString()
   {
      return Global.getVersionMajor() + "." + Global.getVersionMinor() + "." + Global.getVersionRevision();
   }
}
