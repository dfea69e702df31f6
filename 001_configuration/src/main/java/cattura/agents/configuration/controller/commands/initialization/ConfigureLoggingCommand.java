/*
 * Applies the logging proxy's configuration. Nothing is read from the notification, so the command
 * does the same thing whatever body it is sent with.
 */
package cattura.agents.configuration.controller.commands.initialization;

import cattura.agents.configuration.model.proxies.LoggingProxy;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class ConfigureLoggingCommand extends SimpleCommand {
    public static final String NAME = ConfigureLoggingCommand.class.getSimpleName();

    @Override
    public final void execute(INotification notification) {
        LoggingProxy proxy = (LoggingProxy) getFacade().retrieveProxy(LoggingProxy.NAME);
        proxy.configureLogging();
    }
}
