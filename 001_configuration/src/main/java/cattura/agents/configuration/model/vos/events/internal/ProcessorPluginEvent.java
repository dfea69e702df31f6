/*
 * Relays an event raised by a processor plugin, keeping the plugin id, the plugin's own event type
 * and its body.
 */
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.agents.configuration.model.vos.events.annotations.Synchronous;

import com.google.common.collect.ImmutableMap;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.NonFinal;

@Internal
@Synchronous
@Value
@NonFinal
@EqualsAndHashCode(callSuper = false)
public class ProcessorPluginEvent extends Event
{
	private final String _pluginId;
	private final String _originalEventType;
	private final Object _eventBody;

	public ProcessorPluginEvent(String pluginId, String eventType, Object eventBody)
	{
		// For a plugin "p1" sending type "progress", the summary reads "progress event from p1".
		super(EventType.OTHER_INTERNAL, eventType + " event from " + pluginId);
		_pluginId = pluginId;
		_originalEventType = eventType;
		_eventBody = eventBody;

		// ImmutableMap.of rejects nulls, so the plugin id, event type and event body must all be
		// non-null.
		setData(ImmutableMap.of("pluginId", pluginId, "type", eventType, "body", eventBody));
	}
}
