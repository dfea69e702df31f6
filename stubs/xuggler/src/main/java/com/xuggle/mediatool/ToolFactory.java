/*
 * Stand-in for Xuggler's com.xuggle.mediatool.ToolFactory (Xuggler is not served by any registry
 * reached here): makes media writers. The turbo-charged setting is kept and read back; the
 * stand-in's conversions are the same either way.
 */
package com.xuggle.mediatool;

public final class ToolFactory
{
   private static volatile boolean _turboCharged;

   private ToolFactory()
   {
   }

   public static IMediaWriter makeWriter(final String $url)
   {
      return new MediaWriter($url);
   }

   public static boolean getTurboCharged()
   {
      return _turboCharged;
   }

   public static void setTurboCharged(final boolean $turboCharged)
   {
      _turboCharged = $turboCharged;
   }
}
