package cattura.agents.processing;

import com.obmevan.agents.bridge.model.MediaProcessingModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The built agent jar and the stand-in plugins, started the ways the programs start them.
 */
final class Agent {
    static final File JAR = new File("target/media-processing-agent.jar").getAbsoluteFile();
    static final List<String> PLUGINS = Arrays.asList(
            new File("../stubs/plugins/device/target/plugin").getAbsolutePath(),
            new File("../stubs/plugins/publisher/target/plugin").getAbsolutePath());

    private Agent() {
    }

    /**
     * Through the bridge, as the configuration agent does, with the stand-in plugins found. IPC
     * goes over standard in/out, or over TCP when a port is given.
     */
    static MediaProcessingModule launch(final File workingDir, final boolean overTCP) throws Exception {
        final MediaProcessingModule module = new MediaProcessingModule();
        module.setFile(JAR);
        module.setWorkingDirectory(workingDir);
        if (overTCP) {
            try (ServerSocket free = new ServerSocket(0)) {
                module.setIpcPort(free.getLocalPort());
            }
        }
        module.launch();
        module.findPlugins(PLUGINS, Collections.emptyList()).get(60, TimeUnit.SECONDS);
        return module;
    }

    /** By hand: java -jar with the stand-in plugins and the given arguments. */
    static Process start(final ProcessBuilder.Redirect output, final String... args) throws IOException {
        final List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", JAR.getPath()));
        for (final String plugins : PLUGINS) {
            command.addAll(Arrays.asList("--plugins", plugins));
        }
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectOutput(output).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    }

    /** The JSON lines the process writes until one holds the text, which ends the list. */
    static List<String> readUntil(final Process process, final String text) throws IOException {
        final List<String> lines = new ArrayList<>();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (line.startsWith("{")) {
                lines.add(line);
                if (line.contains(text)) {
                    break;
                }
            }
        }
        return lines;
    }
}
