/*
 * Runs the agent as a separate process and checks publishing end to end over IPC. The tests are
 * ordered because they share one agent, one captured package and one platform folder. start() lays
 * out the plugins, an event-logging JavaScript plugin, the captured package under storage and an
 * empty platform folder, and only then launches the agent, waits for plugin loading and connects.
 * The first test verifies publisher configs and reads the remembered one from the SQLite database.
 * The next two publish the package with and without its media, and the last records a template,
 * runs a capture and compares the writer's file with the published copy.
 */
package cattura.agents.configuration;

import cattura.utils.parsing.JSON;

import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.elements.Metadata;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Publisher checks and publishing: the agent started in its own JVM from a root holding its classes, the media processing
 * agent's jar, the stand-in device, asset, metadata, publisher and writer plugins and a captured media
 * package (a video and the package's metadata), driven over IPC. The stand-in platform publishes into a
 * folder. A JavaScript configurator plugin logs each event it is given.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PublishingTest {
    @TempDir
    static File _root;

    /**
     * Folder of the captured package written in start(); the publish tests later look in it for
     * the publisher's entries in graph.json and for publish.json.
     */
    private static File _package;
    /**
     * Folder the publisher config names as its destination; tests count published files in it by
     * name.
     */
    private static File _platform;
    /**
     * The one agent process every test talks to, started in start() and stopped in stop().
     */
    private static AgentProcess _agent;

    @BeforeAll
    static void start() throws Exception {
        _agent = new AgentProcess(_root, 60, "device", "asset", "metadata", "publisher", "writer");
        // Each event this plugin is given shows up in the agent's output as a line holding "EVENT"
        // and the event's name, which later tests wait for with expect.
        _agent.write("plugins/event-log/plugin.js", AgentProcess.EVENT_LOG_PLUGIN);
        // The package folder is named lecture, the same value publish() sends as mediaPackageID.
        _package = writeMediaPackage(new File(_root, "storage/capture_sessions/2026/1/5/lecture"));
        _platform = new File(_root, "platform");
        _platform.mkdirs();
        // Started only after the plugins, the package and the platform folder exist; the
        // --add-opens argument opens java.util to unnamed modules in the agent's JVM.
        _agent.start(Map.of(), "--add-opens", "java.base/java.util=ALL-UNNAMED");
        _agent.expect($line -> $line.contains("Finished loading plugins; 5 plugins loaded"));
        _agent.expect($line -> $line.contains("Finished loading plugins; 5 plugins loaded"));
        // connect() comes after the plugin-loading lines, so the first IPC request reaches an
        // agent whose plugins have loaded.
        _agent.connect();
    }

    @AfterAll
    static void stop() {
        _agent.stop();
    }

    /**
     * Two configs go out under different message IDs: one with destination and username, which
     * passes, and one without username, which fails with the plugin's "No username" message.
     */
    @Test
    @Order(1)
    void aPublisherConfigurationIsVerifiedByItsPluginAndAPassIsRemembered() throws Exception {
        Map<?, ?> pass = _agent.send("VERIFY_PUBLISHER_CONFIG", Map.of("configs", List.of(config(Map.of("destination", _platform.getPath(), "username", "alice")))), "good");
        assertEquals("PASS", pass.get("type"));
        Map<?, ?> fail = _agent.send("VERIFY_PUBLISHER_CONFIG", Map.of("configs", List.of(config(Map.of("destination", _platform.getPath())))), "bad");
        assertEquals("FAIL", fail.get("type"));
        assertEquals("No username", fail.get("errorMessage"));

        // Only the passing config is remembered: the history table must hold exactly one row, for
        // standin-publisher, with the config map stored as JSON in its instance column.
        try (Connection database = DriverManager.getConnection("jdbc:sqlite:" + new File(_root, "database/cattura.sqlite"));
             ResultSet rows = database.createStatement().executeQuery("SELECT name, instance FROM LectureTemplateOptionHistoryInstance")) {
            assertTrue(rows.next());
            assertEquals("standin-publisher", rows.getString("name"));
            assertEquals(Map.of("destination", _platform.getPath(), "username", "alice"), JSON.JSON.parse(rows.getString("instance"), Map.class).getOrRethrow());
            assertFalse(rows.next());
        }
    }

    /**
     * Runs on the agent and package left by test 1. The publish runs in a new session folder under
     * storage/republish whose name starts with lecture_at_, and the video must land in a platform
     * subfolder with that same name.
     */
    @Test
    @Order(2)
    void aPublishCopiesThePackagesVideoToThePlatformAndRecordsItInThePackage() throws Exception {
        Map<?, ?> session = _agent.send("MANUAL_PUBLISH_CAPTURE_OUTPUT", publish(true), "publish");
        assertTrue(((String) session.get("root")).startsWith(new File(_root, "storage/republish/lecture_at_").getPath()), session.toString());
        _agent.expect($line -> $line.contains("EVENT PublishSuccessEvent"));
        _agent.expect($line -> $line.contains("EVENT PublishCompleteEvent"));

        List<Path> published = find(_platform.toPath(), "lecture.mp4");
        assertEquals(1, published.size());
        assertEquals(new File((String) session.get("root")).getName(), published.get(0).getParent().getFileName().toString());
        // The publisher's node and its results are added to the package; the module saves its graph.
        File graph = new File(_package, "graph.json");
        // Polls graph.json up to 100 times at 100 ms, about 10 seconds, because the graph is
        // written after the publish events; the assertion after the loop fails if the publisher
        // never shows up.
        for (int i = 0; i < 100 && !Files.readString(graph.toPath()).contains("standin-publisher"); i++) Thread.sleep(100);
        assertTrue(Files.readString(graph.toPath()).contains("standin-publisher"));
        // Exactly one publish.json anywhere under the package holds the publisher's results.
        assertEquals(1, find(_package.toPath(), "publish.json").size());
    }

    /**
     * With publishingMediaFiles false the publisher has no media, so the answer carries an
     * exception whose message starts with "No media inputs found" instead of a session.
     */
    @Test
    @Order(3)
    void aPublishWithoutMediaFilesHasNothingToPublish() throws Exception {
        Map<?, ?> answer = _agent.send("MANUAL_PUBLISH_CAPTURE_OUTPUT", publish(false), "no-media");
        assertTrue(((Map<?, ?>) answer.get("exception")).get("message").toString().startsWith("No media inputs found"), answer.toString());
        // The platform still holds only the one copy from the previous test, so this request
        // published nothing.
        assertEquals(1, find(_platform.toPath(), "lecture.mp4").size());
    }

    @Test
    @Order(4)
    void aCaptureOfATemplateWithAnEncodedOutputPublishesTheWritersFile() throws Exception {
        // Waits up to 600 times 100 ms, about a minute, for audio device detection to finish; no
        // assertion follows the loop, so the test goes on after the time runs out either way.
        for (int i = 0; i < 600 && _agent.lines().stream().noneMatch($line -> $line.contains("Finished detecting audio devices")); i++) Thread.sleep(100);
        // Template options go as a JSON string, not as a nested map: two devices by name, one
        // encoding output keyed primary, and the publish platform with the same config the earlier
        // tests pass.
        String options = (String) JSON.JSON.stringify(Map.of("devices", Map.of("Test Pattern", Map.of(), "Test Tone", Map.of()),
                "encoding", Map.of("primary", Map.of("encoding", Map.of())),
                "publish-platforms", Map.of("standin-publisher", Map.of("config", Map.of("destination", _platform.getPath(), "username", "alice"))))).getOrRethrow();
        assertEquals("Encoded", _agent.send("CREATE_LECTURE_TEMPLATE", Map.of("id", "encoded", "title", "Encoded", "options", options), "template").get("title"));
        Map<?, ?> session = _agent.send("REQUEST_START_CAPTURE", Map.of("templateID", "encoded", "title", "Chemistry", "duration", 2000), "capture");
        // PublishCompleteEvent marks the end of the publish that follows the capture without any
        // further request.
        _agent.expect($line -> $line.contains("EVENT PublishCompleteEvent"));

        List<Path> written;
        // The writer's output is searched under the session root in the folder named after the
        // writer plugin's class; the zip's name is built from the capture title Chemistry and the
        // encoding key primary.
        try (Stream<Path> files = Files.walk(Path.of((String) session.get("root"), "com.obmevan.xuggle_writer_plugin.XuggleWriterPlugin"))) {
            written = files.filter($file -> $file.getFileName().toString().matches("Chemistry_.*_primary\\.zip")).collect(Collectors.toList());
        }
        assertEquals(1, written.size());
        List<Path> published = find(_platform.toPath(), written.get(0).getFileName().toString());
        assertEquals(1, published.size());
        // The published file, found on the platform by the written file's name, must match it byte
        // for byte.
        assertArrayEquals(Files.readAllBytes(written.get(0)), Files.readAllBytes(published.get(0)));
        // The publication is recorded in the package, though the module that holds its graph was respawned at the end of the capture.
        File graph = new File((String) session.get("root"), "graph.json");
        // Same 10-second polling as in the manual publish test, since graph.json is saved after
        // the publish completes.
        for (int i = 0; i < 100 && !Files.readString(graph.toPath()).contains("standin-publisher"); i++) Thread.sleep(100);
        assertTrue(Files.readString(graph.toPath()).contains("standin-publisher"));
        // The publisher's publish.json sits under a standin-publisher folder in the session root.
        assertEquals(1, find(Path.of((String) session.get("root"), "standin-publisher"), "publish.json").size());
    }

    /**
     * Body of MANUAL_PUBLISH_CAPTURE_OUTPUT for the package named lecture, with a config that
     * passes verification; $mediaFiles is sent as publishingMediaFiles.
     */
    private static Map<String, Object> publish(boolean $mediaFiles) {
        return Map.of("mediaPackageID", "lecture", "publishingMediaFiles", $mediaFiles,
                "configs", List.of(config(Map.of("destination", _platform.getPath(), "username", "alice"))));
    }

    /**
     * Wraps a config map in the shape both the verification and the publish requests take: the
     * publisher's ID plus its config.
     */
    private static Map<String, Object> config(Map<String, Object> $config) {
        return Map.of("publisherID", "standin-publisher", "config", $config);
    }

    /** A captured package as the capture leaves it: a device node with its video, and the package's metadata node. */
    private static File writeMediaPackage(File $root) throws Exception {
        // Node folders are named plugin ID / node ID: the device is node 1 and the metadata plugin
        // node 2, matching the nodes listed in graph.json below.
        File device = new File($root, "standin-device/1");
        File metadataNode = new File($root, "com.obmevan.metadata_plugin.MetadataPlugin/2");
        device.mkdirs();
        metadataNode.mkdirs();
        File video = new File(device, "lecture.mp4");
        // The video is 4096 zero bytes; the tests check its copies by name and place.
        Files.write(video.toPath(), new byte[4096]);
        // primary:video becomes the key in the device's output.json and internal the key in the
        // metadata node's output.json; each value is the element's own JSON from to("").
        MediaAsset asset = new MediaAsset("video/mp4", video);
        asset.setID("primary:video");
        Metadata metadata = new Metadata();
        metadata.setID("internal");
        metadata.put("title", "Physics");
        Files.writeString(new File(device, "output.json").toPath(), "{\"primary:video\": " + asset.to("").getContent() + "}");
        Files.writeString(new File(metadataNode, "output.json").toPath(), "{\"internal\": " + metadata.to("").getContent() + "}");
        // Node 0 is the root, of type OPTION, connected to nodes 1 and 2 and holding the package
        // folder as baseDirectory; the metadata node carries the metadata map parsed back from its
        // JSON.
        List<Map<String, Object>> nodes = List.of(
                node(0, $root, List.of(1, 2), Map.of("pluginID", "root", "type", "OPTION", "baseDirectory", $root.getPath())),
                node(1, device, List.of(), Map.of("pluginID", "standin-device", "type", "READ")),
                node(2, metadataNode, List.of(), Map.of("pluginID", "com.obmevan.metadata_plugin.MetadataPlugin", "type", "METADATA",
                        "metadata", JSON.JSON.parse(metadata.to("").getContent(), Map.class).getOrRethrow())));
        Files.writeString(new File($root, "graph.json").toPath(), (String) JSON.JSON.stringify(Map.of("nodes", nodes)).getOrRethrow());
        return $root;
    }

    private static Map<String, Object> node(int $id, File $workingDir, List<Integer> $children, Map<String, Object> $config) {
        // A node's config is stored as a JSON string inside the node map, not as a nested object.
        return Map.of("nodeID", $id, "workingDir", $workingDir.getPath(), "connectedTo", $children, "config", JSON.JSON.stringify($config).getOrRethrow());
    }

    /**
     * Returns the matches of a file name under a root; tests assert on the size of the list.
     */
    private static List<Path> find(Path $root, String $name) throws Exception {
        return AgentProcess.find($root, $name);
    }
}
