/*
 * Defines plain mutable holders for timed media chunks and bounded buffers that cut a stream of
 * arrays into fixed-size blocks. A chunk is an array whose first length elements are valid, plus
 * timestamps; subclasses add byte order, an audio format, a video size and pixel layout, or an
 * image type. Constructors chain down to the fullest one, and any omitted sysNs or wallClockNs is
 * filled from System.nanoTime() when that constructor runs. A BoundedBuffer keeps one internal
 * array across put calls: each time it fills, a copy is emitted in the returned list and filling
 * restarts, while a partial block waits for the next call.
 */
package cattura.utils.media;

import cattura.utils.bytes.PrimitiveUtils;
import cattura.utils.data_structures.Tuple;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;

@SuppressWarnings({"PublicInnerClass", "ClassWithoutConstructor"})
public interface PrimitiveStruct {
   @SuppressWarnings({"ClassWithoutConstructor", "WeakerAccess"})
   interface Chunk {
      @SuppressWarnings({"WeakerAccess", "PublicField"})
      abstract class Abstract<T> {
         public T data;
         public int len;
         public long elapsedNs;

         public Abstract() {
         }

         public Abstract(T $data, int $len, long $elapsedNs) {
            this.data = $data;
            this.len = $len;
            this.elapsedNs = $elapsedNs;
         }
      }

      @SuppressWarnings({"WeakerAccess", "PublicField", "AssignmentToCollectionOrArrayFieldFromParameter", "AssignmentToDateFieldFromParameter"})
      class ByteArr {
         public byte[] data;
         public int length;
         public long elapsedNs;
         // Set from System.nanoTime() by the shorter constructors when no value is passed.
         public long sysNs;
         public long wallClockNs;

         public ByteArr() {
         }

         // Shares the source's array and keeps only data, length and elapsedNs; sysNs and
         // wallClockNs are stamped afresh, so the copy's timestamps differ from the source's.
         public ByteArr(ByteArr $chunk) {
            this($chunk.data, $chunk.length, $chunk.elapsedNs);
         }

         public ByteArr(byte[] $data, int $len, long $elapsedNs) {
            // The two System.nanoTime() reads happen in separate constructor calls, so sysNs is
            // read just before wallClockNs and may differ from it slightly.
            this($data, $len, $elapsedNs, System.nanoTime());
         }

         public ByteArr(byte[] $data, int $len, long $elapsedNs, long $sysNs) {
            this($data, $len, $elapsedNs, $sysNs, System.nanoTime());
         }

         // Collects each chunk's array reference, ignoring length, so trailing unused bytes come
         // along; an empty list gives an empty list and a null element throws
         // NullPointerException.
         public static <T extends ByteArr> List<byte[]> toByteArr(List<T> $list) {
            List<byte[]> out = new ArrayList<>();
            for (T i : $list) out.add(i.data);
            return out;
         }

         public ByteArr(byte[] $data, int $len, long $elapsedNs, long $sysNs, long $wallClockNs) {
            data = $data;
            length = $len;
            elapsedNs = $elapsedNs;
            sysNs = $sysNs;
            wallClockNs = $wallClockNs;
         }

         // Moves the chunk in time, e.g. elapsedNs 1000 shifted by -400 becomes 600; sysNs always
         // moves, wallClockNs only when asked, and long overflow wraps silently.
         public final void shiftTimestamps(final long $amtNs, final boolean $includeWallClock) {
            elapsedNs += $amtNs;
            sysNs += $amtNs;
            if ($includeWallClock) wallClockNs += $amtNs;
         }



         public static class WithEndian extends ByteArr {
            /**
             * Records the byte order data currently has; swapEndianness keeps it in step with the
             * bytes.
             */
            public boolean isBigEndian;

            public WithEndian() {
            }

            public WithEndian(WithEndian $chunk) {
               this($chunk.data, $chunk.length, $chunk.elapsedNs, $chunk.isBigEndian);
            }

            public WithEndian(byte[] $data, int $len, long $elapsedNs, boolean $isBigEndian) {
               this($data, $len, $elapsedNs, System.nanoTime(), $isBigEndian);
            }

