/*
 * Announces a change to read-only mode, with an optional message, and exposes both as data.
 */
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;

import com.google.common.collect.Maps;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.NonFinal;

@Internal(userInterfaceEvent = true)
@Value
@NonFinal
@EqualsAndHashCode(callSuper = false)
public class ReadonlyModeUpdateEvent extends Event
{
	private final boolean _isReadonlyMode;
	private final String _readonlyMessage;

	public ReadonlyModeUpdateEvent(boolean isReadonlyMode, String readonlyMessage)
	{
		// The summary text is the same whether the flag turns the mode on or off; handlers should
		// read the data.
		super(EventType.OTHER_INTERNAL, "System is preparing to restart");

		_isReadonlyMode = isReadonlyMode;
		_readonlyMessage = readonlyMessage;

		// A LinkedHashMap is used because, unlike ImmutableMap, it accepts a null message and
		// keeps the flag-then-message order.
		Map<String, Object> data = Maps.newLinkedHashMap();
		data.put("isReadonlyMode", _isReadonlyMode);
		data.put("readonlyMessage", _readonlyMessage);
		setData(data);
	}
}
