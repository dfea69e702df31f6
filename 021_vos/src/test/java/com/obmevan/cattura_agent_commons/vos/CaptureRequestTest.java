/*
 * Checks that a graph written as JSON loads into a directed graph of processor nodes. Node 0
 * points to node 1, and each node's config is itself a JSON string. After loading there is exactly
 * one root, reported with the plugin ID root and the root working directory, and its single
 * outgoing edge leads to the video node.
 */
package com.obmevan.cattura_agent_commons.vos;

import cattura.processor.engine.components.Graph.ProcessorNode;

import com.obmevan.cattura_agent_commons.vos.CaptureRequest.CaptureSession.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.SimpleDirectedGraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CaptureRequestTest {

    @Test
    void readsGraphJsonWithRootNode(@TempDir File $dir) throws Exception {
        // The config values are strings holding JSON, so they are escaped inside the outer
        // document.
        String json = new ObjectMapper().writeValueAsString(Map.of("nodes", List.of(
                Map.of("nodeID", 0, "workingDir", $dir.getPath(), "connectedTo", List.of(1),
                        "config", "{\"baseDirectory\":\"" + $dir.getPath() + "\"}"),
                Map.of("nodeID", 1, "workingDir", new File($dir, "video/1").getPath(), "connectedTo", List.of(),
                        "config", "{\"pluginID\":\"video\",\"type\":\"READ\"}"))));
        File file = new File($dir, "graph.json");
        Files.writeString(file.toPath(), json);

        // Utils.from reads the file at the given path.
        SimpleDirectedGraph<ProcessorNode, DefaultEdge> graph = Utils.from(file.getPath());
        // Only node 0 is expected as a root, so the list must hold one node.
        List<ProcessorNode> roots = Utils.findRoots(graph);
        assertEquals(1, roots.size());
        ProcessorNode root = roots.get(0);
        // Node 0's config has no pluginID, yet the node reads as root.
        assertEquals("root", root.getPluginID());
        // The root working directory comes back as the temporary folder given to node 0.
        assertEquals($dir, Utils.getRootWorkingDir(graph));
        // The edge target is the node that node 0 is connected to.
        ProcessorNode video = graph.getEdgeTarget(graph.outgoingEdgesOf(root).iterator().next());
        assertEquals("video", video.getPluginID());
    }
}
