/*
 * Turns a captured media package and a publish request into a processing graph that publishes the
 * package's outputs. Default.translatePublishRequestToGraph first matches each requested platform
 * to a plugin of the media processing module and swaps OAuth tokens in its config for stored ones.
 * It then creates a new graph directory under the publish session path and adds one node per kept
 * output: assets, links, metadata and an optional table of contents. These nodes are filed under
 * ingest keys in a multimap. Finally it adds one publisher node per platform, linked to the groups
 * that platform ingests. The module supplier and session path are used without null checks, so the
 * setters of Abstract must run before translating.
 */
package cattura.agents.configuration.model.vos.capture.builders;

import cattura.agents.configuration.model.vos.FileStorageEntry;
import cattura.agents.configuration.model.vos.PublishRequest;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.capture.helpers.media_package.MediaPackageTOCHelper;
import cattura.agents.configuration.model.vos.publish.PublishPlatformConfiguration;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;

import com.obmevan.agents.bridge.model.GraphBuilder;
import com.obmevan.agents.bridge.model.GraphBuilder.Graph;
import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.bridge.model.MediaProcessingModule.Plugin;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.Link;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.OAuthToken;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage.Output;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.base.MoreObjects;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contract for building a publish graph; builder-style setters live on Abstract and return the
 * builder for chaining.
 */
public interface PublishSessionBuilder {
    
    /**
     * Holds the state shared by builders: inputs given through the setters and helpers that
     * resolve file paths and OAuth tokens against that state.
     */
    abstract class Abstract implements PublishSessionBuilder {
        
        protected Settings _userSettings = new Settings.Default();
        
        /**
         * Searched by findEntryByPath to map a speaker image URL to a local stored file; empty
         * until setFiles is called.
         */
        protected List<FileStorageEntry> _files = Collections.EMPTY_LIST;
        
        /**
         * Stored tokens that replace matching tokens found in platform configs.
         */
        protected List<OAuthToken> _tokens = Collections.EMPTY_LIST;
        
        /**
         * A supplier, so the module is only fetched when a graph is built; it stays null until one
         * of the two module setters runs, and get() is then called on it directly.
         */
        protected Supplier<MediaProcessingModule> _moduleSupplier;
        
        /**
         * Defaults to thirty seconds unless setTimeout replaces it.
         */
        protected Duration _timeout = Duration.of(30, ChronoUnit.SECONDS);
        
        /**
         * Parent directory for the per-translation graph directory; must be set before
         * translating.
         */
        protected File _publishSessionPath;
        
        protected ConfigSerializer _serializer = new ConfigSerializer.Default();
        
        public PublishSessionBuilder.Abstract setUserSettings(Settings settings) {
            _userSettings = settings;
            return this;
        }
        
        /**
         * Wraps the instance in a constant supplier so both module setters share one field;
         * whichever setter runs last wins.
         */
        public PublishSessionBuilder.Abstract setMediaProcessingModule(MediaProcessingModule module) {
            _moduleSupplier = () -> module;
            return this;
        }
        
        public PublishSessionBuilder.Abstract setMediaProcessingModuleSupplier(Supplier<MediaProcessingModule> supplier) {
            _moduleSupplier = supplier;
            return this;
        }
        
        /**
         * Copies into an immutable list, so later changes to the caller's iterable do not change
         * lookups; Guava's copyOf rejects null elements.
         */
        public PublishSessionBuilder.Abstract setFiles(Iterable<FileStorageEntry> files) {
            _files = ImmutableList.copyOf(files);
            return this;
        }
        
        public PublishSessionBuilder.Abstract setOAuthTokens(Iterable<OAuthToken> tokens) {
            _tokens = ImmutableList.copyOf(tokens);
            return this;
        }

        public PublishSessionBuilder.Abstract setTimeout(Duration timeout) {
            _timeout = timeout;
            return this;
        }
        
        public PublishSessionBuilder.Abstract setPublishSessionPath(File publishSessionPath) {
            _publishSessionPath = publishSessionPath;
            return this;
        }        
        
