package cattura.utils.io.network;

import com.google.common.primitives.Ints;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * General network utilities.
 */
public class NetworkUtils {
    /**
     * Check if the port is free and can be bound.
     */
    public static boolean isPortAvailable(int port) {
        ServerSocket server = null;
        boolean available = true;
        try {
            // A true result only means the port could be bound at the moment of the check; the
            // socket is closed again before returning.
            server = new ServerSocket(port);
            server.setReuseAddress(true);
        } catch (IOException e) {
            available = false;
        } finally {
            try {
                server.close();
            } catch (Exception e) {
            }
        }
        return available;
    }

    /**
     * Look for available port, ignoring a list of ports and doing a maximum of attempts.
     * 
     * @param startPort First port to start looking.
     * @param numberOfAttempts Max number of attempts.
     * @param portsToSkip Ports to skip.
     * @return Port number if one if found, or -1 otherwise.
     */
    public static int findAvailablePort(int startPort, int numberOfAttempts, int... portsToSkip) {
        // Skipped ports are passed over without using an attempt. Example: start 8080, 3 attempts,
        // skip 8081 tries 8080, 8082 and 8083.
        while (Ints.indexOf(portsToSkip, startPort) != -1) {
            startPort++;
        }
        // With zero or fewer attempts, -1 is returned without testing any port.
        while (numberOfAttempts > 0) {
            if (isPortAvailable(startPort)) {
                return startPort;
            }
            startPort++;
            numberOfAttempts--;
            while (Ints.indexOf(portsToSkip, startPort) != -1) {
                startPort++;
            }
        }
        return -1;
    }
}
