/*
 * Starts a loopback HTTP server that answers /ip with a fixed JSON address and points the agent's
 * IP lookup at it. Then it builds six media packages under sessions/ and starts the agent
 * in-process on a free IPC port with its capture and archive paths, and connects an
 * IPCWithResponses client. Tests send notifications with send or reply and check the replies, the
 * files under sessions/ and archive/, the SQLite index table, and the events gathered in a list.
 * All tests share one agent and one set of packages, so what one test changes stays for the
 * others. next scans the whole list, so events recorded before the call also match.
 */
package cattura.agents.configuration;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.MediaPackageEvent;
import cattura.agents.configuration.model.vos.events.internal.NetworkStatusEvent;
import cattura.agents.configuration.model.vos.events.internal.StorageStatusEvent;
import cattura.agents.configuration.model.vos.events.media_package.MediaPackageDeletedEvent;
import cattura.utils.ipc.impl.IPCWithResponses;
import cattura.utils.ipc.impl.SocketsIPC;
import cattura.utils.parsing.JSON;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.Monologue;
import com.obmevan.share.processor.data_provider.elements.TableOfContents;
import com.obmevan.share.processor.data_provider.elements.Timestamp;
import com.obmevan.share.processor.data_provider.elements.Transcript;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Media packages, segments, transcripts and the purge: the agent started as Main does, over media packages laid out as a capture leaves them
 * (graph.json, each node's output.json), with its capture and archive paths set, driven over its
 * IPC port. The network watcher asks a loopback service for the public IP.
 */
class MediaPackagesTest {
    /**
     * Static, so the packages and the database live in one directory for the whole class.
     */
    @TempDir
    static File _root;

    private static File _sessions;
    private static File _archive;
    private static HttpServer _ipService;
    private static IPCWithResponses _ipc;
    /**
     * The agent's callback appends while next iterates; iterating over a snapshot avoids
     * ConcurrentModificationException.
     */
    private static final List<Event> _events = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free loopback port, which the property below then names.
        _ipService = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _ipService.createContext("/ip", $exchange -> {
            // Every request gets the same body, with its exact length sent as the content length.
            byte[] reply = "{\"ip\": \"127.0.0.1\"}".getBytes(StandardCharsets.UTF_8);
            $exchange.sendResponseHeaders(200, reply.length);
            $exchange.getResponseBody().write(reply);
            $exchange.close();
        });
        _ipService.start();
        // Set before startInThisJvm, so the network watcher's reply later in the test must be this
        // address.
        System.setProperty("cattura.ip-web-services", "http://127.0.0.1:" + _ipService.getAddress().getPort() + "/ip");

        _sessions = new File(_root, "sessions");
        _archive = new File(_root, "archive");
        long now = System.currentTimeMillis();
        // Five packages are created now and one 20 days earlier; with a 5-day retention, only
        // "ancient" is old enough to be purged (20 > 5, the others are 0 days old).
        for (String id : List.of("algebra", "biology", "chemistry", "drama", "history")) pack(id, now);
        pack("ancient", now - TimeUnit.DAYS.toMillis(20));
        int port;
        // Binds port 0 to learn a free port, then closes it so the agent can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        new File(_root, "conf").mkdirs();

        AgentProcess.startInThisJvm(_root, $event -> _events.add((Event) $event), "--ipc-port", String.valueOf(port),
                "--plugin-load-paths", new File(_root, "plugins").getPath(),
                "--capture-session-path", _sessions.getPath(),
                "--archived-capture-session-path", _archive.getPath());
        // The handler ignores messages that are not replies; replies reach the futures of
        // transmitGetResponse.
        _ipc = new IPCWithResponses(SocketsIPC.createClient(new Socket(InetAddress.getLoopbackAddress(), port), ($type, $body, $id) -> {}));
    }

    @AfterAll
    static void stop() {
        _ipService.stop(0);
    }

    @Test
    void updateWritesTheTitleAndTagsIntoThePackageAndAnswersWithIt() throws Exception {
        // Tags travel as a JSON string inside the body. The second update replaces the first, so
        // the reply shows the new title and a tag list that is replaced, not merged.
        send("UPDATE_MEDIA_PACKAGE", Map.of("id", "algebra", "title", "Algebra I", "tags", "[\"math\"]"));
        Map<?, ?> reply = reply("UPDATE_MEDIA_PACKAGE", Map.of("id", "algebra", "title", "Algebra II", "tags", "[\"math\", \"week 2\"]"));

        assertEquals("Algebra II", reply.get("title"));
        // The tags sit at outputs.tags.element.map.tags in the reply.
        Map<?, ?> tags = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) reply.get("outputs")).get("tags")).get("element");
        assertEquals(List.of("math", "week 2"), ((Map<?, ?>) tags.get("map")).get("tags"));
        // The title must also be written into the metadata node's output.json on disk.
        Map<?, ?> metadata = (Map<?, ?>) read(new File(_sessions, "algebra/standin-metadata/2/output.json")).get("internal");
        assertEquals("Algebra II", ((Map<?, ?>) metadata.get("map")).get("title"));

        // An unknown id is answered with a map holding "exception" rather than a failed future.
        assertTrue(reply("UPDATE_MEDIA_PACKAGE", Map.of("id", "missing", "title", "X")).containsKey("exception"));
    }

    @Test
    void packagesAreArchivedUnderTheArchivePathOrDeletedWithTheirIndexRow() throws Exception {
        // Without a delete mode the package is archived. In the batch, drama is kept through
        // keepIds and missing does not count, so only chemistry is removed and the count is 1.
        assertEquals(true, send("DELETE_MEDIA_PACKAGE", Map.of("id", "biology")));
        assertEquals(1, send("DELETE_MEDIA_PACKAGES", Map.of("ids", "[\"chemistry\", \"drama\", \"missing\"]", "keepIds", "[\"drama\"]")));
        // "full" removes the package outright; for an id that does not exist, the reply is false.
        assertEquals(true, send("DELETE_MEDIA_PACKAGE", Map.of("id", "drama", "delete", "full")));
        assertEquals(false, send("DELETE_MEDIA_PACKAGE", Map.of("id", "missing", "delete", "full")));

        for (String id : List.of("biology", "chemistry")) {
            assertTrue(new File(_archive, id + "/graph.json").isFile(), id);
            assertFalse(new File(_sessions, id).exists(), id);
        }
        assertFalse(new File(_sessions, "drama").exists());
        // Only a full delete is awaited as an event; the predicate already checks the type.
        assertTrue(next(deleted("drama")) instanceof MediaPackageDeletedEvent);
        Set<String> indexed = indexed();
        // The index table must still list algebra and none of the three removed packages.
        assertTrue(indexed.contains("algebra") && !indexed.contains("biology") && !indexed.contains("chemistry") && !indexed.contains("drama"), indexed.toString());
    }

    @Test
    void segmentsAreEditedAndTheirScreenshotsCopiedIntoThePackage() throws Exception {
        File screenshot = new File(_root, "storage/files/slide.png");
        screenshot.getParentFile().mkdirs();
        Files.write(screenshot.toPath(), new byte[]{1, 2, 3});
        // Timestamp 60 selects the existing "Sets" entry; the final title list shows it replaced
        // by one at 65 seconds with a screenshot.
        send("UPDATE_VIDEO_SEGMENT", Map.of("id", "algebra", "timestamp", 60, "entry",
                entry("Sets", 65).setScreenshot(new Asset("image/png", screenshot)).to("").getContent()));
        // Removes the camera entry at 0 seconds, "Start", from the list.
        send("DELETE_VIDEO_SEGMENT", Map.of("id", "algebra", "sourceId", "camera", "timestamp", 0));
        // A screenshot that can't be copied leaves the entry as it was given.
        Map<?, ?> reply = reply("UPDATE_VIDEO_SEGMENT", Map.of("id", "algebra", "entry",
                entry("Proofs", 90).setScreenshot(new Asset("image/png", new File(_root, "gone.png"))).to("").getContent()));

        assertEquals("algebra", reply.get("id"));
        // The screenshot is copied under attached_screenshots with its name kept, and the entry's
        // path is rewritten to the copy.
        File attached = new File(_sessions, "algebra/attached_screenshots/slide.png");
        assertTrue(attached.isFile());
        // The entry list must read "Sets" then "Proofs": the update without a timestamp added
        // "Proofs" as a new entry.
        List<Map<?, ?>> entries = (List<Map<?, ?>>) read(new File(_sessions, "algebra/toc_camera.json")).get("entries");
        assertEquals(List.of("Sets", "Proofs"), entries.stream().map($entry -> $entry.get("title")).collect(Collectors.toList()));
        assertEquals(attached.getPath(), ((Map<?, ?>) entries.get(0).get("screenshot")).get("path"));

        // Another screenshot of the same name gets a file of its own; the first one is kept.
        File other = new File(_root, "elsewhere/slide.png");
        other.getParentFile().mkdirs();
        Files.write(other.toPath(), new byte[]{4, 5, 6});
        send("UPDATE_VIDEO_SEGMENT", Map.of("id", "algebra", "timestamp", 120, "entry",
                entry("Maps", 125).setScreenshot(new Asset("image/png", other)).to("").getContent()));
        // The first byte is still 1, so the first copy was not overwritten, and the second got a
        // "1_" prefix.
        assertEquals(1, Files.readAllBytes(attached.toPath())[0]);
        assertTrue(new File(_sessions, "algebra/attached_screenshots/1_slide.png").isFile());
    }

    @Test
    void transcriptHighlightsAndSpeakersAreSavedAndTheTranscriptCleared() throws Exception {
        // A highlight is a list of word positions; the reply turns the first and last into
        // startWordIndex 2 and endWordIndex 5. Only those two keys are compared.
        List<List<Map<String, Integer>>> highlights = List.of(List.of(Map.of("wordIndex", 2), Map.of("wordIndex", 5)));
        assertEquals(List.of(Map.of("startWordIndex", 2, "endWordIndex", 5)), ((List<Map<?, ?>>) reply("UPDATE_TRANSCRIPT_HIGHLIGHTS",
                Map.of("id", "history", "highlights", highlights)).get("highlights")).stream()
                .map($highlight -> Map.of("startWordIndex", $highlight.get("startWordIndex"), "endWordIndex", $highlight.get("endWordIndex")))
                .collect(Collectors.toList()));
        // Both "Speaker 1" monologues, the first and third, are renamed, while "Speaker 2" is left
        // alone.
        send("RENAME_TRANSCRIPT_SPEAKER", Map.of("id", "history", "oldSpeakerName", "Speaker 1", "newSpeakerName", "Dr. Jones"));

        File transcript = new File(_sessions, "history/standin-device/1/transcript.json");
        List<Map<?, ?>> monologues = (List<Map<?, ?>>) read(transcript).get("monologues");
        assertEquals(List.of("Dr. Jones", "Speaker 2", "Dr. Jones"), monologues.stream().map($monologue -> $monologue.get("speakerName")).collect(Collectors.toList()));
        assertEquals(1, ((List<?>) read(transcript).get("highlights")).size());

        // Clearing must delete transcript.json and drop the transcription key from the device's
        // output.json.
        send("CLEAR_TRANSCRIPT", Map.of("id", "history"));
        assertFalse(transcript.exists());
        assertFalse(read(new File(_sessions, "history/standin-device/1/output.json")).containsKey("transcription"));
    }

    @Test
    void savedRetentionPurgesOlderPackagesAndTheWatchersReportStorageAndNetwork() throws Exception {
        // Turning the purge on with 5 days must delete "ancient" but keep the fresh "history"
        // package.
        send("SAVE_SETTINGS", Map.of("retention-purge", true, "retention-days", 5));
        next(deleted("ancient"));
        assertFalse(new File(_sessions, "ancient").exists());
        assertTrue(new File(_sessions, "history").exists());

        // The storage and network watchers report on their own; the network event's global IP
        // comes from the /ip server.
        StorageStatusEvent storage = (StorageStatusEvent) next(StorageStatusEvent.class::isInstance);
        assertTrue(storage.getTotalSpace() > 0 && storage.getUsableSpace() > 0);
        NetworkStatusEvent network = (NetworkStatusEvent) next(NetworkStatusEvent.class::isInstance);
        assertTrue(network.isHasInternet());
        assertEquals("127.0.0.1", network.getGlobalIp());
    }

    /** A finished capture of one device and a metadata node, with a table of contents and a transcript. */
    private static void pack(String $id, long $created) throws Exception {
        // The graph's root node 0 connects to a device node 1 and a metadata node 2, each with its
        // own working directory.
        File root = new File(_sessions, $id);
        File device = new File(root, "standin-device/1");
        File metadata = new File(root, "standin-metadata/2");
        device.mkdirs();
        metadata.mkdirs();
        write(new File(root, "graph.json"), Map.of("nodes", List.of(
                node(0, root, List.of(1, 2), "root", "OPTION"),
                node(1, device, List.of(), "standin-device", "READ"),
                node(2, metadata, List.of(), "standin-metadata", "METADATA"))));
        // The metadata element carries the package id as its title and the creation time that the
        // retention purge reads.
        Metadata internal = new Metadata("title", $id).put("creationDate", $created);
        internal.setID("internal");
        write(new File(metadata, "output.json"), Map.of("internal", map(internal)));

        Transcript transcript = new Transcript();
        transcript.setMonologues(List.of(new Monologue("Speaker 1", new ArrayList<>()), new Monologue("Speaker 2", new ArrayList<>()),
                new Monologue("Speaker 1", new ArrayList<>())));
        File transcriptFile = new File(device, "transcript.json");
        Files.write(transcriptFile.toPath(), transcript.to("").getContent().getBytes(StandardCharsets.UTF_8));
        TableOfContents segments = new TableOfContents().add(entry("Start", 0)).add(entry("Sets", 60));
        Map<String, Object> outputs = new LinkedHashMap<>();
        // The device output holds a camera table of contents with entries at 0 and 60 seconds,
        // plus an asset pointing at transcript.json; LinkedHashMap keeps this key order in the
        // file.
        outputs.put("segments@camera", map(segments));
        outputs.put("transcription", map(new Asset("application/json", transcriptFile)));
        write(new File(device, "output.json"), outputs);
    }

    private static Map<String, Object> node(int $id, File $workingDir, List<Integer> $children, String $pluginID, String $type) {
        // config is itself a JSON string, so it ends up as a quoted string within graph.json.
        return Map.of("nodeID", $id, "workingDir", $workingDir.getPath(), "connectedTo", $children,
                "config", JSON.JSON.stringify(Map.of("pluginID", $pluginID, "type", $type)).getOrRethrow());
    }

    private static TableOfContents.Entry entry(String $title, long $seconds) {
        // Every entry is tied to the "camera" source, with its timestamp in seconds.
        return new TableOfContents.Entry().setSourceID("camera").setTitle($title).setTimestamp(new Timestamp($seconds, TimeUnit.SECONDS));
    }

    private static Map<?, ?> map(Element $element) {
        // Serializes the element and parses it back into a Map so that it nests as a JSON object
        // rather than as a string.
        return JSON.JSON.parse($element.to("").getContent(), Map.class).getOrRethrow();
    }

    private static void write(File $file, Map<String, ?> $json) throws Exception {
        Files.write($file.toPath(), ((String) JSON.JSON.stringify($json).getOrRethrow()).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<?, ?> read(File $file) throws Exception {
        return JSON.JSON.parse(new String(Files.readAllBytes($file.toPath()), StandardCharsets.UTF_8), Map.class).getOrRethrow();
    }

    private static File database() {
        // The agent's SQLite database under the temporary root, which indexed queries directly.
        return new File(_root, "database/cattura.sqlite");
    }

    private static Set<String> indexed() throws Exception {
        Set<String> ids = new HashSet<>();
        // Opens a JDBC connection and collects every mediaPackageID in the index table.
        try (Connection database = DriverManager.getConnection("jdbc:sqlite:" + database());
             ResultSet rows = database.createStatement().executeQuery("SELECT mediaPackageID FROM MediaPackageIndexEntry")) {
            while (rows.next()) ids.add(rows.getString(1));
        }
        return ids;
    }

    private static Object send(String $notification, Map<String, ?> $body) throws Exception {
        // Waits up to 20 s for the agent's reply.
        return _ipc.transmitGetResponse($notification, $body).get(20, TimeUnit.SECONDS);
    }

    private static Map<?, ?> reply(String $notification, Map<String, ?> $body) throws Exception {
        // Throws ClassCastException if the reply is not a map.
        return (Map<?, ?>) send($notification, $body);
    }

    private static Predicate<Event> deleted(String $id) {
        // Matches only deletion events for the given package id.
        return $event -> $event instanceof MediaPackageDeletedEvent && $id.equals(((MediaPackageEvent) $event).getMediaPackageID());
    }

    /** The first event that matches, waiting for it. */
    private static Event next(Predicate<Event> $match) throws InterruptedException {
        // Up to 400 rounds of 100 ms, about 40 s. Each round scans the whole list from the start
        // and removes nothing, so an event can match again in a later call.
        for (int i = 0; i < 400; i++, Thread.sleep(100)) {
            for (Event event : _events) {
                if ($match.test(event)) return event;
            }
        }
        throw new AssertionError("No event matched");
    }
}
