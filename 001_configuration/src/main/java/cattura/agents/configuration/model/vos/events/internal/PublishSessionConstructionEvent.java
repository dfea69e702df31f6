/*
 * Carries the publish request and graph while a publish session is built. Only getters are
 * generated.
 */
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.PublishRequest;
import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.agents.configuration.model.vos.events.annotations.Synchronous;

import com.obmevan.agents.bridge.model.GraphBuilder.Graph;

import lombok.Getter;

/**
 * Unlike the sibling events, this one has no generated equals, hashCode or toString.
 */
@Internal
@Synchronous
@Getter
public class PublishSessionConstructionEvent extends Event
{
	private final Graph _graph;
	private final PublishRequest _request;

	public PublishSessionConstructionEvent(PublishRequest request, Graph graph)
	{
		// The summary names the media package id of the request, so a null request fails here.
		super(EventType.OTHER_INTERNAL, "Constructing publish session for " + request.getMediaPackageID());

		_graph = graph;
		_request = request;
	}
}
