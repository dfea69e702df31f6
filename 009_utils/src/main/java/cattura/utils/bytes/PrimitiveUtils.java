/*
 * Helpers for 16-bit sample data held in byte or short arrays. They cover lengths and copies,
 * byte-pair to short conversion in either byte order, in-place endianness swaps, and scans for
 * min, max, average, RMS and peaks. Conversions from byte buffers read two bytes per sample and
 * drop any trailing odd byte. A single-pass analysis feeds each sample to a list of stateful
 * ShortCalculationCallback objects, and callers then read the results by looking each callback up
 * by its ID. Each callback keeps its state across calls until reset is called on it.
 */
package cattura.utils.bytes;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class PrimitiveUtils
{

  /**
   * Evaluates to 32768 + 32767 = 65535; the cast to double before adding avoids int arithmetic on
   * the short constant.
   */
  public static final double MAX_UNSIGNED_SHORT_AS_DOUBLE = ((double) Short.MAX_VALUE + 1) + Short.MAX_VALUE;
  public static final double MAX_SIGNED_SHORT_AS_DOUBLE = ((double) Short.MAX_VALUE + 1);

  public static final long BYTE_MAX_RANGE_AS_LONG = 0xff;
  public static final double BYTE_MAX_RANGE_AS_DOUBLE = BYTE_MAX_RANGE_AS_LONG;

  public static final long SHORT_MAX_RANGE_AS_LONG = 0xffff;
  public static final double SHORT_MAX_RANGE_AS_DOUBLE = SHORT_MAX_RANGE_AS_LONG;

  /**
   * The cast of 0xff to byte gives -1.
   */
  public static final byte MAX_2S_COMPLEMENT = (byte) 0xff;

  /**
   * A null array counts as length zero instead of throwing.
   */
  public static int safeLen(final byte[] data)
  {
    return data == null ? 0 : data.length;
  }

  public static int safeLen(final short[] data)
  {
    return data == null ? 0 : data.length;
  }

  /**
   * Each value is followed by ", ", plus a newline after every strideNewline-th value. With stride
   * 3 and four values this prints "a, b, c, \n" then "d, ", and then a final newline. A stride of
   * zero throws ArithmeticException from the modulo.
   */
  public static void printTo(final byte[] data, final int strideNewline, final PrintStream stream)
  {
    for (int i = 0; i < data.length; i++)
      stream.print(data[i] + ", " + (((i + 1) % strideNewline == 0) ? "\n" : ""));

    stream.println();
  }

  public static void printTo(final short[] data, final int strideNewline, final PrintStream stream)
  {
    for (int i = 0; i < data.length; i++)
      stream.print(data[i] + ", " + (((i + 1) % strideNewline == 0) ? "\n" : ""));

    stream.println();
  }

  /**
   * Inverts the low 8 bits and adds one. For example, 5 gives (~5 & 0xff) + 1 = 250 + 1 = 251. The
   * result is an int from 1 to 256, not a byte.
   */
  public static int swap2sComplement(int val)
  {
    return (~val & 0xff) + 1;
  }

  /**
   * TODO: Test this guy
   */
  public static int to2sComplement(double val)
  {
    // Inputs at or below 0 clamp to 0, and inputs at or above 1 clamp to -1.
    if (val <= 0.0)
      return 0;
    else if (val >= 1.0)
      return -1;

    // Scales the fraction to the 0–256 range, then maps the upper half to negatives. For example,
    // 0.25 gives 64, while 0.75 gives 192 - 256 = -64; the int cast truncates toward zero.
    val *= 256.0;

    return (int) (val < 128.0 ? val : val - 256.0);
  }

  public static byte[] deepCopy(final byte[] data)
  {
    return deepCopyAmt(data, data.length);
  }

  public static short[] deepCopy(final short[] data)
  {
    final int length = data.length;
    return deepCopyAmt(data, length);
  }

  public static byte[] deepCopyAmt(final byte[] data, final int amt)
  {
    return deepCopyAmt(data, 0, amt);
  }

  public static short[] deepCopyAmt(final short[] data, final int amt)
  {
    return deepCopyAmt(data, 0, amt);
  }

  public static byte[] deepCopyFrom(final byte[] data, final int pos)
  {
    final int amt = data.length - pos; // remainder
    return deepCopyAmt(data, pos, amt);
  }

  public static short[] deepCopyFrom(final short[] data, final int pos)
  {
    final int amt = data.length - pos; // remainder
    return deepCopyAmt(data, pos, amt);
  }

  /**
   * Throws NegativeArraySizeException for a negative amt, and IndexOutOfBoundsException from
   * arraycopy when pos + amt passes the end of data. The single-array overloads funnel into this
   * method, and deepCopyFrom with pos equal to the length yields an empty array.
   */
  public static byte[] deepCopyAmt(final byte[] data, final int pos, final int amt)
  {
    final byte[] copy = new byte[amt];
    System.arraycopy(data, pos, copy, 0, amt);

    return copy;
  }

  public static short[] deepCopyAmt(final short[] data, final int pos, final int amt)
  {
    final short[] copy = new short[amt];
    System.arraycopy(data, pos, copy, 0, amt);

    return copy;
  }

  /**
   * TODO: Test this
   */
  public static double getMaxShortAsDouble(final boolean isSigned)
  {
    // Returns the same values as MAX_SIGNED_SHORT_AS_DOUBLE (32768) and
    // MAX_UNSIGNED_SHORT_AS_DOUBLE (65535).
    return isSigned ? (((double) Short.MAX_VALUE + 1)) : (((double) Short.MAX_VALUE + 1) + Short.MAX_VALUE);
  }


  public static short bytesToShort(final byte[] buffer, final int offset, final boolean isBigEndian)
  {
    return isBigEndian ? bigEndianBytesToShort(buffer, offset) : littleEndianBytesToShort(buffer, offset);
  }

  public static short[] toShortArr(final byte[] byteArr, final boolean isBigEndian)
  {
    return isBigEndian ? bigEndianToShortArr(byteArr) : littleEndianToShortArr(byteArr);
  }

  public static short bigEndianBytesToShort(final byte[] buffer, final int offset)
  {
    // The high byte keeps its sign, and the low byte is masked so it adds as 0–255. Without the
    // mask, bytes 0x00, 0xFF would give -1 instead of 255. Bytes 0x01, 0x02 give 258.
    return (short) ((buffer[offset] << 8) + (0xFF & buffer[offset + 1]));
  }

  public static short littleEndianBytesToShort(byte[] buffer, int offset)
  {
    // The low byte is at offset and the high byte at offset + 1, so bytes 0x01, 0x02 give 513.
    return (short) ((0xFF & buffer[offset]) + (buffer[offset + 1] << 8));
  }

  public static short[] bigEndianToShortArr(final byte[] byteArr)
  {
    // Integer division drops an odd trailing byte; a five-byte array yields two shorts.
    int shortArrayLength = byteArr.length / 2;
    short[] shortArray = new short[shortArrayLength];
    int i = 0;

    for (int j = 0; j < shortArrayLength; j++)
    {
      int tempShort = byteArr[i++] << 8;
      tempShort |= 0xFF & byteArr[i++];

      shortArray[j] = (short) tempShort;
    }

    return shortArray;
  }

  public static short[] littleEndianToShortArr(final byte[] byteArr)
  {
    int shortArrayLength = byteArr.length / 2;
    short[] shortArray = new short[shortArrayLength];
    int i = 0;

    for (int j = 0; j < shortArrayLength; j++)
    {
      // Reads each pair as low byte then high byte, advancing i by two after both reads.
      int tempShort = byteArr[i + 1] << 8;
      tempShort |= 0xFF & byteArr[i];

      shortArray[j] = (short) tempShort;
      i += 2;
    }

    return shortArray;
  }

  /**
   * Converts an audio byte array so that its endianness is reversed from
   * what it originally was.
   */
  public static byte[] toOppositeEndiannessWithCopy(final byte[] byteArr, final int length)
  {
    // The whole array is copied, but only the first length bytes are swapped in the copy.
    final byte[] cpy = deepCopy(byteArr);
    toOppositeEndianness(cpy, length);

    return cpy;
  }

  public static void toOppositeEndianness(final byte[] byteArr, int length)
  {
    // An odd length leaves its last byte untouched. Length 5 swaps pairs (0,1) and (2,3) and
    // leaves index 4 as it is.
    if (length % 2 != 0)
    {
      --length;
    }

    // swaps each pair of bytes; the index advances by two per pass
    for (int i = 0; i < length;)
    {
      final byte tmp = byteArr[i];
      // Java evaluates the left index before the right side, so i++ stores into the old i while
      // reading old i + 1. The next line then writes tmp into old i + 1 and leaves i two ahead.
      byteArr[i++] = byteArr[i];
      byteArr[i++] = tmp;
    }
  }

  public static short getMaxShort(final byte[] data, final boolean isBigEndian)
  {
    // Defaults to scanning absolute values.
    return getMaxShort(data, isBigEndian, true);
  }

  public static short getMaxShort(final byte[] data, final boolean isBigEndian, final boolean useAbsVal)
  {
    // Always a max scan; the absolute-value flag only chooses the start and whether negatives are
    // flipped.
    return scanForAsShort(data, isBigEndian, true, useAbsVal);
  }

  public static byte getMax(final byte[] data)
  {
    return getMax(data, true);
  }

  public static byte getMax(final byte[] data, final boolean useAbsVal)
  {
    return scanFor(data, true, useAbsVal);
  }

  public static short getMax(final short[] data)
  {
    return getMax(data, true);
  }

  public static short getMax(final short[] data, final boolean useAbsVal)
  {
    return scanFor(data, true, useAbsVal);
  }

  /**
   * A max scan with absolute values starts at 0, otherwise at MIN_VALUE; a min scan starts at
   * MAX_VALUE. An empty array returns that start. Once the limit is reached nothing can beat it,
   * so the scan returns early.
   */
  public static byte scanFor(final byte[] data, final boolean isMaxScan, final boolean useAbsVal)
  {
    // With absolute values, a min scan has limit 0. For example, data {3, -1, 0} flips -1 to 1,
    // then 0 reaches the limit and returns 0 at once.
    byte retVal = isMaxScan ? (useAbsVal ? 0 : Byte.MIN_VALUE) : Byte.MAX_VALUE, limit = isMaxScan ? Byte.MAX_VALUE
        : (useAbsVal ? 0 : Byte.MIN_VALUE);
    byte tempIterator;

    final int length = data.length;
    for (int i = 0; i < length; i++)
    {
      tempIterator = data[i];
      // Negating Byte.MIN_VALUE overflows back to itself once cast to byte.
      if (useAbsVal && tempIterator < 0)
        tempIterator = (byte) -tempIterator;

      if ((isMaxScan ? compare(retVal, tempIterator) < 0 : compare(retVal, tempIterator) > 0))
      {
        retVal = tempIterator;

        if (isMaxScan ? retVal >= limit : retVal <= limit)
          return limit;
      }
    }

    return retVal;
  }

  public static short scanFor(final short[] data, final boolean isMaxScan, final boolean useAbsVal)
  {
    short retVal = isMaxScan ? (useAbsVal ? 0 : Short.MIN_VALUE) : Short.MAX_VALUE, limit = isMaxScan ? Short.MAX_VALUE : (useAbsVal ? 0
        : Short.MIN_VALUE);
    short tempIterator;

    final int length = data.length;
    for (int i = 0; i < length; i++)
    {
      tempIterator = data[i];
      if (useAbsVal && tempIterator < 0)
        tempIterator = (short) -tempIterator;

      if ((isMaxScan ? compare(retVal, tempIterator) < 0 : compare(retVal, tempIterator) > 0))
      {
        retVal = tempIterator;

        if (isMaxScan ? retVal >= limit : retVal <= limit)
          return limit;
      }
    }

    return retVal;
  }

  public static short scanForAsShort(final byte[] data, final boolean isBigEndian, final boolean isMaxScan, final boolean forceAbsVal)
  {
    short retVal = isMaxScan ? (forceAbsVal ? 0 : Short.MIN_VALUE) : Short.MAX_VALUE, limit = isMaxScan ? Short.MAX_VALUE : (forceAbsVal ? 0
        : Short.MIN_VALUE), tempIterator;

    int length = data.length;
    // Drops an odd trailing byte so bytesToShort never reads past the end.
    if (length % 2 != 0)
    {
      --length;
    }

    // Steps one sample at a time, reading two bytes per sample in the given byte order.
    for (int i = 0; i < length; i += 2)
    {
      tempIterator = bytesToShort(data, i, isBigEndian);
      if (forceAbsVal && tempIterator < 0)
        tempIterator = (short) -tempIterator;

      if ((isMaxScan ? compare(retVal, tempIterator) < 0 : compare(retVal, tempIterator) > 0))
      {
        retVal = tempIterator;

        if (isMaxScan ? retVal >= limit : retVal <= limit)
        {
          return limit;
        }
      }
    }

    return retVal;
  }

  /**
   * The test is strictly greater than min, and an empty array gives false.
   */
  public static boolean isAnyAbove(final int min, final byte[] data)
  {
    for (final byte aByte : data)
      if (aByte > min)
        return true;

    return false;
  }

  public static boolean isAnyAbove(final int min, final short[] data)
  {
    for (final short aShort : data)
      if (aShort > min)
        return true;

    return false;
  }

  /**
   * Returns the average of an [I]array[/I].
   */
  public static double getAverage(final short[] audioData)
  {
    return getAverage(audioData, true);
  }

  /**
   * Returns the average of an [I]array[/I].
   */
  public static double getAverage(final short[] audioData, final boolean useAbsVal)
  {
    // An empty array makes this 0.0 / 0, which is NaN rather than an exception.
    double sum = 0;
    short tempItr;

    final int length = audioData.length;
    for (int i = 0; i < length; i++)
    {
      tempItr = audioData[i];
      if (useAbsVal && tempItr < 0)
        tempItr = (short) -tempItr;

      sum += tempItr;
    }

    return sum / length;
  }

  public static double getRMS(final short[] audioData)
  {
    double sum = 0;

    final int numbSamples = audioData.length;
    // Each product is computed in int, which holds even 32768 squared, before it is added to the
    // double sum. An empty array gives NaN.
    for (int i = 0; i < numbSamples; i++)
      sum += audioData[i] * audioData[i];

    final double rms = sum / numbSamples;
    final double rmsSqrt = Math.sqrt(rms);

    return rmsSqrt;
  }

  /**
   * Estimates the RMS level from a peak amplitude, assuming a sine wave.
   */
  public static double getRMSEstimate(final short peakAmplitude)
  {
    // 0.707 approximates 1/√2, the ratio of RMS to peak for a sine, so a peak of 1000 gives 707.0.
    final double sineRms = peakAmplitude * 0.707;

    return sineRms;
  }

  public static MinMax<Float> getPositivePeakAvg(final List<Short> peaks, final int peaksToConsider)
  {
    final int numbPeaks = peaks.size();

    // Sorts the caller's list in place in ascending order. The first peaksToConsider entries are
    // the lowest and the last ones the highest. For example, {5, 1, 9, 3} with 2 gives min (1 + 3)
    // / 2 = 2.0 and max (9 + 5) / 2 = 7.0. A count larger than the list throws
    // IndexOutOfBoundsException.
    Collections.sort(peaks);

    int i = 0, sum = 0;

    for (; i < peaksToConsider; i++)
      sum += peaks.get(i);

    final float avgMin = (float) sum / peaksToConsider;

    i = 0;
    sum = 0;

    for (; i < peaksToConsider; i++)
      sum += peaks.get(numbPeaks - 1 - i);

    final float avgMax = (float) sum / peaksToConsider;

    return new MinMax<Float>(avgMin, avgMax);
  }

  /**
   * TODO: This is sloppy, but at least it performs a single-pass
   */
  public static AnalyzedShortData calculateMinMaxRMS(final short[] data, final boolean useAbsVal)
  {
    // Samples are passed to analyze without change. useAbsVal only picks the Min floor, so with
    // true any sample at or below 0 makes the minimum 0. The RMS comes back as a short, already
    // truncated.
    final List<ShortCalculationCallback> analysisCallbacks = analyze(data, false,
        new ShortCalculationCallback.Min(ShortCalculationCallback.Min.getMinBound(useAbsVal)),
        new ShortCalculationCallback.Max(), new ShortCalculationCallback.RMS());

    // The get calls rely on all three callbacks being in the returned list; find matches them by
    // ID.
    final short min = ShortCalculationCallback.Utils.find(ShortCalculationCallback.Min.ID, analysisCallbacks).get().getVal();
    final short max = ShortCalculationCallback.Utils.find(ShortCalculationCallback.Max.ID, analysisCallbacks).get().getVal();
    final short rms = ShortCalculationCallback.Utils.find(ShortCalculationCallback.RMS.ID, analysisCallbacks).get().getVal();

    return new AnalyzedShortData(min, max, rms);
  }

  public static List<ShortCalculationCallback> analyze(final short[] data, final boolean useAbsVal,
      final ShortCalculationCallback ... callbacks)
  {
    return analyze(data, useAbsVal, Arrays.asList(callbacks));
  }

  public static List<ShortCalculationCallback> analyze(final short[] data, final boolean useAbsVal,
      final List<ShortCalculationCallback> callbacks)
  {
    short tempItr;

    final int length = data.length;
    // Every sample goes to every callback in list order within one pass. Callbacks keep their
    // state, so reusing one needs reset first.
    for (int i = 0; i < length; i++)
    {
      tempItr = data[i];
      if (useAbsVal && tempItr < 0)
        tempItr = (short) -tempItr;

      for (final ShortCalculationCallback callback : callbacks)
        callback.onCalculation(tempItr);
    }

    // Returns the same list it was given, so results are read back by ID.
    return callbacks;
  }

  public static List<Short> getPositivePeaks(final short[] data)
  {
    final List<Short> peaks = new ArrayList<Short>();
    // prevVal changes only on positive samples, so zero or negative samples between two positive
    // ones do not reset the comparison.
    short prevVal = 0, currVal;

    // The last sample is never tested because it has no next neighbour, and an empty array gives
    // -1 so the loop does not run. For example, {0, 3, 5, 2} yields [5]: 3 is not above 5, but 5
    // is above both 3 and 2.
    final int length = data.length - 1;
    for (int i = 0; i < length; i++)
    {
      currVal = data[i];

      if (currVal > 0)
      {
        if (currVal > prevVal && currVal > data[i + 1])
          peaks.add(currVal);

        prevVal = currVal;
      }
    }

    return peaks;
  }

  public static class MinMax<V>
  {
    private final V _min;
    private final V _max;

    public MinMax(final V min, final V max)
    {
      _min = min;
      _max = max;
    }

    public final V getMin()
    {
      return _min;
    }

    public final V getMax()
    {
      return _max;
    }
  }

  public static class AnalyzedByteData
  {
    private final byte _min;
    private final byte _max;
    private final double _rms;

    public AnalyzedByteData(final byte min, final byte max, final double rms)
    {
      _min = min;
      _max = max;
      _rms = rms;
    }

    public final byte getMin()
    {
      return _min;
    }

    public final byte getMax()
    {
      return _max;
    }

    public final double getRMS()
    {
      return _rms;
    }
  }

  public static class AnalyzedShortData
  {
    private final short _min;
    private final short _max;
    private final double _rms;

    public AnalyzedShortData(final short min, final short max, final double rms)
    {
      _min = min;
      _max = max;
      _rms = rms;
    }

    public final short getMin()
    {
      return _min;
    }

    public final short getMax()
    {
      return _max;
    }

    public final double getRMS()
    {
      return _rms;
    }
  }

  /**
   * A running computation over a stream of samples: onCalculation receives each sample, getVal
   * reads the current result, and reset restores the starting state. getID is the key that
   * Utils.find matches on.
   */
  public static interface ShortCalculationCallback
  {
    public static final ShortCalculationCallback option = new ShortCalculationCallback()
    {
      public static final String ID = "OPTION";

      @Override
      public final void onCalculation(final short val)
      {
        // no action
      }

      @Override
      public final short getVal()
      {
        return -1;
      }

      @Override
      public final String getID()
      {
        return ID;
      }

      @Override
      public final void reset()
      {
        // no action
      }
    };

    public String getID();

    public void onCalculation(short val);

    public short getVal();

    public void reset();

    public class Min implements ShortCalculationCallback
    {
      public static final String ID = "MIN_CALCULATION";

      private boolean _minBoundHit = false;
      private final short _minBound;

      private short _min = Short.MAX_VALUE;

      public Min(final short minBound)
      {
        _minBound = minBound;
      }

      @Override
      public final void onCalculation(final short val)
      {
        // Once the bound is hit, every later sample is ignored. With bound 0, samples 5 and -3
        // lock the minimum at 0. With no samples, getVal returns Short.MAX_VALUE.
        if (_minBoundHit || val >= _min)
          return;

        _min = val;

        if (_min <= _minBound)
        {
          _min = _minBound;
          _minBoundHit = true;
        }
      }

      @Override
      public final String getID()
      {
        return ID;
      }

      @Override
      public final short getVal()
      {
        return _min;
      }

      @Override
      public void reset()
      {
        _min = Short.MAX_VALUE;
        _minBoundHit = false;
      }

      public static short getMinBound(final boolean useAbsVal)
      {
        // Returns 0 for absolute values, otherwise Short.MIN_VALUE, so a negative minimum is
        // reachable.
        return useAbsVal ? (short) 0 : (short) 0 + Short.MIN_VALUE;
      }
    }

    public class Max implements ShortCalculationCallback
    {
      public static final String ID = "MAX_CALCULATION";

      private boolean _maxBoundHit = false;
      private short _max = Short.MIN_VALUE;

      @Override
      public final void onCalculation(final short val)
      {
        // Starts at Short.MIN_VALUE, which is what getVal returns with no samples. A sample equal
        // to Short.MAX_VALUE locks the result.
        if (_maxBoundHit || val <= _max)
          return;

        _max = val;

        if (_max >= (short) 0 + (Short.MAX_VALUE))
        {
          _max = Short.MAX_VALUE;
          _maxBoundHit = true;
        }
      }

      @Override
      public final String getID()
      {
        return ID;
      }

      @Override
      public final short getVal()
      {
        return _max;
      }

      @Override
      public void reset()
      {
        _max = Short.MIN_VALUE;
        _maxBoundHit = false;
      }
    }

    public class RMS implements ShortCalculationCallback
    {
      public static final String ID = "RMS_CALCULATION";

      private double _sum = 0;
      private int _numbSamples;

      @Override
      public final void onCalculation(final short val)
      {
        // The square is computed in int before it is widened to double.
        _sum += val * val;
        ++_numbSamples;
      }

      @Override
      public final short getVal()
      {
        // For example, samples 3 and 4 give √(25 / 2) ≈ 3.54, truncated to 3. Before any sample,
        // 0.0 / 0 is NaN, which the cast turns into 0.
        return (short) Math.sqrt(_sum / _numbSamples);
      }

      @Override
      public final String getID()
      {
        return ID;
      }

      @Override
      public void reset()
      {
        _sum = 0;
        _numbSamples = 0;
      }
    }

    public class CurrentPeak implements ShortCalculationCallback
    {
      public static final String ID = "CURRENT_PEAK_CALCULATION";

      private short _currentPeak = 0;

      @Override
      public final void onCalculation(final short val)
      {
        // Because it starts at 0, input made only of negative samples reports 0.
        if (_currentPeak < val)
          _currentPeak = val;
      }

      @Override
      public final short getVal()
      {
        return _currentPeak;
      }

      @Override
      public final String getID()
      {
        return ID;
      }

      @Override
      public void reset()
      {
        _currentPeak = 0;
      }
    }

    public class NoiseFloor implements ShortCalculationCallback
    {
      public static final String ID = "NOISE_FLOOR_CALCULATION";

      private short _minPeak = Short.MAX_VALUE;
      private short _prevVal = -1;
      private short _currVal = -1;

      @Override
      public final void onCalculation(final short val)
      {
        // Non-positive samples are skipped and do not end a rising run.
        if (val <= 0)
          return;

        // Tracks a rising run: _currVal is its latest top and _prevVal the value before it.
        if (val > _currVal)
        {
          _prevVal = _currVal;
          _currVal = val;
        }
        else if (val < _currVal && _currVal > _prevVal && _currVal < _minPeak)
        {
          _minPeak = _currVal;
          _prevVal = -1;
          _currVal = -1;
        }
      }

      @Override
      public final short getVal()
      {
        return _minPeak;
      }

      @Override
      public final String getID()
      {
        return ID;
      }

      @Override
      public void reset()
      {
        _minPeak = Short.MAX_VALUE;
        _prevVal = -1;
        _currVal = -1;
      }
    }

    public final class Utils
    {
      private Utils() { }

      /**
       * Returns the first callback in list order whose ID matches, ignoring case, or an empty
       * Optional when none does.
       */
      public static Optional<ShortCalculationCallback> find(final String id, final List<ShortCalculationCallback> callbacks)
      {
        for (final ShortCalculationCallback callback : callbacks)
          if (callback.getID().equalsIgnoreCase(id))
            return Optional.ofNullable(callback);

        return Optional.empty();
      }
    }
  }

  /**
   * Returns -1, 0 or 1, like Byte.compare but limited to those three values.
   */
  private static int compare(final byte byte1, final byte byte2)
  {
    return (byte1 < byte2 ? -1 : (byte1 == byte2 ? 0 : 1));
  }

  private static int compare(final short short1, final short short2)
  {
    return short1 < short2 ? -1 : (short1 == short2 ? 0 : 1);
  }
}
