/*
 * Adds serializers only, so an ObjectMapper with this module can write Element, Graph and
 * MediaPackage values but gains no way to read them back. Each value is handed to the matching
 * serializer method. The JSON text that method returns is then copied unchanged into the output.
 */
package com.obmevan.share.processor.data_provider.parsing;

import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.processor.graph.Graph;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Function;

/**
 * Jackson module that writes elements, graphs and media packages through their serializers.
 */
public class JacksonModule extends SimpleModule {

    public JacksonModule(ConfigSerializer configSerializer,
                         GraphSerializer graphSerializer,
                         MediaPackageSerializer mediaPackageSerializer) {
        super("Processor data module", new Version(1, 0, 0, null, null, null));

        // Registered against Element itself. The test shows that a subclass such as Point is also
        // written through it.
        addSerializer(Element.class, new Raw<>(configSerializer::elementToString));
        addSerializer(Graph.class, new Raw<>(graphSerializer::graphToString));
        addSerializer(MediaPackage.class, new Raw<>(mediaPackageSerializer::mediaPackageToString));
    }

    /**
     * Writes the serializer's JSON text as it is.
     */
    private static class Raw<T> extends JsonSerializer<T> {
        private final Function<T, Optional<StringMimeType>> _serializer;

        Raw(Function<T, Optional<StringMimeType>> serializer) {
            _serializer = serializer;
        }

        @Override
        public void serialize(T value, JsonGenerator generator, SerializerProvider provider) throws IOException {
            // An empty result becomes a JsonMappingException. Writing then fails outright instead
            // of leaving a gap in the surrounding JSON.
            final StringMimeType json = _serializer.apply(value)
                    .orElseThrow(() -> JsonMappingException.from(generator, "Can not serialize " + value.getClass().getName()));
            // writeRawValue inserts the text without checking it, so the serializer's output must
            // already be one valid JSON value.
            generator.writeRawValue(json.getContent());
        }
    }
}
