/*
 * Logs the version of each native library and then loads it, x264 first and Xuggler second. The
 * notification body is not used.
 */
package cattura.agents.processing.controller.commands;

import cattura.encoding.x264.X264Wrapper;

import com.xuggle.xuggler.Version;
import com.xuggle.xuggler.Xuggler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class LoadNativesCommand extends SimpleCommand {

	public static final String NAME = LoadNativesCommand.class.getSimpleName();
	public static final Logger LOGGER = Logger.getLogger(NAME);

	@Override
	public final void execute(INotification notification) {
		LOGGER.log(Level.INFO, "Loading x264 version {0}", X264Wrapper.build_version());
		X264Wrapper.load();
		LOGGER.log(Level.INFO, "Loading Xuggler version {0}", Version.getVersionString());
		Xuggler.load();
	}

}