            public WithEndian(byte[] $data, int $len, long $elapsedNs, long $sysNs, boolean $isBigEndian) {
               this($data, $len, $elapsedNs, $sysNs, System.nanoTime(), $isBigEndian);
            }

            public WithEndian(byte[] $data, int $len, long $elapsedNs, long $sysNs, long $wallClockNs, boolean $isBigEndian) {
               super($data, $len, $elapsedNs, $sysNs, $wallClockNs);
               isBigEndian = $isBigEndian;
            }

            /**
             * Returns false and changes nothing when data is null; otherwise hands data and length
             * to PrimitiveUtils.toOppositeEndianness, then flips the flag so it still describes
             * the bytes.
             */
            public final boolean swapEndianness() {
               if (data == null) return false;
               PrimitiveUtils.toOppositeEndianness(data, length);
               isBigEndian = !isBigEndian;
               return true;
            }
         }



         public static class WithAudioMetadata extends ByteArr {
            /**
             * May be null, as the three-argument constructor leaves it; swapEndianness refuses to
             * act until it is set.
             */
            public AudioFormat fmt;

            public WithAudioMetadata() { }

            public WithAudioMetadata(WithAudioMetadata $chunk) {
               this($chunk.data, $chunk.length, $chunk.elapsedNs, $chunk.fmt);
            }

            public WithAudioMetadata(byte[] $data, int $len, long $elapsedNs) {
               this($data, $len, $elapsedNs, null);
            }

            public WithAudioMetadata(byte[] $data, int $len, long $elapsedNs, AudioFormat $fmt) {
               this($data, $len, $elapsedNs, System.nanoTime(), $fmt);
            }

            public WithAudioMetadata(byte[] $data, int $len, long $elapsedNs, long $sysNs, AudioFormat $fmt) {
               this($data, $len, $elapsedNs, $sysNs, System.nanoTime(), $fmt);
            }

            public WithAudioMetadata(byte[] $data, int $len, long $elapsedNs, long $sysNs, long $wallClockNs, AudioFormat $fmt) {
               super($data, $len, $elapsedNs, $sysNs, $wallClockNs);
               fmt = $fmt;
            }

            /**
             * Needs both bytes and format; after reordering the bytes it replaces fmt with the
             * result of MediaData.Utils.Audio.swapEndianness so the format keeps describing the
             * data.
             */
            public final boolean swapEndianness() {
               if (data == null || fmt == null) return false;
               PrimitiveUtils.toOppositeEndianness(data, length);
               fmt = MediaData.Utils.Audio.swapEndianness(fmt);
               return true;
            }
         }



         public static class WithVideoMetadata extends ByteArr {
            public Dimension size;
            public PIX_FMT pixFmt;


            public WithVideoMetadata() {
            }

            public WithVideoMetadata(WithVideoMetadata $chunk) {
               this($chunk.data, $chunk.length, $chunk.elapsedNs, $chunk.size, $chunk.pixFmt);
            }

            public WithVideoMetadata(byte[] $data, int $len, long $elapsedNs) {
               this($data, $len, $elapsedNs, null);
            }

            public WithVideoMetadata(byte[] $data, int $len, long $elapsedNs, Dimension $size) {
               // With this overload the pixel format is left null.
               this($data, $len, $elapsedNs, System.nanoTime(), $size, null);
            }

            public WithVideoMetadata(byte[] $data, int $len, long $elapsedNs, Dimension $size, PIX_FMT $pixFmt) {
               this($data, $len, $elapsedNs, System.nanoTime(), $size, $pixFmt);
            }

            public WithVideoMetadata(byte[] $data, int $len, long $elapsedNs, long $sysNs, Dimension $size, PIX_FMT $pixFmt) {
               this($data, $len, $elapsedNs, $sysNs, System.nanoTime(), $size, $pixFmt);
            }


            public WithVideoMetadata(byte[] $data, int $len, long $elapsedNs, long $sysNs, long $wallClockNs, Dimension $size, PIX_FMT $pixFmt) {
               super($data, $len, $elapsedNs, $sysNs, $wallClockNs);
               // Copies the Dimension so later changes to the caller's object do not resize this
               // chunk; null stays null.
               size = $size == null ? null : new Dimension($size);
               pixFmt = $pixFmt;
            }


