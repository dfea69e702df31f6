/*
 * Starts the application facade inside the test JVM against a temporary root and checks the
 * start-up results and SAVE_SETTINGS over a real socket. start() picks a free port, writes it to
 * conf/system_settings.json, starts the facade with a listener that records every event, and waits
 * for the plugin scan event. It then opens an IPC client on loopback to that port. The events
 * recorded up to then are frozen in _startupEvents, while _events keeps growing for the settings
 * test. stop() closes the client, removes the facade's core and restores the root logger level
 * that saving settings changes.
 */
package cattura.agents.configuration;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.proxies.ApplicationStatusProxy;
import cattura.agents.configuration.model.proxies.MaintenanceTaskProxy;
import cattura.agents.configuration.model.vos.events.internal.ConfiguratorPluginsFoundEvent;
import cattura.agents.configuration.model.vos.events.internal.IncidentEvent;
import cattura.agents.configuration.model.vos.events.internal.SettingsUpdatedEvent;
import cattura.agents.configuration.model.vos.tasks.MediaPackagePurgeTask;
import cattura.agents.configuration.model.vos.watchers.DiskSpaceWatcher;
import cattura.utils.ipc.impl.IPCWithResponses;
import cattura.utils.ipc.impl.SocketsIPC;
import cattura.utils.parsing.JSON;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.puremvc.java.multicore.patterns.facade.Facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Start-up and SAVE_SETTINGS: starts the agent's facade as Main does, from a temporary root whose conf/ names the
 * IPC port, with no media processing agent jar beside the classes, and talks to it over loopback
 * with the project's own IPC client.
 */
class StartupAndSaveSettingsTest {
    /**
     * One folder for the whole class, holding conf, logs, the database and plugins.
     */
    @TempDir
    static File _root;

    /**
     * A CopyOnWriteArrayList, since events are added from the agent's threads while the tests
     * stream over the list.
     */
    private static final List<Object> _events = new CopyOnWriteArrayList<>();
    /**
     * Root logger level read when the class loads, before SAVE_SETTINGS changes it, and put back
     * in stop().
     */
    private static final Level ROOT_LEVEL = Logger.getLogger("").getLevel();
    private static ApplicationFacade _facade;
    private static IPCWithResponses _ipc;
    private static List<Object> _startupEvents;

