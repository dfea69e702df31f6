/*
 * Binds the IPC proxy to a TCP port, a socket file, or both, taken from the system settings. The
 * two bindings are independent: "ipc-port" leads to a port binding and "ipc-socket" to a file
 * binding. Either, both or neither may happen, and the port is bound first.
 */
package cattura.agents.configuration.controller.commands.initialization;

import cattura.agents.configuration.model.proxies.IPCProxy;
import cattura.agents.configuration.model.proxies.SettingsProxy;
import cattura.utils.settings.Settings;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class ConfigureIPCCommand extends SimpleCommand {
    private static final Logger LOGGER = Logger.getLogger(ConfigureIPCCommand.class.getName());
    public static final String NAME = ConfigureIPCCommand.class.getName();

    @Override
    public final void execute(INotification notification) {
        SettingsProxy settingsProxy = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");
        IPCProxy ipcProxy = (IPCProxy) getFacade().retrieveProxy(IPCProxy.NAME);
        Settings settings = settingsProxy.getSystemSettings();
        // An absent "ipc-port" setting skips the port binding without logging anything.
        settings.getInteger("ipc-port").ifPresent(port -> {
            LOGGER.log(Level.INFO, "Listening for IPC connections on port {0}", port);
            ipcProxy.bindToPort(port);
        });
        // The path is only wrapped in a File here; whether it exists or can be created is left to
        // the proxy.
        settings.getString("ipc-socket").ifPresent(socketPath -> {
            File socket = new File(socketPath);
            LOGGER.log(Level.INFO, "Listening for IPC connections on socket {0}", socketPath);
            ipcProxy.bindToFile(socket);
        });
    }
}
