/*
 * Abstract base for events announcing that plugins were loaded; it fixes the event type and
 * message, and subclasses supply the plugin list.
 */
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;

import java.util.List;

@Internal(userInterfaceEvent = true)
public abstract class PluginsFoundEvent extends Event
{
	protected PluginsFoundEvent()
	{
		super(EventType.PLUGINS_FOUND, "Plugins were loaded");
	}

	/**
	 * Uses a raw List, so each subclass can narrow it to its own plugin type.
	 */
	public abstract List getPlugins();
}
