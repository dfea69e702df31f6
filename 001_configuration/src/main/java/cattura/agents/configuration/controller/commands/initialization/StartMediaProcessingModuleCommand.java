/*
 * Retrieves the capture and publishing proxies and treats a null module from either as
 * unavailable, logging one warning for each. The two checks are independent, so both warnings can
 * appear. Neither check throws or stops startup, so later notifications still run with reduced
 * function.
 */
package cattura.agents.configuration.controller.commands.initialization;

import cattura.agents.configuration.model.proxies.capture.MediaProcessingProxy;
import cattura.agents.configuration.model.proxies.integration.PublishingProxy;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * Checks the capture and publishing Media Processing Modules and warns when either is unavailable.
 *
 */
public class StartMediaProcessingModuleCommand extends SimpleCommand {
    private static final Logger LOGGER = Logger.getLogger(StartMediaProcessingModuleCommand.class.getName());
    public static final String NAME = StartMediaProcessingModuleCommand.class.getSimpleName();

    @Override
    public final void execute(INotification notification)
    {
        MediaProcessingProxy capture = (MediaProcessingProxy) getFacade().retrieveProxy(MediaProcessingProxy.NAME);
        PublishingProxy syncProcessing = (PublishingProxy) getFacade().retrieveProxy(PublishingProxy.NAME);
        // A null result is the only failure signal checked here; the getter calls have no
        // exception handling around them.
        if (capture.getCaptureModule() == null) {
            LOGGER.log(Level.WARNING, "Failed to start Media Processing Module. Certain functions will not be available.");
        }
        if (syncProcessing.getPublishingMediaProcessingModule() == null) {
            LOGGER.log(Level.WARNING, "Failed to start publishing Media Processing Module. Certain functions will not be available.");
        }
    }
}
