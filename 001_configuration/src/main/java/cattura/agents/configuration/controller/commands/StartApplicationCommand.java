/*
 * Startup macro command. PureMVC runs its subcommands in the order they are added, so the
 * controller is prepared before the model.
 */
package cattura.agents.configuration.controller.commands;

import cattura.agents.configuration.controller.commands.prepare_commands.PrepareControllerCommand;
import cattura.agents.configuration.controller.commands.prepare_commands.PrepareModelCommand;

import org.puremvc.java.multicore.patterns.command.MacroCommand;

public class StartApplicationCommand extends MacroCommand {

	public static final String NAME = "StartApplicationCommand";

	@Override
	protected void initializeMacroCommand() {
		this.addSubCommand(new PrepareControllerCommand());
		this.addSubCommand(new PrepareModelCommand());
	}

}
