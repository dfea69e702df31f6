/*
 * Binds native memory routines (allocate, reallocate, reference, copy, print, free) from the
 * nativeutil library, which NativeLoader loads once during class initialization, and adds
 * pure-Java helpers for naming and converting time bases. Mem describes one native region by
 * address, offset, length and flags, and toByteArray copies its bytes into a Java array through
 * get_bytes.
 */
package cattura.utils.natives;

import lombok.Data;

import java.util.logging.Logger;

public final class NativeUtil {
    public static final String NAME;
    public static final Logger LOGGER;

    static {
        NAME = NativeUtil.class.getSimpleName();
        LOGGER = Logger.getLogger(NAME);
    }


    public static native Mem malloc(final long size);
    public static native Mem calloc(final long size);
    public static native Mem realloc(Mem mem, final long size);
    public static native Mem reference(long addr, long offset, long len);

    public static native void pprint(Mem mem, Logger logger);

    public static native void free(Mem mem, boolean freeAddr);

    public static native boolean copy_into(Mem dest, Mem src, long offset, long len);

    public static native void pprint_bytes(long addr, long offset, long len, Logger logger);
    public static native void get_bytes(long addr, long offset, long len, byte[] buffer);


    private static boolean _isLoaded = false;

    public static void load() {
        if (_isLoaded) return;
        NativeLoader.load("nativeutil", NativeUtil.class).getOrRethrow();
        _isLoaded = true;
    }
    static {
        // This block comes after the _isLoaded initializer, so the flag that load() sets is not
        // reset to false afterwards.
        load();
    }

    public static String timebaseUnit(long num, long den) {
        if (num <= 0 || den <= 0) return "Undefined";
        // The larger of num and den is divided by the smaller, so num=1, den=90000 gives 90000,
        // which is reported as "ms".
        long val = (num > den) ? (num / den) : (den / num);
        return (val >= 1000000000) ? "ns"
                : (val >= 1000000) ? "us"
                : (val >= 1000) ? "ms"
                : (val >= 1) ? "sec"
                : "?";
    }

    public static long toTimebase(long ts, long oldTimebaseNum, long oldTimebaseDen,
                                           long newTimebaseNum, long newTimebaseDen) {

        // The timestamp is multiplied by oldNum/oldDen and newDen/newNum, and the cast truncates
        // toward zero, so 90000 in 1/90000 converted to 1/1000 gives 1000.
        final double new_ratio = ((double)newTimebaseDen / (double)newTimebaseNum);
        final double old_ratio = ((double)oldTimebaseNum / (double)oldTimebaseDen);
        return (long)(ts * old_ratio * new_ratio);
    }

    @Data
    public static class Mem {
        private final long _addr;
        private final int _maxLen;
        private final int _len;
        private final int _offset;
        private final boolean _isHeap;
        private final boolean _isRef;

        public byte[] toByteArray() {
            byte[] retval = new byte[_len];
            get_bytes(_addr, _offset, _len, retval);
            return retval;
        }
    }
}
