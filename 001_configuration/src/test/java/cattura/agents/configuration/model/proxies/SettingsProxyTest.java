package cattura.agents.configuration.model.proxies;

import cattura.agents.configuration.controller.commands.configuration.UpdateSettingsCommand;
import cattura.agents.configuration.controller.commands.initialization.LoadSettingsCommand;
import cattura.agents.configuration.controller.commands.notification.EmitEventCommand;
import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.proxies.events.EventMonitoringProxy;
import cattura.agents.configuration.model.vos.Request;
import cattura.agents.configuration.model.vos.events.internal.SettingsUpdatedEvent;
import cattura.utils.parsing.JSON;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.puremvc.java.multicore.patterns.facade.Facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Checks how LOAD_SETTINGS merges settings and how SAVE_SETTINGS writes the user file and reports
 * changes, on a fresh facade core for each test. setUp() registers the event monitoring, settings
 * and environment proxies and the three commands, and puts every SettingsUpdatedEvent in a queue.
 * Tests poll that queue with a timeout, so a missing event shows up as null. tearDown() removes
 * the core, so the next test's getInstance builds a new one.
 */
class SettingsProxyTest {

    /**
     * A fresh folder for each test, holding the settings files.
     */
    @TempDir
    File _dir;

    private ApplicationFacade _facade;
    /**
     * Filled by the listener added in setUp; a blocking queue lets a test wait for an event with
     * poll and a timeout.
     */
    private final BlockingQueue<SettingsUpdatedEvent> _events = new LinkedBlockingQueue<>();

    @BeforeEach
    void setUp() {
        // The parts LOAD_SETTINGS and SAVE_SETTINGS use, joined as PrepareModelCommand and
        // PrepareControllerCommand join them.
        _facade = ApplicationFacade.getInstance(ApplicationFacade.NAME);
        EventMonitoringProxy events = new EventMonitoringProxy();
        _facade.registerProxy(events);
        _facade.registerProxy(new SettingsProxy());
        _facade.registerProxy(new EnvironmentProxy());
        _facade.registerCommand("EMIT_EVENT", new EmitEventCommand());
        _facade.registerCommand("LOAD_SETTINGS", new LoadSettingsCommand());
        _facade.registerCommand("SAVE_SETTINGS", new UpdateSettingsCommand());
        // The listener sees all events; only SettingsUpdatedEvent ones are queued.
        events.addListener($event -> {
            if ($event instanceof SettingsUpdatedEvent) _events.add((SettingsUpdatedEvent) $event);
        });
    }

    @AfterEach
    void tearDown() {
        Facade.removeCore(ApplicationFacade.NAME);
    }

    /**
     * Writes the JSON text as UTF-8 into the test folder and returns the file, to be passed in the
     * arguments.
     */
    private File write(String $name, String $json) throws Exception {
        File file = new File(_dir, $name);
        Files.write(file.toPath(), $json.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    void argumentsWinOverFilesAndUserSettingsOverSystemSettings() throws Exception {
        // System settings are read from a file, a folder and a missing file joined with
        // semicolons; the missing file does not stop the load.
        File systemFile = write("system.json", "{\"ipc-port\": 1, \"loglevel\": \"INFO\", \"retention-days\": 30}");
        File systemFolder = new File(_dir, "system.d");
        systemFolder.mkdirs();
        Files.write(new File(systemFolder, "b.json").toPath(), "{\"retention-days\": 5}".getBytes(StandardCharsets.UTF_8));
        File userFile = write("user.json", "{\"loglevel\": \"FINE\"}");

        // LOAD_SETTINGS takes the raw argument array as its body.
        _facade.sendNotification("LOAD_SETTINGS", new String[]{
                "--system-settings", systemFile + ";" + systemFolder + ";" + new File(_dir, "missing.json"),
                "--user-settings", userFile.getPath(),
                "--ipc-port", "7000"});

        SettingsProxy settings = (SettingsProxy) _facade.retrieveProxy("SettingsProxy");
        // Traced: ipc-port 1 from system.json is replaced by the argument 7000, retention-days 30
        // by 5 from system.d/b.json, and loglevel INFO stays in system settings while user
        // settings hold FINE.
        assertEquals(Optional.of(7000), settings.getSystemSettings().getInteger("ipc-port"));
        assertEquals(Optional.of(5), settings.getSystemSettings().getInteger("retention-days"));
        assertEquals(Optional.of("INFO"), settings.getSystemSettings().getString("loglevel"));
        assertEquals(Optional.of("FINE"), settings.getUserSettings().getString("loglevel"));

        // The load emits one event whose map puts the user value FINE over the system INFO and
        // carries ipc-port as the string "7000".
        SettingsUpdatedEvent loaded = _events.poll(5, TimeUnit.SECONDS);
        assertEquals("FINE", loaded.getSettings().get("loglevel"));
        assertEquals("7000", loaded.getSettings().get("ipc-port"));
    }

    @Test
    void savedSettingsMergeIntoTheUserFileAndOnlyChangesAreEmitted() throws Exception {
        File userFile = write("user.json", "{\"loglevel\": \"FINE\", \"unit-name\": \"A\"}");
        _facade.sendNotification("LOAD_SETTINGS", new String[]{
                "--system-settings", new File(_dir, "none.json").getPath(), "--user-settings", userFile.getPath()});
        // Takes the loading event off the queue, so the next poll sees only what saving emits.
        _events.poll(5, TimeUnit.SECONDS);

        // sendRequest returns a Request whose get waits for the answer map.
        Request request = _facade.sendRequest("SAVE_SETTINGS",
                ImmutableMap.<String, Object>of("unit-name", "B", "loglevel", "FINE", "retention-days", 7));

        Map<String, Object> response = (Map<String, Object>) request.get(5, TimeUnit.SECONDS);
        assertEquals("B", response.get("unit-name"));
        Map<String, Object> saved = (Map<String, Object>) JSON.JSON.parse(
                new String(Files.readAllBytes(userFile.toPath()), StandardCharsets.UTF_8), Map.class).getOrRethrow();
        // The file keeps its existing keys and takes the new ones: unit-name A becomes B, loglevel
        // FINE stays, and retention-days 7 is stored as the string "7".
        assertEquals(ImmutableMap.of("loglevel", "FINE", "unit-name", "B", "retention-days", "7"), saved);

        SettingsUpdatedEvent changed = _events.poll(5, TimeUnit.SECONDS);
        // Only changed keys are in the event: unit-name and retention-days, but not loglevel,
        // whose value was already FINE.
        assertEquals(ImmutableMap.of("unit-name", "B", "retention-days", "7"), changed.getSettings());

        // Saving the same values again changes nothing and emits nothing.
        _facade.sendRequest("SAVE_SETTINGS", ImmutableMap.<String, Object>of("unit-name", "B")).get(5, TimeUnit.SECONDS);
        // A null after waiting 500 ms shows that the repeated save emitted no event.
        assertNull(_events.poll(500, TimeUnit.MILLISECONDS));
    }
}
