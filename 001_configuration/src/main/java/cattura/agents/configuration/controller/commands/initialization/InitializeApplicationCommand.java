/*
 * Drives application startup by sending a fixed sequence of notifications through the facade.
 * PureMVC dispatches each notification to its command before sendNotification returns. As a
 * result, settings load first, then logging, the database, signal hooks, IPC, media processing,
 * plugins, timers and preloading, in exactly this order.
 */
package cattura.agents.configuration.controller.commands.initialization;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;

public class InitializeApplicationCommand extends SimpleCommand {
    public static final String NAME = InitializeApplicationCommand.class.getSimpleName();

    @Override
    public final void execute(INotification notification)
    {
        Facade facade = this.getFacade();
        // Only a String[] body, the command line arguments, is forwarded to LOAD_SETTINGS; a body
        // of any other type is dropped and settings load without arguments.
        if (notification.getBody() != null && notification.getBody() instanceof String[])
        {
            facade.sendNotification("LOAD_SETTINGS", notification.getBody());
        }
        else
        {
            facade.sendNotification("LOAD_SETTINGS");
        }
        facade.sendNotification("CONFIGURE_LOGGING");
        facade.sendNotification("CONNECT_DATABASE");
        facade.sendNotification("CONFIGURE_SIGNAL_HOOKS");
        facade.sendNotification("CONFIGURE_IPC");
        facade.sendNotification("START_MEDIA_PROCESSING_MODULE");
        facade.sendNotification("LOAD_PLUGINS");
        facade.sendNotification("START_TERMINATE_TIMER");
        facade.sendNotification("INITIALIZE_MEDIA_PACKAGE_PURGE_TIMER");
        facade.sendNotification("PRELOAD");
    }
}
