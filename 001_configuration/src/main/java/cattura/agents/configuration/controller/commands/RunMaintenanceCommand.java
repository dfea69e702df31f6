/*
 * Runs the task queue's maintenance queue on demand, logging first that maintenance is being
 * forced; the notification body is ignored.
 */
package cattura.agents.configuration.controller.commands;

import cattura.agents.configuration.model.proxies.TaskQueueProxy;

import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class RunMaintenanceCommand extends SimpleCommand {
	private static final Logger LOGGER = Logger.getLogger(RunMaintenanceCommand.class.getName());
	public static final String NAME = RunMaintenanceCommand.class.getSimpleName();

	@Override
	public final void execute(final INotification $notification) {
		final TaskQueueProxy proxy = (TaskQueueProxy) this.getFacade().retrieveProxy(TaskQueueProxy.NAME);
		LOGGER.info("Forcing maintenance.");
		proxy.runMaintenanceQueue();
	}

}
