/*
 * Runs two setup steps in the order they are added. It first registers the model proxies, then
 * maps notification names to commands, so every proxy is registered before any command mapping
 * exists.
 */
package cattura.agents.processing.controller.commands;

import cattura.agents.processing.controller.commands.prepare_commands.PrepareControllerCommand;
import cattura.agents.processing.controller.commands.prepare_commands.PrepareModelCommand;

import java.util.logging.Logger;

import org.puremvc.java.multicore.patterns.command.MacroCommand;

public class StartApplicationCommand extends MacroCommand {
	public static final String NAME = StartApplicationCommand.class.getSimpleName();
	public static final Logger LOGGER = Logger.getLogger(NAME);

	@Override
	protected void initializeMacroCommand() {
		LOGGER.fine("StartApplicationCommand.initializeMacroCommand()");
		// The order matters: the model step must precede the controller step.
		this.addSubCommand(new PrepareModelCommand());
		this.addSubCommand(new PrepareControllerCommand());
	}

}
