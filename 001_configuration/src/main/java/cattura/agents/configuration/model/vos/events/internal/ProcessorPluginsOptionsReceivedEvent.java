/*
 * Publishes the parsed options of processor plugins, keyed by plugin id. One constructor reads
 * each plugin's options string and parses it as JSON. It then hands the map to the other
 * constructor, which stores an immutable copy and exposes it as data under "options".
 */
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import com.obmevan.agents.bridge.model.MediaProcessingModule.Plugin;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

@Internal(userInterfaceEvent = true)
public class ProcessorPluginsOptionsReceivedEvent extends Event
{
	private static final JSON JSON = new JSON.Default();
	private Map<String, Map<String, Object>> _pluginOptions = Collections.emptyMap();

	public ProcessorPluginsOptionsReceivedEvent(List<Plugin> plugins)
	{
		// Collectors.toMap throws on two plugins with the same id, and on a null options map.
		this(plugins.stream().collect(Collectors.toMap(Plugin::getID, plugin ->
		{
			try
			{
				// Falls back to an empty map when parsing yields no value, so a plugin without
				// usable options still gets an entry.
				return JSON.parse(plugin.getOptionsAsString().get().getContent(), Map.class).or(Collections.emptyMap());
			}
			catch(InterruptedException | ExecutionException exception)
			{
				// Converts the checked exceptions from reading the options into an unchecked one,
				// since a lambda inside a stream cannot throw them.
				throw new RuntimeException("Unexpected state - not all plugins have had their options resolved", exception);
			}
		})));
	}

	public ProcessorPluginsOptionsReceivedEvent(Map<String, Map<String, Object>> options)
	{
		super(EventType.OTHER_INTERNAL, "Got options for processor plugins");

		// Copies into an immutable map so neither the caller nor handlers can change the stored
		// options.
		_pluginOptions = ImmutableMap.copyOf(options);
		setData(ImmutableMap.of("options", _pluginOptions));
	}

	public Map<String, Map<String, Object>> getPluginOptions()
	{
		return _pluginOptions;
	}
}
