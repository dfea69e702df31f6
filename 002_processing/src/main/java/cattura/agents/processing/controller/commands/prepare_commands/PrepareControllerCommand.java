/*
 * Binds every notification name the agent handles to a command on the facade. The strings must
 * match the names sent elsewhere exactly, since a notification with no registered command triggers
 * nothing. The bindings fall into four groups: startup and error reporting, plugin and
 * capture-session control, logging and IPC configuration, and graph-builder operations. Their
 * order does not affect the result, provided all of them are in place before the first of these
 * notifications is sent.
 */
package cattura.agents.processing.controller.commands.prepare_commands;

import cattura.agents.processing.controller.commands.InitializeApplicationCommand;
import cattura.agents.processing.controller.commands.LoadNativesCommand;
import cattura.agents.processing.controller.commands.ReportException;
import cattura.agents.processing.controller.commands.user_commands.CaptureSessionGraphBuilderCommands;
import cattura.agents.processing.controller.commands.user_commands.ConfigureIPC;
import cattura.agents.processing.controller.commands.user_commands.ConfigureLogging;
import cattura.agents.processing.controller.commands.user_commands.FindPlugins;
import cattura.agents.processing.controller.commands.user_commands.GetPluginOptions;
import cattura.agents.processing.controller.commands.user_commands.InvokeService;
import cattura.agents.processing.controller.commands.user_commands.PauseCapture;
import cattura.agents.processing.controller.commands.user_commands.ResumeCapture;
import cattura.agents.processing.controller.commands.user_commands.SetUserSettings;
import cattura.agents.processing.controller.commands.user_commands.StartCapture;
import cattura.agents.processing.controller.commands.user_commands.StopCapture;
import cattura.agents.processing.controller.commands.user_commands.VerifyPluginConfig;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;

public class PrepareControllerCommand extends SimpleCommand {

	public static final String NAME = PrepareControllerCommand.class.getName();

	@Override
	public final void execute(INotification notification) {
		final Facade facade = getFacade();

		// Main sends INITIALIZE_APPLICATION. InitializeApplicationCommand sends LOAD_NATIVES.
		// REPORT_EXCEPTION comes from the uncaught-exception handler that
		// InitializeApplicationCommand installs.
		facade.registerCommand("INITIALIZE_APPLICATION", new InitializeApplicationCommand());
		facade.registerCommand("LOAD_NATIVES", new LoadNativesCommand());
		facade.registerCommand("REPORT_EXCEPTION", new ReportException());

		// InitializeApplicationCommand sends FIND_PLUGINS only when plugin paths were given. Main
		// sends START_CAPTURE_SESSION only when a graph option was given.
		facade.registerCommand("FIND_PLUGINS", new FindPlugins());
		facade.registerCommand("GET_PLUGIN_OPTIONS", new GetPluginOptions());
		facade.registerCommand("VERIFY_PLUGIN_CONFIG", new VerifyPluginConfig());
		facade.registerCommand("SET_USER_SETTINGS", new SetUserSettings());
		// START_CAPTURE_SESSION and GRAPH_BUILDER_START_CAPTURE are separate names bound to
		// different StartCapture classes, so renaming one does not affect the other.
		facade.registerCommand("START_CAPTURE_SESSION", new StartCapture());
		facade.registerCommand("STOP_CAPTURE_SESSION", new StopCapture());
		facade.registerCommand("PAUSE_CAPTURE_SESSION", new PauseCapture());
		facade.registerCommand("RESUME_CAPTURE_SESSION", new ResumeCapture());
		// INVOKE_SERVICE is likewise distinct from GRAPH_BUILDER_INVOKE_SERVICE, which goes to the
		// graph-builder variant below.
		facade.registerCommand("INVOKE_SERVICE", new InvokeService());

		// InitializeApplicationCommand sends both of these with the parsed options, CONFIGURE_IPC
		// first.
		facade.registerCommand("CONFIGURE_LOGGING", new ConfigureLogging());
		facade.registerCommand("CONFIGURE_IPC", new ConfigureIPC());

		// Every graph-builder name carries the GRAPH_BUILDER_ prefix and maps to a nested class of
		// CaptureSessionGraphBuilderCommands. A new operation needs both a nested class and a
		// binding here.
		facade.registerCommand("GRAPH_BUILDER_MAKE", new CaptureSessionGraphBuilderCommands.Make());
		facade.registerCommand("GRAPH_BUILDER_CREATE_NODE", new CaptureSessionGraphBuilderCommands.CreateNode());
		facade.registerCommand("GRAPH_BUILDER_REMOVE_NODE", new CaptureSessionGraphBuilderCommands.RemoveNode());
		facade.registerCommand("GRAPH_BUILDER_LINK", new CaptureSessionGraphBuilderCommands.Link());
		facade.registerCommand("GRAPH_BUILDER_UNLINK", new CaptureSessionGraphBuilderCommands.Unlink());
		facade.registerCommand("GRAPH_BUILDER_CONFIGURE", new CaptureSessionGraphBuilderCommands.Configure());
		facade.registerCommand("GRAPH_BUILDER_GET_OPTIONS", new CaptureSessionGraphBuilderCommands.GetOptions());
		facade.registerCommand("GRAPH_BUILDER_GET_GRAPH", new CaptureSessionGraphBuilderCommands.GetGraph());
		facade.registerCommand("GRAPH_BUILDER_GET_OUTPUT", new CaptureSessionGraphBuilderCommands.GetOutput());
		facade.registerCommand("GRAPH_BUILDER_SAVE_GRAPH", new CaptureSessionGraphBuilderCommands.SaveGraph());
		facade.registerCommand("GRAPH_BUILDER_GET_INVALID_NODES", new CaptureSessionGraphBuilderCommands.GetInvalidNodes());
		facade.registerCommand("GRAPH_BUILDER_COPY", new CaptureSessionGraphBuilderCommands.Copy());
		facade.registerCommand("GRAPH_BUILDER_INVOKE_SERVICE", new CaptureSessionGraphBuilderCommands.InvokeService());
		facade.registerCommand("GRAPH_BUILDER_GET_SERVICES", new CaptureSessionGraphBuilderCommands.GetServices());
		facade.registerCommand("GRAPH_BUILDER_START_CAPTURE", new CaptureSessionGraphBuilderCommands.StartCapture());
		facade.registerCommand("GRAPH_BUILDER_TRANSMIT_EVENT", new CaptureSessionGraphBuilderCommands.TransmitEvent());
	}

}
