/*
 * Stand-in for a publishing processor: once every parent processor has terminated (or on "stop"
 * when it has none), copies the parents' ASSET outputs into <destination>/<username>/<title> (the
 * title defaults to the name of the session's root folder) and
 * writes publish.json (the published files with their sizes) into the node's working directory.
 */
package cattura.stubs.plugins.publisher;

import cattura.stubs.plugins.common.ParentsEndedProcessor;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Metadata;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PublisherProcessor extends ParentsEndedProcessor {

    private final Map<String, Object> _config;
    private final List<Map<String, Object>> _published = new ArrayList<>();

    PublisherProcessor(final Map<String, Object> config) {
        super(PublisherFactory.ID, Processor.TYPE.INTEGRATION);
        _config = config;
    }

    /**
     * PASS when the destination folder exists and takes files and the username is set; FAIL
     * without a username; COULD_NOT_CONNECT when the destination cannot be reached.
     */
    @Processor.Factory.Service(description = "Checks that the configured account can publish to the destination")
    public Map<String, Object> verifyCredentials() {
        final Map<String, Object> result = new LinkedHashMap<>();
        final File destination = new File(_config.get("destination").toString());
        final Object username = _config.get("username");
        if (!destination.isDirectory() || !destination.canWrite()) {
            result.put("type", "COULD_NOT_CONNECT");
            result.put("errorMessage", "Cannot reach " + destination);
        } else if (username == null || username.toString().trim().isEmpty()) {
            result.put("type", "FAIL");
            result.put("errorMessage", "No username");
        } else {
            result.put("type", "PASS");
        }
        return result;
    }

    @Override
    public StringMimeType getOutput(final Element.TYPE type) {
        if (Element.TYPE.METADATA.equals(type)) {
            return new Metadata("published", new ArrayList<>(_published)).to("");
        }
        return super.getOutput(type);
    }

    @Override
    protected void onParentsEnded(final List<Processor> parents) throws IOException {
        final File target = new File(new File(_config.get("destination").toString(), _config.getOrDefault("username", "").toString()),
                _config.getOrDefault("title", getWorkingDir().map(dir -> dir.getAbsoluteFile().getParentFile().getParentFile().getName()).orElse("capture")).toString());
        for (final Processor parent : parents) {
            final Map<String, Object> asset = PublisherFactory.parse(parent.getOutput(Element.TYPE.ASSET));
            if (asset == null || !(asset.get("path") instanceof String) || !new File((String) asset.get("path")).isFile()) {
                continue;
            }
            final File source = new File((String) asset.get("path"));
            target.mkdirs();
            final File copy = new File(target, source.getName());
            Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            final Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("source", source.getAbsolutePath());
            entry.put("published", copy.getAbsolutePath());
            entry.put("size", copy.length());
            _published.add(entry);
        }
        final File workingDir = getWorkingDir().orElse(null);
        if (workingDir != null) {
            workingDir.mkdirs();
            Files.write(new File(workingDir, "publish.json").toPath(),
                    JSON.JSON.stringify(_published).getOrRethrow().getBytes(StandardCharsets.UTF_8));
        }
    }
}
