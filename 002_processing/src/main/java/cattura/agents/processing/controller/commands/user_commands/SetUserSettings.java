/*
 * Stores a map of user settings in the settings proxy, then echoes the same map back as the
 * response to the request.
 */
package cattura.agents.processing.controller.commands.user_commands;

import cattura.agents.processing.controller.commands.prepare_commands.IPCCommand;
import cattura.agents.processing.model.proxies.IPCProxy;
import cattura.agents.processing.model.proxies.SettingsProxy;

import java.util.Map;

import org.puremvc.java.multicore.interfaces.INotification;

public class SetUserSettings extends IPCCommand {

	@Override
	public final void execute(INotification notification) {
		// A non-map body throws rather than answering, so the caller gets no response from this
		// command.
		if (!(notification.getBody() instanceof Map)) { throw new IllegalArgumentException("Expected a map argument"); }
		@SuppressWarnings("unchecked")
		Map<String,?> settings = (Map<String,?>) notification.getBody();

		SettingsProxy proxy = (SettingsProxy) getFacade().retrieveProxy(SettingsProxy.NAME);
		proxy.getUserSettings().set(settings);

		// The reply holds the input map itself, not whatever the settings object keeps after set.
		getIPCProxy().send(IPCProxy.responseFor(notification, settings));
	}
}
