/*
 * Announces the processor plugins that were found, holding an immutable copy of the list given.
 */
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.events.annotations.Internal;

import com.obmevan.agents.bridge.model.MediaProcessingModule.Plugin;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

@Internal(userInterfaceEvent = true)
public class ProcessorPluginsFoundEvent extends PluginsFoundEvent
{
	private List<Plugin> _plugins = Collections.emptyList();

	public ProcessorPluginsFoundEvent(List<Plugin> plugins)
	{
		// Replaces the empty default with an immutable copy; the implicit super call sets the
		// plugins-found type and message.
		_plugins = ImmutableList.copyOf(plugins);
	}

	public List<Plugin> getPlugins()
	{
		return _plugins;
	}
}
