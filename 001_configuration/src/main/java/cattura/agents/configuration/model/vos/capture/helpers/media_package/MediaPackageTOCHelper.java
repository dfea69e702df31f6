package cattura.agents.configuration.model.vos.capture.helpers.media_package;

import cattura.utils.parsing.StringMimeType;
import cattura.utils.string.StringUtilities;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.SceneChange;
import com.obmevan.share.processor.data_provider.elements.TableOfContents;
import com.obmevan.share.processor.data_provider.elements.Timestamp;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediaPackageTOCHelper {
    private static final Logger LOGGER = Logger.getLogger(MediaPackageTOCHelper.class.getName());
    
    private final MediaPackage _mediaPackage;
    
    private final ConfigSerializer _serializer = new ConfigSerializer.Default();
    
    private final Comparator<TableOfContents.Entry> _tocEntryComparator =
        (first, second) -> (int) (first.getTimestamp().getTimestamp().toMillis() - second.getTimestamp().getTimestamp().toMillis());
    
    public MediaPackageTOCHelper(MediaPackage mediaPackage) {
        _mediaPackage = mediaPackage;
    }
    
    /**
     * @return data merged from output entries ocr@[source-id] and segments@[source-id].
     */
    public TableOfContents getTableOfContents() {
        // Get all ToC outputs
        Map<String, MediaPackage.Output> collectedSubTocOutputs = getTableOfContentsOutputs();
        
        // Create a result toc
        TableOfContents tableOfContents = new TableOfContents();
        
        // Merge in one
        for (MediaPackage.Output subTocOut : collectedSubTocOutputs.values()) {
            // Read element as ToC
            TableOfContents subTableOfContents = getTableOfContentsFromElement(subTocOut.getElement()).orElse(null);
            
            // Test that we have created the ToC
            if (subTableOfContents == null)
                continue;
            
            // Create a list of entries
            List<TableOfContents.Entry> subTocEntries = Lists.newArrayList(subTableOfContents.asList());
            
            // Sort entries sub TOC
            Collections.sort(subTocEntries, _tocEntryComparator);
            
            // Add all
            for (TableOfContents.Entry entry : subTocEntries) {
                tableOfContents.add(entry);
            }
        }
        
        // Return result
        return tableOfContents;
    }
    
    /**
     * timeSeconds is the entry's previous timestamp. When it differs from the entry's current
     * timestamp, the old entry is removed before the new one is added, so a moved entry is not
     * duplicated.
     */
    public void addOrUpdateTableOfContentsEntry(long timeSeconds, TableOfContents.Entry entry) {
        // Try to find an output with the given data
        MediaPackage.Output tocOutput = getTableOfContentsOutputs().get(entry.getSourceID());
        
        if (tocOutput == null) { // If we could not find ToC output -> create new one
            // New ToCs are always attached as "ocr@<sourceId>" and hold only this entry.
            attachNewTableOfContents(entry.getSourceID(), new TableOfContents().add(entry));
        } else if (tocOutput.getEntry().startsWith("segments@")) { // If this is scene changes ToC
            // Get the table ToC
            TableOfContents toc = getTableOfContentsFromElement(tocOutput.getElement()).orElse(null);
            
            // Test that we have created the ToC
            if (toc == null)
                return;
            
            // Test if timestamp was changed
            if (entry.getTimestamp().getTimestamp().toSeconds() != timeSeconds) {
                // Remove the entry with the old timestamp
                toc.remove(new TableOfContents.Entry().setSourceID(entry.getSourceID())
                    .setTimestamp(new Timestamp(timeSeconds, TimeUnit.SECONDS)));
            }
            
            // Update or add
            toc.updateOrAdd(entry);
            
            // attach the new toc
            attachNewTableOfContents(entry.getSourceID(), toc);
        } else { // If this is OCR ToC
            // Get the table ToC
            TableOfContents toc = getTableOfContentsFromElement(tocOutput.getElement()).orElse(null);
            
            // Test that we have created the ToC
            if (toc == null)
                return;
            
            // Test if timestamp was changed
            if (entry.getTimestamp().getTimestamp().toSeconds() != timeSeconds) {
                // Remove the entry with the old timestamp
                toc.remove(new TableOfContents.Entry().setSourceID(entry.getSourceID())
                    .setTimestamp(new Timestamp(timeSeconds, TimeUnit.SECONDS)));
            }
            
            // Update or add
            toc.updateOrAdd(entry);
            
            // attach the new ToC
            commitTableOfContentsOrSceneChange(tocOutput, toc);
        }
    }
    
    /**
     * Does nothing when the source has no ToC output or its element cannot be read.
     */
    public void removeTableOfContentsEntry(TableOfContents.Entry entry) {
        // Try to find an output with the given data
        MediaPackage.Output tocOutput = getTableOfContentsOutputs().get(entry.getSourceID());
        
        // Check if we have an output
        if (tocOutput == null)
            return;
            
        // Decide weather this is ToC or SceenChange TOC
        if (tocOutput.getEntry().startsWith("segments@")) {
            // Get the table ToC
            SceneChange sc = getSceneChangeFromElement(tocOutput.getElement()).orElse(null);
            
            // Test that we have created the ToC
            if (sc == null)
                return;
            
            // Remove the entry
            SceneChange newSceneChange = new SceneChange(sc);
            newSceneChange.setID(sc.getID());
            newSceneChange.setName(sc.getName());
            newSceneChange.remove(new SceneChange.Entry().setSourceID(entry.getSourceID()).setTimestamp(entry.getTimestamp()));
            
            // attach the new toc
            commitTableOfContentsOrSceneChange(tocOutput, newSceneChange);
        } else {
            // Get the table ToC
            TableOfContents toc = getTableOfContentsFromElement(tocOutput.getElement()).orElse(null);
            
            // Test that we have created the ToC
            if (toc == null)
                return;
            
            // Remove the entry
            TableOfContents newTableOfContents = new TableOfContents(toc);
            newTableOfContents.setID(toc.getID());
            newTableOfContents.setName(toc.getName());
            newTableOfContents.remove(entry);
            
            // attach the new toc
            commitTableOfContentsOrSceneChange(tocOutput, newTableOfContents);
        }
    }
    
    /**
     * Keys are source IDs taken from the entry name after the "@" prefix. An "ocr@" output
     * replaces a "segments@" one for the same source whichever comes first. An ocr output that
     * replaces one keeps that key's original position in the linked map.
     */
    private Map<String, MediaPackage.Output> getTableOfContentsOutputs() {
        // OCR entries take precedence over Scene ToC entries with the same source id, all must be serializable to table of contents
        Map<String, MediaPackage.Output> collectedSubTocElements = Maps.newLinkedHashMap();
        
        // Outputs with other entry prefixes are ignored.
        for (Map.Entry<String, MediaPackage.Output> entry : _mediaPackage.getOutputs().entrySet()) {
            // Get key
            String key = entry.getValue().getEntry();
            
            // Inspect OCR entry
            if (key.startsWith("ocr@")) {
                // Add the output
                String sourceId = key.substring("ocr@".length());
                collectedSubTocElements.put(sourceId, entry.getValue());
            } else if (key.startsWith("segments@")) {
                // Get sourceId
                String sourceId = key.substring("segments@".length());
                
                // Test if we already have OCR output with that sourceId
                if (collectedSubTocElements.containsKey(sourceId))
                    continue;
                
                // Attach the output
                collectedSubTocElements.put(sourceId, entry.getValue());
            }
        }
        
        // Make the map immutable
        return Collections.unmodifiableMap(collectedSubTocElements);
    }
    
    /**
     * Asset elements are parsed from their JSON file. A read failure is logged and yields empty.
     */
    private Optional<SceneChange> getSceneChangeFromElement(Element element) {
        // Setup return value
        Object retval = element;
        
        // transform element to some object if it is asset serialized as JSON
        if (retval instanceof Asset) {
            try {
                retval = getSerializedElementFromJSONFile((Asset) retval).orElse(null);
            } catch (IOException exception) {
                LOGGER.log(Level.SEVERE, null, exception);
            }
        }
        
        // Test for scene changes toc
        if (retval instanceof SceneChange)
            return Optional.of((SceneChange) retval);
        
        // Return empty otherwise
        return Optional.empty();
    }
    
    /**
     * Accepts a ToC or a SceneChange, either directly or stored as a JSON asset. A SceneChange is
     * converted into a TableOfContents.
     */
    private Optional<TableOfContents> getTableOfContentsFromElement(Element element) {
        // Setup return value
        Object retval = element;
        
        // transform element to some object if it is asset serialized as JSON
        if (retval instanceof Asset) {
            try {
                retval = getSerializedElementFromJSONFile((Asset) retval).orElse(null);
            } catch (IOException exception) {
                LOGGER.log(Level.SEVERE, null, exception);
            }
        }
        
        // Test for scene changes toc
        if (retval instanceof SceneChange) {
            retval = new TableOfContents((SceneChange) retval);
        }
        
        // Test for ToC
        if (retval instanceof TableOfContents)
            return Optional.of((TableOfContents) retval);
        
        return Optional.empty();
    }
    
    private Optional<Object> getSerializedElementFromJSONFile(Asset asset) throws IOException {
        return _serializer.elementFromString(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, Files.toString(asset.getFile(), Charsets.UTF_8))).map(Object.class::cast);
    }
    
    private Optional<MediaPackage.Output> attachNewTableOfContents(String sourceId, TableOfContents tableOfContents) {
        // Create file
        File tocJSONFile = new File(_mediaPackage.getRoot().get(), "toc_" + StringUtilities.createSafeID(sourceId) + ".json");
        
        // Create asset
        Asset asset = new Asset("application/json", tocJSONFile, "Table of Contents");
        
        // Serialize ToC to the JSON file
        try {
            // Write JSON
            Files.write(_serializer.elementToString(tableOfContents).get().getContent(), tocJSONFile, Charsets.UTF_8);
        } catch (IOException exception) {
            // On a write failure nothing is attached.
            LOGGER.log(Level.SEVERE, null, exception);
            return Optional.empty();
        }
        
        // Attach output
        _mediaPackage.attach("ocr@" + sourceId, asset);
        
        // Return ToC
        return Optional.ofNullable(getTableOfContentsOutputs().get(sourceId));
    }
    
    /**
     * Asset outputs are rewritten in place and keep their Output. Other outputs are re-attached
     * under the same entry name, and the new Output is then looked up by that name.
     */
    private Optional<MediaPackage.Output> commitTableOfContentsOrSceneChange(MediaPackage.Output tocOutput, Element element) {
        // Decide where to save the toc
        if (tocOutput.getElement() instanceof Asset) {
            // Cast asset
            Asset asset = (Asset) tocOutput.getElement();
            
            try {
                Files.write(_serializer.elementToString(element).get().getContent(), asset.getFile(), Charsets.UTF_8);
            } catch (IOException exception) {
                LOGGER.log(Level.SEVERE, null, exception);
                return Optional.empty();
            }
            
            // Return asset output
            return Optional.of(tocOutput);
        } else {
            // Save object output
            _mediaPackage.attach(tocOutput.getEntry(), element);
            
            // Reload it
            for (Map.Entry<String, MediaPackage.Output> entry : _mediaPackage.getOutputs().entrySet()) {
                if (entry.getValue().getEntry().equals(tocOutput.getEntry()))
                    return Optional.of(entry.getValue());
            }
            
            // If we don't find it, return none
            return Optional.empty();
        }
    }
}
