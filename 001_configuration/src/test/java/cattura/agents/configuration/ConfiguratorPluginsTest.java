/*
 * Starts the agent inside this JVM and checks which plugins it loads and what reaches them: one
 * compiled Java plugin, one JavaScript plugin and one script whose ID is excluded. Both loaded
 * plugins log each event they get as the record's first parameter. Handlers on their named loggers
 * feed those records into blocking queues, and the tests pull the event objects back out of them.
 * Agent events arrive on a separate queue through the listener given to startInThisJvm. All state
 * is static and built once in start. next consumes and drops non-matching items, so each queue is
 * read strictly in arrival order.
 */
package cattura.agents.configuration;

import cattura.agents.configuration.controller.commands.ReportIncidentCommand;
import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.proxies.DataStorageProxy;
import cattura.agents.configuration.model.proxies.events.EventMonitoringProxy;
import cattura.agents.configuration.model.vos.IncidentReport;
import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.annotations.Synchronous;
import cattura.agents.configuration.model.vos.events.internal.ConfiguratorPluginsFoundEvent;
import cattura.agents.configuration.model.vos.events.internal.IncidentEvent;
import cattura.agents.configuration.model.vos.events.internal.SettingsUpdatedEvent;
import cattura.agents.configuration.model.vos.plugin.loaders.JavaScriptLoader;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.jar.JarOutputStream;
import java.util.jar.JarEntry;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the agent as Main does, with a Java plugin, a JavaScript plugin and an excluded plugin
 * under its plugin load path. Each plugin logs what it gets through its own logger. The agent
 * keeps running until this test class's JVM ends.
 */
class ConfiguratorPluginsTest {
    /**
     * Compiled and jarred in start. Its load hook adds one to a "starts" counter in its data
     * store, and the test reads it back as 1, showing that load ran once. Each event handler logs
     * the event as parameter 0, which logged relies on.
     */
    private static final String JAVA_PLUGIN = "package demo;\n"
            + "import cattura.agents.configuration.model.interfaces.Plugin;\n"
            + "import cattura.agents.configuration.model.proxies.DataStorageProxy;\n"
            + "import cattura.agents.configuration.model.vos.events.internal.*;\n"
            + "import java.util.logging.*;\n"
            + "@Plugin.Info(id = \"java-demo\")\n"
            + "public class DemoPlugin implements Plugin {\n"
            + "  @Plugin.Inject.Logger Logger _logger;\n"
            + "  @Plugin.Inject.DataStore DataStorageProxy.Store _store;\n"
            + "  @Plugin.On.Load public void load() { _store.set(\"starts\", _store.get(\"starts\", Integer.class).orElse(0) + 1); }\n"
            + "  @Plugin.On.Event(type = SettingsUpdatedEvent.class) public void settings(Object $e) { _logger.log(Level.INFO, \"event\", $e); }\n"
            + "  @Plugin.On.Event(type = IncidentEvent.class) public void incident(Object $e) { _logger.log(Level.INFO, \"event\", $e); }\n"
            + "}\n";
    private static final String JS_PLUGIN = "plugin.info({id: 'js-demo', title: 'JS demo', copyright: '(c) demo'});\n"
            + "plugin.onEvent('SettingsUpdatedEvent', function (event) {\n"
            + "  plugin.info().getLogger().log(java.util.logging.Level.INFO, 'event', event);\n"
            + "});\n";

    @TempDir
    static File _root;