        protected GraphBuilder getGraphBuilder() {
            return _moduleSupplier.get().getGraphBuilder();
        }
        
        protected Optional<FileStorageEntry> findEntryByPath(String path) {
            if ( path == null || path.isEmpty() ) {
                return Optional.empty();
            }
        
            if ( path.startsWith("http://") || path.startsWith("https://") ) {
                try {
                    // Spaces are percent-encoded so the URI constructor accepts them; getPath
                    // returns the decoded path, so names containing spaces still compare equal.
                    URI uri = new URI(path.replace(" ", "%20"));
                    path = uri.getPath();
                }
                catch ( URISyntaxException e ) {
                    // A malformed URL fails with an unchecked exception instead of an empty
                    // result.
                    throw new RuntimeException(e);
                }
            }
            if ( path.startsWith("/") ) {
                path = path.substring(1);
            }
            // split drops trailing empty strings, so "ab12/" yields one segment and returns empty.
            String[] pathbits = path.split("/");
            if ( pathbits.length < 2 ) {
                return Optional.empty();
            }
            String hash;
            String name;
            // The "files" prefix is matched ignoring case, so "Files/ab12/pic.jpg" also works;
            // with the prefix, three segments are needed.
            if ( pathbits[0].equalsIgnoreCase("files") ) {
                if ( pathbits.length < 3 ) {
                    return Optional.empty();
                }
                hash = pathbits[1];
                name = pathbits[2];
            }
            else {
                hash = pathbits[0];
                name = pathbits[1];
            }
            for ( FileStorageEntry entry : _files ) {
                if ( entry.getHash().equals(hash) && entry.getName().equals(name) ) {
                    return Optional.of(entry);
                }
            }
            return Optional.empty();
        }        
        
        
        /**
         * Returns the first stored token whose service and token string both equal the given ones;
         * Objects.equals lets a null service match a null service.
         */
        protected Optional<OAuthToken> getToken(String service, String tokenString) {
            return _tokens.stream().filter(token -> {
                return Objects.equals(service, token.getService())
                    && Objects.equals(tokenString, token.getToken());                    
            }).findFirst();
        }            
        
        protected Map<String,Object> injectSensitiveData(Map<String,Object> config) {
            Map<String,Object> newConfig = Maps.newLinkedHashMap();
            for ( Map.Entry<String,Object> entry : config.entrySet() ) {
                Object value = entry.getValue();
                if ( entry.getValue() instanceof Element ) {
                    value = injectSensitiveData((Element)entry.getValue());
                }
                else if ( entry.getValue() instanceof Map ) {
                    Map<String,Object> map = (Map<String,Object>)entry.getValue();
                    if ( map.containsKey("@class") ) {
                        // Round-trips the map through a JSON string so the serializer can pick the
                        // Element subclass; getOrRethrow throws if stringifying fails.
                        Element element = 
                            _serializer.elementFromString(
                                new StringMimeType(JSON.JSON_2.stringify(map).getOrRethrow()),
                                Element.class).orElse(null);
                        if ( element != null ) {
                            value = injectSensitiveData(element);
                        }
                    }
                }
                newConfig.put(entry.getKey(), value);
            }
            return newConfig;
        }
        
        /**
         * Only an OAuthToken with a stored match is replaced. The stored token takes the supplied
         * token's ID, name and source, keeping the request's identity while its other fields come
         * from storage. The stored instance itself is modified, so the object in _tokens carries
         * the last copied values.
         */
        protected Element injectSensitiveData(Element element) {
            if ( element instanceof OAuthToken ) {
                OAuthToken suppliedToken = (OAuthToken)element;
                OAuthToken sensitiveToken = getToken(suppliedToken.getService(), suppliedToken.getToken()).orElse(null);
                if ( sensitiveToken != null ) {
                    sensitiveToken.setID(suppliedToken.getID());
                    sensitiveToken.setName(suppliedToken.getName());
                    sensitiveToken.setSource(suppliedToken.getSource());
                    return sensitiveToken;
                }
            }
            return element;
        }
    }
    
    class Default extends Abstract {
        
