/*
 * Wraps a launched media processing module in an internal user-interface event, keeping the module
 * for handlers and publishing only its process id as the event data.
 */
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.google.common.collect.ImmutableMap;

@Internal(userInterfaceEvent = true)
public class MediaProcessingModuleLaunchEvent extends Event
{
	private MediaProcessingModule _module;

	public MediaProcessingModuleLaunchEvent(MediaProcessingModule module)
	{
		super(EventType.OTHER_INTERNAL, "Media processing module launched.");

		_module = module;
		// The data map is built with Guava's ImmutableMap.of, which rejects null values, so the
		// module's process id must be non-null.
		setData(ImmutableMap.of("pid", module.getPID()));
	}

	public MediaProcessingModule getModule()
	{
		return _module;
	}
}
