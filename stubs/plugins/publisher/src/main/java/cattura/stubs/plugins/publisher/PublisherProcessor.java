/*
 * Stand-in for a publishing processor: once every parent processor has terminated (or on "stop"
 * when it has none), copies the parents' ASSET outputs into <destination>/<username>/<title> (the
 * title defaults to the name of the session's root folder) and
 * writes publish.json (the published files with their sizes) into the node's working directory.
 */
package cattura.stubs.plugins.publisher;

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
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PublisherProcessor extends Processor.Default<Object, Object> {

    @Processor.Inject.Logger
    private Logger _logger = Logger.getLogger(PublisherProcessor.class.getName());

    private final Map<String, Object> _config;
    private final List<Map<String, Object>> _published = new ArrayList<>();
    private boolean _stopRequested;

    PublisherProcessor(final Map<String, Object> config) {
        super(PublisherFactory.ID, Processor.TYPE.INTEGRATION);
        _config = config;
    }

    @Processor.Subscribe(event = "start")
    public void onStart() {
        if (getState().getType() == Processor.STATE.TYPE.NEW) {
            setState(Processor.STATE.TYPE.RUNNING);
        }
        publishIfReady();
    }

    /** State changes of the parents, sent on their dispatchers. */
    @Processor.Subscribe(event = "state")
    public void onParentState() {
        publishIfReady();
    }

    @Processor.Subscribe(event = "stop")
    public void onStop() {
        _stopRequested = true;
        publishIfReady();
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

    private synchronized void publishIfReady() {
        if (getState().isAtLevel(Processor.STATE.TYPE.STOPPING)) {
            return;
        }
        final List<Processor> parents = new ArrayList<>();
        for (final Processor parent : (Collection<Processor>) getParents()) {
            if (!(parent instanceof Processor.Option)) {
                parents.add(parent);
            }
        }
        boolean parentsDone = true;
        for (final Processor parent : parents) {
            parentsDone &= parent.getState().isAtLevel(Processor.STATE.TYPE.TERMINATED);
        }
        if (!parentsDone || (parents.isEmpty() && !_stopRequested)) {
            return;
        }
        setState(Processor.STATE.TYPE.STOPPING);
        Throwable failure = null;
        try {
            publish(parents);
        } catch (IOException | RuntimeException exception) {
            failure = exception;
            _logger.log(Level.WARNING, "Publishing failed", exception);
        }
        getStatus().update(failure == null ? Processor.STATUS.TYPE.SUCCEEDED : Processor.STATUS.TYPE.FAILED, failure);
        setState(Processor.STATE.TYPE.UNLOCKED);
        setState(Processor.STATE.TYPE.TERMINATED);
    }

    private void publish(final List<Processor> parents) throws IOException {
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
