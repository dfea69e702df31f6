/*
 * Configures the machine's network from a posted settings request, with one PureMVC command per
 * operating system. Only the Linux command acts: it reads the IP, subnet mask and gateway from the
 * Request's settings, backs up /etc/network/interfaces to a "-old" copy, and writes either a DHCP
 * or a static stanza for eth0. It then restarts networking through the init script. The Windows
 * and Mac commands only log a message.
 */
package cattura.agents.configuration.controller.commands.configuration;

import cattura.agents.configuration.model.vos.Request;
import cattura.utils.io.ProcessHelper;
import cattura.utils.settings.Settings;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import jodd.io.FileUtil;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class ConfigureNetworkSettings {

    /**
     * Shared by the nested commands; only the Windows and Mac variants write to it.
     */
    private static final Logger LOGGER = Logger.getLogger(ConfigureNetworkSettings.class.getName());

    public static class Windows extends SimpleCommand {

        public static final String NAME = Windows.class.getName();

        @Override
        public void execute(final INotification $notification) {
            LOGGER.info("ConfigureNetworkSettings not implemented on Windows");
        }
    }

    public static class Linux extends SimpleCommand {

        public static final String NAME = Linux.class.getName();

        private static final File NETWORK_INTERFACE_FILE = new File("/etc/network/interfaces");
        /**
         * Backup path built from the absolute path of the interfaces file, so it becomes
         * "/etc/network/interfaces-old"; each run overwrites it.
         */
        private static final File NETWORK_INTERFACE_FILE_OLD = new File(NETWORK_INTERFACE_FILE.getAbsolutePath() + "-old");
        /**
         * Built once when the class loads and reused; each run executes "/etc/init.d/networking
         * restart".
         */
        private static final ProcessHelper NETWORK_RESTARTER = new ProcessHelper(new File("/etc/init.d/networking")).args(new String[]{ "restart" });

        @Override
        public void execute(final INotification $notification) {
            // Stays null unless the body is a Request with settings; in that case the command
            // returns without writing the file or restarting networking.
            Settings post = null;
            if ($notification.getBody() instanceof Request) {
                final Request<?> request = (Request<?>) $notification.getBody();
                post = request.getSettings();
            }
            if (post == null) {
                return;
            }
            try {
                // The backup is taken before the file is rewritten; an IOException here skips the
                // write, but the restart below still runs.
                FileUtil.copy(NETWORK_INTERFACE_FILE, NETWORK_INTERFACE_FILE_OLD);
                // line breaks are stripped so the values cannot add extra lines to the interfaces file
                final String networkIP = post.getString(Post.NETWORK_IP).orElse("").replaceAll("[\\r\\n]", "");
                final String subnetMask = post.getString(Post.SUBNET_MASK).orElse("").replaceAll("[\\r\\n]", "");
                final String networkGateway = post.getString(Post.NETWORK_GATEWAY).orElse("").replaceAll("[\\r\\n]", "");
                // An empty IP, whether absent or made only of line breaks, selects DHCP, and the
                // mask and gateway are then ignored.
                if (networkIP.equals("")) {
                    FileUtil.writeString(
                            NETWORK_INTERFACE_FILE,
                            "auto eth0\n"
                            + "iface eth0 inet dhcp"
                    );
                } else {
                    FileUtil.writeString(
                            NETWORK_INTERFACE_FILE,
                            "auto eth0\n"
                            + "iface eth0 inet static\n"
                            + "address " + networkIP + "\n"
                            + "netmask " + subnetMask + "\n"
                            + "gateway " + networkGateway
                    );
                }
            } catch (IOException ex) { this.sendNotification("HANDLE_EXCEPTION", ex); }
            // Sits outside the try, so the restart runs whether or not the backup and write
            // succeeded.
            NETWORK_RESTARTER.run();
        }
    }

    public static class Mac extends SimpleCommand {

        public static final String NAME = Mac.class.getName();

        @Override
        public void execute(final INotification $notification) {
            LOGGER.info("ConfigureNetworkSettings not implemented on Mac");
        }
    }

    /**
     * Keys read from the posted settings.
     */
    private static final class Post {
        public static final String NETWORK_IP = "networkIP";
        public static final String SUBNET_MASK = "subnetMask";
        /**
         * The gateway value is read from the posted key "networkBroadcast".
         */
        public static final String NETWORK_GATEWAY = "networkBroadcast";
    }
}
