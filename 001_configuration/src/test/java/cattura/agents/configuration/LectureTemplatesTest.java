package cattura.agents.configuration;

import cattura.utils.ipc.impl.IPCWithResponses;
import cattura.utils.ipc.impl.SocketsIPC;
import cattura.utils.parsing.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
 * C5, C6: the agent started in its own JVM from a root holding its classes, the media processing
 * agent's jar and the stand-in device and metadata plugins, driven over IPC. One JavaScript
 * configurator plugin logs each event it is given; another vetoes deleting the template "Kept".
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LectureTemplatesTest {
    private static final String EVENT_LOG_PLUGIN = "plugin.info({id: 'event-log'});\n"
            + "plugin.onEvent(function (event) {\n"
            + "  plugin.info().getLogger().info('EVENT ' + event.getClass().getSimpleName() + ' ' + event.getData());\n"
            + "});\n";
    private static final String KEEPER_PLUGIN = "plugin.info({id: 'keeper'});\n"
            + "plugin.onEvent('DeleteLectureTemplateRequestEvent', function (event) {\n"
            + "  if (event.getTemplate().getTitle() == 'Kept') event.veto('Kept is in use');\n"
            + "});\n";

    @TempDir
    static File _root;

    private static File _templates;
    private static Process _agent;
    private static IPCWithResponses _ipc;
    private static final BlockingQueue<String> _output = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception {
        copy(new File("target/classes").toPath(), new File(_root, "classes").toPath());
        for (String plugin : List.of("device", "metadata")) {
            copy(new File("../stubs/plugins/" + plugin + "/target/plugin").toPath(), new File(_root, "plugins/processor").toPath());
        }
        File mediaProcessingAgent = new File("../002_processing/target/media-processing-agent.jar").getCanonicalFile();
        assertTrue(mediaProcessingAgent.isFile(), "002_processing is packaged (mvn verify)");
        Files.createSymbolicLink(new File(_root, mediaProcessingAgent.getName()).toPath(), mediaProcessingAgent.toPath());
        write(new File(_root, "plugins/event-log/plugin.js"), EVENT_LOG_PLUGIN);
        write(new File(_root, "plugins/keeper/plugin.js"), KEEPER_PLUGIN);
        _templates = new File(_root, "storage/templates");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        write(new File(_root, "conf/system_settings.json"), "{\"ipc-port\": " + port + "}");

        _agent = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "--add-opens", "java.base/java.util=ALL-UNNAMED", "-Dcattura.ip-web-services=http://127.0.0.1:9/",
                "-cp", new File(_root, "classes") + File.pathSeparator + System.getProperty("java.class.path"),
                Main.class.getName()).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(_agent.getInputStream(), StandardCharsets.UTF_8))) {
                lines.lines().forEach(_output::add);
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // Templates built from options take their devices from the detected ones.
        expect($line -> $line.contains("Finished detecting video devices"));
        _ipc = new IPCWithResponses(SocketsIPC.createClient(new Socket(InetAddress.getLoopbackAddress(), port), ($type, $body, $id) -> {}));
    }

    @AfterAll
    static void stop() {
        _agent.descendants().forEach(ProcessHandle::destroyForcibly);
        _agent.destroyForcibly();
    }

    @Test
    @Order(1)
    void aTemplateIsBuiltFromOptionsThroughTheGraphBuilderAndUpdated() throws Exception {
        Map<?, ?> created = send("CREATE_LECTURE_TEMPLATE", Map.of("id", "hall", "title", "Hall", "description", "Main hall",
                "options", options("{\"Test Pattern\": {}, \"Test Tone\": {}}")), "create");
        assertEquals("Hall", created.get("title"));
        expect($line -> $line.contains("EVENT TemplateConstructionEvent") && $line.contains("Constructing template Hall"));
        expect($line -> $line.contains("EVENT TemplateCreatedEvent") && $line.contains("Hall was created"));
        assertEquals(List.of("root", "standin-device", "standin-device", "com.obmevan.metadata_plugin.MetadataPlugin"), plugins("hall"));
        assertEquals("Hall", templateJson().get("title"));

        Map<?, ?> updated = send("UPDATE_LECTURE_TEMPLATE", Map.of("id", "hall", "title", "Hall North",
                "options", options("{\"Test Pattern\": {}}")), "update");
        assertEquals("Hall North", updated.get("title"));
        assertEquals(List.of("root", "standin-device", "com.obmevan.metadata_plugin.MetadataPlugin"), plugins("hall"));
        assertEquals("Hall North", templateJson().get("title"));
    }

    @Test
    @Order(2)
    void aTemplateIsRegeneratedFromItsTemplateJson() throws Exception {
        Map<String, Object> request = new HashMap<>(templateJson());
        request.put("description", "Rebuilt");
        write(new File(_templates, "hall/template.json"), JSON.JSON.stringify(request).getOrRethrow());

        assertEquals("Rebuilt", send("REGENERATE_LECTURE_TEMPLATE", Map.of("id", "hall"), "regenerate").get("description"));
        assertTrue(Files.readString(new File(_templates, "hall/graph.json").toPath()).contains("Rebuilt"));
        assertEquals(false, _ipc.transmitGetResponse("REGENERATE_LECTURE_TEMPLATE", Map.of("id", "nowhere"), "none").get(60, TimeUnit.SECONDS));
    }

    @Test
    @Order(3)
    void aDeleteRemovesTheTemplateUnlessAListenerVetoesIt() throws Exception {
        String video = "{\"@class\": \"com.obmevan.share.processor.data_provider.elements.Group\", \"elements\": [{\"@class\": "
                + "\"com.obmevan.share.processor.data_provider.elements.Metadata\", \"map\": {\"id\": \"test-pattern\"}}]}";
        String graph = "{\"nodes\": [{\"nodeID\": 0, \"connectedTo\": [1], \"config\": \"{\\\"pluginID\\\": \\\"root\\\", \\\"type\\\": \\\"OPTION\\\"}\"},"
                + " {\"nodeID\": 1, \"connectedTo\": [], \"config\": " + JSON.JSON.stringify("{\"pluginID\": \"standin-device\", \"type\": \"READ\", \"device\": " + video + "}").getOrRethrow() + "}]}";
        assertEquals("Kept", send("CREATE_LECTURE_TEMPLATE", Map.of("id", "kept", "title", "Kept", "graph", graph), "kept").get("title"));
        assertEquals(List.of("root", "standin-device", "com.obmevan.metadata_plugin.MetadataPlugin"), plugins("kept"));

        assertTrue(exception(send("DELETE_LECTURE_TEMPLATE", Map.of("id", "kept"), "veto")).contains("Kept is in use"));
        assertTrue(new File(_templates, "kept/graph.json").isFile());

        assertEquals(true, _ipc.transmitGetResponse("DELETE_LECTURE_TEMPLATE", Map.of("id", "hall"), "delete").get(60, TimeUnit.SECONDS));
        expect($line -> $line.contains("EVENT TemplateDeletedEvent") && $line.contains("Hall North was deleted"));
        assertFalse(new File(_templates, "hall").exists());
        assertTrue(exception(send("DELETE_LECTURE_TEMPLATE", Map.of("id", "hall"), "again")).contains("doesn't correspond to a valid template"));
    }

    @Test
    @Order(4)
    void aTemplateWithoutANameOrWithoutDevicesIsRefused() throws Exception {
        assertTrue(exception(send("CREATE_LECTURE_TEMPLATE", Map.of("description", "No name"), "nameless")).contains("no name was provided"));
        assertTrue(exception(send("CREATE_LECTURE_TEMPLATE", Map.of("title", "Empty", "options", "{\"encoding\": {\"primary\": {}}}"), "deviceless"))
                .contains("no devices have been specified"));
        assertFalse(List.of(_templates.list()).stream().anyMatch($name -> $name.startsWith("Empty")));
    }

    @Test
    @Order(5)
    void aTemplateOptionHistoryInstanceIsDeletedByItsNameAndTimestamp() throws Exception {
        try (Connection database = DriverManager.getConnection("jdbc:sqlite:" + new File(_root, "database/cattura.sqlite"))) {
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
            for (int i = 0; i < 100 && timestamps(database).size() > 1; i++) Thread.sleep(100);
            assertEquals(List.of(1797490185166L), timestamps(database));
        }
    }

    private static List<Long> timestamps(Connection $database) throws Exception {
        List<Long> timestamps = new ArrayList<>();
        try (ResultSet rows = $database.createStatement().executeQuery("SELECT tstamp FROM LectureTemplateOptionHistoryInstance")) {
            while (rows.next()) timestamps.add(rows.getLong(1));
        }
        return timestamps;
    }

    /** The options of a template of the given devices (by name) and one output, as the request carries them. */
    private static String options(String $devices) {
        return "{\"devices\": " + $devices + ", \"encoding\": {\"primary\": {}}}";
    }

    /** The plugin of each node of a stored template's graph.json, by node ID. */
    private static List<String> plugins(String $id) throws Exception {
        Map<?, ?> graph = JSON.JSON.parse(Files.readString(new File(_templates, $id + "/graph.json").toPath()), Map.class).getOrRethrow();
        return ((List<Map<?, ?>>) graph.get("nodes")).stream()
                .map($node -> (String) JSON.JSON.parse((String) $node.get("config"), Map.class).getOrRethrow().get("pluginID"))
                .collect(Collectors.toList());
    }

    private static Map<String, Object> templateJson() throws Exception {
        return JSON.JSON.parse(Files.readString(new File(_templates, "hall/template.json").toPath()), Map.class).getOrRethrow();
    }

    private static String exception(Map<?, ?> $reply) {
        return String.valueOf($reply.get("exception"));
    }

    private static Map<?, ?> send(String $notification, Map<String, ?> $body, String $messageID) throws Exception {
        return (Map<?, ?>) _ipc.transmitGetResponse($notification, $body, $messageID).get(60, TimeUnit.SECONDS);
    }

    private static String expect(Predicate<String> $match) throws InterruptedException {
        for (String line; (line = _output.poll(60, TimeUnit.SECONDS)) != null; ) {
            if ($match.test(line)) return line;
        }
        throw new AssertionError("The agent printed nothing that matched");
    }

    private static void write(File $file, String $text) throws Exception {
        $file.getParentFile().mkdirs();
        Files.write($file.toPath(), $text.getBytes(StandardCharsets.UTF_8));
    }

    private static void copy(Path $from, Path $to) throws Exception {
        try (Stream<Path> paths = Files.walk($from)) {
            for (Path path : paths.filter($path -> !$path.toString().contains(File.separator + "temp")).collect(Collectors.toList())) {
                Path target = $to.resolve($from.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }
}
