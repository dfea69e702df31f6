/*
 * Carries a plugin together with a configuration map while a publisher configuration is built.
 */
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.agents.configuration.model.vos.events.annotations.Synchronous;

import com.obmevan.agents.bridge.model.MediaProcessingModule.Plugin;
import com.google.common.collect.Maps;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.NonFinal;

@Internal
@Synchronous
@Value
@NonFinal
@EqualsAndHashCode(callSuper = false)
public class PublishConfigurationConstructionEvent extends Event
{
	private final Plugin _publisher;
	private final Map<String, Object> _configuration;

	public PublishConfigurationConstructionEvent(Plugin plugin, Map<String, Object> configuration)
	{
		// Reads the plugin's title for the summary, so a null plugin fails here.
		super(EventType.OTHER_INTERNAL, "Constructing a publisher configuration for " + plugin.getTitle());

		_publisher = plugin;
		// Copies into a mutable, insertion-ordered map: changes made through this event's map do
		// not reach the caller's map.
		_configuration = Maps.newLinkedHashMap(configuration);
	}
}
