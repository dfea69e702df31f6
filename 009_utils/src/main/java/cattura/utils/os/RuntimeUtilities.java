/*
 * Finds the current process id once and caches it, giving -1 when it cannot be read.
 */
package cattura.utils.os;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import jodd.io.FileUtil;

public class RuntimeUtilities {

    public static final String NAME = RuntimeUtilities.class.getSimpleName();
    private static final Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Suppliers.memoize runs getPID on the first get only and returns the same value afterwards,
     * including a -1 result.
     */
    private static final Supplier<Integer> PID_CACHE = Suppliers.memoize(() -> getPID());

    public static int getPIDOfSelf() {
        return PID_CACHE.get();
    }

    private static final int getPID() {
        if(OSSystemState.isUnix()) return getPIDLinux();
        if(OSSystemState.isWindows()) return getPIDWindows();
        return -1;
    }

    private static final int getPIDLinux() {
        final File procSelfStat = new File("/proc/self/stat");
        if(procSelfStat.exists()) {
            try {
                // On Linux the first space-separated field of /proc/self/stat is the process id;
                // an IOException while reading yields -1.
                return Integer.parseInt(FileUtil.readString(procSelfStat).split(" ")[0]);
            } catch(IOException e) {
                return -1;
            }
        }

        return -1;
    }

    private static final int getPIDWindows() {
        return -1;
    }
}
