/*
 * Verifies a plugin configuration with the plugin's factory and answers with the plugin ID, the
 * config text and the verdict. The body may be JSON text or a map; both are parsed into a map that
 * must contain pluginID and config, or the command throws without replying.
 */
package cattura.agents.processing.controller.commands.user_commands;

import cattura.agents.processing.controller.commands.prepare_commands.IPCCommand;
import cattura.agents.processing.model.proxies.IPCProxy;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.Processor;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;

public final class VerifyPluginConfig extends IPCCommand {
	
	public static final String NAME = VerifyPluginConfig.class.getSimpleName();
	public static final Logger LOGGER = Logger.getLogger(NAME);

	private static final JSON _json = new JSON.Default();

	@Override
	public void execute(INotification notification) {
		StringMimeType input = null;
		
		// A map body is turned into JSON text first, so both body kinds reach the same parsing
		// step.
		if (notification.getBody() instanceof String) {
			input = new StringMimeType((String) notification.getBody());
		} else if (notification.getBody() instanceof Map) {
			input = StringMimeType.ofJSON(_json.stringify(notification.getBody()).getOrRethrow());
		}
		
		if (input == null) {
			throw new RuntimeException("Can't verify configuration b/c can't parse input: ("+ notification.getBody() +").");
		}
		
		Map<String,Object> parsed = _json.parse(input.getContent(), Map.class).getOrRethrow();
		// A missing pluginID defaults to "option", which the next check rejects. A real ID of
		// "option", in any letter case, is refused the same way.
		String pluginID = (String)parsed.getOrDefault("pluginID", "option");
		if (!parsed.containsKey("config") || pluginID.equalsIgnoreCase("option")) { 
			throw new RuntimeException("Can't verify configuration because doesn't have keys: [pluginID, config.");
		}
			
			
		Processor.Factory factory = FindPlugins.filterPlugins(pluginID);
		// The config value is cast to String and wrapped as is, so it must arrive as config text
		// rather than a nested object.
		StringMimeType config = new StringMimeType((String)parsed.getOrDefault("config", "{}"));
		// "valid" holds whatever factory.verify returns for this config, placed into the JSON
		// response for the original request.
		getIPCProxy().setData(
				IPCProxy.responseFor(notification,
						_json.stringify(
								ImmutableMap.of(
										"pluginID", pluginID,
										"config", config.getContent(),
										"valid", factory.verify(config))
							).getOrRethrow())
		);
	}

}
