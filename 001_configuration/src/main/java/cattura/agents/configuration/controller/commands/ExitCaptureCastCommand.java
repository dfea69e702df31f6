/*
 * Shuts the application down by killing every media processing module known to the media
 * processing proxy, then the publishing module if one exists, and finally exiting the JVM with
 * status 0.
 */
package cattura.agents.configuration.controller.commands;

import cattura.agents.configuration.model.proxies.capture.MediaProcessingProxy;
import cattura.agents.configuration.model.proxies.integration.PublishingProxy;

import com.obmevan.agents.bridge.model.MediaProcessingModule;

import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * ExitCaptureCastCommand is called when the application is terminating.
 */
public class ExitCaptureCastCommand extends SimpleCommand {

	private final static Logger LOGGER = Logger.getLogger(ExitCaptureCastCommand.class.getName());

	public static final String NAME = ExitCaptureCastCommand.class.getSimpleName();

	@Override
	public final void execute(INotification notification) {
		MediaProcessingProxy mediaProcessingProxy = (MediaProcessingProxy)this.getFacade().retrieveProxy(MediaProcessingProxy.NAME);
		LOGGER.info("Exiting CaptureCast.");

		for (MediaProcessingModule module : mediaProcessingProxy.getAllMediaProcessingModules()) {
			module.kill();
		}
		MediaProcessingModule publishingModule = ((PublishingProxy) this.getFacade().retrieveProxy(PublishingProxy.NAME)).getPublishingMediaProcessingModule();
		// The publishing module can be absent, so it is killed only when the proxy returns one.
		if (publishingModule != null) {
			publishingModule.kill();
		}

		// Exit comes after the kills because nothing further runs once the JVM ends.
		System.exit(0);

	}

}
