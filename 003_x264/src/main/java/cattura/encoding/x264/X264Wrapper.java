/*
 * Wraps a native x264 encoder handle behind Java calls. The constructors write the size and the
 * frame rate or timebase into X264Params, open the native encoder and keep the handle it returns.
 * Encode and header calls pass that handle through an atomic IDLE/BUSY/INVALID state, so only one
 * call uses it at a time; a concurrent caller gets an IllegalStateException instead of waiting.
 * close moves IDLE to INVALID and frees the handle, and awaitClose keeps retrying it until running
 * calls finish.
 */
package cattura.encoding.x264;

import cattura.utils.ffmpeg.FFMPEGUtil;
import cattura.utils.h264.H264Util;
import cattura.utils.natives.NativeLoader;
import cattura.utils.natives.NativeUtil;
import cattura.utils.time.Time;

import com.xuggle.xuggler.Xuggler;

import java.awt.Dimension;
import java.io.Closeable;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

public final class X264Wrapper implements Closeable {

  public static final String NAME = X264Wrapper.class.getSimpleName();
  public static final Logger LOGGER = Logger.getLogger(NAME);

  public enum COLORSPACE {
    I420(1),
    NV12(3),
    I444(7);

    public final int val;

    COLORSPACE(int val) {
      this.val = val;
    }
  }

  public enum OUTPUT_TYPE {
    H264_NALUS,
    RAW
  }

  public enum RATE_CONTROL {
    CBR,
    VBR,
    ABR,
    CRF
  }

  public enum PROFILE {
    baseline,
    main,
    high,
    high10,
    high422,
    high444,
    none
  }

  public enum PRESET {
    ultrafast,
    superfast,
    veryfast,
    faster,
    fast,
    medium,
    slow,
    slower,
    veryslow,
    placebo,
        none
  }

  public enum TUNE {
    film,
    animation,
    grain,
    stillimage,
    psnr,
    ssim,
    fastdecode,
    zerolatency,
        none
  }

  /**
   * IDLE -> BUSY -> IDLE while encoding or reading headers;
   * IDLE -> INVALID on close.
   */
  private enum STATE {
    IDLE,
    BUSY,
    INVALID
  }

  /* Load */
  private static boolean _isLoaded = false;

  static {
    // Runs when the class is initialized, so the native libraries are bound before any constructor
    // or native method is used.
    X264Wrapper.load();
  }

  /* Members */
  private final long _handle;
  private final X264Config _config;
  private final X264Params _params;
  /**
   * Starts as INVALID and becomes IDLE only after the native open succeeds, so no call can reach
   * an unopened handle.
   */
  private final AtomicReference<STATE> _state = new AtomicReference<>(STATE.INVALID);

  /* Constructor */

  public X264Wrapper(
          Dimension dimension,
          long fps,
          X264Config config,
          X264Params params,
          Logger logger
  ) {
    // Passing -1 for both timebase values makes open skip them, which leaves the timebase already
    // set in params unchanged.
    this(dimension, fps, -1, -1, config, params, logger);
  }

  public X264Wrapper(
          Dimension dimension,
          long timebaseNum,
          long timebaseDen,
          X264Config config,
          X264Params params,
          Logger logger
  ) {
    this(dimension, -1, timebaseNum, timebaseDen, config, params, logger);
  }

  public X264Wrapper(
          Dimension dimension,
          long fps,
          long timebaseNum,
          long timebaseDen,
          X264Config config,
          X264Params params,
          Logger logger
  ) {
    // Odd sizes are rejected here, before the native open is reached; for example, a 1281x720
    // dimension throws.
    if ((dimension.getWidth() % 2) != 0) {
      throw new IllegalArgumentException("width (" + dimension.getWidth() + ") not divisible by 2");
    }
    if ((dimension.getHeight() % 2) != 0) {
      throw new IllegalArgumentException("height (" + dimension.getHeight() + ") not divisible by 2");
    }

    long handle = X264Wrapper.open(dimension, fps, timebaseNum, timebaseDen, config, params, logger);
    // A zero or negative handle means the native open failed, so the state stays INVALID.
    if (handle <= 0) {
      throw new RuntimeException("Failed to open X264 wrapper");
    }

    _config = config;
    _params = params;
    _handle = handle;
    _state.set(STATE.IDLE);
  }

  /* TODO: improve print*/
  public static void pprintSPSPPS(byte[] header) {
    // Prints eight signed byte values per row, each row prefixed with the index of its first byte;
    // for example, the ninth byte starts a new row labelled "  8: ".
    int i = 0;
    System.out.println("\n-------------- NAL Header: " + header.length + " [B] --------------");
    for (byte aByte : header) {
      if (i % 8 == 0) {
        if (i > 0) {
          System.out.println();
        }
        System.out.printf("%3d: ", i);
      }
      System.out.printf("%4d ", aByte);
      i++;
    }
    System.out.println("\n");
  }

