/*
 * Registers the four model proxies on the facade: IPC, capture session, graph builder and
 * settings. Commands fetch them by name when they run, as IPCCommand, ReportException and
 * InitializeApplicationCommand do with IPCProxy.NAME, so these registrations must precede those
 * commands.
 */
package cattura.agents.processing.controller.commands.prepare_commands;

import cattura.agents.processing.model.proxies.CaptureSessionGraphBuilderProxy;
import cattura.agents.processing.model.proxies.CaptureSessionProxy;
import cattura.agents.processing.model.proxies.IPCProxy;
import cattura.agents.processing.model.proxies.SettingsProxy;

import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;

public class PrepareModelCommand extends SimpleCommand {

	public static final String NAME = PrepareModelCommand.class.getSimpleName();

	@Override
	public final void execute(INotification notification) {
		// Logs at FINEST, so this trace appears only when that level is enabled.
		Logger.getLogger(getClass().getName()).finest("PrepareModelCommand.execute()");
		final Facade facade = getFacade();
		facade.registerProxy(new IPCProxy());
		facade.registerProxy(new CaptureSessionProxy());
		facade.registerProxy(new CaptureSessionGraphBuilderProxy());
		facade.registerProxy(new SettingsProxy());
	}

}
