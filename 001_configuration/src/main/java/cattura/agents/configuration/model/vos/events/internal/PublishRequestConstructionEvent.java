/*
 * Bundles the graph, capture request and publish request in use while a publish request is built.
 * Lombok's @Value generates the accessors, equals, hashCode and toString.
 */
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.PublishRequest;
import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.agents.configuration.model.vos.events.annotations.Synchronous;

import com.obmevan.agents.bridge.model.GraphBuilder.Graph;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.NonFinal;

@Internal
@Synchronous
@Value
@NonFinal
@EqualsAndHashCode(callSuper = false)
public class PublishRequestConstructionEvent extends Event
{
	private final Graph _graph;
	private final CaptureRequest _captureRequest;
	private final PublishRequest _publishRequest;

	public PublishRequestConstructionEvent(CaptureRequest request, Graph graph, PublishRequest publishRequest)
	{
		// The capture request's title forms the summary, so the request must be non-null. No data
		// map is set, so the three objects are reached only through the fields, stored without
		// copying.
		super(EventType.OTHER_INTERNAL, "Constructing publish request for " + request.getTitle());

		_graph = graph;
		_captureRequest = request;
		_publishRequest = publishRequest;
	}
}