            @SuppressWarnings({"MultipleTopLevelClassesInFile", "EnumeratedClass"})
            public enum PIX_FMT {
               YUYV422,
               YUVJ444p,
               YUVJ440p,
               YUVJ422p,
               YUVJ420p,
               YUV444p9le,
               YUV444p9be,
               YUV444p10le,
               YUV444p10be,
               YUV444p16le,
               YUV444p16be,
               YUV444p,
               YUV440p,
               YUV422p9le,
               YUV422p9be,
               YUV422p10le,
               YUV422p10be,
               YUV422p16le,
               YUV422p16be,
               YUV422p,
               YUV420p9le,
               YUV420p9be,
               YUV420p10le,
               YUV420p10be,
               YUV420p16le,
               YUV420p16be,
               YUV420p,
               YUV411p,
               YUV410p,
               XVMC_MPEG2_MC,
               XVMC_MPEG2_IDCT,
               VDA_VLD,
               DXVA2_VLD,
               VDPAU_WMV3,
               VDPAU_VC1,
               VDPAU_MPEG2,
               VDPAU_MPEG1,
               VDPAU_H264,
               VAAPI_VLD,
               VAAPI_MOCO,
               VAAPI_IDCT,
               UYYVYY411,
               UYVY422,
               ZRGB,
               RGB0,
               RGB8,
               RGB565le,
               RGB565be,
               RGB555le,
               RGB555be,
               RGB48le,
               RGB48be,
               RGBA,
               RGBA64be,
               RGBA64le,
               RGB4_BYTE,
               RGB4,
               RGB24,
               RGB444le,
               RGB444be,
               PAL8,
               NV21,
               NV12,
               MONOWHITE,
               MONOBLACK,
               GRAY8,
               GRAY8A,
               GRAY16le,
               GRAY16be,
               GBRp,
               GBRp9be,
               GBRp9le,
               GBRp10le,
               GBRp10be,
               GBRp16le,
               GBRp16be,
               ZBGR,
               BGR0,
               BGR8,
               BGR4_BYTE,
               BGR4,
               BGR24,
               BGR48be,
               BGRA,
               BGRA64le,
               BGRA64be,
               BGR444le,
               BGR444be,
               BGR555le,
               BGR555be,
               BGR565le,
               BGR565be,
               ARGB,
               ABGR
            }
         }

         public static class AsBuffImg extends ByteArr {
            /**
             * Holds a BufferedImage type constant; the conversion from a plain ByteArr sets
             * TYPE_CUSTOM because the source carries no image type.
             */
            public int imgType = 0;

            public AsBuffImg() {}
            public AsBuffImg(ByteArr $chunk) {
               this($chunk.data, $chunk.length, $chunk.elapsedNs, BufferedImage.TYPE_CUSTOM);
            }

            public AsBuffImg(AsBuffImg $chunk) {
               this($chunk.data, $chunk.length, $chunk.elapsedNs, $chunk.imgType);
            }

            public AsBuffImg(byte[] $data, int $len, long $elapsedNs, int $imageType) {
               this($data, $len, $elapsedNs, System.nanoTime(), $imageType);
            }

            public AsBuffImg(byte[] $data, int $len, long $elapsedNs, long $sysNs, int $imgType) {
               // Goes through the four-argument ByteArr constructor, so wallClockNs is taken from
               // System.nanoTime() here.
               super($data, $len, $elapsedNs, $sysNs);
               this.imgType = $imgType;
            }
         }
      }







      @SuppressWarnings({"WeakerAccess", "PublicField"})
      class IntArr {
         public int[] data;
         public int length;
         public long elapsedNs;

         public IntArr() {
         }

         public IntArr(IntArr $chunk) {
            this($chunk.data, $chunk.length, $chunk.elapsedNs);
         }

         public IntArr(int[] $data, int $len, long $elapsedNs) {
            data = $data;
            length = $len;
            elapsedNs = $elapsedNs;
         }



