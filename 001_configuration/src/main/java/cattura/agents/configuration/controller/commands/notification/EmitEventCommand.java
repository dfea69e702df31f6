/*
 * Forwards an Event carried as a notification body to EventMonitoringProxy for emission, and does
 * nothing when the body is not an Event or that proxy is not registered with the facade.
 */
package cattura.agents.configuration.controller.commands.notification;

import cattura.agents.configuration.model.proxies.events.EventMonitoringProxy;
import cattura.agents.configuration.model.vos.events.Event;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * Passes Event notification bodies on to the EventMonitoringProxy for emission.
 */
public class EmitEventCommand extends SimpleCommand
{
    public static final String NAME = EmitEventCommand.class.getSimpleName();

    @Override
    public void execute(INotification notification)
    {
        // A null body also fails the instanceof test, so a notification without a body returns
        // here before any proxy lookup.
        if (!(notification.getBody() instanceof Event))
        {
            return;
        }

        final EventMonitoringProxy monitor =
                (EventMonitoringProxy)getFacade().retrieveProxy(EventMonitoringProxy.NAME);

        // If EventMonitoringProxy is not registered, the event is dropped without an error.
        if (null == monitor) // just in case
            return;

        Event event = (Event)notification.getBody();
        monitor.emit(event);
    }
}
