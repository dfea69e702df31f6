/*
 * Integration tests that drive an agent process through MediaProcessingModule. One module is
 * launched in a shared temporary directory before all tests and killed after them. Every test
 * except the two that start their own process talks to that same running agent, so handlers and
 * settings left by one test stay in place for the next. The tests check the start-up lines on
 * standard output, plugin types, options and services, config checks and user settings, service
 * progress callbacks and forwarded PLUGIN_EVENT messages, and refusals of unknown or unsearched
 * plugins.
 */
package cattura.agents.processing;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.forms.ElementList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Start-up, plugin jobs and services: the built agent started by hand and through the bridge, with the stand-in plugins.
 */
class MediaProcessingAgentIT {

    /**
     * Static so that the once-per-class launch in launch() can use it as the working directory
     * shared by all tests.
     */
    @TempDir
    static File _dir;
    private static MediaProcessingModule _module;

    @BeforeAll
    static void launch() throws Exception {
        // Runs once for the whole class; every test method reuses this module instead of paying
        // for its own launch.
        _module = Agent.launch(_dir, false);
    }

    @AfterAll
    static void kill() {
        _module.kill();
    }

    @Test
    void startsOverStandardInOutAndFindsThePluginsOfItsCommandLine() throws Exception {
        // A separate process with piped standard streams, independent of the shared module, so its
        // start-up output can be read line by line.
        final Process process = Agent.start(ProcessBuilder.Redirect.PIPE);
        try {
            final List<String> lines = Agent.readUntil(process, "FIND_PLUGINS_RESPONSE");
            // The test expects the first line read to announce INITIALIZED and the last one, the
            // FIND_PLUGINS_RESPONSE line, to name both plugins.
            assertTrue(lines.get(0).contains("\"INITIALIZED\""), lines.get(0));
            final String found = lines.get(lines.size() - 1);
            assertTrue(found.contains("\"standin-device\"") && found.contains("\"standin-publisher\""), found);
        } finally {
            // Destroyed in finally so a failed assertion does not leave the extra process running.
            process.destroy();
        }
    }

    @Test
    void findsPluginsWithTheirTypesAndOptions() throws Exception {
        assertEquals(Processor.TYPE.READ, _module.getPlugin("standin-device").getType());
        assertEquals(Processor.TYPE.INTEGRATION, _module.getPlugin("standin-publisher").getType());
        assertTrue(_module.getPlugin("standin-device").hasService("setVolume"));

        // Options are fetched on request: this call asks for them, and the plugin's getOptions
        // future below completes once the answer arrives, or fails the test after 30 seconds.
        _module.getPluginOptions(Arrays.asList("standin-device"));
        final Map<String, Object> options = _module.getPlugin("standin-device").getOptions().get(30, TimeUnit.SECONDS);
        assertEquals(2, ((ElementList<?>) options.get("device")).size());
    }

    @Test
    void verifiesPluginConfigsAndKeepsUserSettings() {
        // The config travels as a JSON string; having destination makes it valid, and the empty
        // object below is expected to be reported invalid rather than to raise an error.
        assertTrue(_module.sendNotificationRecieveResponse("VERIFY_PLUGIN_CONFIG",
                ImmutableMap.of("pluginID", "standin-publisher", "config", "{\"destination\":\"/srv\"}")).getBody().toString().contains("\"valid\":true"));
        assertTrue(_module.sendNotificationRecieveResponse("VERIFY_PLUGIN_CONFIG",
                ImmutableMap.of("pluginID", "standin-publisher", "config", "{}")).getBody().toString().contains("\"valid\":false"));

        final Map<String, Object> settings = ImmutableMap.of("standin-device", ImmutableMap.of("loglevel", "FINE"));
        // The agent is expected to answer SET_USER_SETTINGS with the very map it was sent.
        assertEquals(settings, _module.sendNotificationRecieveResponse("SET_USER_SETTINGS", settings).getBody());
    }

    @Test
    void invokesServicesWithCallbacksAndForwardsPluginEvents() throws Exception {
        final List<Object> events = new CopyOnWriteArrayList<>();
        // Registered on the shared module, so this handler outlives the test; only the body field
        // of each PLUGIN_EVENT message is kept.
        _module.onMessage("PLUGIN_EVENT", notification -> events.add(((Map) notification.getBody()).get("body")));
        final List<Object> progress = new CopyOnWriteArrayList<>();
        final MediaProcessingModule.Plugin device = _module.getPlugin("standin-device");

        // The progress consumer is expected to have received both steps by the time the result
        // future completes, which is why progress is checked right after get without waiting.
        final Object devices = device.callService("redetectDevicesWithProgress", ImmutableMap.of("onProgress", (Consumer<Object>) progress::add)).get(30, TimeUnit.SECONDS);

        assertTrue(((Map) devices).containsKey("device"));
        assertEquals(Arrays.asList(0.5, 1.0), progress);
        // Forwarded events may trail the service result, so this polls up to 50 times 100 ms,
        // about 5 seconds, until two have arrived.
        for (int i = 0; i < 50 && events.size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(Arrays.asList(0.5, 1.0), events);
        // A volume of 150 is expected to come back as 100.
        assertEquals(100, device.callService("setVolume", ImmutableMap.of("device", "test-tone", "volume", 150)).get(30, TimeUnit.SECONDS));
    }

    @Test
    @Timeout(60)
    void answersGraphJobsWhenNoPluginSearchHasRun() throws Exception {
        // A second module that is launched but never asked to search for plugins, to show a graph
        // job still gets an answer instead of hanging; @Timeout(60) bounds the wait.
        final MediaProcessingModule bare = new MediaProcessingModule();
        bare.setFile(Agent.JAR);
        bare.setWorkingDirectory(_dir);
        bare.launch();
        try {
            assertThrows(RuntimeException.class, () -> bare.getGraphBuilder().get(new File(_dir, "bare")).add("standin-device"));
        } finally {
            bare.kill();
        }
    }

    @Test
    void refusesAnUnknownPlugin() {
        // Adding a plugin id that no search found must throw, and verifying a config for it must
        // answer valid false rather than fail.
        assertThrows(RuntimeException.class, () -> _module.getGraphBuilder().get(new File(_dir, "graph")).add("no-such-plugin"));
        assertTrue(_module.sendNotificationRecieveResponse("VERIFY_PLUGIN_CONFIG",
                ImmutableMap.of("pluginID", "no-such-plugin", "config", "{}")).getBody().toString().contains("\"valid\":false"));
    }
}
