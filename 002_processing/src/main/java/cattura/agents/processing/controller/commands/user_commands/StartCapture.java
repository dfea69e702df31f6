/*
 * Starts a capture session either from command-line options or from a graph carried in the
 * notification. A graph body is passed to the capture session proxy as START_CAPTURE_SESSION after
 * FindPlugins.waitUntilFoundPlugins returns. Any other non-option body gets a JSON failure
 * response. The command-line path drives the graph builder through notifications, adds a shutdown
 * hook that stops the session, and ends the process with the session's end.
 */
package cattura.agents.processing.controller.commands.user_commands;

import cattura.agents.processing.controller.commands.prepare_commands.IPCCommand;
import cattura.agents.processing.controller.facade.ApplicationFacade;
import cattura.agents.processing.model.proxies.CaptureSessionProxy;
import cattura.agents.processing.model.proxies.IPCProxy;
import cattura.processor.engine.components.Graph;
import cattura.utils.parsing.JSON;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import joptsimple.OptionSet;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.observer.Notification;

public class StartCapture extends IPCCommand {
	public static final String NAME = StartCapture.class.getName();
	public static final Logger LOGGER = Logger.getLogger(NAME);

	@Override
	public final void execute(INotification notification) {
		Graph graph = null;
		try {
			if (notification.getBody() instanceof OptionSet) {
				startCaptureFromCommandLine((OptionSet) notification.getBody());
				// The command-line path never falls through to the graph branch below.
				return;
			} else if (notification.getBody() instanceof Graph) {
				graph = (Graph) notification.getBody();
			}
		} catch (Exception ignore) {
			// If the command-line start throws, it is logged and the process exits with failure
			// status.
			LOGGER.log(Level.WARNING, "StartCapture.execute failed: {0}", ignore);
			// A failed command-line start exits with status 1; other bodies continue with graph
			// still null.
			if (notification.getBody() instanceof OptionSet) {
				System.exit(1);
			}
		}

		// This branch is reached for bodies that are neither OptionSet nor Graph. If stringify
		// yields no value, no response is sent.
		if (graph == null) {
			String status = "failure";
			String reason = "Valid graph required to start CaptureSession.";
			Map<String,String> response = ImmutableMap.of("status", status, "reason", reason);
			JSON.JSON.stringify(response).ifPresent(json -> getIPCProxy().setData(IPCProxy.responseFor(notification, json)));
		} else {
			FindPlugins.waitUntilFoundPlugins();

			// The original notification's type is passed along with the graph to the session
			// proxy.
			getFacade().retrieveProxy(CaptureSessionProxy.NAME)
			.setData(new Notification("START_CAPTURE_SESSION", graph, notification.getType()));
		}

	}

	/**
	 * Without a "graph" option this returns without starting anything or exiting.
	 */
	private void startCaptureFromCommandLine(OptionSet options) {
		if (!options.has("graph")) { return; }

		ApplicationFacade facade = (ApplicationFacade) getFacade();

		String inputGraphRoot = (String) options.valueOf("graph");
		String startCaptureRoot = inputGraphRoot;
		// With "output", the graph is copied from the input root to the output root and saved
		// there; capture then starts from the copy. For example, graph "a" and output "b" copy a
		// to b and capture from b.
		if (options.has("output")) {
			startCaptureRoot = (String) options.valueOf("output");
			facade.sendNotification(
					"GRAPH_BUILDER_COPY",
					ImmutableMap.of("root", inputGraphRoot, "copyTo", startCaptureRoot)
			);

			facade.sendNotification("GRAPH_BUILDER_SAVE_GRAPH", ImmutableMap.of("root", startCaptureRoot));
		}

		// The hook runs on any JVM shutdown, including the System.exit calls below, and asks for a
		// blocking stop of the session.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			LOGGER.log(Level.INFO, "Shutting down capture session");
			facade.sendNotification("STOP_CAPTURE_SESSION", ImmutableMap.of("block", true));
		}, "ShutdownHook"));

		facade.sendNotification("GRAPH_BUILDER_START_CAPTURE", ImmutableMap.of("root", startCaptureRoot));

		// The run ends with its session, or at once when none started.
		final CaptureSessionProxy sessions = (CaptureSessionProxy) facade.retrieveProxy(CaptureSessionProxy.NAME);
		// If onSessionTerminated returns false, the process exits with status 1 at once; otherwise
		// the callback exits with status 0 later.
		if (!sessions.onSessionTerminated(new File(startCaptureRoot), () -> System.exit(0))) {
			System.exit(1);
		}
	}
}
