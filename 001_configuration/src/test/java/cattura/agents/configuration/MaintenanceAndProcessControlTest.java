/*
 * Runs the agent as its own OS process for each test through AgentProcess and drives it with
 * one-line JSON notifications on its IPC socket. start lays out the root, copies the bin scripts,
 * installs a plugin that logs events, and launches the agent. The launch puts ../stubs/bin first
 * on PATH and names os-commands.log in an environment variable, then waits for two plugin-loading
 * lines. Checks read the agent's output through expect, the child processes found by their --label
 * argument, and the commands logged to os-commands.log. stop ends the agent, kills every module
 * handle that modules recorded, and removes the media-processing-agent jar.
 */
package cattura.agents.configuration;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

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
    /**
     * Not static, so each test gets a fresh root.
     */
    @TempDir
    File _root;

    private AgentProcess _agent;
    private Process _process;
    /**
     * Collects every module handle seen by modules within a test so stop can kill any still
     * running.
     */
    private final List<ProcessHandle> _modules = new CopyOnWriteArrayList<>();

    @AfterEach
    void stop() throws Exception {
        // _agent is null when a test failed before start.
        if (_agent != null) _agent.stop();
        _modules.forEach(ProcessHandle::destroyForcibly);
        Files.deleteIfExists(new File(_root, "media-processing-agent.jar").toPath());
    }

    @Test
    void maintenanceRunsInReadonlyModeAndOldLogsAreArchived() throws Exception {
        File oldLog = new File(_root, "logs/old.log");
        oldLog.getParentFile().mkdirs();
        oldLog.createNewFile();
        // Backdated 40 days, so the startup log archiving must move it into a monthly zip named
        // with the pattern "yyyy-M", in which single-digit months are unpadded.
        long fortyDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40);
        oldLog.setLastModified(fortyDaysAgo);
        start();
        assertFalse(oldLog.exists());
        assertTrue(new File(_root, "logs/archives/" + new SimpleDateFormat("yyyy-M").format(fortyDaysAgo) + ".zip").isFile());

        send("RUN_MAINTENANCE");
        // Maintenance must switch read-only mode on, log its start with the root's canonical path,
        // and switch read-only mode off again.
        _agent.expect($line -> $line.contains("EVENT ReadonlyModeUpdateEvent {isReadonlyMode=true"));
        String started = "OS maintenance of " + _root.getCanonicalPath() + " started";
        _agent.expect($line -> $line.contains(started));
        _agent.expect($line -> $line.contains("EVENT ReadonlyModeUpdateEvent {isReadonlyMode=false"));
    }

    @Test
    void modulesRestartAndRebootPowerOffAndDieRunAsAsked() throws Exception {
        start();
        Map<String, ProcessHandle> modules = modules();
        send("RESTART_MEDIA_PROCESSING_MODULE");
        // Restarting reloads both modules, so two loading lines are awaited, and each must not
        // carry any old module's pid in the " <pid>@" form.
        for (int found = 0; found < 2; found++) {
            String line = _agent.expect($line -> $line.contains("Finished loading plugins; 2 plugins loaded"));
            assertTrue(modules.values().stream().noneMatch($module -> line.contains(" " + $module.pid() + "@")), line);
        }
        assertStopped(modules);
        Map<String, ProcessHandle> respawned = modules();
        // Every label must now belong to a process with a new pid.
        modules.forEach(($label, $module) -> assertNotEquals($module.pid(), respawned.get($label).pid()));

        send("REBOOT");
        _agent.expect($line -> $line.contains("EVENT ImminentUserRebootEvent"));
        send("POWER_OFF");
        _agent.expect($line -> $line.contains("EVENT ImminentUserPoweroffEvent"));
        File osCommands = new File(_root, "os-commands.log");
        // Polls up to 100 times 100 ms, about 10 s, until the log has at least four lines.
        for (int i = 0; i < 100 && (!osCommands.exists() || Files.readAllLines(osCommands.toPath()).size() < 4); i++) Thread.sleep(100);
        // Drops each line's last tab-separated field and keeps the command and its arguments; for
        // each of reboot and power-off, a sudo -n attempt must come before the plain command.
        assertEquals(List.of("sudo\t-n reboot", "reboot\t", "sudo\t-n poweroff", "poweroff\t"), Files.readAllLines(osCommands.toPath())
                .stream().map($line -> $line.substring(0, $line.lastIndexOf('\t'))).collect(Collectors.toList()));

        send("DIE");
        // DIE must end the process within 20 s with status 0 and also stop the respawned modules.
        assertTrue(_process.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, _process.exitValue());
        assertStopped(respawned);
    }

    @Test
    void restartExitsWith216AfterStoppingItsModules() throws Exception {
        start();
        Map<String, ProcessHandle> modules = modules();
        send("RESTART");
        assertTrue(_process.waitFor(20, TimeUnit.SECONDS));
        assertEquals(216, _process.exitValue());
        assertStopped(modules);
    }

    /** Lays out the root, starts the agent and waits until both modules have found their plugins. */
    private void start() throws Exception {
        _agent = new AgentProcess(_root, 60, "device", "publisher");
        AgentProcess.copy(new File("src/dist/bin").toPath(), new File(_root, "bin").toPath());
        // Marked executable so the copied maintenance script can be run.
        new File(_root, "bin/linux/utils/maintenance").setExecutable(true);
        _agent.write("plugins/event-log/plugin.js", AgentProcess.EVENT_LOG_PLUGIN);
        // Commands are looked up in ../stubs/bin before the inherited PATH, and the environment
        // variable names the file that the checks read.
        _process = _agent.start(Map.of("PATH", new File("../stubs/bin").getCanonicalPath() + File.pathSeparator + System.getenv("PATH"),
                "CATTURA_OS_COMMANDS_LOG", new File(_root, "os-commands.log").getPath()));
        // Awaited twice because each of the two modules prints its own line; a single wait would
        // return after the first.
        _agent.expect($line -> $line.contains("Finished loading plugins; 2 plugins loaded"));
        _agent.expect($line -> $line.contains("Finished loading plugins; 2 plugins loaded"));
    }

    private void send(String $notification) throws Exception {
        // Opens a new connection for each message and writes one JSON line with an empty body and
        // message ID "1", without reading any reply.
        try (Socket socket = new Socket("127.0.0.1", _agent.port());
             Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
            writer.write("{\"notification\":\"" + $notification + "\",\"body\":{},\"messageID\":\"1\"}\n");
            writer.flush();
            // Holds the connection open for 200 ms after writing, before it closes.
            Thread.sleep(200);
        }
    }

    /** The agent's media processing modules by their label. */
    private Map<String, ProcessHandle> modules() {
        // Only direct children whose arguments include "--label" count, keyed by the argument
        // after it; children without readable arguments are filtered out before get is called. Two
        // children with the same label make toMap throw IllegalStateException.
        return _process.children()
                .filter($child -> $child.info().arguments().map(List::of).orElse(List.of()).contains("--label"))
                .peek(_modules::add)
                .collect(Collectors.toMap($child -> {
                    List<String> arguments = List.of($child.info().arguments().get());
                    return arguments.get(arguments.indexOf("--label") + 1);
                }, $child -> $child));
    }

    private static void assertStopped(Map<String, ProcessHandle> $modules) throws Exception {
        // Exactly the Recording and Publishing modules must be present, and each must exit within
        // 10 s or get throws TimeoutException.
        assertEquals(Set.of("Recording", "Publishing"), $modules.keySet());
        for (ProcessHandle module : $modules.values()) {
            module.onExit().get(10, TimeUnit.SECONDS);
        }
    }
}
