/*
 * Holds per-platform commands for rebooting the host. Only Linux acts: it emits an imminent reboot
 * event and then runs a privileged reboot process. Mac and Windows only log that the action is not
 * implemented, and all three share the outer LOGGER.
 */
package cattura.agents.configuration.controller.commands;

import cattura.agents.configuration.model.utilities.ProcessUtilities;
import cattura.agents.configuration.model.vos.events.internal.ImminentUserRebootEvent;
import cattura.utils.io.ProcessHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class RestartOperatingSystemCommand {

	private static final Logger LOGGER = Logger.getLogger(RestartOperatingSystemCommand.class.getName());

	public static class Linux extends SimpleCommand {
		/**
		 * This NAME is the outer class's simple name, while Mac and Windows use their own fully
		 * qualified class names.
		 */
		public static final String NAME = RestartOperatingSystemCommand.class.getSimpleName();
		/**
		 * The reboot helper is built once, when Linux is loaded, and every execute call reuses it.
		 */
		private static final ProcessHelper REBOOTER = ProcessUtilities.createPrivilegedProcess(new ProcessHelper("reboot"));

		@Override
		public final void execute(final INotification $notification) {
			LOGGER.log(Level.INFO, "Rebooting the operating system");
			// A failure while emitting the event is logged, and the reboot still runs.
			try {
				this.sendNotification("EMIT_EVENT", new ImminentUserRebootEvent());
			} catch (final Throwable $thrown) {
				LOGGER.log(Level.WARNING, "Error occurred while handling reboot event", $thrown);
			}
			REBOOTER.run();
		}
	}

	public static class Mac extends SimpleCommand {
		public static final String NAME = RestartOperatingSystemCommand.Mac.class.getName();

		@Override
		public void execute(final INotification notification) {
			LOGGER.info("RestartOperatingSystemCommand not implemented on Mac");
		}
	}

	public static class Windows extends SimpleCommand {
		public static final String NAME = RestartOperatingSystemCommand.Windows.class.getName();

		@Override
		public void execute(final INotification notification) {
			LOGGER.info("RestartOperatingSystemCommand not implemented on Windows");
		}
	}

}
