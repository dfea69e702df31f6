/*
 * Manages capture templates. Each template is a folder under the environment's templates directory
 * that holds a graph.json. Listing scans that directory and loads each folder through a cache that
 * builds graphs with the MediaProcessingProxy's graph builder delegate; load failures are reported
 * as internal incidents and the folder is skipped. Creation copies a graph into a folder named
 * after the template id, writes the title, id and description into an internal metadata node,
 * saves it and invalidates the cache entry. Deletion first emits an event that can veto it. A
 * temporary folder under the storage directory stages graphs given as JSON text and is cleared
 * whenever the proxy is registered.
 */
package cattura.agents.configuration.model.proxies.capture;

import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.agents.configuration.model.vos.IncidentReport;
import cattura.agents.configuration.model.vos.capture.TemplateGraph;
import cattura.agents.configuration.model.vos.events.internal.DeleteLectureTemplateRequestEvent;
import cattura.utils.data_structures.Either;
import cattura.utils.io.wrappers.FileWrapper;

import com.obmevan.agents.bridge.model.GraphBuilder;
import com.obmevan.agents.bridge.model.GraphBuilder.Graph;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import jodd.io.FileUtil;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Provides access to capture templates.
 */
public class CaptureTemplateProxy extends Proxy {

    private static final Logger LOGGER = Logger.getLogger(CaptureTemplateProxy.class.getName());

    public static final String NAME = CaptureTemplateProxy.class.getSimpleName();

    public static final String INTERNAL_USE_METADATA_MARKER = "For internal use only";

    /**
     * Configuration and metadata keys shared by creation and lookup; the metadata node is found
     * through METADATA.
     */
    private static class Keys {

        public static final String METADATA = "metadata";
        public static final String TITLE = "title";
    }

    /**
     * Unbounded cache keyed by template folder. Entries stay until createTemplate or
     * deleteLectureTemplate invalidates that folder, so changes made to graph.json by other means
     * are not picked up.
     */
    private final LoadingCache<File, TemplateGraph> _newTypeTemplates = CacheBuilder.newBuilder()
            .build(new CacheLoader<File, TemplateGraph>() {
                @Override
                public TemplateGraph load(File key) throws Exception {
                    GraphBuilder builder = ((MediaProcessingProxy) getFacade().retrieveProxy(MediaProcessingProxy.NAME)).getGraphBuilderDelegate();
                    return TemplateGraph.Util.fromGraph(builder.get(key));
                }
            });

    public CaptureTemplateProxy() {
        super(NAME);
    }

    /**
     * The event goes out as an EMIT_EVENT notification, and handlers can veto it before isVetoed
     * is read. A PureMVC notification runs its handlers synchronously.
     */
    public Either<Boolean> deleteLectureTemplate(TemplateGraph template) {
        DeleteLectureTemplateRequestEvent event = new DeleteLectureTemplateRequestEvent(template);
        sendNotification("EMIT_EVENT", event);
        if (!event.isVetoed()) {
            try {
                // Deletes the whole template folder, then drops its cache entry so the next
                // listing does not return it. A failed delete comes back in the Either and the
                // cache entry is kept.
                FileUtil.delete(template.getRoot());
                _newTypeTemplates.invalidate(template.getRoot());
                return Either.make(true);
            } catch (IOException exception) {
                return Either.make(exception);
            }
        }
        // A veto yields an Either built from the veto reason, a RuntimeException carrying it, and
        // false.
        return Either.make(event.getReason(), new RuntimeException(event.getReason()), false);
    }

