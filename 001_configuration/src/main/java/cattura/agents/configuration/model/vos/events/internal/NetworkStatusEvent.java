/*
 * Carries a snapshot of network state: internet availability, global and local addresses, network
 * type, subnet, gateway and hardware address. Lombok's @Value generates the accessors, equals,
 * hashCode and toString, while @NonFinal leaves the class open to subclassing.
 */
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@Internal(userInterfaceEvent = true)
@EqualsAndHashCode(callSuper = false)
public class NetworkStatusEvent extends Event
{
	private final boolean _hasInternet;
	private final String _globalIp;

	private final String _localIp;
	private final String _networkType;
	private final String _subnet;
	private final String _gateway;
	private final String _mac;

	public NetworkStatusEvent( //
			boolean hasInternet, String globalIp, String localIp, String networkType, String subnet, String gateway, String mac)
	{
		// The event is given no summary text, and this constructor sets no data map; readers must
		// use the fields.
		super(EventType.OTHER_INTERNAL, null);

		_hasInternet = hasInternet;
		_globalIp = globalIp;

		_localIp = localIp;
		_networkType = networkType;
		_subnet = subnet;
		_gateway = gateway;
		_mac = mac;
	}
}
