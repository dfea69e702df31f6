package cattura.utils.h264;

import cattura.utils.natives.NativeLoader;
import cattura.utils.natives.NativeUtil;

import java.util.logging.Logger;

/** This class is an interface to the libh264util native lib, which provides utility functions for dealing with nal structs. */
public final class H264Util {
    public final static String NAME = H264Util.class.getSimpleName();
    public final static Logger LOGGER = Logger.getLogger(NAME);

    public static class NAL {
        public static enum PRIORITY {
            DISPOSABLE,
            LOW,
            HIGH,
            HIGHEST
        }
        public static enum TYPE {
            UNKNOWN,
            SLICE,
            SLICE_DPA,
            SLICE_DPB,
            SLICE_DPC,
            SLICE_IDR,
            SEI,
            SPS,
            PPS,
            AUD,
            FILLER
        }
    }

    private static boolean _isLoaded = false;

    static { load(); }

    /**
     * Also run by the static initializer, so an explicit call after class init returns at once.
     */
    public static void load() {
        if(_isLoaded)
            return;

        NativeUtil.load(); // H264Util needs common_util

        NativeLoader.load("h264util", H264Util.class).getOrRethrow();
        // Set only after getOrRethrow returns, so a failed load leaves the flag false and a later
        // call tries again.
        _isLoaded = true;
    }

    /** returns the dts the nalu should have */
    public static native long nalus_dts(long p_nalus, Logger logger);

    /** returns the dts the nalu's payload should have */
    public static native long nalu_payload_dts(long p_nal_payload, Logger logger);

    public static native int nalus_total_length(long p_nalus, Logger logger);

    public static native int nalu_payload_length(long p_nal_payload, Logger logger);

    public static native void pprint_NALU(long p_nal, int bytes_to_print, Logger logger);

    public static native void pprint_NALUS(long p_nalus, Logger logger);

    public static native void pprint_NALU_payload(long p_nal, Logger logger);

    /**
     * The long arguments are native addresses; once freed they must not be passed to any method
     * here again.
     */
    public static native void free_NALUS(long p_nalus);

    public static native void free_NALU_payload(long p_nalu);
} //end H264Util