    public TemplateGraph createTemplate(String lectureTemplateId, String title, String description, String graph) {
        File root = getTemplateTempStorage();
        // A nanoTime suffix gives each call its own staging folder, for example temp_123456789.
        File templateRoot = new File(root, "temp_" + System.nanoTime());
        templateRoot.mkdirs();
        FileWrapper graphFile = new FileWrapper(new File(templateRoot, "graph.json"));
        graphFile.write(graph);
        TemplateGraph toReturn = createTemplate(lectureTemplateId, title, description, templateRoot);
        try {
            // The staging folder is removed once the graph has been copied into template storage.
            // If template creation throws, the folder is left behind until onRegister clears the
            // temporary storage.
            FileUtil.deleteDir(templateRoot);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
        return toReturn;
    }

    public TemplateGraph createTemplate(String lectureTemplateId, String title, String description, File graphFolder) {
        MediaProcessingProxy mpProxy = (MediaProcessingProxy) getFacade().retrieveProxy(MediaProcessingProxy.NAME);
        // Uses getGraphBuilder here, while the cache loader uses getGraphBuilderDelegate.
        GraphBuilder graphBuilder = mpProxy.getGraphBuilder();
        Graph graph = graphBuilder.get(graphFolder);
        return createTemplate(lectureTemplateId, title, description, graph);
    }

    public TemplateGraph createTemplate(String lectureTemplateId, String title, String description, Graph graph) {
        return createTemplate(lectureTemplateId, title, description, graph, null);
    }

    public TemplateGraph createTemplate(String lectureTemplateId, String title, String description, Graph graph, Metadata extraMetadata) {
        File templateFolder = getTemplateStorage();

        // The copy lives in a folder named after the id, so an existing template with the same id
        // shares that folder.
        Graph templateGraph = graph.copy(new File(templateFolder, lectureTemplateId));

        /**
         * Create or get the metadata node so we can store the title etc.
         */
        Graph.Node metadataNode = null;
        Metadata metadata = null;
        // The node whose metadata has ID internal is taken; with several, the last one in node
        // order wins because the loop does not stop early.
        for (Graph.Node n : templateGraph.nodes()) {
            Map<String, Object> configuration = n.config();
            if (!(configuration.get(Keys.METADATA) instanceof Metadata)) {
                continue;
            }
            Metadata meta = (Metadata) configuration.get(Keys.METADATA);
            if (!"internal".equals(meta.getID())) {
                continue;
            }
            metadata = meta;
            metadataNode = n;
        }
        if (metadataNode == null) {
            // With no internal metadata node, a MetadataPlugin node is added, linked through
            // linkParents(0), and given fresh metadata.
            metadataNode = templateGraph.add("com.obmevan.metadata_plugin.MetadataPlugin")
                    .linkParents(0);
            metadata = new Metadata();
        }

        // Extra metadata is applied first, so the title, id and description written next override
        // any same-named keys in it.
        if (extraMetadata != null) {
            for (Map.Entry<String, Object> e : extraMetadata.getMap().entrySet()) {
                metadata.put(e.getKey(), e.getValue());
            }
        }

        metadata.put(Keys.TITLE, title);
        metadata.put("id", lectureTemplateId);
        metadata.put("description", description);
        metadata.setID("internal");
        metadata.setName("Template metadata");

        // The node's configuration is replaced with a map holding only the metadata.
        metadataNode.configure(ImmutableMap.<String, Object>builder()
                .put(Keys.METADATA, metadata)
                .build());

        templateGraph.save();

        // Invalidation makes the next listing reload the saved folder instead of returning an
        // older cached graph.
        _newTypeTemplates.invalidate(templateGraph.getRoot());

        return TemplateGraph.Util.fromGraph(templateGraph);
    }

    @Override
    public Object getData() {
        // Each call rescans the templates directory.
        return getTemplates();
    }

    /**
     * Compares ids ignoring case and returns the first match in directory listing order.
     */
    public Optional<TemplateGraph> getTemplate(String lectureTemplateId) {
        for (TemplateGraph type : getTemplates()) {
            if (type.getID().equalsIgnoreCase(lectureTemplateId)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }

    /**
     * An id match wins over a title match. For example, "Intro" first matches a template with id
     * intro, and only otherwise a template titled Intro.
     */
    public Optional<TemplateGraph> findTemplate(String lectureTemplateIdOrTitle) {
        Optional<TemplateGraph> toReturn = getTemplate(lectureTemplateIdOrTitle);
        if (toReturn.isPresent()) {
            return toReturn;
        }
        /**
         * Find by title
         */
        for (TemplateGraph type : getTemplates()) {
            if (type.getTitle().equalsIgnoreCase(lectureTemplateIdOrTitle)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns a list of all capture templates.
     *
     * @return a list of all capture templates.
     */
    public List<TemplateGraph> getTemplates() {
        MediaProcessingProxy mpProxy = (MediaProcessingProxy) getFacade().retrieveProxy(MediaProcessingProxy.NAME);
        // With no capture module loaded, the list is empty and the templates directory is not
        // touched.
        if (mpProxy.getCaptureModule() == null) {
            return Collections.emptyList();
        }
        File templatesDir = getTemplateStorage();
        if (!templatesDir.exists()) {
            LOGGER.log(Level.INFO, "Creating templates directory [{0}]", templatesDir);
            templatesDir.mkdirs();
        }
        List<TemplateGraph> newTypes = Lists.newArrayList();
        for (File type : templatesDir.listFiles()) {
            try {
                // Only folders that contain graph.json count as templates; others are logged and
                // skipped.
                if (!new File(type, "graph.json").exists()) {
                    LOGGER.log(Level.WARNING, "Template {0} is invalid because no graph file exists at that location!", type.getName());
                    continue;
                }
                TemplateGraph template = _newTypeTemplates.get(type);
                // The graph is read on first use; a graph that cannot be read is skipped here.
                template.getTitle();
                newTypes.add(template);
            } catch (ExecutionException | RuntimeException exception) {
                IncidentReport incident = new IncidentReport("Error occurred while trying to load template: path [" + type + "]", exception);
                incident.setInternal(true);
                sendNotification("HANDLE_EXCEPTION", incident);
            }
        }
        return ImmutableList.copyOf(newTypes);
    }

    @Override
    public void onRegister() {
        try {
            // Clears staging folders left from earlier runs. mkdir does not create parents, so the
            // storage directory must already exist.
            File tempTemplates = getTemplateTempStorage();
            if (tempTemplates.exists()) {
                FileUtil.deleteDir(tempTemplates);
            }
            tempTemplates.mkdir();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public File getTemplateStorage() {
        EnvironmentProxy environment = (EnvironmentProxy) getFacade().retrieveProxy(EnvironmentProxy.NAME);
        return environment.getTemplatesDirPath();
    }

    public File getTemplateTempStorage() {
        EnvironmentProxy environment = (EnvironmentProxy) getFacade().retrieveProxy(EnvironmentProxy.NAME);
        // The staging area is the temporary_templates folder inside the environment's storage
        // directory, not inside the templates directory.
        return new File(environment.getStorageDirPath(), "temporary_templates");
    }

}
