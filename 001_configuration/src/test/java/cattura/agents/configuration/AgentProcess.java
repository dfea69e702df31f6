package cattura.agents.configuration;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.proxies.events.EventMonitoringProxy;
import cattura.utils.ipc.impl.IPCWithResponses;
import cattura.utils.ipc.impl.SocketsIPC;

import com.obmevan.share.processor.event.Event;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The agent started as a user starts it, in its own JVM, from a root that holds its classes, the
 * media processing agent's jar, the stand-in processor plugins it is given and conf/ with a free
 * ipc-port; its output lines are read as they come. Also starts the agent's facade in the test's
 * own JVM as Main does.
 */
class AgentProcess {
    /** A JavaScript configurator plugin that logs each event it is given, so the events show in the output. */
    static final String EVENT_LOG_PLUGIN = "plugin.info({id: 'event-log'});\n"
            + "plugin.onEvent(function (event) {\n"
            + "  plugin.info().getLogger().info('EVENT ' + event.getClass().getSimpleName() + ' ' + event.getData());\n"
            + "});\n";

    private final File _root;
    private final int _port;
    private final long _timeoutMillis;
    private final BlockingQueue<String> _output = new LinkedBlockingQueue<>();
    private final List<String> _lines = new CopyOnWriteArrayList<>();
    private final List<String> _notifications = new CopyOnWriteArrayList<>();
    private Process _process;
    private IPCWithResponses _ipc;

    /** Lays out the root with the stand-in plugins (by their folder under stubs/plugins); each expect waits up to $timeoutSeconds. */
    AgentProcess(File $root, int $timeoutSeconds, String... $plugins) throws Exception {
        _root = $root;
        _timeoutMillis = TimeUnit.SECONDS.toMillis($timeoutSeconds);
        copy(new File("target/classes").toPath(), new File(_root, "classes").toPath());
        for (String plugin : $plugins) {
            copy(new File("../stubs/plugins/" + plugin + "/target/plugin").toPath(), new File(_root, "plugins/processor").toPath());
        }
        File mediaProcessingAgent = new File("../002_processing/target/media-processing-agent.jar").getCanonicalFile();
        assertTrue(mediaProcessingAgent.isFile(), "002_processing is packaged (mvn verify)");
        Files.createSymbolicLink(new File(_root, mediaProcessingAgent.getName()).toPath(), mediaProcessingAgent.toPath());
        try (ServerSocket socket = new ServerSocket(0)) {
            _port = socket.getLocalPort();
        }
        write("conf/system_settings.json", "{\"ipc-port\": " + _port + "}");
    }

    /** Writes a file under the root, its folders too. */
    File write(String $path, String $text) throws Exception {
        File file = new File(_root, $path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), $text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Starts Main with the given environment and JVM options besides the ones every start has. */
    Process start(Map<String, String> $environment, String... $options) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED"));
        command.addAll(List.of($options));
        command.addAll(List.of("-Dcattura.ip-web-services=http://127.0.0.1:9/",
                "-cp", new File(_root, "classes") + File.pathSeparator + System.getProperty("java.class.path"), Main.class.getName()));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().putAll($environment);
        _process = builder.start();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(_process.getInputStream(), StandardCharsets.UTF_8))) {
                lines.lines().peek(_lines::add).forEach(_output::add);
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        return _process;
    }

    /** Connects a client to the agent's IPC port. */
    IPCWithResponses connect() throws Exception {
        _ipc = new IPCWithResponses(SocketsIPC.createClient(new Socket(InetAddress.getLoopbackAddress(), _port), ($type, $body, $id) -> _notifications.add($type + " " + $body)));
        return _ipc;
    }

    Map<?, ?> send(String $notification, Map<String, ?> $body, String $messageID) throws Exception {
        return (Map<?, ?>) _ipc.transmitGetResponse($notification, $body, $messageID).get(60, TimeUnit.SECONDS);
    }

    /** For the requests that are not answered. */
    void send(String $notification, Map<String, ?> $body) {
        _ipc.transmit($notification, $body);
    }

    /** The next line the agent prints that matches. */
    String expect(Predicate<String> $match) throws InterruptedException {
        long deadline = System.currentTimeMillis() + _timeoutMillis;
        for (String line; (line = _output.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if ($match.test(line)) return line;
        }
        throw new AssertionError("The agent printed nothing that matched");
    }

    /** Waits until the connected client has been sent a message, "<notification> <body>", that matches. */
    void expectNotification(Predicate<String> $match) throws InterruptedException {
        long deadline = System.currentTimeMillis() + _timeoutMillis;
        while (_notifications.stream().noneMatch($match)) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("The client was sent nothing that matched");
            Thread.sleep(100);
        }
    }

    /** Every line the agent printed so far. */
    List<String> lines() {
        return _lines;
    }

    int port() {
        return _port;
    }

    /** Kills the agent and what it started. */
    void stop() {
        if (_process != null) {
            _process.descendants().forEach(ProcessHandle::destroyForcibly);
            _process.destroyForcibly();
        }
    }

    /** Starts the agent's facade in this JVM as Main does, over conf/, storage/, logs/ and the database under $root. */
    static ApplicationFacade startInThisJvm(File $root, Consumer<Event> $listener, String... $arguments) {
        ApplicationFacade facade = ApplicationFacade.getInstance(ApplicationFacade.NAME);
        facade.startup();
        ((EventMonitoringProxy) facade.retrieveProxy(EventMonitoringProxy.NAME)).addListener($listener);
        List<String> arguments = new ArrayList<>(List.of($arguments));
        arguments.addAll(List.of("--conf-path", new File($root, "conf").getPath(),
                "--storage-path", new File($root, "storage").getPath(),
                "--log-path", new File($root, "logs").getPath(),
                "--database-connection", "jdbc:sqlite:" + new File($root, "database/cattura.sqlite")));
        facade.sendNotification("INITIALIZE", arguments.toArray(new String[0]));
        return facade;
    }

    static void copy(Path $from, Path $to) throws Exception {
        try (Stream<Path> paths = Files.walk($from)) {
            for (Path path : paths.filter($path -> !$path.toString().contains(File.separator + "temp")).collect(Collectors.toList())) {
                Path target = $to.resolve($from.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    /** The files of that name under the root; files that the modules remove meanwhile are skipped. */
    static List<Path> find(Path $root, String $name) throws Exception {
        List<Path> found = new ArrayList<>();
        Files.walkFileTree($root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path $file, BasicFileAttributes $attributes) {
                if ($file.getFileName().toString().equals($name)) found.add($file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path $file, IOException $exception) {
                return FileVisitResult.CONTINUE;
            }
        });
        return found;
    }
}
