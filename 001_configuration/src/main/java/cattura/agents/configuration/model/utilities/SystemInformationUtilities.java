/*
 * Reads the machine's system UUID through dmidecode on first use and caches it in a static field
 * for later calls.
 */
package cattura.agents.configuration.model.utilities;

import cattura.utils.io.ProcessHelper;
import cattura.utils.os.OSSystemState;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemInformationUtilities {

    private static final Logger LOGGER = Logger.getLogger(SystemInformationUtilities.class.getName());
    private static final ProcessHelper DMIDECODE_GET_UUID = new ProcessHelper("dmidecode").args("-s", "system-uuid");

    private static String _systemUUID = null;

    /**
     * On non-Unix systems, or when the command throws, "?" is cached and the command is not tried
     * again; only a null result leads to another attempt. The output of call() is returned as is,
     * without trimming.
     */
    public static String getSystemUUID() {
        if (SystemInformationUtilities._systemUUID == null) {
            //Use dmidecode on un-x machines
            if (OSSystemState.isUnix()) {
                try {
                _systemUUID = DMIDECODE_GET_UUID.call();
                } catch (Exception exception) {
                    LOGGER.log(Level.WARNING, "Failed to get system uuid from dmidecode", exception);
                    SystemInformationUtilities._systemUUID = "?";
                }
            }else {
                SystemInformationUtilities._systemUUID = "?";
            }
        }
        return SystemInformationUtilities._systemUUID;
    }
}
