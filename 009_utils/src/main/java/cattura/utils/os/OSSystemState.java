package cattura.utils.os;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every value is computed once in the static block when the class loads, and the getters return
 * those cached values.
 */
public class OSSystemState {

    private static final Logger LOGGER = Logger.getLogger(OSSystemState.class.getName());

    /**
     * Returned OS type in case OS cannot be determined.
     */
    public static final String UNDETERMINED = "UNDETERMINED";
    /**
     * Returned OS type in case OS is Windows.
     */
    public static final String WINDOWS = "WINDOWS";
    /**
     * Returned OS type in case OS is Mac.
     */
    public static final String MAC = "MAC";
    /**
     * Returned OS type in case OS is Linux or Unix.
     */
    public static final String LINUX_OR_UNIX = "LINUX_OR_UNIX";
    /**
     * Returned OS type in case OS is Solaris.
     */
    public static final String SOLARIS = "SOLARIS";

    private static String _osType;
    private static Boolean _arch64;
    private static Boolean _isJVMArch64;
    private static String _desktopPath;
    private static String _userHomePath;

    /** Enumeration of OS types. */
    public enum OS_TYPE {
        WINDOWS,
        MAC,
        LINUX_OR_UNIX,
        SOLARIS,
        UNDETERMINED;
    }

    /** Platform specific key codes for the same functions. */
    public interface Keycodes {
        /**
         * Fixed when Keycodes initializes, which first runs OSSystemState's static block. Every OS
         * except Windows, Linux included, gets the Mac codes.
         */
        int ALT1 = OSSystemState.isWindows() ? WIN.ALT1 : Keycodes.MAC.ALT1;
        int ALT2 = OSSystemState.isWindows() ? WIN.ALT2 : Keycodes.MAC.ALT2;

        int P = OSSystemState.isWindows() ? WIN.P : Keycodes.MAC.P;
        int X = OSSystemState.isWindows() ? WIN.X : Keycodes.MAC.X;

        /** Keycodes specific to Mac. */
        final class MAC {
            public static final int ALT1 = 58;
            public static final int ALT2 = 61;
            public static final int P = 35;
            public static final int X = 7;

            private MAC() {}
        }

        /** Keycodes specific to Windows. */
        final class WIN {
            public static final int ALT1 = 164;
            public static final int ALT2 = 165;
            public static final int P = 80;
            public static final int X = 88;

            private WIN() {}
        }
    }

    /**
     * Must stay above the static block. Static initializers run in source order, so an initializer
     * placed after the block would overwrite what detectOS sets.
     */
    private static OS_TYPE _currentOSType = OS_TYPE.UNDETERMINED;
    private static Float _osVersion;
    private static String _osVersionString;
    private static String _osName;
    private static String _osTempDir;
    private static String _pid;
    private static String _machineName;

    // Utility
    private static boolean _isBigEndian = false;

