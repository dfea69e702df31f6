/*
 * Builds a graph and its nodes as dynamic proxies that answer by method name. It writes the graph
 * and checks the node order, working folders, child ids and the configuration stored as text.
 */
package com.obmevan.share.processor.data_provider.parsing;

import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.elements.Point;
import com.obmevan.share.processor.graph.Graph;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class GraphSerializerTest {

    /** A node answering only what the serializer asks. */
    private static Graph.Node node(int id, String pluginID, File workingDir, Map<String, Object> config, Graph.Node... children) {
        // The answers are keyed by method name. A HashMap holds them because the camera node has a
        // null workingDir, which ImmutableMap.of would reject.
        Map<String, Object> answers = new java.util.HashMap<>(ImmutableMap.of("id", id, "pluginID", pluginID, "type", Processor.TYPE.READ,
                "children", ImmutableSet.copyOf(children), "config", config));
        answers.put("workingDir", workingDir);
        // hashCode returns the id and equals is identity, so the proxies can sit in an
        // ImmutableSet. Any other method returns its answer, or null when it has none.
        return (Graph.Node) Proxy.newProxyInstance(Graph.class.getClassLoader(), new Class<?>[] {Graph.Node.class},
                (proxy, method, args) -> method.getName().equals("hashCode") ? id
                        : method.getName().equals("equals") ? proxy == args[0] : answers.get(method.getName()));
    }

    @Test
    public void theGraphIsWrittenInTheCaptureRequestForm() throws Exception {
        File root = new File("/tmp/capture");
        // No working folder, so the serializer's root/pluginID/id fallback is used. The config
        // holds an element to test nested serialization.
        Graph.Node camera = node(1, "camera", null, ImmutableMap.of("anchor", new Point(3, 4)));
        // Camera (id 1) is listed before root (id 0), so the output order must come from sorting
        // by id, not from insertion.
        Set<Graph.Node> nodes = ImmutableSet.of(camera, node(0, "root", root, ImmutableMap.of("baseDirectory", "/tmp/capture"), camera));
        // The graph proxy answers nodes() with the set and every other call, such as getRoot(),
        // with root.
        Graph graph = (Graph) Proxy.newProxyInstance(Graph.class.getClassLoader(), new Class<?>[] {Graph.class},
                (proxy, method, args) -> method.getName().equals("nodes") ? nodes : root);

        JsonNode written = new ObjectMapper().readTree(new GraphSerializer.Default().graphToString(graph).get().getContent());

        JsonNode first = written.path("nodes").get(0), second = written.path("nodes").get(1);
        assertEquals(0, first.path("nodeID").asInt());
        assertEquals(root.getAbsolutePath(), first.path("workingDir").asText());
        assertEquals(1, first.path("connectedTo").get(0).asInt());
        // The fallback gives root + "camera/1" for plugin "camera" and id 1.
        assertEquals(new File(root, "camera/1").getAbsolutePath(), second.path("workingDir").asText());
        assertEquals(0, second.path("connectedTo").size());

        // The config field is a JSON string, so it is parsed a second time through
        // ConfigSerializer to get the Point back.
        Map<String, ?> config = new ConfigSerializer.Default().mapFromString(StringMimeType.ofJSON(second.path("config").asText())).get().toMap();
        // Exactly one original key plus the two the serializer adds. "baseDirectory" belongs only
        // to the other node.
        assertEquals(ImmutableSet.of("anchor", "pluginID", "type"), config.keySet());
        assertEquals(4, ((Point) config.get("anchor")).getY());
        // The enum is stored by name, so it reads back as the string "READ".
        assertEquals("READ", config.get("type"));
    }
}
