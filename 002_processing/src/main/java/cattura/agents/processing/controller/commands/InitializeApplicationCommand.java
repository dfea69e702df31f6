/*
 * Handles INITIALIZE_APPLICATION. It installs a process-wide handler that logs any uncaught
 * exception and forwards it as REPORT_EXCEPTION. It then sends LOAD_NATIVES, CONFIGURE_IPC and
 * CONFIGURE_LOGGING with the same option set, in that order. Next it hands an INITIALIZED message
 * carrying a success status and the process id to the IPC proxy. It ends by requesting plugin
 * discovery when plugin paths were supplied.
 */
package cattura.agents.processing.controller.commands;

import cattura.agents.processing.model.proxies.IPCProxy;
import cattura.utils.os.OSSystemState;
import cattura.utils.parsing.JSON;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import joptsimple.OptionSet;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;
import org.puremvc.java.multicore.patterns.observer.Notification;

public class InitializeApplicationCommand extends SimpleCommand {

	public static final String NAME = InitializeApplicationCommand.class.getName();
	public static final Logger LOGGER = Logger.getLogger(NAME);

	@Override
	public void execute(INotification notification) {

		final Facade facade = getFacade();

		final OptionSet options = (OptionSet) notification.getBody();

		// The handler is installed before any other step, so a failure on a thread without its own
		// handler during the later steps is still logged and reported.
		Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> {
			LOGGER.log(Level.SEVERE, "GlobalExceptionHandler.uncaughtException in current thread " + thread.getName(), exception);
			facade.sendNotification("REPORT_EXCEPTION", exception);
		});

		facade.sendNotification("LOAD_NATIVES", options);

		// IPC is configured before the INITIALIZED message below is passed to the IPC proxy.
		facade.sendNotification("CONFIGURE_IPC", options);
		facade.sendNotification("CONFIGURE_LOGGING", options);

		LOGGER.log(Level.INFO, "CaptureCast Media Processing Agent module [{0}] is Initializing", OSSystemState.getPID());

		// Initialized notification
		((IPCProxy) facade.retrieveProxy(IPCProxy.NAME)).setData(
				new Notification("INITIALIZED",
						JSON.JSON.stringify(ImmutableMap.<String, Object>builder()
								.put("status", "success")
								.put("pid", OSSystemState.getPID())
								.build())
								.getOrRethrow()));

		// valuesOf returns an empty list when the plugins option was not given, so FIND_PLUGINS is
		// skipped. Several plugins options yield several paths in command-line order.
		final List<String> pluginPaths = (List<String>) options.valuesOf("plugins");
		if (!pluginPaths.isEmpty()) {
			facade.sendNotification("FIND_PLUGINS", pluginPaths);
		}

	}

}