         public static class AsBuffImg extends IntArr {
            public int imgType = 0;

            public AsBuffImg() {}
            public AsBuffImg(IntArr $chunk) {
               this($chunk.data, $chunk.length, $chunk.elapsedNs, BufferedImage.TYPE_CUSTOM);
            }

            public AsBuffImg(AsBuffImg $chunk) {
               this($chunk.data, $chunk.length, $chunk.elapsedNs, $chunk.imgType);
            }

            /**
             * Assigns the fields directly after the implicit no-argument IntArr constructor
             * instead of chaining through IntArr's field constructor.
             */
            public AsBuffImg(int[] $data, int $len, long $elapsedNs, int $imageType) {
               this.data = $data;
               this.length = $len;
               this.elapsedNs = $elapsedNs;
               this.imgType = $imageType;
            }
         }
      }


      final class Utils {
         private Utils() { }


         /**
          * _outPos counts elements filled in _outBuf and stays between 0 and _outSize between
          * calls; a block is handed out only once all _outSize elements are filled.
          */
         public static abstract class BoundedBuffer<T> {
            protected T _outBuf;
            protected final int _outSize;
            protected int _outPos = 0;

            public BoundedBuffer(final int $size) {
               // _outSize must be set before reset(), because resetBuffer in the subclasses sizes
               // the new array from it while the subclass is still being constructed.
               this._outSize = $size;
               reset();
            }

            public final List<T> put(final BoundedBuffer<T> $boundedBuf) {
               // Feeds in another buffer's pending elements by reading its internal array up to
               // its fill position; the other buffer is not reset, and the zero-copy path is off.
               return put($boundedBuf.outputBuffer(), $boundedBuf.outPosition());
            }

            public final List<T> put(final T $input) {
               // Takes the whole array as valid; a null input gives length 0 and so an empty list.
               return put($input, validLen($input));
            }

            public final List<T> put(final T $input, final int $len) {
               return put($input, $len, false);
            }

            /**
             * When the flag is true, the buffer is empty and len equals the block size, the input
             * array itself is returned instead of a copy.
             */
            public abstract List<T> put(final T $input, final int $len, boolean $isReadOnly);
            protected abstract int validLen(T $data);
            protected abstract int validLen(T $data, int $len);

            /** Creates an empty output list. */
            protected abstract List<T> mkEmpty();

            /**
             * With a size of 0 these ratios divide by zero and give NaN or infinity rather than
             * throwing.
             */
            public final double filledRatio() { return (double)_outPos / _outSize; }
            public final double remainingRatio() { return (double)outRemaining() / _outSize; }
            public final int outRemaining() { return _outSize - _outPos; }
            public final int outSize() { return _outSize; }
            public final int outPosition() { return _outPos; }
            public final boolean outHasData() { return _outPos > 0; }
            /**
             * Returns the live internal array; elements past outPosition may still hold data from
             * a block already emitted, since emitting only resets the position.
             */
            public T outputBuffer() { return _outBuf; }

            /**
             * Discards any partial block and allocates a new array, so an earlier outputBuffer()
             * result is no longer written to.
             */
            public final void reset() {
               _outPos = 0;
               resetBuffer();
            }
            protected abstract void resetBuffer();

            /**
             * Picks the next slice to copy and whether it completes the block. Example: size 4,
             * position 1, input 10 from 0 gives (true, 3); then (true, 4) from 3; then from 7 only
             * 3 remain, giving (false, 3). An exact fit counts as full.
             */
            protected final Tuple.TwoTuple<Boolean, Integer> calcAmtToCopy(final int $inSize, final int $inPos) {
               final int remainingOut = outRemaining();
               final int remainingIn = $inSize - $inPos;
               final boolean isOutFull = remainingIn >= remainingOut;
               final int amtToCpy = isOutFull ? remainingOut : remainingIn;
               return Tuple.TwoTuple.make(isOutFull, amtToCpy);
            }


            public static final class ByteArr extends BoundedBuffer<byte[]> {
               public ByteArr(int $size) {
                  super($size);
               }


