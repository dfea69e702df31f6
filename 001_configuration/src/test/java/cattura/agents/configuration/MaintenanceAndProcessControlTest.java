package cattura.agents.configuration;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the agent as a user does, in its own JVM, from a root that holds its classes, the media
 * processing agent's jar, the stand-in processor plugins, conf/ with an ipc-port and bin/, with
 * stubs/bin first on its PATH, and sends it IPC messages. A JavaScript configurator plugin logs
 * each event it is given, so the events show in the agent's output.
 */
class MaintenanceAndProcessControlTest {
    private static final String EVENT_LOG_PLUGIN = "plugin.info({id: 'event-log'});\n"
            + "plugin.onEvent(function (event) {\n"
            + "  plugin.info().getLogger().info('EVENT ' + event.getClass().getSimpleName() + ' ' + event.getData());\n"
            + "});\n";

    @TempDir
    File _root;

    private Process _agent;
    private final List<ProcessHandle> _modules = new CopyOnWriteArrayList<>();
    private final BlockingQueue<String> _output = new LinkedBlockingQueue<>();
    private int _port;

    @AfterEach
    void stop() throws Exception {
        if (_agent != null) {
            _agent.descendants().forEach(ProcessHandle::destroyForcibly);
            _agent.destroyForcibly();
        }
        _modules.forEach(ProcessHandle::destroyForcibly);
        Files.deleteIfExists(new File(_root, "media-processing-agent.jar").toPath());
    }

    @Test
    void maintenanceRunsInReadonlyModeAndOldLogsAreArchived() throws Exception {
        File oldLog = new File(_root, "logs/old.log");
        oldLog.getParentFile().mkdirs();
        oldLog.createNewFile();
        long fortyDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40);
        oldLog.setLastModified(fortyDaysAgo);
        start();
        assertFalse(oldLog.exists());
        assertTrue(new File(_root, "logs/archives/" + new SimpleDateFormat("yyyy-M").format(fortyDaysAgo) + ".zip").isFile());

