/*
 * Writes a processing graph as one JSON document using Jackson's streaming generator, which fills
 * an in-memory StringWriter. Nodes are written in order of their id. Each node gets its id, a
 * working folder, the ids of its children and its configuration. The configuration is serialized
 * by a ConfigSerializer and stored as a JSON string, so element values keep their "@class". Any IO
 * or runtime failure, including a configuration that can not be written, makes the whole call
 * return empty after a warning is logged. No partial document is returned.
 */
package com.obmevan.share.processor.data_provider.parsing;

import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.graph.Graph;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import com.google.common.collect.Maps;

/**
 * Writes a processing graph in the form the capture request reads back:
 * {"nodes":[{"nodeID":n,"workingDir":"...","connectedTo":[child ids],"config":"<json text>"}]}.
 */
public interface GraphSerializer {

    /**
     * @param graph the graph
     * @return the serialized graph, or empty when it can not be written
     */
    public Optional<StringMimeType> graphToString(Graph graph);

    /**
     * JSON implementation; node configurations go through a ConfigSerializer
     */
    public static class Default implements GraphSerializer {
        private static final Logger LOGGER = Logger.getLogger(GraphSerializer.class.getName());

        /**
         * The one collaborator. The no-argument constructor supplies a ConfigSerializer.Default,
         * so a caller only passes one to change how node configurations are written.
         */
        protected final ConfigSerializer _configSerializer;

        public Default() {
            this(new ConfigSerializer.Default());
        }

        public Default(ConfigSerializer serializer) {
            _configSerializer = serializer;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Optional<StringMimeType> graphToString(Graph graph) {
            // RuntimeException is caught as well as IOException. It covers a null graph or node
            // value and the NoSuchElementException thrown by get() when mapToString returns empty.
            try {
                // The generator buffers its output, so out only holds the full text after the
                // flush() at the end. Reading out before that flush would give a truncated
                // document.
                final StringWriter out = new StringWriter();
                final JsonGenerator generator = new JsonFactory().createGenerator(out);

                generator.writeStartObject();
                generator.writeArrayFieldStart("nodes");

                // Sorting by id makes the order independent of how the node set iterates. For
                // example, a set holding ids {1, 0} is written as 0, then 1.
                for (Graph.Node<?> node : ((java.util.Set<Graph.Node<?>>) graph.nodes()).stream()
                        .sorted(Comparator.comparingInt(Graph.Node::id)).collect(Collectors.toList())) {
                    generator.writeStartObject();
                    generator.writeNumberField("nodeID", node.id());

                    // A node without its own folder works under root/pluginID/nodeID.
                    final File workingDir = node.workingDir() != null ? node.workingDir()
                            : new File(new File(graph.getRoot(), node.pluginID()), String.valueOf(node.id()));
                    // getAbsolutePath resolves a relative folder against this process's current
                    // directory. For example, root /tmp/capture, plugin "camera" and id 1 give
                    // /tmp/capture/camera/1.
                    generator.writeStringField("workingDir", workingDir.getAbsolutePath());

                    // Child ids follow the iteration order of children() and are not sorted. A
                    // node with no children gets an empty array.
                    generator.writeArrayFieldStart("connectedTo");
                    for (Graph.Node<?> child : node.children()) {
                        generator.writeNumber(child.id());
                    }
                    generator.writeEndArray();

                    // The plugin and type go with the config, so a node read back without its
                    // processor still knows them.
                    final Map<String, Object> config = Maps.newLinkedHashMap(node.config());
                    // The node's config is copied into a fresh LinkedHashMap, so node.config()
                    // itself is never changed and its key order is kept. putIfAbsent lets a config
                    // that already has pluginID or type keep its own value.
                    config.putIfAbsent("pluginID", node.pluginID());
                    // The type is written by its enum name, for example "READ". A null type leaves
                    // the key out entirely.
                    if (node.type() != null) config.putIfAbsent("type", node.type().name());
                    // The config is written as escaped text inside a string field, not as a nested
                    // object, so a reader must parse it twice. If mapToString returns empty, get()
                    // throws and the whole graph fails instead of this one node being skipped.
                    generator.writeStringField("config", _configSerializer.mapToString(config).get().getContent());

                    generator.writeEndObject();
                }

                generator.writeEndArray();
                generator.writeEndObject();
                generator.flush();

                return Optional.of(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, out.toString()));
            } catch (IOException | RuntimeException exception) {
                // The cause is only logged, so a caller sees nothing but an empty result.
                LOGGER.log(Level.WARNING, "Can not write graph", exception);
                return Optional.empty();
            }
        }
    }
}
