/*
 * The event carries the ID, name, description, graph and request options of a template under
 * construction. Lombok's @Getter generates a getter for each field.
 */
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.agents.configuration.model.vos.events.annotations.Synchronous;

import com.obmevan.agents.bridge.model.GraphBuilder;

import java.util.Map;

import lombok.Getter;

/**
 * Synchronous, so listeners see the graph before the template is built from it.
 */
@Internal
@Synchronous
@Getter
public class TemplateConstructionEvent extends Event
{
	private final String _templateID;
	private final String _templateName;
	private final String _templateDescription;
	private final GraphBuilder.Graph _graph;
	/**
	 * The "options" of the create request.
	 */
	private final Map<String, Object> _options;

	public TemplateConstructionEvent(String id, String name, String description, GraphBuilder.Graph graph, Map<String, Object> options)
	{
		// A null name still builds a description, "Constructing template null".
		super(EventType.OTHER_INTERNAL, "Constructing template " + name);

		_templateID = id;
		_templateName = name;
		_templateDescription = description;
		_graph = graph;
		// The options map and the graph are stored as given, not copied, so any listener that
		// changes them changes them for every holder.
		_options = options;
	}
}