        private static final Logger LOGGER = Logger.getLogger(Default.class.getName());
        
        public Default() {
        }
        
        /**
         * Builds and returns the publish graph; the media package graph is only read for its root
         * and is never changed here.
         */
        @Override
        public Graph translatePublishRequestToGraph(MediaPackage mediaPackage, PublishRequest request) throws InterruptedException, TimeoutException {
            // Both collections keep request order; the later loop looks up each plugin by the same
            // config object used as the key here.
            List<PublishPlatformConfiguration> allPublishConfigs = Lists.newArrayList();
            Map<PublishPlatformConfiguration,Plugin> allPublishPlugins = Maps.newLinkedHashMap();
            MediaProcessingModule module = _moduleSupplier.get();
            for ( PublishPlatformConfiguration platform : request.getConfigs() ) {
                // A platform whose publisher ID has no plugin in the module is left out of the
                // graph without any error.
                Plugin publisherPlugin = module.getPlugin(platform.getPublisherID());
                if ( publisherPlugin == null ) {
                    continue;
                }
                LOGGER.log(Level.INFO, "Using plugin: {0}", publisherPlugin);
                
                // The injected config goes on a fresh configuration object, so the request's own
                // configuration map is not replaced.
                Map<String,Object> config = injectSensitiveData(platform.getConfig());
                PublishPlatformConfiguration newConfig = new PublishPlatformConfiguration();
                newConfig.setConfig(config);
                newConfig.setPublisherID(platform.getPublisherID());
                newConfig.setId(platform.getId());
                newConfig.setIngests(platform.getIngests());
                
                allPublishConfigs.add(newConfig);
                allPublishPlugins.put(newConfig, publisherPlugin);
            }
            LOGGER.log(Level.INFO, "All clear to start building graph...");
            GraphBuilder graphBuilder = module.getGraphBuilder();
            Graph mediaPackageGraph = graphBuilder.get(mediaPackage.getRoot().get());
            LOGGER.log(Level.INFO, "MediaPackage is at {0}", mediaPackageGraph.getRoot());
            // Names the directory after the package ID and the current time, e.g. session path
            // "/pub", ID "p42" and time 1700000000000 give "/pub/p42_at_1700000000000". Repeated
            // publishes therefore land in separate directories unless they start in the same
            // millisecond.
            Graph publisherGraph = graphBuilder.get(new File(_publishSessionPath.getAbsolutePath() + File.separator + mediaPackage.getID() + "_at_" + System.currentTimeMillis()));
            publisherGraph.make();
            LOGGER.log(Level.INFO, "Publish graph is at {0}", publisherGraph.getRoot());
            // Ingest keys used below: "files" speaker assets, "sources" and "source:<id>" source
            // copies, "primary" other media assets, "metadata" for links, metadata and the table
            // of contents, "speaker" speaker metadata, "*" other metadata, and "tocs". The
            // HashMultimap stores a node once per key.
            Multimap<String, Graph.Node> publisherParentNodes = HashMultimap.create();
            for ( Map.Entry<String, Output> entry : mediaPackage.getOutputs().entrySet() ) {
                LOGGER.log(Level.FINER, "{0} = {1}", new Object[]{
                    entry.getKey(),
                    entry.getValue().getElement().to("")
                });
                
                Element element = entry.getValue().getElement();
                
                // A null ID becomes empty, so neither prefix matches.
                String elementID = Optional.ofNullable(element.getID()).orElse("");
                boolean isSpeakerFile = elementID.startsWith("speaker:");
                boolean isSourceCopy = elementID.startsWith("source:");
                
                String sourceId = null;
                
                if (element instanceof Asset) {
                    String type = MoreObjects.firstNonNull(entry.getValue().getType(), "");
                    // An asset counts as media if it is a MediaAsset or its output MIME type
                    // starts with video/ or audio/.
                    boolean isMediaFile = (element instanceof MediaAsset || type.startsWith("video/") || type.startsWith("audio/"));

                    File file = ((Asset)element).getFile();

                    // Non-media assets survive only as speaker files; for example, a PDF with ID
                    // "speaker:slides" is kept, while a PDF without that prefix is skipped.
                    if (!isSpeakerFile && !isMediaFile) {
                        LOGGER.log(Level.INFO, "Is skipping non-media file: {0} (file: {1})", new Object[]{
                            element.getID(), file
                        });
                        continue;
                    }

                    // The checks run in order, so a speaker file that is also media needs both the
                    // speaker and the media flags. A source copy must be media, needs the media
                    // flag, and also needs the redundant-copies flag.
                    if (isSpeakerFile && !request.isPublishingSpeakerFiles()) {
                        LOGGER.log(Level.INFO, "Is skipping speaker file: {0} (file: {1})", new Object[]{
                            element.getID(), file
                        });
                        continue;
                    } else if (isMediaFile && !request.isPublishingMediaFiles()) {
                        LOGGER.log(Level.INFO, "Is skipping media file: {0} (file: {1})", new Object[]{
                            element.getID(), file
                        });
                        continue;
                    } else if (isSourceCopy) {
                        // "source:cam1" gives sourceId "cam1", which files the node under both
                        // "sources" and "source:cam1".
                        sourceId = elementID.substring("source:".length());
                        if (!request.isPublishingRedundantCopies()) {
                            LOGGER.log(Level.INFO, "Is skipping source video: {0} (file: {1})", new Object[]{
                                element.getID(), file
                            });
                            continue;
                        }
                    }

                    LOGGER.log(Level.INFO, "Attaching asset: {0} (file: {1})", new Object[]{
                        element.getID(), file
                    });

                    // The asset is handed over as the element itself with copy set to false.
                    Graph.Node node = publisherGraph
                        .add("com.obmevan.external_asset_plugin.AssetPlugin")
                        .linkParents(0)
                        .configure(
                            ImmutableMap.<String, Object>builder()
                                .put("copy", false)
                                .put("asset", entry.getValue().getElement())
                                .build());
                    // The branch order places an asset under exactly one kind of key, with speaker
                    // files first.
                    if (isSpeakerFile) {
                        LOGGER.log(Level.FINE, "(asset {0} is a speaker file)", new Object[]{element.getID()});
                        publisherParentNodes.put("files", node);
                    } else if ( sourceId != null ) {
                        LOGGER.log(Level.FINE, "(asset {0} is a source copy: {1})", new Object[]{element.getID(), sourceId});
                        publisherParentNodes.put("sources", node);
                        publisherParentNodes.put("source:" + sourceId, node);
                    } else {
                        LOGGER.log(Level.FINE, "(asset {0} is a primary copy)", new Object[]{element.getID()});
                        publisherParentNodes.put("primary", node);
                    }
                }
                else if (element instanceof Link) {
                    // Links are gated only by the speaker flag; every link that is kept goes under
                    // "metadata", whether or not it is a speaker link.
                    if (isSpeakerFile && !request.isPublishingSpeakerFiles()) {
                        LOGGER.log(Level.INFO, "Is skipping speaker link: {0}", element);
                    } else {
                        LOGGER.log(Level.INFO, "Attaching link: {0}", element);
                        
                        Graph.Node node = publisherGraph
                            .add("com.obmevan.metadata_plugin.MetadataPlugin")
                            .linkParents(0)
                            .configure(
                                ImmutableMap.<String, Object>builder()
                                    .put("element", entry.getValue().getElement())
                                    .build());
                        
                        publisherParentNodes.put("metadata", node);
                    }
                }
                else if (element instanceof Metadata) {
                    Metadata metadata = (Metadata)element;
                    boolean isSpeakerMetadata = false;
                    // Only metadata whose ID is exactly "speaker" depends on the speaker
                    // information flag.
                    if ("speaker".equals(metadata.getID())) {
                        isSpeakerMetadata = true;
                        if (!request.isPublishingSpeakerInformation()) {
                            continue;
                        }
                    }

                    // Rewrites the image URL to the absolute path of the matching stored file,
                    // changing the package's own metadata element; an unresolved URL is left as it
                    // was.
                    if ( metadata.has("SPEAKER_IMAGE") ) { 
                        final String imageURL = metadata.get("SPEAKER_IMAGE").toString();
                        findEntryByPath(imageURL).ifPresent(e -> {
                            LOGGER.log(Level.INFO, "Speaker image {0} resolved to {1}", new Object[]{
                                imageURL,
                                e.getFile()
                            });
                            metadata.put("SPEAKER_IMAGE", e.getFile().getAbsolutePath());
                        });
                    }

                    LOGGER.log(Level.INFO, "Attaching metadata: {0}", element);

                    Graph.Node node = publisherGraph
                        .add("com.obmevan.metadata_plugin.MetadataPlugin")
                        .linkParents(0)
                        .configure(
                            ImmutableMap.<String,Object>builder()
                                .put("metadata", metadata)
                                .build());

                    // Each metadata node goes under "speaker" or "*", and also under "metadata" in
                    // both cases.
                    if (isSpeakerMetadata) {
                        publisherParentNodes.put("speaker", node);
                    } else {
                        publisherParentNodes.put("*", node);
                    }

                    publisherParentNodes.put("metadata", node);
                }
            }

            // The table of contents is built from the whole package and filed under both "tocs"
            // and "metadata".
            if (request.isPublishingTableOfContents()) {
                LOGGER.log(Level.INFO, "Is publishing Table of Contents");
                
                MediaPackageTOCHelper helper = new MediaPackageTOCHelper(mediaPackage);
                
                Graph.Node node = publisherGraph
                    .add("com.obmevan.metadata_plugin.MetadataPlugin")
                    .linkParents(0)
                    .configure(
                        ImmutableMap.<String,Object>builder()
                            .put("element", helper.getTableOfContents())
                            .build());
                
                publisherParentNodes.put("tocs", node);
                publisherParentNodes.put("metadata", node);
            }
            
            Map<PublishPlatformConfiguration,Graph.Node> allPublisherNodes = Maps.newLinkedHashMap();
            for ( PublishPlatformConfiguration platform : allPublishConfigs ) {
                Plugin publisherPlugin = allPublishPlugins.get(platform);
                try {
                    Set<Graph.Node> allParents = Sets.newLinkedHashSet();
                    LOGGER.log(Level.FINE, "Attaching inputs of types: {0}", platform.getIngests());
                    // "all" takes every node from every key; the LinkedHashSet keeps one copy of a
                    // node filed under several keys, in insertion order.
                    if (platform.getIngests().contains("all")) {
                        LOGGER.log(Level.FINE, "Attaching all inputs");
                        allParents.addAll(publisherParentNodes.values());
                    }
                    else {
                        // general metadata ("*") is always attached, even when not listed
                        if ( !platform.getIngests().contains("*") ) {
                            allParents.addAll(publisherParentNodes.get("*"));
                        }
                        // Example: ingests ["primary","metadata"] give the "*" nodes, the primary
                        // assets and all metadata nodes, with "*" nodes counted once. An unknown
                        // key adds nothing, because the multimap returns an empty collection.
                        for ( String ingest : platform.getIngests() ) {
                            LOGGER.log(Level.FINE, "Attaching all inputs of type: {0}", ingest);
                            allParents.addAll(publisherParentNodes.get(ingest));
                        }
                    }
                    // Unlike the input nodes, a publisher node is configured with the injected
                    // config first and then linked to the whole parent set.
                    allPublisherNodes.put(platform,
                        publisherGraph
                            .add(publisherPlugin.getID())
                            .configure(platform.getConfig())
                            .linkParents(allParents));

                }
                catch ( RuntimeException exception ) {
                    throw exception;
                }
                catch ( Exception exception ) {
                    throw new RuntimeException(exception.getLocalizedMessage(), exception);
                }
            }
            // Publisher nodes are reached only through the returned graph.
            return publisherGraph;
        }
        
    }
    
    
    /**
     * Implementations may block, and signal this through InterruptedException and
     * TimeoutException.
     */
    public Graph translatePublishRequestToGraph(MediaPackage mediaPackage, PublishRequest request) throws InterruptedException, TimeoutException;
    
    
}
