/*
 * Exercises the built media processing agent in two ways: through one module launched over TCP for
 * the whole class, and as separate java -jar processes. template() builds and saves a root, device
 * and publisher graph. One test checks the saved graph's shape and the publisher's options, then
 * runs a copy of it as a capture through pause, resume and stop. The other tests check that graph
 * errors and empty graphs throw, and that a graph run with --graph exits 0 after writing its
 * capture, or exits 1 when its plugin is not loaded.
 */
package cattura.agents.processing;

import com.obmevan.agents.bridge.model.GraphBuilder;
import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Graph building and capture sessions: graphs built through the bridge's GraphBuilder and capture sessions run by the built agent.
 */
class CaptureSessionIT {

    /**
     * Shared by the module's working folder, every graph root and the publisher's destination.
     */
    @TempDir
    static File _dir;
    private static MediaProcessingModule _module;

    @BeforeAll
    static void launch() throws Exception {
        // true selects TCP IPC on a free port; Agent.launch also waits up to 60 seconds for the
        // plugins to be found.
        _module = Agent.launch(_dir, true);
    }

    @AfterAll
    static void kill() {
        // Ends the module's process after the last test.
        _module.kill();
    }

    /** root -> device -> publisher, saved at the given root. */
    private static GraphBuilder.Graph template(final File root, final Map<String, ?> deviceConfig) {
        // make() creates root node 0; the device links to it by ID, the publisher links to the
        // device node, and the publisher's destination is the class's temporary folder.
        final GraphBuilder.Graph graph = _module.getGraphBuilder().get(root).make();
        final GraphBuilder.Graph.Node device = graph.add("standin-device").linkParents(0).configure(deviceConfig);
        graph.add("standin-publisher").linkParents(device)
                .configure(ImmutableMap.of("destination", _dir.getAbsolutePath(), "username", "me"));
        return graph.save();
    }

    @Test
    void buildsAGraphAndRunsACopyOfItThroughPauseAndStop() throws Exception {
        // fps 50 with no duration, so the capture below is ended by stop.
        final GraphBuilder.Graph graph = template(new File(_dir, "template"), ImmutableMap.of("device", "test-pattern", "fps", 50));
        final GraphBuilder.Graph.Node publisher = graph.selectNodesByPluginID("standin-publisher").iterator().next();
        assertTrue(graph.unconfiguredNodes().isEmpty());
        assertEquals("standin-device", publisher.parents().iterator().next().pluginID());
        // The publisher lists title and assets among its options, beside the two keys it was
        // configured with.
        assertEquals(Set.of("destination", "username", "title", "assets"), publisher.options().keySet());
        // verifyCredentials is called as a service of the node and answers with a map whose type
        // is PASS.
        assertEquals("PASS", ((Map) publisher.invokeServiceSynchronously("verifyCredentials")).get("type"));

        // The capture runs on a copy placed under session; its device node, not the template's,
        // holds the working folder checked below.
        final GraphBuilder.Graph copy = graph.copy(new File(_dir, "session"));
        final GraphBuilder.Graph.Node device = copy.selectNodesByPluginID("standin-device").iterator().next();
        final MediaProcessingModule.Session session = copy.startCapture().get(60, TimeUnit.SECONDS);
        final List<Processor.STATE.TYPE> states = new CopyOnWriteArrayList<>();
        // Only states reported after this subscription are collected; a CopyOnWriteArrayList
        // because updates may arrive on another thread.
        session.onStatusUpdate(state -> states.add(state.getState().getType()));
        // Half a second of capture before the pause lets the device write rows to capture.csv.
        Thread.sleep(500);
        session.pause().get(30, TimeUnit.SECONDS);
        session.resume().get(30, TimeUnit.SECONDS);
        session.stop().get(60, TimeUnit.SECONDS);

        assertTrue(states.contains(Processor.STATE.TYPE.PAUSED) && states.contains(Processor.STATE.TYPE.TERMINATED), states.toString());
        final File capture = new File(device.workingDir(), "capture.csv");
        assertTrue(Files.readAllLines(capture.toPath()).size() > 2);
        assertEquals(capture.getAbsolutePath(), ((Asset) device.output(Element.TYPE.ASSET).get()).getFile().getAbsolutePath());
        // The publisher copied the capture into destination / username / session folder name, here
        // me/session.
        assertTrue(new File(_dir, "me/session/capture.csv").isFile());
    }

    @Test
    void reportsAGraphErrorAsAnException() {
        final GraphBuilder.Graph graph = _module.getGraphBuilder().get(new File(_dir, "unconfigured")).make();
        final GraphBuilder.Graph.Node device = graph.add("standin-device");

        // The device node was never linked or configured, so asking it for a service throws.
        assertThrows(RuntimeException.class, () -> device.hasService("redetectDevices"));
    }

    @Test
    void refusesToStartAGraphWithoutProcessors() {
        // A saved graph that holds only its root has no processors, so starting a capture fails
        // and get throws.
        final GraphBuilder.Graph graph = _module.getGraphBuilder().get(new File(_dir, "empty")).make().save();

        assertThrows(Exception.class, () -> graph.startCapture().get(60, TimeUnit.SECONDS));
    }

    @Test
    void runsAGraphFromTheCommandLineUntilItsSessionEnds() throws Exception {
        // duration 1 lets the session end by itself, so the process exits without being told to
        // stop.
        final File root = template(new File(_dir, "by-hand"), ImmutableMap.of("device", "test-tone", "fps", 20, "duration", 1)).getRoot();
        final File output = new File(_dir, "by-hand-output");

        final Process process = Agent.start(ProcessBuilder.Redirect.DISCARD, "--graph", root.getPath(), "--output", output.getPath());

        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        // Output under --output is laid out as plugin ID / node ID / file.
        assertTrue(new File(output, "standin-device/1/capture.csv").isFile());
    }

    @Test
    void failsAGraphFromTheCommandLineWhosePluginIsNotLoaded() throws Exception {
        final GraphBuilder.Graph graph = _module.getGraphBuilder().get(new File(_dir, "unloaded")).make();
        graph.add("standin-device").linkParents(0).configure(ImmutableMap.of("device", "test-tone", "duration", 1));
        final File json = new File(graph.save().getRoot(), "graph.json");
        // Rewrites the saved graph so its plugin ID names a plugin that is not loaded.
        Files.write(json.toPath(), Files.readString(json.toPath()).replace("standin-device", "no-such-plugin").getBytes());

        // Standard output is piped so its JSON lines can be read; Agent.start discards the error
        // output.
        final Process process = Agent.start(ProcessBuilder.Redirect.PIPE, "--graph", json.getParent());

        // Reads until the message that no plugin spawned a processor; the last line read must
        // mention failure, and the process must then exit with 1.
        final List<String> lines = Agent.readUntil(process, "All plugins failed to spawn any Processors.");
        assertTrue(lines.get(lines.size() - 1).contains("failure"), lines.toString());
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, process.exitValue());
    }
}
