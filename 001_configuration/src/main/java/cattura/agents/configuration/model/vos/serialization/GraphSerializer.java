/*
 * Jackson serializer that writes a graph as raw JSON, using the text from the graph's own asString
 * output instead of serializing its fields.
 */
package cattura.agents.configuration.model.vos.serialization;

import com.obmevan.agents.bridge.model.GraphBuilder;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class GraphSerializer extends StdSerializer<GraphBuilder.Graph> {
    public GraphSerializer() {
        super(GraphBuilder.Graph.class);
    }

    @Override
    public void serialize(GraphBuilder.Graph graph, JsonGenerator gen, SerializerProvider serializerProvider) throws IOException {
        // A null graph is written as an object with an empty nodes array. The text is inserted
        // verbatim, without escaping.
        gen.writeRawValue(graph != null ? graph.asString() : "{\"nodes\":[]}");
    }
}