    private static ApplicationFacade _facade;
    private static ConfiguratorPluginsFoundEvent _found;
    /**
     * Every event the agent emits through the listener; only start reads it, to find the
     * plugins-found event.
     */
    private static final BlockingQueue<Event> _events = new LinkedBlockingQueue<>();
    /**
     * Holding the loggers in static fields keeps them reachable, since java.util.logging keeps
     * only weak references to named loggers and the attached handlers would go with them.
     */
    private static final Logger JAVA_LOGGER = Logger.getLogger("java-demo");
    private static final Logger JS_LOGGER = Logger.getLogger("js-demo");
    private static final Logger INCIDENT_LOGGER = Logger.getLogger(ReportIncidentCommand.class.getName());
    /**
     * The handlers are attached during class initialization, before start runs, so records logged
     * while the plugins load are captured too.
     */
    private static final BlockingQueue<LogRecord> _javaLog = record(JAVA_LOGGER);
    private static final BlockingQueue<LogRecord> _jsLog = record(JS_LOGGER);
    private static final BlockingQueue<LogRecord> _incidentLog = record(INCIDENT_LOGGER);

    /**
     * Returns an unbounded queue that receives every record published to the logger; flush and
     * close have nothing to do.
     */
    private static BlockingQueue<LogRecord> record(Logger $logger) {
        BlockingQueue<LogRecord> records = new LinkedBlockingQueue<>();
        $logger.addHandler(new Handler() {
            @Override public void publish(LogRecord $record) { records.add($record); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return records;
    }

    @BeforeAll
    static void start() throws Exception {
        File plugins = new File(_root, "plugins");
        File java = new File(plugins, "java-demo");
        File source = new File(_root, "src/demo/DemoPlugin.java");
        source.getParentFile().mkdirs();
        java.mkdirs();
        Files.write(source.toPath(), JAVA_PLUGIN.getBytes(StandardCharsets.UTF_8));
        File classes = new File(_root, "classes");
        // Compiling against the test classpath resolves the plugin API the source imports. Exit
        // code 0 means it compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", classes.getPath(), "-cp", System.getProperty("java.class.path"), source.getPath()));
        // The jar holds just the one class file, under plugins/java-demo, where the load path
        // points.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(java, "demo.jar")))) {
            jar.putNextEntry(new JarEntry("demo/DemoPlugin.class"));
            jar.write(Files.readAllBytes(new File(classes, "demo/DemoPlugin.class").toPath()));
        }
        writeScript(new File(plugins, "js-demo"), JS_PLUGIN);
        // The script's ID matches the --exclude-plugins argument below, so it is found but must
        // not load. The first test confirms that only two plugins appear.
        writeScript(new File(plugins, "excluded"), "plugin.info({id: 'excluded-demo'});");
        new File(_root, "conf").mkdirs();

        // Set before the agent starts, so it is already in place while the agent starts up.
        System.setProperty("cattura.ip-web-services", "http://127.0.0.1:9/");
        _facade = AgentProcess.startInThisJvm(_root, $event -> _events.add((Event) $event), "--plugin-load-paths", plugins.getPath(), "--exclude-plugins", "excluded-demo");
        // Blocks until the agent reports its configurator plugins, so every test sees plugins that
        // are already loaded.
        _found = next(_events, ConfiguratorPluginsFoundEvent.class::isInstance);
    }

    private static void writeScript(File $directory, String $script) throws Exception {
        $directory.mkdirs();
        Files.write(new File($directory, "plugin.js").toPath(), $script.getBytes(StandardCharsets.UTF_8));
    }

    private static <E> E next(BlockingQueue<?> $queue, Predicate<Object> $match) throws InterruptedException {
        // Each poll waits up to 20 s. The loop fails only after 20 s pass with no item at all, so
        // a steady stream of non-matching items keeps it waiting.
        for (Object item; (item = $queue.poll(20, TimeUnit.SECONDS)) != null; ) {
            if ($match.test(item)) return (E) item;
        }
        throw new AssertionError("Nothing matched");
    }

    /** The next event a plugin logged that matches. */
    private static <E> E logged(BlockingQueue<LogRecord> $log, Predicate<Object> $match) throws InterruptedException {
        // Matches on the record's first parameter, where the plugins put the event.
        LogRecord record = next($log, $record -> $match.test(((LogRecord) $record).getParameters()[0]));
        return (E) record.getParameters()[0];
    }

    @Test
    void javaAndJavaScriptPluginsAreLoadedAndReceiveSavedSettings() throws Exception {
        // Sorted simple class names: the JavaScript plugin's class is JavaScriptLoader.Impl, so
        // exactly these two names mean the excluded script was left out.
        List<String> classes = _found.getPlugins().stream().map($plugin -> $plugin.getClass().getSimpleName()).sorted().collect(Collectors.toList());
        assertEquals(List.of("DemoPlugin", "Impl"), classes);
        JavaScriptLoader.Impl script = (JavaScriptLoader.Impl) _found.getPlugins().stream().filter(JavaScriptLoader.Impl.class::isInstance).findFirst().get();
        assertEquals(List.of("JS demo", "(c) demo"), List.of(script.getInfo().getTitle(), script.getInfo().getCopyright()));
        // What the Java plugin put in its data store at load is read back from the database.
        assertEquals(Optional.of(1), new DataStorageProxy().getStore("java-demo").get("starts", Integer.class));

        // Waits up to 10 s for the request to complete before looking at the logs.
        _facade.sendRequest("SAVE_SETTINGS", ImmutableMap.<String, Object>of("unit-name", "Room 12")).get(10, TimeUnit.SECONDS);

        // Matching on the saved value skips any earlier settings events that are still queued.
        Predicate<Object> saved = $event -> $event instanceof SettingsUpdatedEvent
                && "Room 12".equals(((SettingsUpdatedEvent) $event).getSettings().get("unit-name"));
        assertNotNull(logged(_javaLog, saved));
        assertNotNull(logged(_jsLog, saved));
    }

    @Test
    void handledExceptionsAndIncidentReportsReachSubscribersAndTheLogAtTheirLevel() throws Exception {
        IncidentReport report = new IncidentReport("Projector lamp is old");
        report.setLevel(Level.INFO);
        _facade.sendNotification("HANDLE_EXCEPTION", report);
        // The Java plugin must receive an IncidentEvent carrying the very report object that was
        // sent.
        assertNotNull(logged(_javaLog, $event -> $event instanceof IncidentEvent && ((IncidentEvent) $event).getIncident() == report));
        // The incident logger records the report's text at the level set on it, here INFO.
        LogRecord record = next(_incidentLog, $record -> "Projector lamp is old".equals(((LogRecord) $record).getMessage()));
        assertEquals(Level.INFO, record.getLevel());

        IllegalStateException exception = new IllegalStateException("Camera gone");
        _facade.sendNotification("HANDLE_EXCEPTION", exception);
        // A bare exception is wrapped into an incident that is marked internal.
        IncidentEvent incident = logged(_javaLog, $event -> $event instanceof IncidentEvent && ((IncidentEvent) $event).getIncident().getException() == exception);
        assertTrue(incident.getIncident().isInternal());
        record = next(_incidentLog, $record -> ((LogRecord) $record).getThrown() == exception);
        // With no level of its own, the wrapped exception is logged at SEVERE and attached as the
        // thrown value.
        assertEquals(Level.SEVERE, record.getLevel());
    }

    @Synchronous
    static class SynchronousTestEvent extends Event {}

    @Test
    void synchronousEventsAreDeliveredInTheSendersThread() {
        BlockingQueue<Thread> threads = new LinkedBlockingQueue<>();
        ((EventMonitoringProxy) _facade.retrieveProxy(EventMonitoringProxy.NAME)).addListener($event -> {
            if ($event instanceof SynchronousTestEvent) threads.add(Thread.currentThread());
        });
        _facade.sendNotification("EMIT_EVENT", new SynchronousTestEvent());
        // poll does not wait, so the listener must already have run, in this same thread, by the
        // time sendNotification returns. Delivery on another thread yields null or a different
        // thread.
        assertSame(Thread.currentThread(), threads.poll());
    }
}
