package cattura.agents.configuration;

import cattura.utils.ipc.impl.IPCWithResponses;
import cattura.utils.ipc.impl.SocketsIPC;
import cattura.utils.parsing.JSON;

import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;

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
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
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
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * C7-C9: the agent started in its own JVM from a root holding its classes, the media processing
 * agent's jar and the stand-in device, metadata and publisher plugins, driven over IPC. A
 * JavaScript configurator plugin logs each event it is given, so the events show in the output.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CaptureAndDevicesTest {
    private static final String EVENT_LOG_PLUGIN = "plugin.info({id: 'event-log'});\n"
            + "plugin.onEvent(function (event) {\n"
            + "  plugin.info().getLogger().info('EVENT ' + event.getClass().getSimpleName() + ' ' + event.getData());\n"
            + "});\n";

    @TempDir
    static File _root;

    private static Process _agent;
    private static IPCWithResponses _ipc;
    private static final BlockingQueue<String> _output = new LinkedBlockingQueue<>();
    private static final List<String> _lines = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        copy(new File("target/classes").toPath(), new File(_root, "classes").toPath());
        for (String plugin : List.of("device", "metadata", "publisher")) {
            copy(new File("../stubs/plugins/" + plugin + "/target/plugin").toPath(), new File(_root, "plugins/processor").toPath());
        }
        File mediaProcessingAgent = new File("../002_processing/target/media-processing-agent.jar").getCanonicalFile();
        assertTrue(mediaProcessingAgent.isFile(), "002_processing is packaged (mvn verify)");
        Files.createSymbolicLink(new File(_root, mediaProcessingAgent.getName()).toPath(), mediaProcessingAgent.toPath());
        new File(_root, "plugins/event-log").mkdirs();
        Files.write(new File(_root, "plugins/event-log/plugin.js").toPath(), EVENT_LOG_PLUGIN.getBytes(StandardCharsets.UTF_8));
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        new File(_root, "conf").mkdirs();
        Files.write(new File(_root, "conf/system_settings.json").toPath(), ("{\"ipc-port\": " + port + "}").getBytes(StandardCharsets.UTF_8));

        _agent = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "--add-opens", "java.base/java.util=ALL-UNNAMED", "-Dcattura.ip-web-services=http://127.0.0.1:9/",
                "-cp", new File(_root, "classes") + File.pathSeparator + System.getProperty("java.class.path"),
                Main.class.getName()).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(_agent.getInputStream(), StandardCharsets.UTF_8))) {
                lines.lines().peek(_lines::add).forEach(_output::add);
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        expect($line -> $line.contains("Finished detecting audio devices"));
        _ipc = new IPCWithResponses(SocketsIPC.createClient(new Socket(InetAddress.getLoopbackAddress(), port), ($type, $body, $id) -> {}));
    }

    @AfterAll
    static void stop() {
        _agent.descendants().forEach(ProcessHandle::destroyForcibly);
        _agent.destroyForcibly();
    }

    @Test
    @Order(1)
    void devicesAreDetectedAgainAndTheirVolumeFollowsTheSettings() throws Exception {
        send("DETECT_DEVICES", Map.of("type", "AUDIO"));
        expect($line -> $line.contains("EVENT DetectionBeginEvent"));
        expect($line -> $line.contains("EVENT AudioDevicesDetectedEvent") && $line.contains("isFinishedDetecting=true")
                && $line.contains("name=test-tone") && !$line.contains("test-pattern"));

        // The setting goes to the device through the plugin's setVolume, so the plugin reports it.
        send("SAVE_SETTINGS", Map.of("test-tone-volume", 35), "volume");
        expect($line -> $line.contains("Correcting volume of audio device test-tone to 35"));
        send("DETECT_DEVICES", Map.of());
        expect($line -> $line.contains("EVENT AudioDevicesDetectedEvent") && $line.contains("isFinishedDetecting=true") && $line.contains("volume=35"));
        expect($line -> $line.contains("EVENT VideoDevicesDetectedEvent") && $line.contains("isFinishedDetecting=true") && $line.contains("name=test-pattern"));
        // The plugin's getRedetectionProgress is polled.
        assertTrue(_lines.stream().anyMatch($line -> $line.contains("EVENT DetectionProgressEvent")));
    }

    @Test
    @Order(2)
    void aTemplateTestCapturesUnderTheTemporaryPathWithoutPublishers() throws Exception {
        createTemplate("Publishing Hall", true);
        send("TEST_LECTURE_TEMPLATE", Map.of("templateID", "Publishing Hall"));
        expect($line -> $line.contains("EVENT TemplateTestResultsEvent"));
        File sessions = new File(_root, "storage/temp_capture_sessions");
        try (Stream<Path> files = Files.walk(sessions.toPath())) {
            List<Path> graphs = files.filter($path -> $path.endsWith("graph.json")).collect(Collectors.toList());
            assertEquals(1, graphs.size());
            String graph = new String(Files.readAllBytes(graphs.get(0)), StandardCharsets.UTF_8);
            assertTrue(graph.contains("standin-device") && !graph.contains("standin-publisher"), graph);
        }
    }

    @Test
    @Order(3)
    void aCaptureIsPausedResumedAndStoppedIntoAnIndexedMediaPackage() throws Exception {
        createTemplate("Lecture Hall", false);
        Map<?, ?> session = send("REQUEST_START_CAPTURE", Map.of("templateID", "Lecture Hall", "title", "Physics"), "start");
        File root = new File((String) session.get("root"));
        assertTrue(root.getName().endsWith("-Physics") && root.getPath().startsWith(new File(_root, "storage/capture_sessions").getPath()), root.getPath());
        expect($line -> $line.contains("EVENT CaptureStartEvent"));
        Thread.sleep(1000);
        send("REQUEST_PAUSE_CAPTURE", Map.of());
        expect($line -> $line.contains("standin-device/1 is now PAUSED"));
        send("REQUEST_RESUME_CAPTURE", Map.of());
        expect($line -> $line.contains("standin-device/1 is now RUNNING"));
        send("REQUEST_STOP_CAPTURE", Map.of());
        expect($line -> $line.contains("EVENT CaptureDoneEvent"));
        assertTrue(_lines.stream().anyMatch($line -> $line.contains("EVENT CaptureStatusEvent")));

        assertTrue(Files.readAllLines(new File(root, "standin-device/1/capture.csv").toPath()).size() > 2);
        assertTrue(Files.readAllLines(new File(root, "standin-device/2/capture.csv").toPath()).size() > 2);
        assertTrue(internalMetadata(root).containsKey("durationMillis"));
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
        Map<?, ?> session = send("REQUEST_START_CAPTURE", Map.of("templateID", "Lecture Hall", "title", "Timed", "duration", 2000), "timed");
        expect($line -> $line.contains("EVENT CaptureDoneEvent"));
        assertTrue(((Number) internalMetadata(new File((String) session.get("root"))).get("durationMillis")).longValue() < 10000);
    }

    @Test
    @Order(5)
    void aCaptureWithAnUnknownTemplateIsRefused() throws Exception {
        Map<?, ?> reply = send("REQUEST_START_CAPTURE", Map.of("templateID", "no-such-template"), "unknown");
        assertTrue(String.valueOf(reply.get("exception")).contains("Template [no-such-template] is an invalid template"), reply.toString());
    }

    /** A template of a video and an audio device, each configured with the Group its options offer, optionally feeding a publisher. */
    private static void createTemplate(String $title, boolean $publishing) throws Exception {
        Group video = Group.of(new Metadata("id", "test-pattern"), new VideoFrame().setSourceID("test-pattern"));
        Group audio = Group.of(new Metadata("id", "test-tone"));
        List<Map<String, Object>> nodes = List.of(
                node(0, List.of(1, 2), Map.of("pluginID", "root", "type", "OPTION")),
                node(1, $publishing ? List.of(3) : List.of(), Map.of("pluginID", "standin-device", "type", "READ", "device", element(video), "fps", 20)),
                node(2, List.of(), Map.of("pluginID", "standin-device", "type", "READ", "device", element(audio), "fps", 20)),
                node(3, List.of(), Map.of("pluginID", "standin-publisher", "type", "INTEGRATION", "destination", _root.getPath(), "username", "me")));
        String graph = JSON.JSON.stringify(Map.of("nodes", $publishing ? nodes : nodes.subList(0, 3))).getOrRethrow();
        Map<?, ?> template = send("CREATE_LECTURE_TEMPLATE", Map.of("title", $title, "graph", graph), $title);
        assertEquals($title, template.get("title"), template.toString());
    }

    private static Map<String, Object> node(int $id, List<Integer> $children, Map<String, Object> $config) {
        return Map.of("nodeID", $id, "connectedTo", $children, "config", JSON.JSON.stringify($config).getOrRethrow());
    }

    private static Map<?, ?> element(Group $group) {
        return JSON.JSON.parse($group.to("").getContent(), Map.class).getOrRethrow();
    }

    /** The capture's internal metadata as its metadata node wrote it. */
    private static Map<?, ?> internalMetadata(File $root) throws Exception {
        try (Stream<Path> files = Files.walk($root.toPath())) {
            for (Path output : files.filter($path -> $path.endsWith("output.json")).collect(Collectors.toList())) {
                Map<?, ?> internal = (Map<?, ?>) JSON.JSON.parse(new String(Files.readAllBytes(output), StandardCharsets.UTF_8), Map.class).getOrRethrow().get("internal");
                if (internal != null) return (Map<?, ?>) internal.get("map");
            }
        }
        throw new AssertionError("No internal metadata under " + $root);
    }

    private static Map<?, ?> send(String $notification, Map<String, ?> $body, String $messageID) throws Exception {
        return (Map<?, ?>) _ipc.transmitGetResponse($notification, $body, $messageID).get(60, TimeUnit.SECONDS);
    }

    /** For the requests that are not answered. */
    private static void send(String $notification, Map<String, ?> $body) {
        _ipc.transmit($notification, $body);
    }

    private static String expect(Predicate<String> $match) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        for (String line; (line = _output.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if ($match.test(line)) return line;
        }
        throw new AssertionError("The agent printed nothing that matched");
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