    @BeforeAll
    static void start() throws Exception {
        int port;
        // Port 0 lets the system choose a free port; the socket is closed at once so the agent can
        // bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        new File(_root, "conf").mkdirs();
        Files.write(new File(_root, "conf/system_settings.json").toPath(), ("{\"ipc-port\": " + port + "}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("cattura.ip-web-services", "http://127.0.0.1:9/");

        // Removes any core left under the facade's name, so this run does not start on a core from
        // another test in the same JVM.
        Facade.removeCore(ApplicationFacade.NAME);
        // Every event the agent emits is appended to _events; plugins are searched under
        // root/plugins.
        _facade = AgentProcess.startInThisJvm(_root, _events::add, "--plugins-path", new File(_root, "plugins").getPath());
        // Plugins load off the main thread, the last step to finish.
        await(() -> _events.stream().anyMatch(ConfiguratorPluginsFoundEvent.class::isInstance));
        // Snapshot taken right after the plugin scan, so the incident check in the start-up test
        // sees only start-up events.
        _startupEvents = List.copyOf(_events);
        // The socket client's message handler does nothing; answers are taken through
        // transmitGetResponse by message ID.
        _ipc = new IPCWithResponses(SocketsIPC.createClient(new Socket(InetAddress.getLoopbackAddress(), port), ($type, $body, $id) -> {}));
    }

    @AfterAll
    static void stop() {
        _ipc.close();
        Facade.removeCore(ApplicationFacade.NAME);
        Logger.getLogger("").setLevel(ROOT_LEVEL);
    }

    /**
     * Polls up to 200 times at 100 ms, about 20 seconds, then asserts the condition, so a timeout
     * fails the test.
     */
    private static void await(BooleanSupplier $condition) throws InterruptedException {
        for (int i = 0; i < 200 && !$condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue($condition.getAsBoolean());
    }

    /**
     * Sends a notification with its message ID and waits up to 20 seconds for the answer; get
     * throws if none comes in time.
     */
    private static Map<?, ?> send(String $notification, Map<String, ?> $body, String $messageID) throws Exception {
        return (Map<?, ?>) _ipc.transmitGetResponse($notification, $body, $messageID).get(20, TimeUnit.SECONDS);
    }

    @Test
    void everyStartupStepRunsWithoutException() throws Exception {
        // No start-up step may have recorded an exception in the status proxy.
        assertEquals(List.of(), ((ApplicationStatusProxy) _facade.retrieveProxy(ApplicationStatusProxy.NAME)).getStartupExceptions());
        // Without a media processing agent jar the module launch only warns: no handler fails.
        assertFalse(_startupEvents.stream().anyMatch(IncidentEvent.class::isInstance));
        // At least one file ending in .log.0 must exist under logs.
        assertTrue(new File(_root, "logs").list(($dir, $name) -> $name.endsWith(".log.0")).length > 0);

        // Table names come from the SQLite file's metadata; containsAll lets the database hold
        // more tables than the six listed.
        Set<String> tables = new HashSet<>();
        try (Connection database = DriverManager.getConnection("jdbc:sqlite:" + new File(_root, "database/cattura.sqlite"));
             ResultSet result = database.getMetaData().getTables(null, null, "%", null)) {
            while (result.next()) tables.add(result.getString("TABLE_NAME"));
        }
        assertTrue(tables.containsAll(Set.of("TableVersion", "Store", "FileStorageEntry", "LectureTemplateOptionHistoryInstance", "MediaPackageIndexEntry", "OAuthToken")), tables.toString());

        // Both maintenance tasks must be registered: the disk space watcher and the media package
        // purge task.
        MaintenanceTaskProxy tasks = (MaintenanceTaskProxy) _facade.retrieveProxy(MaintenanceTaskProxy.NAME);
        assertTrue(tasks.get(DiskSpaceWatcher.class).isPresent());
        assertTrue(tasks.get(MediaPackagePurgeTask.class).isPresent());
    }

    @Test
    void saveSettingsOverIpcStoresAndAnswersTheUserSettings() throws Exception {
        // The answer echoes the saved loglevel, conf/public_settings.json holds it, a
        // SettingsUpdatedEvent carries exactly that one changed key, and the root logger level
        // follows.
        Map<?, ?> saved = send("SAVE_SETTINGS", Map.of("loglevel", "WARNING"), "1");
        assertEquals("WARNING", saved.get("loglevel"));
        String file = new String(Files.readAllBytes(new File(_root, "conf/public_settings.json").toPath()), StandardCharsets.UTF_8);
        assertEquals("WARNING", JSON.JSON_2.parse(file, Map.class).getOrRethrow().get("loglevel"));
        await(() -> _events.stream().anyMatch($event -> $event instanceof SettingsUpdatedEvent
                && ((SettingsUpdatedEvent) $event).getSettings().equals(Map.of("loglevel", "WARNING"))));
        // Awaited rather than asserted, since the level may be applied after the answer arrives.
        await(() -> Level.WARNING.equals(Logger.getLogger("").getLevel()));
        // No handler failed while the settings were saved.
        assertFalse(_events.stream().anyMatch(IncidentEvent.class::isInstance));

        // An empty body changes nothing and answers the same settings.
        assertEquals(saved, send("SAVE_SETTINGS", Map.of(), "2"));
        // A failed request is answered under its own message ID too.
        assertTrue(send("DELETE_LECTURE_TEMPLATE", Map.of(), "3").containsKey("exception"));
    }
}
