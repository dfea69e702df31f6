/*
 * PureMVC command that reads an OptionSet from the notification body and tells the registered IPC
 * proxy to connect either to a port or to a socket file. The port option wins when both are given,
 * and nothing happens when the body is not an OptionSet or neither option is present.
 */
package cattura.agents.processing.controller.commands.user_commands;

import cattura.agents.processing.model.proxies.IPCProxy;

import java.io.File;
import java.util.logging.Logger;

import joptsimple.OptionSet;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class ConfigureIPC extends SimpleCommand {


    public static final String NAME = ConfigureIPC.class.getName();

    public static final class Keys {
        public static final String PORT = "ipc-port";
        public static final String SOCKET = "ipc-socket";
        private Keys(){}
    }

    private static final Logger LOGGER = Logger.getLogger(NAME);

    @Override
    public final void execute(final INotification notification) {
        if (notification.getBody() instanceof OptionSet) {
            final OptionSet options = (OptionSet) notification.getBody();
            final IPCProxy proxy = (IPCProxy) getFacade().retrieveProxy(IPCProxy.NAME);
            if (options.has(Keys.PORT)) {
                // The cast assumes the port option was declared with an Integer value type.
                final int port = (Integer) options.valueOf(Keys.PORT);
                proxy.connectToPort(port);
            } else if (options.has(Keys.SOCKET)) {
                final File socket = new File((String) options.valueOf(Keys.SOCKET));
                proxy.connectToFile(socket);
            }
        }
    }
}