               @Override
               public List<byte[]> put(final byte[] $input, final int $len, final boolean $allowZeroCopy) {
                  final List<byte[]> output = new ArrayList<>();

                  // len is used as given: beyond the array's length arraycopy throws, and a
                  // negative value skips the loop and returns an empty list.
                  final int inSize = validLen($input, $len);
                  if (inSize == 0) return output;

                  // An input exactly filling an empty buffer is passed through without copying
                  if ($allowZeroCopy && _outPos == 0 && $len == _outSize) {
                     // The returned list holds the caller's array itself, so later writes to it
                     // are seen by whoever holds the output.
                     output.add($input);
                     return output;
                  }

                  for (int inPos = 0; inPos < inSize; ) {
                     final Tuple.TwoTuple<Boolean, Integer> amtToCopyTuple = calcAmtToCopy(inSize, inPos);
                     final int amtCopied = amtToCopyTuple.second();
                     // amtCopied never exceeds the space left in _outBuf or the input remaining,
                     // as calcAmtToCopy caps it at the smaller of the two.
                     System.arraycopy($input, inPos, _outBuf, _outPos, amtCopied);
                     inPos += amtCopied;

                     if (amtToCopyTuple.first()) {
                        // The block is copied because _outBuf is reused for the next block;
                        // otherwise every emitted element would alias one array and be
                        // overwritten.
                        final byte[] outputElem = PrimitiveUtils.deepCopy(_outBuf);
                        output.add(outputElem);
                        _outPos = 0;
                     } else {
                        _outPos += amtCopied;
                  }}

                  return output;
               }

               @Override
               public void resetBuffer() {
                  // Fresh zero-filled array of the block size; called from the BoundedBuffer
                  // constructor and from reset().
                  _outBuf = new byte[_outSize];
               }

               @Override
               protected int validLen(final byte[] $data) {return $data == null ? 0 : $data.length;}

               @Override
               protected int validLen(final byte[] $data, final int $len) {return $data == null ? 0 : $len;}

               /** Returns a new empty ArrayList. */
               @Override
               protected List<byte[]> mkEmpty() {
                  return new ArrayList<>();
            }}

            public static final class ShortArr extends BoundedBuffer<short[]> {
               public ShortArr(int $size) {
                  super($size);
               }


               @Override
               public List<short[]> put(final short[] $input, final int $len, final boolean $allowZeroCopy) {
                  final List<short[]> output = new ArrayList<>();

                  final int inSize = validLen($input, $len);
                  if (inSize == 0) return output;

                  // An input exactly filling an empty buffer is passed through without copying
                  if ($allowZeroCopy && _outPos == 0 && $len == _outSize) {
                     output.add($input);
                     return output;
                  }

                  for (int inPos = 0; inPos < inSize; ) {
                     final Tuple.TwoTuple<Boolean, Integer> amtToCopyTuple = calcAmtToCopy(inSize, inPos);
                     final int amtCopied = amtToCopyTuple.second();
                     // Bounded by calcAmtToCopy to the free space in _outBuf and the input still
                     // unread.
                     System.arraycopy($input, inPos, _outBuf, _outPos, amtCopied);
                     inPos += amtCopied;

                     if (amtToCopyTuple.first()) {
                        // Copying keeps emitted blocks independent of _outBuf, which the next
                        // iteration overwrites from position 0.
                        final short[] outputElem = PrimitiveUtils.deepCopy(_outBuf);
                        output.add(outputElem);
                        _outPos = 0;
                     } else {
                        _outPos += amtCopied;
                     }
                  }

                  return output;
               }

               @Override
               public void resetBuffer() {
                  // Zero-filled array of _outSize shorts, replacing any partial block.
                  _outBuf = new short[_outSize];
               }

               @Override
               protected int validLen(final short[] $data) {return $data == null ? 0 : $data.length;}

               /**
                * A null array counts as empty; otherwise len is trusted, and a value past the
                * array's end makes arraycopy throw.
                */
               @Override
               protected int validLen(final short[] $data, final int $len) {return $data == null ? 0 : $len;}

               /** Returns a new empty ArrayList. */
               @Override
               protected List<short[]> mkEmpty() {
                  return new ArrayList<>();
               }}
}}}}
