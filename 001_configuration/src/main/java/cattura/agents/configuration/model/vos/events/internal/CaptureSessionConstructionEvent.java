package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.agents.configuration.model.vos.events.annotations.Synchronous;

import com.obmevan.agents.bridge.model.GraphBuilder;

/**
 * Synchronous, so listeners see the graph before the session is built from it. The request must be
 * non-null because its title goes into the description.
 */
@Internal
@Synchronous
public class CaptureSessionConstructionEvent extends Event {
    private final GraphBuilder.Graph _graph;
    private final CaptureRequest _request;

    /**
     * New CaptureSessionConstructionEvents must be associated with a particular request.
     *
     * @param request The request for which this event is be fired.
     * @param graph The Graph describing the session about to be constructed.
     */
    public CaptureSessionConstructionEvent(CaptureRequest request, GraphBuilder.Graph graph) {
        super(EventType.OTHER_INTERNAL, "Constructing capture session for " + request.getTitle());
        _graph = graph;
        _request = request;
    }

    /**
     * @return the Graph describing the capture session about to be constructed.
     */
    public GraphBuilder.Graph getGraph() {
        return _graph;
    }

    /**
     * @return the CaptureRequest for which this session is being constructed.
     */
    public CaptureRequest getRequest() {
        return _request;
    }
}