        send("RUN_MAINTENANCE");
        expect($line -> $line.contains("EVENT ReadonlyModeUpdateEvent {isReadonlyMode=true"));
        String started = "OS maintenance of " + _root.getCanonicalPath() + " started";
        expect($line -> $line.contains(started));
        expect($line -> $line.contains("EVENT ReadonlyModeUpdateEvent {isReadonlyMode=false"));
    }

    @Test
    void modulesRestartAndRebootPowerOffAndDieRunAsAsked() throws Exception {
        start();
        Map<String, ProcessHandle> modules = modules();
        send("RESTART_MEDIA_PROCESSING_MODULE");
        for (int found = 0; found < 2; found++) {
            String line = expect($line -> $line.contains("Finished loading plugins; 2 plugins loaded"));
            assertTrue(modules.values().stream().noneMatch($module -> line.contains(" " + $module.pid() + "@")), line);
        }
        assertStopped(modules);
        Map<String, ProcessHandle> respawned = modules();
        modules.forEach(($label, $module) -> assertNotEquals($module.pid(), respawned.get($label).pid()));

        send("REBOOT");
        expect($line -> $line.contains("EVENT ImminentUserRebootEvent"));
        send("POWER_OFF");
        expect($line -> $line.contains("EVENT ImminentUserPoweroffEvent"));
        File osCommands = new File(_root, "os-commands.log");
        for (int i = 0; i < 100 && (!osCommands.exists() || Files.readAllLines(osCommands.toPath()).size() < 4); i++) Thread.sleep(100);
        assertEquals(List.of("sudo\t-n reboot", "reboot\t", "sudo\t-n poweroff", "poweroff\t"), Files.readAllLines(osCommands.toPath())
                .stream().map($line -> $line.substring(0, $line.lastIndexOf('\t'))).collect(Collectors.toList()));

        send("DIE");
        assertTrue(_agent.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, _agent.exitValue());
        assertStopped(respawned);
    }

    @Test
    void restartExitsWith216AfterStoppingItsModules() throws Exception {
        start();
        Map<String, ProcessHandle> modules = modules();
        send("RESTART");
        assertTrue(_agent.waitFor(20, TimeUnit.SECONDS));
        assertEquals(216, _agent.exitValue());
        assertStopped(modules);
    }

    /** Lays out the root, starts the agent and waits until both modules have found their plugins. */
    private void start() throws Exception {
        copy(new File("target/classes").toPath(), new File(_root, "classes").toPath());
        copy(new File("src/dist/bin").toPath(), new File(_root, "bin").toPath());
        new File(_root, "bin/linux/utils/maintenance").setExecutable(true);
        for (String plugin : List.of("device/target/plugin/standin-device", "publisher/target/plugin/standin-publisher")) {
            File from = new File("../stubs/plugins", plugin);
            copy(from.toPath(), new File(_root, "plugins/processor/" + from.getName()).toPath());
        }
        File mediaProcessingAgent = new File("../002_processing/target/media-processing-agent.jar").getCanonicalFile();
        assertTrue(mediaProcessingAgent.isFile(), "002_processing is packaged (mvn verify)");
        Files.createSymbolicLink(new File(_root, mediaProcessingAgent.getName()).toPath(), mediaProcessingAgent.toPath());
        new File(_root, "plugins/event-log").mkdirs();
        Files.write(new File(_root, "plugins/event-log/plugin.js").toPath(), EVENT_LOG_PLUGIN.getBytes(StandardCharsets.UTF_8));
        try (ServerSocket socket = new ServerSocket(0)) {
            _port = socket.getLocalPort();
        }
        new File(_root, "conf").mkdirs();
        Files.write(new File(_root, "conf/system_settings.json").toPath(), ("{\"ipc-port\": " + _port + "}").getBytes(StandardCharsets.UTF_8));

        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-Dcattura.ip-web-services=http://127.0.0.1:9/",
                "-cp", new File(_root, "classes") + File.pathSeparator + System.getProperty("java.class.path"),
                Main.class.getName()).redirectErrorStream(true);
        builder.environment().put("PATH", new File("../stubs/bin").getCanonicalPath() + File.pathSeparator + System.getenv("PATH"));
        builder.environment().put("CATTURA_OS_COMMANDS_LOG", new File(_root, "os-commands.log").getPath());
        _agent = builder.start();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(_agent.getInputStream(), StandardCharsets.UTF_8))) {
                lines.lines().forEach(_output::add);
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        expect($line -> $line.contains("Finished loading plugins; 2 plugins loaded"));
        expect($line -> $line.contains("Finished loading plugins; 2 plugins loaded"));
    }

    private void send(String $notification) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", _port);
             Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
            writer.write("{\"notification\":\"" + $notification + "\",\"body\":{},\"messageID\":\"1\"}\n");
            writer.flush();
            Thread.sleep(200);
        }
    }

    private String expect(Predicate<String> $match) throws InterruptedException {
        for (String line; (line = _output.poll(30, TimeUnit.SECONDS)) != null; ) {
            if ($match.test(line)) return line;
        }
        throw new AssertionError("The agent printed nothing that matched");
    }

    /** The agent's media processing modules by their label. */
    private Map<String, ProcessHandle> modules() {
        return _agent.children()
                .filter($child -> $child.info().arguments().map(List::of).orElse(List.of()).contains("--label"))
                .peek(_modules::add)
                .collect(Collectors.toMap($child -> {
                    List<String> arguments = List.of($child.info().arguments().get());
                    return arguments.get(arguments.indexOf("--label") + 1);
                }, $child -> $child));
    }

    private static void assertStopped(Map<String, ProcessHandle> $modules) throws Exception {
        assertEquals(Set.of("Recording", "Publishing"), $modules.keySet());
        for (ProcessHandle module : $modules.values()) {
            module.onExit().get(10, TimeUnit.SECONDS);
        }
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
