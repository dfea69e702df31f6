/*
 * Stand-in for Xuggler's com.xuggle.xuggler.IPixelFormat (Xuggler is not served by any registry
 * reached here): the pixel formats the callers name, each with the byte layout of a picture held
 * in Java. Planes follow one another with no padding between rows (as FFmpeg lays them out with
 * an alignment of 1), so a 640x480 YUV420P picture is 460800 bytes: Y, then U, then V.
 */
package com.xuggle.xuggler;

public final class IPixelFormat
{
   private IPixelFormat()
   {
   }

   private static final int PACKED = 0, PLANAR = 1, SEMI_PLANAR = 2, HARDWARE = 3;

   public enum Type
   {
      // Packed: bits per pixel.
      ABGR(PACKED, 32), ARGB(PACKED, 32), BGRA(PACKED, 32), RGBA(PACKED, 32),
      BGR24(PACKED, 24), RGB24(PACKED, 24),
      BGR565BE(PACKED, 16), BGR565LE(PACKED, 16), RGB565BE(PACKED, 16), RGB565LE(PACKED, 16),
      RGB555BE(PACKED, 16), RGB555LE(PACKED, 16),
      BGR8(PACKED, 8), RGB8(PACKED, 8), BGR4_BYTE(PACKED, 8), RGB4_BYTE(PACKED, 8),
      BGR4(PACKED, 4), RGB4(PACKED, 4),
      GRAY8(PACKED, 8), GRAY16BE(PACKED, 16), GRAY16LE(PACKED, 16),
      MONOBLACK(PACKED, 1), MONOWHITE(PACKED, 1),
      RGB48BE(PACKED, 48), RGB48LE(PACKED, 48),
      RGBA64BE(PACKED, 64), RGBA64LE(PACKED, 64), BGRA64BE(PACKED, 64), BGRA64LE(PACKED, 64),
      UYVY422(PACKED, 16), YUYV422(PACKED, 16), UYYVYY411(PACKED, 12),
      // 8-bit indices followed by a palette of 256 four-byte entries.
      PAL8(PACKED, 8),
      // Planar: bytes per sample, then the horizontal and vertical chroma subsampling as shifts.
      YUV410P(PLANAR, 1, 2, 2), YUV411P(PLANAR, 1, 2, 0), YUV420P(PLANAR, 1, 1, 1),
      YUV422P(PLANAR, 1, 1, 0), YUV440P(PLANAR, 1, 0, 1), YUV444P(PLANAR, 1, 0, 0),
      YUVJ420P(PLANAR, 1, 1, 1), YUVJ422P(PLANAR, 1, 1, 0), YUVJ440P(PLANAR, 1, 0, 1),
      YUVJ444P(PLANAR, 1, 0, 0),
      YUV420P9BE(PLANAR, 2, 1, 1), YUV420P9LE(PLANAR, 2, 1, 1), YUV420P10BE(PLANAR, 2, 1, 1),
      YUV420P10LE(PLANAR, 2, 1, 1), YUV420P16BE(PLANAR, 2, 1, 1), YUV420P16LE(PLANAR, 2, 1, 1),
      YUV422P9BE(PLANAR, 2, 1, 0), YUV422P9LE(PLANAR, 2, 1, 0), YUV422P10BE(PLANAR, 2, 1, 0),
      YUV422P10LE(PLANAR, 2, 1, 0), YUV422P16BE(PLANAR, 2, 1, 0), YUV422P16LE(PLANAR, 2, 1, 0),
      YUV444P9BE(PLANAR, 2, 0, 0), YUV444P9LE(PLANAR, 2, 0, 0), YUV444P10BE(PLANAR, 2, 0, 0),
      YUV444P10LE(PLANAR, 2, 0, 0), YUV444P16BE(PLANAR, 2, 0, 0), YUV444P16LE(PLANAR, 2, 0, 0),
      // Y, U and V planes as YUV420P, then a full-size alpha plane.
      YUVA420P(PLANAR, 1, 1, 1),
      // A full Y plane, then one plane of interleaved U and V (V and U for NV21) at half size.
      NV12(SEMI_PLANAR, 1), NV21(SEMI_PLANAR, 1),
      // Hardware surfaces: the picture holds no bytes.
      VAAPI_IDCT(HARDWARE, 0), VAAPI_MOCO(HARDWARE, 0), VAAPI_VLD(HARDWARE, 0), VDA_VLD(HARDWARE, 0),
      VDPAU_H264(HARDWARE, 0), VDPAU_MPEG1(HARDWARE, 0), VDPAU_MPEG2(HARDWARE, 0),
      VDPAU_VC1(HARDWARE, 0), VDPAU_WMV3(HARDWARE, 0), DXVA2_VLD(HARDWARE, 0),
      XVMC_MPEG2_IDCT(HARDWARE, 0), XVMC_MPEG2_MC(HARDWARE, 0);

      private final int _layout;
      private final int _depth;
      private final int _shiftW;
      private final int _shiftH;

      Type(final int $layout, final int $depth)
      {
         this($layout, $depth, 0, 0);
      }

      Type(final int $layout, final int $depth, final int $shiftW, final int $shiftH)
      {
         _layout = $layout;
         _depth = $depth;
         _shiftW = $shiftW;
         _shiftH = $shiftH;
      }

      /**
       * @return the number of bytes a picture of this format and size holds.
       */
      public int getSize(final int $w, final int $h)
      {
         if ($w <= 0 || $h <= 0)
            return 0;
         switch (_layout) {
            case PACKED:
               return ($w * _depth + 7) / 8 * $h + (this == PAL8 ? 1024 : 0);
            case PLANAR:
               final int chroma = ceilShift($w, _shiftW) * ceilShift($h, _shiftH);
               return _depth * ($w * $h * (this == YUVA420P ? 2 : 1) + 2 * chroma);
            case SEMI_PLANAR:
               return $w * $h + 2 * ceilShift($w, 1) * ceilShift($h, 1);
            default:
               return 0;
         }
      }

      private static int ceilShift(final int $value, final int $shift)
      {
         return -((-$value) >> $shift);
      }
   }
}
