/*
 * Reads and edits a media package's outputs: completion state, tag metadata, the failure reason,
 * and the removal of one output's entry from an output.json file. Every method works on the shared
 * _mediaPackage reference. getTags and setTags both find tag outputs through getTagsOutputs, and
 * setTags blanks those outputs before it attaches the new list.
 */
package cattura.agents.configuration.model.vos.capture.helpers.media_package;

import cattura.utils.data_structures.Either;
import cattura.utils.io.wrappers.FileWrapper;
import cattura.utils.parsing.JSON;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.processor.graph.Graph;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class MediaPackageHelper {
    private static final String UNKNOWN_FAILURE = "Unknown failure";
    
	private final JSON _json = new JSON.Default();
    
    private final MediaPackage _mediaPackage;
    
    public MediaPackageHelper(MediaPackage mediaPackage) {
        _mediaPackage = mediaPackage;
    }
    
    /**
     * An output is a root output when its node has an id of zero or below or the plugin id "root",
     * and root outputs are ignored. Each remaining output must have no state or a state at the
     * TERMINATED level, so a package with no non-root outputs counts as complete.
     */
    public boolean isComplete() {
        return _mediaPackage.getOutputs().values().stream()
            // Skip root outputs
            .filter(output -> !output.getNode()
                .filter(node -> node.id() <= 0 || node.pluginID().equals("root"))
                .isPresent())
            .allMatch(output -> {
                Processor.STATE state = output.getState().orElse(null);
                
                if (state == null)
                    return true;
                
                return state.isAtLevel(Processor.STATE.TYPE.TERMINATED);
            });
    }
    
    /**
     * Reads each tag output's "tags" value with an empty-list default. Values that are not lists
     * and items that are not strings are dropped, so ["a", 3, "b"] yields "a" and "b".
     */
    public List<String> getTags() {
        return this.getTagsOutputs().values().stream()
            .map(output -> (Metadata) output.getElement())
            .map(metadata -> metadata.get("tags", Collections.emptyList()))
            .filter(List.class::isInstance)
            .flatMap(List::stream)
            .filter(String.class::isInstance)
            .map(String.class::cast)
            .collect(Collectors.toList());
    }
    
    /**
     * Each current tag output, including one keyed "tags", is first replaced with empty Metadata.
     * The new list is then attached under "tags" with the ID "tags", and the order matters because
     * the blanking pass would otherwise hit the new metadata.
     */
    public void setTags(List<String> tags) {
        getTagsOutputs()
            .entrySet()
            .forEach(output -> _mediaPackage.attach(output.getKey(), new Metadata()));
        
        Metadata metadata = new Metadata("tags", tags);
        metadata.setID("tags");
        
        _mediaPackage.attach("tags", metadata);
    }
    
    /**
     * @return the reason of failure if any
     */
    public Optional<String> getFailureReason() {
        // Outputs are checked before sources. The first FAILED status with a non-null exception
        // message is returned; if failures exist but none has a message, "Unknown failure" is
        // returned instead.
        boolean failed = false;
        
        List<MediaPackage.MediaPackageElement> elements = Lists.newArrayList();
        elements.addAll(_mediaPackage.getOutputs().values());
        elements.addAll(_mediaPackage.getSources().values());
        
        for (MediaPackage.MediaPackageElement element : elements) {
            if (element.getStatus().isPresent() && element.getStatus().get().getType() == Processor.STATUS.TYPE.FAILED) {
                failed = true;
                
                if (element.getStatus().get().hasException()
                        && element.getStatus().get().getException().getMessage() != null) {
                    return Optional.of(element.getStatus().get().getException().getMessage());
                }
            }
        }
        
        return failed ? Optional.of(UNKNOWN_FAILURE) : Optional.empty();
    }
    
    /**
     * Removes key from output.json in the working directory of the output's node, or in the
     * package root when the output has no node. The output object is returned but stays in the
     * package's outputs. An unknown key or a missing output.json returns Either.make(null).
     */
    public Either<MediaPackage.Output> detachOutput(String key) {
        MediaPackage.Output output = _mediaPackage.getOutputs().get(key);
        
        if (output == null)
            return Either.make(null);
        
        // orElse is evaluated eagerly, so getRoot().get() runs even when the node supplies a
        // directory.
        File rootDirectory = output.getNode().map(Graph.Node::workingDir).orElse(_mediaPackage.getRoot().get());
        FileWrapper outputsJsonFile = new FileWrapper(rootDirectory, "output.json");
        
        if (!outputsJsonFile.exists()) {
            return Either.make(null);
        }
        
        return outputsJsonFile
            .read()
            .flatMap(json -> _json.parse(json, Map.class))
            .flatMap(parsed -> {
                // The raw Map lets remove work on the parsed JSON object. A key that is absent
                // from the file leaves the content unchanged, but the file is still rewritten.
                Map outputsJson = parsed;
                outputsJson.remove(key);
                
                return _json.stringify(outputsJson);
            })
            .flatMap(outputsJsonFile::write)
            .map(file -> output);
    }
    
    /**
     * An output counts as a tag output when it holds Metadata and either its key or its element ID
     * is "tags". nullToEmpty keeps a null ID from throwing, and toMap builds a new map on each
     * call.
     */
    private Map<String, MediaPackage.Output> getTagsOutputs() {
        return _mediaPackage.getOutputs().entrySet().stream()
            .filter(output -> output.getValue().getElement() instanceof Metadata)
            .filter(output -> output.getKey().equals("tags")
                || Strings.nullToEmpty(output.getValue().getElement().getID()).equals("tags"))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
