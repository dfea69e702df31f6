/*
 * Supplies one power-off command per operating system, all sharing a single logger. Only the Linux
 * variant acts: it announces the shutdown with an ImminentUserPoweroffEvent and then runs a
 * privileged poweroff process, while the Mac and Windows variants only log that the feature is not
 * implemented.
 */
package cattura.agents.configuration.controller.commands;

import cattura.agents.configuration.model.utilities.ProcessUtilities;
import cattura.agents.configuration.model.vos.events.internal.ImminentUserPoweroffEvent;
import cattura.utils.io.ProcessHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * PowerOffCommand.java
 */
public class PowerOffCommand {

	private final static Logger LOGGER = Logger.getLogger(PowerOffCommand.class.getName());

	/*
	 * Linux commands
	 */

	public static class Linux extends SimpleCommand {

		/**
		 * Registers under the outer class's simple name, while Mac and Windows use their own fully
		 * qualified nested class names.
		 */
		public final static String NAME = PowerOffCommand.class.getSimpleName();

		/**
		 * Built once when the class loads and reused by every execution.
		 */
		private final static ProcessHelper POWEROFF = ProcessUtilities.createPrivilegedProcess(
				new ProcessHelper("poweroff"));

		@Override
		public final void execute(INotification not) {

				LOGGER.log(Level.INFO, "Powering off the recorder");

				// Any Throwable from emitting the event is logged and swallowed so that the
				// poweroff still runs.
				try {
					sendNotification("EMIT_EVENT", new ImminentUserPoweroffEvent());
				} catch (Throwable thrown) {
					LOGGER.log(Level.WARNING, "Error occurred while handling poweroff event", thrown);
				}

				POWEROFF.run();

		}

	}


	/*
	 * Mac commands
	 */

	public static class Mac extends SimpleCommand {

		public static final String NAME = PowerOffCommand.Mac.class.getName();

		@Override
		public void execute(INotification notification) {
			
			LOGGER.info("PowerOffCommand not implemented on Mac");
		}

	}



	/*
	 * Windows commands
	 */

	public static class Windows extends SimpleCommand {

		public static final String NAME = PowerOffCommand.Windows.class.getName();

		@Override
		public void execute(INotification notification) {
			
			LOGGER.info("PowerOffCommand not implemented on Windows");
		}

	}


}