    static {
        // Any exception here aborts class initialization, and every later access to this class
        // then fails.
        detectOS();
        determineSystemVariables();
        determineMachineName();
        _isBigEndian = ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN);
    }

    /**
     * Returns the OS version as a floating point.
     *
     * @return The OS version
     */
    public static Float getOSVersion() {
        // Null when both the plain and the complex parse failed.
        return _osVersion;
    }

    /**
     * Returns the OS version as a string.
     *
     * @return The OS version as a string
     */
    public static String getOSVersionString() {
        return _osVersionString;
    }

    /**
     * Returns the OS type as an enum.
     *
     * @return The OS type as an enum
     */
    public static OS_TYPE getOSEnum() {
        return _currentOSType;
    }

    /**
     * Checks if the OS is Windows.
     *
     * @return Whether the OS is Windows or not.
     */
    public static boolean isWindows() {
        return _currentOSType == OS_TYPE.WINDOWS;
    }

    /**
     * Checks if the OS is Mac OS.
     *
     * @return Whether the OS is MAC OS or not.
     */
    public static boolean isMac() {
        return _currentOSType == OS_TYPE.MAC;
    }

    /**
     * Checks if the OS is Linux or Unix.
     *
     * @return Whether the OS is Linux or Unix or not.
     */
    public static boolean isUnix() {
        return _currentOSType == OS_TYPE.LINUX_OR_UNIX;
    }

    /**
     * Checks if the operating system is 64 bit or not.
     *
     * @return Whether the operating system is 64 bit or not.
     */
    public static boolean isArch64() {
        return _arch64;
    }

    /**
     * Checks if the JVM architecture is 64 bit or not.
     *
     * @return Whether the JVM architecture is 64 bit or not.
     */
    public static boolean isJVMArch64() {
        return _isJVMArch64;
    }

    /**
     * Returns the path to the desktop on the OS.
     *
     * @return The path to the desktop on the OS
     */
    public static String getDesktopPath() {
        return _desktopPath;
    }

    /**
     * Returns the path to the user's home directory on the OS.
     *
     * @return The path to the user's home directory on the OS
     */
    public static String getUserHomePath() {
        return _userHomePath;
    }

    /**
     * Returns the detected OS name.
     *
     * @return Detected OS name
     */
    public static String getOSName() {
        return _osName;
    }

    /**
     * Returns the detected OS type.
     *
     * @return OS_TYPE if detected or "UNDETERMINED".
     */
    public static String getOSType() {
        // Always one of the String constants, matching getOSEnum().name().
        return _osType;
    }

    /**
     * Returns the temporary directory on the OS.
     *
     * @return The temporary directory
     */
    public static String getOSTempDir() {
        return _osTempDir;
    }

    /**
     * Returns the machine name.
     *
     * @return The machine name
     */
    public static String getMachineName() {
        // Null when the host name lookup failed, so the log prefix then shows "@null".
        return _machineName;
    }

    /**
     * Returns the PID.
     *
     * @return The PID
     */
    public static String getPID() {
        return _pid;
    }

    /**
     * Checks if the native byte order is big endian.
     *
     * @return Whether the native byte order is big endian
     */
    public static boolean isBigEndian() {
        return _isBigEndian;
    }

    /**
     * Detects the OS type.
     */
    private static void detectOS() {
        // Detect if architecture is 64 bit
        _arch64 = System.getProperty("os.arch").indexOf("64") != -1;
        // If sun.arch.data.model is absent, getProperty returns null and indexOf throws, so the OS
        // architecture is used instead.
        try {
            // Detect if JVM architecture is 64 bit
            _isJVMArch64 = System.getProperty("sun.arch.data.model").indexOf("64") != -1;
        } catch (Exception e) {
            // Check if OS is 64 bit since we could not detect JVM 32/64 bit
            _isJVMArch64 = _arch64;
        }

        // Detect OS type
        String osName = System.getProperty("os.name").toLowerCase();
        // The first match wins on substrings of the lowercased os.name. "Windows 10" gives
        // WINDOWS, "Mac OS X" gives MAC, "Linux" gives LINUX_OR_UNIX and "SunOS" gives SOLARIS.
        // Each constant equals an enum name, so valueOf below succeeds.
        if (osName.contains("win")) {
            _osType = WINDOWS;
        } else if (osName.contains("mac")) {
            _osType = MAC;
        } else if (osName.contains("nix") || osName.contains("nux") || osName.contains("aix")) {
            _osType = LINUX_OR_UNIX;
        } else if (osName.contains("sunos")) {
            _osType = SOLARIS;
        } else {
            _osType = UNDETERMINED;
        }

        // Create OS type enum
        _currentOSType = OS_TYPE.valueOf(_osType);
    }

    /**
     * Determine system variables like user directories, etc.
     */
    private static void determineSystemVariables() {
        _userHomePath = System.getProperty("user.home");
        // Built from the home path with a trailing separator, and never checked for existence.
        _desktopPath = _userHomePath + File.separator + "Desktop" + File.separator;
        _osVersionString = System.getProperty("os.version");
        try {
            // "6.1" parses directly, while "10.15.7" fails here and becomes 10.15 below. As
            // floats, "10.10" and "10.1" are equal.
            _osVersion = Float.parseFloat(_osVersionString);
        } catch(NumberFormatException nfe) {
            try {
                _osVersion = parseComplexVersionNumber(_osVersionString);
            } catch (NumberFormatException nfe2) {
                // _osVersion stays null in this case.
                LOGGER.log(Level.INFO, "Could not parse OS version number {0} as a Float", _osVersionString);
            }
        }
        _osName = System.getProperty("os.name");
        _osTempDir = System.getProperty("java.io.tmpdir");
        // Takes the text before the first '@' in the runtime MXBean name, so "1234@machine123"
        // gives "1234". A name without '@' is returned whole.
        _pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
    }

    /**
     * Determine the machine name.
     */
    private static void determineMachineName() {
        try {
            _machineName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            LOGGER.log(Level.INFO, "Could not determine machine name", e);
        }
    }

    /**
     * Parses a host version number of the form xx.xxx.xx to xx.xxx in
     * order to then parse it as a float.
     */
    private static float parseComplexVersionNumber(String osVersion) {
        StringBuilder osVersionStripped = new StringBuilder(osVersion);
        boolean foundFirstPoint = false;
        boolean foundSecondPoint = false;
        for (int i = 0; i < osVersionStripped.length(); i++) {
            boolean isPoint = osVersionStripped.charAt(i) == '.';
            boolean isDigit = Character.isDigit(osVersionStripped.charAt(i));

            // After the first point, any non-digit is deleted. Once a second point is seen, every
            // remaining character is deleted.
            if ((!isDigit && foundFirstPoint) || foundSecondPoint) {
                if (isPoint) {
                    foundSecondPoint = true;
                }

                osVersionStripped.deleteCharAt(i);
                // decrement i since the rest of the string has moved up to position i
                i--;
            } else if (isPoint) {
                foundFirstPoint = true;
            }
        }

        return Float.parseFloat(osVersionStripped.toString());
    }
}
