/*
 * Publishes a DatabaseConnectedEvent carrying the ORM object obtained from the ORM proxy. If
 * anything inside the try throws, the exception is recorded as a startup exception on the
 * application status proxy. It is also sent on as an incident report for exception handling, so
 * the exception does not propagate out of the command.
 */
package cattura.agents.configuration.controller.commands.initialization;

import cattura.agents.configuration.model.proxies.ApplicationStatusProxy;
import cattura.agents.configuration.model.proxies.ORMProxy;
import cattura.agents.configuration.model.vos.IncidentReport;
import cattura.agents.configuration.model.vos.events.internal.DatabaseConnectedEvent;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class ConnectDatabaseCommand extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        ApplicationStatusProxy applicationStatus = (ApplicationStatusProxy) getFacade().retrieveProxy(ApplicationStatusProxy.NAME);
        // The try covers both the proxy retrieval and the event emission, so a failure in either
        // is reported the same way.
        try {
            ORMProxy orm = (ORMProxy) getFacade().retrieveProxy(ORMProxy.NAME);
            sendNotification("EMIT_EVENT", new DatabaseConnectedEvent(orm.getORM()));
        } catch (Exception exception) {
            applicationStatus.addStartupException(exception);
            sendNotification("HANDLE_EXCEPTION", new IncidentReport(exception));
        }
    }
}
