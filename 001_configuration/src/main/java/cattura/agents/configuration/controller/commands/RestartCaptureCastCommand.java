/*
 * Shuts down this service for a restart. It emits an imminent restart event, kills every media
 * processing module and then the publishing module, and exits the JVM with
 * CAPTURECAST_RESTART_CODE as its status.
 */
package cattura.agents.configuration.controller.commands;

import cattura.agents.configuration.model.proxies.capture.MediaProcessingProxy;
import cattura.agents.configuration.model.proxies.integration.PublishingProxy;
import cattura.agents.configuration.model.vos.events.internal.ImminentUserRestartEvent;

import com.obmevan.agents.bridge.model.MediaProcessingModule;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class RestartCaptureCastCommand extends SimpleCommand {

	private static final Logger LOGGER = Logger.getLogger(RestartCaptureCastCommand.class.getName());

	public static final String NAME = RestartCaptureCastCommand.class.getSimpleName();
	private static final int CAPTURECAST_RESTART_CODE = 216;

	@Override
	public final void execute(final INotification $notification) {
		LOGGER.log(Level.INFO, "Restarting CaptureCast Service");
		// A failure while emitting the event is only logged, so the shutdown goes on.
		try {
			this.sendNotification("EMIT_EVENT", new ImminentUserRestartEvent());
		} catch (final Throwable $thrown) {
			LOGGER.log(Level.WARNING, "Error occurred while handling restart event", $thrown);
		}
		final MediaProcessingProxy mediaProcesingProxy = (MediaProcessingProxy) this.getFacade().retrieveProxy(MediaProcessingProxy.NAME);
		// Modules are killed before System.exit, which does not return; the publishing module is
		// killed only if the proxy returns one.
		mediaProcesingProxy.getAllMediaProcessingModules().forEach(MediaProcessingModule::kill);
		final MediaProcessingModule publishingModule = ((PublishingProxy) this.getFacade().retrieveProxy(PublishingProxy.NAME)).getPublishingMediaProcessingModule();
		if (publishingModule != null) {
			publishingModule.kill();
		}

		// The constant becomes the exit status seen by whatever process launched the JVM.
		System.exit(CAPTURECAST_RESTART_CODE);
	}
}
