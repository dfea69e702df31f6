/*
 * Internal user-interface event that carries template test outputs keyed by string and serves that
 * map as its event data.
 */
package cattura.agents.configuration.model.vos.events.capture;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;

import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

@Internal(userInterfaceEvent = true)
public class TemplateTestResultsEvent extends Event {

    private final Map<String, MediaPackage.Output> _outputs;

    public TemplateTestResultsEvent(Map<String, MediaPackage.Output> outputs) {
        super(EventType.OTHER_INTERNAL, "Template was tested");
        // Guava's copyOf throws NullPointerException on a null map, key or value, and the copy
        // does not pick up later changes to the caller's map.
        this._outputs = ImmutableMap.copyOf(outputs);
    }

    @Override
    public Map<String, Object> getData() {
        // Skips Event's reflective map, so the outputs map is the whole data.
        return (Map)this._outputs;
    }

    public Map<String, MediaPackage.Output> getOutputs() {
        return this._outputs;
    }
}
