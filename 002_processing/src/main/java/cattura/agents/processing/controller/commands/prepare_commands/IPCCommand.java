/*
 * Base for commands that need the IPC proxy; each call looks it up on the facade by name.
 */
package cattura.agents.processing.controller.commands.prepare_commands;

import cattura.agents.processing.model.proxies.IPCProxy;

import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public abstract class IPCCommand extends SimpleCommand {

	protected IPCProxy getIPCProxy() {
		return (IPCProxy) getFacade().retrieveProxy(IPCProxy.NAME);
	}

}
