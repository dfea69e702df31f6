/*
 * Creates each model proxy once and registers it with this command's facade, so that commands can
 * later fetch a proxy by name through retrieveProxy, as EmitEventCommand does for
 * EventMonitoringProxy. The notification argument is not read. Registration follows the written
 * order, so a proxy that looks up another while it is being registered can only find the ones
 * listed before it.
 */
package cattura.agents.configuration.controller.commands.prepare_commands;

import cattura.agents.configuration.model.proxies.ApplicationStatusProxy;
import cattura.agents.configuration.model.proxies.DataStorageProxy;
import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.agents.configuration.model.proxies.FileStorageProxy;
import cattura.agents.configuration.model.proxies.IPCProxy;
import cattura.agents.configuration.model.proxies.LectureTemplateOptionHistoryProxy;
import cattura.agents.configuration.model.proxies.LoggingProxy;
import cattura.agents.configuration.model.proxies.MaintenanceTaskProxy;
import cattura.agents.configuration.model.proxies.ORMProxy;
import cattura.agents.configuration.model.proxies.PluginProxy;
import cattura.agents.configuration.model.proxies.SettingsProxy;
import cattura.agents.configuration.model.proxies.TaskQueueProxy;
import cattura.agents.configuration.model.proxies.UpdaterProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureSessionProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureStateProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureTemplateProxy;
import cattura.agents.configuration.model.proxies.capture.DeviceProxy;
import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.proxies.capture.MediaProcessingProxy;
import cattura.agents.configuration.model.proxies.events.EventMonitoringProxy;
import cattura.agents.configuration.model.proxies.integration.OAuthProxy;
import cattura.agents.configuration.model.proxies.integration.PublishingProxy;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;

public class PrepareModelCommand extends SimpleCommand
{
    /**
     * A literal rather than getSimpleName(), though it holds the same text as the class's simple
     * name; renaming the class would not change it.
     */
    public static final String NAME = "PrepareModelCommand";

    @Override
    public void execute(INotification notification)
    {
        // All proxies go to this single facade, so only code that uses the same facade can
        // retrieve them.
        Facade facade = getFacade();

        facade.registerProxy(new ApplicationStatusProxy());
        facade.registerProxy(new SettingsProxy());
        facade.registerProxy(new MaintenanceTaskProxy());
        facade.registerProxy(new EnvironmentProxy());
        facade.registerProxy(new ORMProxy());

        // This proxy must be registered before any EMIT_EVENT notification is handled, or
        // EmitEventCommand finds no proxy and drops the event.
        facade.registerProxy(new EventMonitoringProxy());

        facade.registerProxy(new TaskQueueProxy());
        facade.registerProxy(new OAuthProxy());

        facade.registerProxy(new DataStorageProxy());
        facade.registerProxy(new PluginProxy());

        facade.registerProxy(new CaptureTemplateProxy());
        facade.registerProxy(new DeviceProxy());

        facade.registerProxy(new PublishingProxy());
        facade.registerProxy(new LectureTemplateOptionHistoryProxy());
        facade.registerProxy(new UpdaterProxy());

        facade.registerProxy(new MediaPackageProxy());
        facade.registerProxy(new FileStorageProxy());

        facade.registerProxy(new CaptureStateProxy());

        facade.registerProxy(new MediaProcessingProxy());

        facade.registerProxy(new CaptureSessionProxy());
        facade.registerProxy(new LoggingProxy());
        facade.registerProxy(new IPCProxy());
    }
}
