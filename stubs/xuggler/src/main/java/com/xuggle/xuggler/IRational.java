/*
 * Stand-in for Xuggler's com.xuggle.xuggler.IRational (Xuggler is not served by any registry
 * reached here): a fraction such as a time base or a frame rate, held in Java.
 */
package com.xuggle.xuggler;

import com.xuggle.ferry.RefCounted;

public final class IRational extends RefCounted
{
   private final int _numerator;
   private final int _denominator;

   private IRational(final int $numerator, final int $denominator)
   {
      _numerator = $numerator;
      _denominator = $denominator;
   }

   public static IRational make(final int $numerator, final int $denominator)
   {
      return new IRational($numerator, $denominator);
   }

   public int getNumerator()
   {
      return _numerator;
   }

   public int getDenominator()
   {
      return _denominator;
   }

   public double getDouble()
   {
      return (double)_numerator / _denominator;
   }

   /**
    * @return $value, counted in $from units, counted in this rational's units (rounded down).
    */
   public long rescale(final long $value, final IRational $from)
   {
      return Math.floorDiv(Math.multiplyExact($value, (long)$from._numerator * _denominator),
       (long)$from._denominator * _numerator);
   }

   @Override
   public String toString()
   {
      return _numerator + "/" + _denominator;
   }

   @Override
   protected void release()
   {
   }
}