  /**
   * Encodes using the IDR and NAL flags from the config.
   */
  public long encode(long picInAddress, long pts, OUTPUT_TYPE outputType) {
    return this.encode(
            picInAddress,
            pts,
            _config.isForceIDR(),
            _config.isStripNAL(),
            _config.isDropFillerNAL(),
            outputType
    );
  }

  public long encode(
          long picInAddress,
          long pts,
          boolean forcedIDR,
          boolean isStripNAL,
          boolean dropFillerNAL,
          OUTPUT_TYPE outputType) {
    reserveHandle();
    final long outAddr;
    try {
      // The output type crosses to native code as its ordinal, so reordering OUTPUT_TYPE changes
      // the value that native code receives.
      outAddr = encode(_handle, picInAddress, pts, forcedIDR, isStripNAL, dropFillerNAL, outputType.ordinal());
    } finally {
      // Releasing in finally returns the state to IDLE even when the native call throws, so one
      // failed call does not leave the handle stuck as BUSY.
      releaseHandle();
    }
    return outAddr;
  }

  public byte[] getHeaders() {
    reserveHandle();
    byte[] headers;
    try {
      headers = get_jheaders(_handle);
    } finally {
      releaseHandle();
    }
    return headers;
  }

  public long getHeaderAddress() {
    return getHeaderAddress(_config.isStripHeaders());
  }

  public long getHeaderAddress(boolean strip) {
    reserveHandle();
    final long outAddr;
    try {
      outAddr = get_headers(_handle, strip);
    } finally {
      releaseHandle();
    }
    return outAddr;
  }

  /* Resource Management */

  @Override
  public void close() {
    // Closing twice is a no-op, but closing during an encode or header read throws instead of
    // freeing a handle that is still in use.
    if (!_state.compareAndSet(STATE.IDLE, STATE.INVALID)) {
      if (_state.get() == STATE.INVALID) {
        return;
      }
      throw new IllegalStateException("Must wait for X264Wrapper to not be busy before closing");
    }

    close(_handle, false);
  }

  public void awaitClose() {
    while (true) {
      try {
        // A busy handle makes close throw, which is caught here so the loop tries again every 100
        // ms until the running call releases the handle.
        close();
        break;
      } catch (IllegalStateException ex) {
      }
      Time.safeSleep(Duration.ofMillis(100));
    }
  }

  /* Statics */

  /**
   * Allows loading of libraries
   */
  public static void load() {
    if (_isLoaded) {
      return;
    }

    // The wrapper library is loaded last, after the libraries loaded before it; the flag is set
    // only once every load has succeeded, so a failed load is attempted again on the next call.
    NativeLoader.load("libx264.so.155", X264Wrapper.class).getOrRethrow();
    NativeUtil.load(); // loads shared native lib
    Xuggler.load();
    FFMPEGUtil.load();
    H264Util.load();
    NativeLoader.load("x264wrapper", X264Wrapper.class).getOrRethrow();
    _isLoaded = true;
  }

  public static long open(Dimension dimension, long fps, long timebaseNum, long timebaseDen, X264Config config, X264Params params, Logger logger) {
    // Writes the size into the caller's params object, so that object changes as a side effect of
    // opening.
    params.setWidth(dimension.width);
    params.setHeight(dimension.height);
    // A frame rate such as 30 becomes the rate 30/1, and a value of -1 or 0 leaves the frame rate
    // in params unchanged.
    if (fps > 0) {
      params.setFpsNum(fps);
      params.setFpsDen(1L);
    }
    if (timebaseNum > 0 && timebaseDen > 0) {
      params.setTimebaseNum(timebaseNum);
      params.setTimebaseDen(timebaseDen);
    }
    return X264Wrapper.open(config, params, logger);
  }

  private void reserveHandle() {
    // Fails at once if another call holds the handle or it is closed; the message names the state
    // that was found.
    if (!_state.compareAndSet(STATE.IDLE, STATE.BUSY)) {
      STATE currState = _state.get();
      throw new IllegalStateException("X264Wrapper isn't available b/c at state: " + currState);
    }
  }

  private void releaseHandle() {
    if (!_state.compareAndSet(STATE.BUSY, STATE.IDLE)) {
      throw new IllegalStateException("X264Wrapper wasn't operating");
    }
  }

  /* JNI */

  public native static int build_version();

  public native static long open(X264Config config, X264Params params, Logger logger);

  public native static long encode(
          long handle,
          long picInAddress,
          long pts,
          boolean forcedIDR,
          boolean isStripNAL,
          boolean dropFillerNAL,
          int outputType
  );

  public native static byte[] get_jheaders(long handle);

  public native static long get_headers(long handle, boolean strip);

  public native static long[] close(long handle, boolean optimize);

  public native static int convert_pix_fmt(int pix_fmt);
}
