/*
 * Restarts the capture media processing module and then the publishing media processing module,
 * each through its own proxy and in that order. The notification body is never read.
 */
package cattura.agents.configuration.controller.commands;

import cattura.agents.configuration.model.proxies.capture.MediaProcessingProxy;
import cattura.agents.configuration.model.proxies.integration.PublishingProxy;

import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class RestartMediaProcessingModuleCommand extends SimpleCommand {

	private static final Logger LOGGER = Logger.getLogger(RestartMediaProcessingModuleCommand.class.getName());

	public static final String NAME = RestartMediaProcessingModuleCommand.class.getSimpleName();

	@Override
	public final void execute(final INotification $notification) {
		((MediaProcessingProxy) this.getFacade().retrieveProxy(MediaProcessingProxy.NAME)).restartMediaProcessingModule();
		((PublishingProxy) this.getFacade().retrieveProxy(PublishingProxy.NAME)).restartPublishingMediaProcessingModule();
	}
}
