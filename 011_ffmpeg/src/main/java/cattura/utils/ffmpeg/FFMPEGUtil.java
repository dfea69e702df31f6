/*
 * Binds this class's native functions once per class load, after the native helper and Xuggler
 * libraries. The functions cover logging hookup, pixel-format plane counts and AVPacket memory,
 * passed as raw native pointers.
 */
package cattura.utils.ffmpeg;

import cattura.utils.natives.NativeLoader;
import cattura.utils.natives.NativeUtil;

import com.xuggle.xuggler.Xuggler;

import java.util.logging.Logger;

public final class FFMPEGUtil {
	// Constants
	public static final String NAME = FFMPEGUtil.class.getSimpleName();
	public static final Logger LOGGER = Logger.getLogger(NAME);

  private static boolean _isLoaded = false;

  static {
	  load();
  }

  public static void load() {
    // Later calls return here once a load has finished.
    if (_isLoaded) return;

    NativeUtil.load();
    Xuggler.load();
    NativeLoader.load("ffmpegutil", FFMPEGUtil.class).getOrRethrow();

    // Set only after all three loads return, so if getOrRethrow throws, a later call retries.
    _isLoaded = true;
  }
		
	// Functions
	public static native void av_set_logger(Logger logger);
	public static native int avfmt2_num_planes(int ffmpegPixelFormat);

	public static native int ff_alloc_packet(long ffmpegAVPacket, long nativeBufferPtr, int size);

	/**
	 * Returns a native pointer held in a long; pass it to free_avpacket to release it.
	 */
	public static native long malloc_avpacket();
	public static native void free_avpacket(long ffmpegAVPacketPtr);
	
}
