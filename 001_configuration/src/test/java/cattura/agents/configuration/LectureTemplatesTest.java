/*
 * Drives a separate agent process through the lecture template commands over IPC, checking the
 * results in its output, in the template folders under storage/templates and in its SQLite
 * database. The tests share one agent and run in @Order sequence: test 1 creates "hall", which
 * test 2 regenerates and test 3 deletes under the title test 1 gave it. Replies that are maps go
 * through AgentProcess.send. Replies that are bare booleans go through the raw IPC handle returned
 * by connect. Helpers parse the stored graph.json and template.json to check what was written.
 */
package cattura.agents.configuration;

import cattura.utils.ipc.impl.IPCWithResponses;
import cattura.utils.parsing.JSON;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Lecture templates: the agent started in its own JVM from a root holding its classes, the media processing
 * agent's jar and the stand-in device and metadata plugins, driven over IPC. One JavaScript
 * configurator plugin logs each event it is given; another vetoes deleting the template "Kept".
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LectureTemplatesTest {
    /**
     * Vetoes only the delete of a template titled "Kept", with a reason that test 3 expects to
     * find in the reply's exception.
     */
    private static final String KEEPER_PLUGIN = "plugin.info({id: 'keeper'});\n"
            + "plugin.onEvent('DeleteLectureTemplateRequestEvent', function (event) {\n"
            + "  if (event.getTemplate().getTitle() == 'Kept') event.veto('Kept is in use');\n"
            + "});\n";

    @TempDir
    static File _root;

    private static File _templates;
    private static AgentProcess _agent;
    /**
     * Used where the reply is a plain Boolean, or where no reply comes at all.
     */
    private static IPCWithResponses _ipc;

    @BeforeAll
    static void start() throws Exception {
        _agent = new AgentProcess(_root, 60, "device", "metadata");
        _agent.write("plugins/event-log/plugin.js", AgentProcess.EVENT_LOG_PLUGIN);
        _agent.write("plugins/keeper/plugin.js", KEEPER_PLUGIN);
        // Where the agent stores one folder per template ID, each with graph.json and
        // template.json.
        _templates = new File(_root, "storage/templates");
        _agent.start(Map.of(), "--add-opens", "java.base/java.util=ALL-UNNAMED");
        // Templates built from options take their devices from the detected ones.
        _agent.expect($line -> $line.contains("Finished detecting video devices"));
        _ipc = _agent.connect();
    }

    @AfterAll
    static void stop() {
        _agent.stop();
    }

    @Test
    @Order(1)
    void aTemplateIsBuiltFromOptionsThroughTheGraphBuilderAndUpdated() throws Exception {
        // A template folder whose graph does not load is skipped, not a reason to refuse the others.
        _agent.write("storage/templates/broken/graph.json", "{");
        // Devices are chosen by display name. The graph builder turns them into a root node, one
        // device node per name, and a metadata node.
        Map<?, ?> created = _agent.send("CREATE_LECTURE_TEMPLATE", Map.of("id", "hall", "title", "Hall", "description", "Main hall",
                "options", options("{\"Test Pattern\": {}, \"Test Tone\": {}}")), "create");
        assertEquals("Hall", created.get("title"));
        _agent.expect($line -> $line.contains("EVENT TemplateConstructionEvent") && $line.contains("Constructing template Hall"));
        _agent.expect($line -> $line.contains("EVENT TemplateCreatedEvent") && $line.contains("Hall was created"));
        assertEquals(List.of("root", "standin-device", "standin-device", "com.obmevan.metadata_plugin.MetadataPlugin"), plugins("hall"));
        // The audio device's configuration carries a PCM format of 16-bit samples.
        assertTrue(Files.readString(new File(_templates, "hall/graph.json").toPath()).contains("\\\"sampleSizeInBits\\\":16"));
        assertEquals("Hall", templateJson().get("title"));

        // Options naming only the video device rebuild the graph without the audio node. The new
        // title reaches both the reply and template.json.
        Map<?, ?> updated = _agent.send("UPDATE_LECTURE_TEMPLATE", Map.of("id", "hall", "title", "Hall North",
                "options", options("{\"Test Pattern\": {}}")), "update");
        assertEquals("Hall North", updated.get("title"));
        assertEquals(List.of("root", "standin-device", "com.obmevan.metadata_plugin.MetadataPlugin"), plugins("hall"));
        assertEquals("Hall North", templateJson().get("title"));
    }

    @Test
    @Order(2)
    void aTemplateIsRegeneratedFromItsTemplateJson() throws Exception {
        // template.json is copied with only its description changed, so regeneration has exactly
        // one difference to carry into graph.json.
        Map<String, Object> request = new HashMap<>(templateJson());
        request.put("description", "Rebuilt");
        _agent.write("storage/templates/hall/template.json", JSON.JSON.stringify(request).getOrRethrow());

        assertEquals("Rebuilt", _agent.send("REGENERATE_LECTURE_TEMPLATE", Map.of("id", "hall"), "regenerate").get("description"));
        assertTrue(Files.readString(new File(_templates, "hall/graph.json").toPath()).contains("Rebuilt"));
        // An unknown ID is answered with false rather than with an exception.
        assertEquals(false, _ipc.transmitGetResponse("REGENERATE_LECTURE_TEMPLATE", Map.of("id", "nowhere"), "none").get(60, TimeUnit.SECONDS));
    }

    @Test
    @Order(3)
    void aDeleteRemovesTheTemplateUnlessAListenerVetoesIt() throws Exception {
        // The device is given as a serialized Group holding a Metadata element with ID
        // test-pattern, in the same shape the agent stores.
        String video = "{\"@class\": \"com.obmevan.share.processor.data_provider.elements.Group\", \"elements\": [{\"@class\": "
                + "\"com.obmevan.share.processor.data_provider.elements.Metadata\", \"map\": {\"id\": \"test-pattern\"}}]}";
        String graph = "{\"nodes\": [{\"nodeID\": 0, \"connectedTo\": [1], \"config\": \"{\\\"pluginID\\\": \\\"root\\\", \\\"type\\\": \\\"OPTION\\\"}\"},"
                + " {\"nodeID\": 1, \"connectedTo\": [], \"config\": " + JSON.JSON.stringify("{\"pluginID\": \"standin-device\", \"type\": \"READ\", \"device\": " + video + "}").getOrRethrow() + "}]}";
        assertEquals("Kept", _agent.send("CREATE_LECTURE_TEMPLATE", Map.of("id", "kept", "title", "Kept", "graph", graph), "kept").get("title"));
        // The stored graph gains a metadata node that the request did not contain.
        assertEquals(List.of("root", "standin-device", "com.obmevan.metadata_plugin.MetadataPlugin"), plugins("kept"));

        assertTrue(exception(_agent.send("DELETE_LECTURE_TEMPLATE", Map.of("id", "kept"), "veto")).contains("Kept is in use"));
        // The veto leaves the template's files in place.
        assertTrue(new File(_templates, "kept/graph.json").isFile());

        assertEquals(true, _ipc.transmitGetResponse("DELETE_LECTURE_TEMPLATE", Map.of("id", "hall"), "delete").get(60, TimeUnit.SECONDS));
        // The deleted template is reported under the title that test 1 gave it.
        _agent.expect($line -> $line.contains("EVENT TemplateDeletedEvent") && $line.contains("Hall North was deleted"));
        assertFalse(new File(_templates, "hall").exists());
        // After a successful delete, the same ID is refused as no longer a valid template.
        assertTrue(exception(_agent.send("DELETE_LECTURE_TEMPLATE", Map.of("id", "hall"), "again")).contains("doesn't correspond to a valid template"));
    }

    @Test
    @Order(4)
    void aTemplateWithoutANameOrWithoutDevicesIsRefused() throws Exception {
        assertTrue(exception(_agent.send("CREATE_LECTURE_TEMPLATE", Map.of("description", "No name"), "nameless")).contains("no name was provided"));
        // The options have an encoding but no "devices" entry, so no device is specified.
        assertTrue(exception(_agent.send("CREATE_LECTURE_TEMPLATE", Map.of("title", "Empty", "options", "{\"encoding\": {\"primary\": {}}}"), "deviceless"))
                .contains("no devices have been specified"));
        // A refused template must not leave a folder behind.
        assertFalse(List.of(_templates.list()).stream().anyMatch($name -> $name.startsWith("Empty")));
    }

    @Test
    @Order(5)
    void aTemplateOptionHistoryInstanceIsDeletedByItsNameAndTimestamp() throws Exception {
        try (Connection database = DriverManager.getConnection("jdbc:sqlite:" + new File(_root, "database/cattura.sqlite"))) {
            // Two rows with the same name, told apart only by timestamp. Each row's hash is its
            // timestamp as text.
            for (long tstamp : new long[]{1797490183509L, 1797490185166L}) {
                try (PreparedStatement insert = database.prepareStatement("INSERT INTO LectureTemplateOptionHistoryInstance (instance, name, hash, tstamp) VALUES ('{}', ?, ?, ?)")) {
                    insert.setString(1, "standin-publisher");
                    insert.setString(2, String.valueOf(tstamp));
                    insert.setLong(3, tstamp);
                    insert.executeUpdate();
                }
            }
            // The request is not answered.
            _ipc.transmit("DELETE_LECTURE_TEMPLATE_HISTORY", Map.of("name", "standin-publisher", "tstamp", 1797490183509L));
            // Polls every 100 ms, for at most about 10 s, until the agent has removed a row.
            for (int i = 0; i < 100 && timestamps(database).size() > 1; i++) Thread.sleep(100);
            // Only the row whose timestamp was not named in the request survives.
            assertEquals(List.of(1797490185166L), timestamps(database));
        }
    }

    private static List<Long> timestamps(Connection $database) throws Exception {
        List<Long> timestamps = new ArrayList<>();
        // No ORDER BY, so rows come back in whatever order the database returns them. The check
        // above compares a single remaining row, so order does not matter there.
        try (ResultSet rows = $database.createStatement().executeQuery("SELECT tstamp FROM LectureTemplateOptionHistoryInstance")) {
            while (rows.next()) timestamps.add(rows.getLong(1));
        }
        return timestamps;
    }

    /** The options of a template of the given devices (by name) and one output, as the request carries them. */
    private static String options(String $devices) {
        // $devices must be JSON object text mapping device names to per-device options. One empty
        // primary encoding is always added.
        return "{\"devices\": " + $devices + ", \"encoding\": {\"primary\": {}}}";
    }

    /** The plugin of each node of a stored template's graph.json, by node ID. */
    private static List<String> plugins(String $id) throws Exception {
        // The graph is parsed, and then each node's config string is parsed again to read its
        // pluginID.
        Map<?, ?> graph = JSON.JSON.parse(Files.readString(new File(_templates, $id + "/graph.json").toPath()), Map.class).getOrRethrow();
        return ((List<Map<?, ?>>) graph.get("nodes")).stream()
                .map($node -> (String) JSON.JSON.parse((String) $node.get("config"), Map.class).getOrRethrow().get("pluginID"))
                .collect(Collectors.toList());
    }

    private static Map<String, Object> templateJson() throws Exception {
        // Always reads the "hall" template, the one tests 1 and 2 work on.
        return JSON.JSON.parse(Files.readString(new File(_templates, "hall/template.json").toPath()), Map.class).getOrRethrow();
    }

    private static String exception(Map<?, ?> $reply) {
        // String.valueOf turns a missing entry into the text "null", so a reply without an
        // exception fails the contains check instead of throwing.
        return String.valueOf($reply.get("exception"));
    }
}
