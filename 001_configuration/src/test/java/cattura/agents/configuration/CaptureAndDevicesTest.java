/*
 * Exercises one agent process end to end over its IPC commands, checking the effects in its
 * console output, client notifications, files under the temporary root and its SQLite database.
 * All tests share that one agent and root, so they run in @Order sequence: test 3 creates the
 * "Lecture Hall" template that test 4 starts again, and test 2 expects to be the only template
 * test under the root. createTemplate builds a graph from node maps, each with its config encoded
 * as a JSON string, and sends it to the agent. internalMetadata reads back what a capture's
 * metadata node wrote.
 */
package cattura.agents.configuration;

import cattura.utils.parsing.JSON;

import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Captures, template tests and device detection: the agent started in its own JVM from a root holding its classes, the media processing
 * agent's jar and the stand-in device, metadata and publisher plugins, driven over IPC. A
 * JavaScript configurator plugin logs each event it is given, so the events show in the output.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CaptureAndDevicesTest {
    /**
     * Being static, one directory serves the whole class: it exists before start runs and is
     * removed after stop.
     */
    @TempDir
    static File _root;

    /**
     * The one process every test sends to; created and started in start, ended in stop.
     */
    private static AgentProcess _agent;

    @BeforeAll
    static void start() throws Exception {
        // The event-log script is written before start so that the agent finds it among its
        // plugins when it loads them.
        _agent = new AgentProcess(_root, 60, "device", "metadata", "publisher");
        _agent.write("plugins/event-log/plugin.js", AgentProcess.EVENT_LOG_PLUGIN);
        _agent.start(Map.of(), "--add-opens", "java.base/java.util=ALL-UNNAMED");
        // Waiting for the initial audio detection to finish before connecting makes test 1's
        // DETECT_DEVICES a second detection, not the first one.
        _agent.expect($line -> $line.contains("Finished detecting audio devices"));
        _agent.connect();
    }

    @AfterAll
    static void stop() {
        _agent.stop();
    }

    @Test
    @Order(1)
    void devicesAreDetectedAgainAndTheirVolumeFollowsTheSettings() throws Exception {
        _agent.send("DETECT_DEVICES", Map.of("type", "AUDIO"));
        _agent.expect($line -> $line.contains("EVENT DetectionBeginEvent"));
        // The audio list must name test-tone and must not name test-pattern, so video devices are
        // kept out of the audio event.
        _agent.expect($line -> $line.contains("EVENT AudioDevicesDetectedEvent") && $line.contains("isFinishedDetecting=true")
                && $line.contains("name=test-tone") && !$line.contains("test-pattern"));

        // The setting goes to the device through the plugin's setVolume, so the plugin reports it.
        _agent.send("SAVE_SETTINGS", Map.of("test-tone-volume", 35), "volume");
        _agent.expect($line -> $line.contains("Correcting volume of audio device test-tone to 35"));
        // A device plugged in meanwhile is in the lists detected again.
        File devices = new File(_root, "plugins/processor/standin-device/devices.json");
        // The new device is spliced in as the first array element by plain text replacement. If
        // the file does not contain exactly that text, nothing changes and the later wait for
        // document-camera fails.
        Files.writeString(devices.toPath(), Files.readString(devices.toPath()).replace("\"devices\": [",
                "\"devices\": [{\"id\": \"document-camera\", \"name\": \"Document Camera\", \"kind\": \"video\", \"width\": 320, \"height\": 240, \"fps\": 5},"));
        // An empty type asks for every kind, so both the audio and the video completion events
        // follow.
        _agent.send("DETECT_DEVICES", Map.of());
        // volume=35 shows that the value saved above is carried into the redetected device.
        _agent.expect($line -> $line.contains("EVENT AudioDevicesDetectedEvent") && $line.contains("isFinishedDetecting=true") && $line.contains("volume=35"));
        _agent.expect($line -> $line.contains("EVENT VideoDevicesDetectedEvent") && $line.contains("isFinishedDetecting=true")
                && $line.contains("name=test-pattern") && $line.contains("name=document-camera"));
        // The plugin's getRedetectionProgress is polled.
        assertTrue(_agent.lines().stream().anyMatch($line -> $line.contains("EVENT DetectionProgressEvent")));
        // Events for the user interface reach the client too.
        _agent.expectNotification($line -> $line.startsWith("DEVICES_DETECTED ") && $line.contains("document-camera"));
    }

    @Test
    @Order(2)
    void aTemplateTestCapturesUnderTheTemporaryPathWithoutPublishers() throws Exception {
        // The publishing variant wires a publisher node behind the video device, so the check on
        // the graph below can show that the test run leaves it out.
        createTemplate("Publishing Hall", true);
        _agent.send("TEST_LECTURE_TEMPLATE", Map.of("templateID", "Publishing Hall"));
        _agent.expect($line -> $line.contains("EVENT TemplateTestResultsEvent"));
        File sessions = new File(_root, "storage/temp_capture_sessions");
        // Exactly one graph.json is expected, which holds only while no other template test has
        // run against this root.
        List<Path> graphs = AgentProcess.find(sessions.toPath(), "graph.json");
        assertEquals(1, graphs.size());
        String graph = new String(Files.readAllBytes(graphs.get(0)), StandardCharsets.UTF_8);
        assertTrue(graph.contains("standin-device") && !graph.contains("standin-publisher"), graph);
        // An unknown template is answered with an error.
        assertTrue(_agent.send("TEST_LECTURE_TEMPLATE", Map.of("templateID", "Nowhere Hall"), "unknown-test").containsKey("exception"));
    }

    @Test
    @Order(3)
    void aCaptureIsPausedResumedAndStoppedIntoAnIndexedMediaPackage() throws Exception {
        createTemplate("Lecture Hall", false);
        Map<?, ?> session = _agent.send("REQUEST_START_CAPTURE", Map.of("templateID", "Lecture Hall", "title", "Physics"), "start");
        // The reply's "root" is the session folder; its name ends in "-<title>" and it lies under
        // storage/capture_sessions.
        File root = new File((String) session.get("root"));
        assertTrue(root.getName().endsWith("-Physics") && root.getPath().startsWith(new File(_root, "storage/capture_sessions").getPath()), root.getPath());
        _agent.expect($line -> $line.contains("EVENT CaptureStartEvent"));
        // Letting the capture run for a second before pausing gives the nodes time to write rows
        // to their capture.csv, which the checks at the end need.
        Thread.sleep(1000);
        _agent.send("REQUEST_PAUSE_CAPTURE", Map.of());
        _agent.expect($line -> $line.contains("standin-device/1 is now PAUSED"));
        // One status still reports the session as CAPTURING while another reports the node as
        // PAUSED; both notifications must arrive.
        _agent.expectNotification($line -> $line.startsWith("CAPTURE_STATUS ") && $line.contains("sessionState=CAPTURING"));
        _agent.expectNotification($line -> $line.startsWith("CAPTURE_STATUS ") && $line.contains("nodeState=PAUSED"));
        // The agent learns of the pause from the module's status updates, so a resume sent before
        // they arrive finds no paused session and is sent again.
        for (int attempt = 0; attempt < 20 && _agent.lines().stream().noneMatch($line -> $line.contains("Resuming session")); attempt++) {
            _agent.send("REQUEST_RESUME_CAPTURE", Map.of());
            Thread.sleep(500);
        }
        _agent.expect($line -> $line.contains("standin-device/1 is now RUNNING"));
        _agent.send("REQUEST_STOP_CAPTURE", Map.of());
        _agent.expect($line -> $line.contains("EVENT CaptureDoneEvent"));
        assertTrue(_agent.lines().stream().anyMatch($line -> $line.contains("EVENT CaptureStatusEvent")));

        // Folders 1 and 2 match the nodeIDs of the video and the audio node in the template graph.
        // More than two lines means the node recorded data beyond any header.
        assertTrue(Files.readAllLines(new File(root, "standin-device/1/capture.csv").toPath()).size() > 2);
        assertTrue(Files.readAllLines(new File(root, "standin-device/2/capture.csv").toPath()).size() > 2);
        assertTrue(internalMetadata(root).containsKey("durationMillis"));
        // The media package is indexed with the session folder's name as its ID and its full path
        // as the stored path.
        try (Connection database = DriverManager.getConnection("jdbc:sqlite:" + new File(_root, "database/cattura.sqlite"));
             PreparedStatement query = database.prepareStatement("SELECT mediaPackagePath FROM MediaPackageIndexEntry WHERE mediaPackageID = ?")) {
            query.setString(1, root.getName());
            ResultSet row = query.executeQuery();
            assertTrue(row.next());
            assertEquals(root.getPath(), row.getString(1));
        }
    }

    @Test
    @Order(4)
    void aDurationStopsTheCaptureByItself() throws Exception {
        // No stop request is sent; the requested duration alone must end the capture.
        Map<?, ?> session = _agent.send("REQUEST_START_CAPTURE", Map.of("templateID", "Lecture Hall", "title", "Timed", "duration", 2000), "timed");
        _agent.expect($line -> $line.contains("EVENT CaptureDoneEvent"));
        // The 10000 bound leaves slack over the 2000 requested while still failing a capture that
        // kept running.
        assertTrue(((Number) internalMetadata(new File((String) session.get("root"))).get("durationMillis")).longValue() < 10000);
    }

    @Test
    @Order(5)
    void aCaptureWithAnUnknownTemplateIsRefused() throws Exception {
        Map<?, ?> reply = _agent.send("REQUEST_START_CAPTURE", Map.of("templateID", "no-such-template"), "unknown");
        // A missing template is reported in the reply's "exception" entry, not by a thrown error.
        assertTrue(String.valueOf(reply.get("exception")).contains("Template [no-such-template] is an invalid template"), reply.toString());
    }

    /** A template of a video and an audio device, each configured with the Group its options offer, optionally feeding a publisher. */
    private static void createTemplate(String $title, boolean $publishing) throws Exception {
        // Node 0 is the root option node wired to both devices. Node 1 is fed to the publisher
        // only when publishing. Without publishing, nodes.subList(0, 3) drops node 3, so no node
        // refers to it.
        Group video = Group.of(new Metadata("id", "test-pattern"), new VideoFrame().setSourceID("test-pattern"));
        Group audio = Group.of(new Metadata("id", "test-tone"));
        List<Map<String, Object>> nodes = List.of(
                node(0, List.of(1, 2), Map.of("pluginID", "root", "type", "OPTION")),
                node(1, $publishing ? List.of(3) : List.of(), Map.of("pluginID", "standin-device", "type", "READ", "device", element(video), "fps", 20)),
                node(2, List.of(), Map.of("pluginID", "standin-device", "type", "READ", "device", element(audio), "fps", 20)),
                node(3, List.of(), Map.of("pluginID", "standin-publisher", "type", "INTEGRATION", "destination", _root.getPath(), "username", "me")));
        // The graph travels as one JSON string whose node configs are themselves JSON strings, so
        // it is encoded twice.
        String graph = JSON.JSON.stringify(Map.of("nodes", $publishing ? nodes : nodes.subList(0, 3))).getOrRethrow();
        // The title doubles as the tag of the request, and the reply must echo it back as the
        // template's title.
        Map<?, ?> template = _agent.send("CREATE_LECTURE_TEMPLATE", Map.of("title", $title, "graph", graph), $title);
        assertEquals($title, template.get("title"), template.toString());
    }

    private static Map<String, Object> node(int $id, List<Integer> $children, Map<String, Object> $config) {
        // The config is stringified so that graph.json carries it as a string value, which the
        // agent parses again per node.
        return Map.of("nodeID", $id, "connectedTo", $children, "config", JSON.JSON.stringify($config).getOrRethrow());
    }

    private static Map<?, ?> element(Group $group) {
        // The Group is serialized and parsed back into a Map so that it embeds as a nested object,
        // not as a quoted string, when the node config is stringified.
        return JSON.JSON.parse($group.to("").getContent(), Map.class).getOrRethrow();
    }

    /** The capture's internal metadata as its metadata node wrote it. */
    private static Map<?, ?> internalMetadata(File $root) throws Exception {
        // Only the metadata nodes' folders are read: the modules may still be removing their lock files.
        for (File node : new File($root, "com.obmevan.metadata_plugin.MetadataPlugin").listFiles()) {
            // Node folders without an output.json are skipped.
            File output = new File(node, "output.json");
            if (!output.isFile()) continue;
            // The file's "internal" element holds the metadata under its "map" key. The first
            // folder that has one wins.
            Map<?, ?> internal = (Map<?, ?>) JSON.JSON.parse(new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8), Map.class).getOrRethrow().get("internal");
            if (internal != null) return (Map<?, ?>) internal.get("map");
        }
        // Reached when no metadata node folder holds internal metadata.
        throw new AssertionError("No internal metadata under " + $root);
    }
}
