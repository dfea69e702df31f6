/*
 * Parses the command-line options and passes the resulting option set, as a notification body, to
 * the application facade. Initialization always runs. A capture session is started only when a
 * graph option was given.
 */
package cattura.agents.processing;

import cattura.agents.processing.controller.facade.ApplicationFacade;

import java.util.logging.Level;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

public class Main {
	public static final String NAME = Main.class.getName();

	public static void main(String[] args) {

		final OptionParser parser = new OptionParser();
		parser.accepts("label").withOptionalArg();
		// When these options are absent, joptsimple returns the defaults through valueOf: "INFO"
		// for loglevel and "default" for logformat. has() still reports them as absent.
		parser.accepts("loglevel").withOptionalArg().defaultsTo(Level.INFO.toString());
		parser.accepts("logdir").withOptionalArg();
		parser.accepts("logformat").withOptionalArg().defaultsTo("default");
		// Each of these options may be left out, but when one appears it must carry a value or
		// parsing fails.
		parser.accepts("plugins").withRequiredArg();
		parser.accepts("graph").withRequiredArg();
		parser.accepts("output").withRequiredArg();
		parser.accepts("ipc-port").withOptionalArg().ofType(Integer.class);
		parser.accepts("ipc-socket").withRequiredArg();

		final OptionSet options = parser.parse(args);

		final ApplicationFacade applicationFacade = ApplicationFacade.getInstance(NAME);
		applicationFacade.startup();
		applicationFacade.sendNotification("INITIALIZE_APPLICATION", options);
		// This is true only if the option appeared on the command line, so a run without a graph
		// stops after initialization.
		if (options.has("graph")) {
			applicationFacade.sendNotification("START_CAPTURE_SESSION", options);
		}
	}

}
