package cattura.agents.processing.model.proxies;

import cattura.agents.processing.controller.commands.user_commands.FindPlugins;
import cattura.agents.processing.model.helpers.GraphBuilderGraphWrapper;
import cattura.processor.engine.components.Graph;
import cattura.utils.data_structures.Cached;
import cattura.utils.exception.ExceptionUtils;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.validators.Validate;

import com.obmevan.cattura_agent_commons.vos.CaptureRequest;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.google.common.base.Supplier;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import jodd.io.FileUtil;

import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.SimpleDirectedGraph;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * A Graph Builder Proxy allows you to create graphs that describe how plugins will process and
 * integrate your capture request. It hands out one {@link Builder} per graph root directory.
 * Typical usage:
 *
 * <ul>
 *
 * <li>To get a builder: <code>proxy.getBuilderForGraphAt(rootDir)</code></li>
 *
 * <li>To create a connected node:
 * <code>builder.addVertex(pluginID, parent1ID, parent2ID)</code></li>
 *
 * <li>To modify a node: <code>builder.node(nodeID).connectChildren(childID)</code>,
 * <code>builder.node(nodeID).connectParents(parent1ID, parent2ID)</code>,
 * <code>builder.node(nodeID).disconnectFrom(childID)</code>,
 * <code>builder.node(nodeID).remove()</code></li>
 *
 * <li>To get the graph: <code>builder.getGraph()</code></li>
 *
 * </ul>
 */
public final class CaptureSessionGraphBuilderProxy extends Proxy {

    /**
     * When true, a loaded graph has its nodes verified. addVertex(String, ...) then connects nodes
     * to their parents without configuring them.
     */
    private static final boolean VERIFY_ON_LOAD                  = true;

    /**
     * Don't create node {@link Processor}s at configuration time, just store the
     * {@link StringMimeType configuration}.
     */
    private static final boolean CREATE_PROCESSORS_ON_CONFIGURE  = false;

    /**
     * Configuring a parent should blow away the configuration + its {@link Processor} of its
     * children.
     */
    private static final boolean INVALIDATE_CHILDREN_ON_CONFIGURE= false;

    /**
     * The unique name by which this {@link CaptureSessionGraphBuilderProxy} will be known.
     */
    public static final String NAME = CaptureSessionGraphBuilderProxy.class.getName();

    public static final Logger LOGGER = Logger.getLogger(NAME);

    /**
     * There is no eviction, so each builder stays alive for the life of the proxy. Keys use File
     * equality, which compares path names. Two different spellings of the same directory therefore
     * get two separate builders.
     */
    private final Cache<File, Builder> _graphBuilders = CacheBuilder.newBuilder().build();

    public CaptureSessionGraphBuilderProxy() {
        super(CaptureSessionGraphBuilderProxy.NAME);
    }
    /**
     * Creates or fetches the {@link Builder} for the capture session graph located at
     * {@code graphRootDir}, the directory in which the graph JSON file is stored and under which
     * nodes get their working directories.
     *
     * @param graphRootDir = graph.json WILL BE SAVED here.
     * @return the builder for that directory.
     */
    public Builder getBuilderForGraphAt(final File graphRootDir) {
        try {
            // The loader runs at most once per key, so concurrent callers for the same directory
            // share one Builder.
            return _graphBuilders.get(graphRootDir, new Callable<Builder>() {
                @Override
                public Builder call() throws Exception {
                    return new Builder(graphRootDir);
                }
            });
        } catch (ExecutionException ex) {
            // new Builder throws only unchecked exceptions. Guava surfaces those as
            // UncheckedExecutionException, which this catch does not handle.
            throw ExceptionUtils.convertToRuntimeException("Could not create graph builder for " + graphRootDir, ex);
        }
    }
    /**
     * Builds a directed graph that controls the processing of a capture request. The graph always
     * has a root node; the other nodes are plugin nodes connected by edges from parent to child.
     * Changes are kept in memory and written to disk by {@link #save()}.
     *
     * @see CaptureSessionGraphBuilderProxy
     */
    public final class Builder {

        private final static String GRAPH_FILENAME = "graph.json";

        /**
         * A separate final lock is used because _graph itself is reassigned by clear() and
         * setGraphFromJSON.
         */
        private final Object GRAPH_LOCK = new Object();

        private final JSON _json = new JSON.Default();
        /**
         * The underlying DAG.
         */
        private SimpleDirectedGraph<Graph.ProcessorNode, DefaultEdge> _graph = new SimpleDirectedGraph<>(DefaultEdge.class);
        /**
         * The JSON representation of {@link #_graph}.
         */
        private final Cached<String> _graphAsString = Cached.Default.make(new Supplier<String>() {
            @Override
            public String get() {
                synchronized (GRAPH_LOCK) {
                    // Serializes under the lock so _graph cannot be replaced while the text is
                    // being built.
                    return CaptureRequest.CaptureSession.Utils.to(_graph, _root);
                }
            }
        });
        /**
         * Mapping from nodeID --> {@link Node}.
         */
        private Cache<Integer, Node> _nodes = CacheBuilder.newBuilder().build();
        /**
         * The next ID to use when creating a node.
         */
        private final AtomicInteger _nodeCounter = new AtomicInteger(0);
        /**
         * The directory in which {@link #GRAPH_FILENAME} will be saved.
         */
        private final File _root;
        /**
         * Create a {@link Builder} rooted at the directory {@code graphFile}. If a graph file
         * already exists there, it is loaded.
         *
         * @param graphFile the root directory of the graph
         */
        public Builder(File graphFile) {
            // If there is no graph file, the builder starts empty with the counter at 0. The root
            // node is then created by the first addVertex.
            LOGGER.log(Level.FINEST, "[{0}].<init>", new Object[]{graphFile});
            if (graphFile == null) {
                throw new IllegalArgumentException("Root directory argument to Graph Builder can't be null");
            }
            this._root = graphFile;
            final File rootFile = this.getFile();
            if (rootFile.exists()) {
                LOGGER.log(Level.FINE, "Loading graph for {0} from file", this._root);
                try {
                    final String graph = FileUtil.readString(rootFile);
                    this.setGraphFromJSON(graph);
                    // Nodes whose config verifies are marked configured. A failed check does not
                    // stop the load; those nodes just stay unconfigured.
                    if (VERIFY_ON_LOAD) {
                        this.configureAllNodes();
                    }
                    return;
                } catch (Exception ex) {
                    // Any read, parse or load failure aborts construction, and no Builder is
                    // cached for this directory.
                    throw new RuntimeException(ex);
                }
            }
        }
        /**
         * Adds a DAG node with the {@code pluginID}.
         *
         * @param pluginID
         * @param parentNodeIDs
         * @return the added node.
         * @throws IllegalArgumentException if the plugin does not exist.
         */
        public Node addVertex(final String pluginID, final int... parentNodeIDs) {
            LOGGER.log(Level.FINEST, "[{0}].addVertex({1}, {2})", new Object[]{this._root, pluginID, Ints.asList(parentNodeIDs)});
            final Processor.Factory factory = FindPlugins.filterPlugins(pluginID);
            // An Option factory is how the lookup reports that no plugin has this id.
            if (factory instanceof Processor.Factory.Option) {
                throw new IllegalArgumentException("Bad plugin id: " + pluginID);
            }
            // A new node's config holds only pluginID and the factory's type name.
            final StringMimeType freshProcessorConfig = new StringMimeType(
               StringMimeType.FORMAT_TYPE.JSON
            ,  this._json.stringify(ImmutableMap.<String, String>builder()
               .put(RESERVED_KEY.PLUGIN_ID, pluginID)
               .put("type", factory.getType().name()).build()
               ).getOrRethrow()
            );
            this.setUpGraphIfEmpty();
            // VERIFY_ON_LOAD is true, so doConfigure is false here. The vertex is added, connected
            // to its parents and cached, but configure() is not called on it.
            return this.innerAddVertex(pluginID, freshProcessorConfig, !VERIFY_ON_LOAD, parentNodeIDs);
        }
        /**
         * Adds a DAG node with the given {@code config} (which must include the pluginID).
         *
         * @param config
         * @param parentNodeIDs
         * @return the added node.
         */
        public Node addVertex(final StringMimeType config, final int... parentNodeIDs) {
            this.setUpGraphIfEmpty();
            return this.innerAddVertex(config, parentNodeIDs);
        }
        /**
         * Deletes the contents of the root directory and resets the graph to exactly one node:
         * the root node.
         *
         * @return This {@link Builder} instance.
         */
        public Builder clear() {
            LOGGER.log(Level.FINEST, "[{0}].clear()", new Object[]{this._root});
            LOGGER.log(Level.FINE, "Clearing graph builder for {0}", this._root);
            if (this._root.exists()) {
                try {
                    LOGGER.log(Level.FINE, "Deleting contents of {0}", this._root);
                    // This removes graph.json and every node working directory, then recreates the
                    // directory empty. If the directory did not exist, nothing is created on disk.
                    FileUtil.deleteDir(this._root);
                    FileUtil.mkdir(this._root);
                } catch (IOException exception) {
                    throw new RuntimeException(exception.getLocalizedMessage(), exception);
                }
            }
            // The root config records the absolute root path under BASE_DIRECTORY_KEY.
            final StringMimeType rootNode = new StringMimeType(
               StringMimeType.FORMAT_TYPE.JSON
            ,  this._json.stringify(ImmutableMap.<String, Object>builder()
               .put(RESERVED_KEY.PLUGIN_ID, ID.ROOT.PLUGIN_ID)
               .put("type", Processor.TYPE.OPTION)
               .put(ID.ROOT.BASE_DIRECTORY_KEY, this._root.getAbsolutePath())
               .build()).getOrRethrow()
            );
            // The order matters: the counter is set to 0 before innerAddVertex, so the root always
            // gets id 0 and the counter moves to 1.
            synchronized (this.GRAPH_LOCK) {
                this._graph = new SimpleDirectedGraph<>(DefaultEdge.class);
                this._nodes.invalidateAll();
                this.markDirty();
                this._nodeCounter.set(0);
                this.innerAddVertex(rootNode);
            }
            return this;
        }
        /**
         * Clears the {@link Builder} for {@code newRootDirectory} and clones this DAG into it,
         * setting every node's working directory to be relative to {@code newRootDirectory}.
         *
         * @param newRootDirectory
         * @return the builder holding the copy.
         */
        public Builder copy(final File newRootDirectory) {
            LOGGER.log(Level.FINEST, "[{0}].copy({1})", new Object[]{this._root, newRootDirectory});
            try {
                final Map<String, Object> map;
                synchronized (this.GRAPH_LOCK) {
                    // The graph is serialized against newRootDirectory instead of _root, under the
                    // lock so _graph cannot be swapped midway.
                    map = this._json.parse(CaptureRequest.CaptureSession.Utils.to(this._graph, newRootDirectory), Map.class).getOrRethrow();
                }
                final List<Map<?, ?>> patchedNodes = Lists.<Map<?, ?>>newArrayList();
                for (final Map<?, ?> node : (List<Map<?, ?>>) map.get(RESERVED_KEY.NODES)) {
                    final Map<Object, Object> patchedNode = new LinkedHashMap<>(node);
                    final Map<String, Object> nodeConfig = new LinkedHashMap<>(this._json.parse((String) patchedNode.get(RESERVED_KEY.CONFIG), Map.class).getOrRethrow());
                    final String pluginID = (String) nodeConfig.get(RESERVED_KEY.PLUGIN_ID);
                    final int nodeID = ((Number) node.get(RESERVED_KEY.NODE_ID)).intValue();
                    // Point the working directory at the new root directory.
                    patchedNode.put(RESERVED_KEY.WORKING_DIR, newRootDirectory.getAbsolutePath() + File.separator + pluginID + File.separator + nodeID);
                    patchedNodes.add(patchedNode);
                }
                // Only the node list is carried over. Any other top-level keys in the serialized
                // source graph are not written to the copy.
                final Map<String, Object> patchedMap = Maps.<String, Object>newHashMap();
                patchedMap.put(RESERVED_KEY.NODES, patchedNodes);
                // clear() deletes the contents of newRootDirectory before anything is copied into
                // it.
                final Builder copy = CaptureSessionGraphBuilderProxy.this.getBuilderForGraphAt(newRootDirectory).clear();
                // This replaces the graph that clear() just built, including its root node. The
                // node cache and the counter are then rebuilt from the copied ids.
                copy.setGraphFromJSON(this._json.stringify(patchedMap).getOrRethrow());
                /*
                 * Need to configure the ROOT node so that any new children will know where to save
                 * stuff to disk.
                 */
                copy.node(0).configure(new StringMimeType(
                    StringMimeType.FORMAT_TYPE.JSON
                ,   this._json.stringify(ImmutableMap.<String, Object>builder()
                    .put(RESERVED_KEY.PLUGIN_ID, ID.ROOT.PLUGIN_ID)
                    .put("type", Processor.TYPE.OPTION)
                    .put(ID.ROOT.BASE_DIRECTORY_KEY, newRootDirectory.getAbsolutePath())
                    .build())
                    .getOrRethrow()
                ));
                // Verify the configuration of each copied node; invalid ones just stay unconfigured.
                copy.configureAllNodes();
                return copy;
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
        /**
         * @return a {@link Graph} view of this builder.
         */
        public Graph getGraph() {
            // A new wrapper is created on each call, backed by this builder.
            return new GraphBuilderGraphWrapper(this);
        }
        /**
         * Every non-Root node in the graph is properly configured.
         *
         * @return if it is configured.
         */
        public boolean isConfigured() {
            return this.unconfiguredNodes().isEmpty();
        }
        /**
         * Creates a string representation of the graph.
         *
         * @return JSON representation of this graph.
         */
        @Override
        public String toString() {
            // Serialized lazily and cached until markDirty().
            return this._graphAsString.get();
        }
        /**
         * The directory in which the {@link #GRAPH_FILENAME} will be saved.
         *
         * @return The root directory of this Graph.
         */
        public File getRoot() {
            return this._root;
        }
        /**
         * The file which will be written to by {@link #save()}.
         *
         * @return The graph file of this Graph.
         */
        public File getFile() {
            // The path is built from the absolute root path, so the result does not depend on the
            // working directory.
            return new File(this._root.getAbsolutePath() + File.separator + GRAPH_FILENAME);
        }
        /**
         * Number of nodes in the DAG.
         *
         * @return The number of vertexes
         */
        public int getNumbVertexes() {
            return CaptureRequest.CaptureSession.Utils.getNumbVertexes(this._graph);
        }
        /**
         * The options that a Node would have if it were created with {@code pluginID}, and was a
         * child of the nodes in {@code parentNodeIDs}.
         *
         * @param pluginID
         * @param parentNodeIDs
         * @return the options, or {@link StringMimeType.Option#INVALID} if they can't be computed.
         */
        public StringMimeType getOptions(final String pluginID, final Integer... parentNodeIDs) {
            final Processor.Factory factory = FindPlugins.filterPlugins(pluginID);
            final Set<Element.TYPE> factoryInputInterests = ImmutableSet.copyOf(factory.getInputInterests());
            final List<StringMimeType> parentsOutput = Lists.<StringMimeType>newArrayList();
            // Parent ids with no vertex are skipped. Each remaining parent adds one output for
            // every element type it shares with this plugin's inputs.
            for (final Integer parentNodeID : parentNodeIDs) {
                final Optional<Graph.ProcessorNode> parentNode = this.findInGraph(parentNodeID);
                if (parentNode.isPresent()) {
                    final Processor.Factory parentFactory = FindPlugins.filterPlugins(parentNode.get().getPluginID());
                    final Set<Element.TYPE> parentOutputInterests = ImmutableSet.copyOf(parentFactory.getOutputInterests());
                    final Set<Element.TYPE> commonInterests = Sets.<Element.TYPE>intersection(parentOutputInterests, factoryInputInterests);
                    for (final Element.TYPE elementType : commonInterests) {
                        final StringMimeType parentOutput = parentNode.get().getProcessor().getOutput(elementType);
                        parentsOutput.add(parentOutput);
                    }
                }
            } try {
                // Any failure while computing options, including in get(), gives INVALID instead
                // of an exception.
                return factory.getOptions(parentsOutput.toArray(new StringMimeType[0])).get();
            } catch (Exception exception) {
                return StringMimeType.Option.INVALID;
            }
        }
        /**
         * A node of this {@link Builder}'s graph.
         */
        public final class Node {
            /**
             * The id of the underlying {@link Graph.ProcessorNode}.
             */
            private final int _nodeID;

            private final Graph.ProcessorNode _processorNode;
            /**
             * Set when the node's configuration has been accepted.
             */
            private volatile boolean _isConfigured;
            /**
             * Node in relation to the graph.
             *
             * @param nodeID
             * @throws java.util.NoSuchElementException if there is no {@link Graph.ProcessorNode}
             * in the graph with {@code nodeID}.
             */
            Node(final int nodeID) {
                this._nodeID = nodeID;
                // Optional.get() throws NoSuchElementException when no vertex has this id.
                this._processorNode = Builder.this.findInGraph(this._nodeID).get();
            }
            /**
             * Node in relation to the graph.
             *
             * @param processorNode
             */
            Node(final Graph.ProcessorNode processorNode) {
                this._nodeID  = processorNode.getNodeID();
                this._processorNode = processorNode;
            }
            /**
             * Sets the configuration data for this node. The pluginID and type are added to the
             * configuration if missing, and non-root nodes have their configuration verified by
             * their factory.
             *
             * @param config to give to the Processor for this node.
             * @return This {@link Node} instance.
             * @throws IllegalArgumentException if the factory rejects {@code config}.
             */
            public Node configure(final StringMimeType config) {
                LOGGER.log(Level.FINEST, "[{0}/{1}].configure({2})", new Object[]{Builder.this._root, this._nodeID, config});
                final Map<String, Object> parsedConfig = new LinkedHashMap<>(Builder.this._json.parse(config.getContent(), Map.class).getOrRethrow());
                // mutating the config to include the pluginID
                if (!parsedConfig.containsKey(RESERVED_KEY.PLUGIN_ID)) {
                    parsedConfig.put(RESERVED_KEY.PLUGIN_ID, this.pluginID());
                }
                final String pluginID = (String) parsedConfig.getOrDefault(RESERVED_KEY.PLUGIN_ID, this.pluginID());
                // mutating the config to include the type
                if (!parsedConfig.containsKey("type")) {
                    parsedConfig.put("type", FindPlugins.filterPlugins(pluginID).getType().name());
                }
                // The root has no factory, so its configuration is stored without any check.
                if (!this.isRoot()) {// Only the Root does not have a Factory.
                    final Processor.Factory factory = FindPlugins.filterPlugins(pluginID);
                    // The factory checks the config exactly as passed in, before pluginID and type
                    // are filled in below.
                    if (!factory.verify(config)) {
                        throw new IllegalArgumentException("Bad configuration for plugin '" + pluginID + "' (graph " + Builder.this._root + "): $config=" + config.getContent());
                    }
                }
                final StringMimeType patchedConfig = new StringMimeType(
                    StringMimeType.FORMAT_TYPE.JSON
                ,   Builder.this._json.stringify(parsedConfig).getOrRethrow()
                );
                this._processorNode.setConfig(patchedConfig);
                // INVALIDATE_CHILDREN_ON_CONFIGURE is false, so children keep their processor and
                // configured flag when a parent is reconfigured.
                if (INVALIDATE_CHILDREN_ON_CONFIGURE) {
                    // set each child to NOT configured
                    this.children().forEach((Node child) -> {
                        child.unconfigure();
                    });
                }
                markDirty();
                // The flag is set only after the config is stored. A rejected config throws
                // earlier and leaves both the old config and the old flag in place.
                this._isConfigured = true;
                return this;
            }
            /**
             * Creates a {@link Processor} instance from this node's {@link #pluginID() pluginID}
             * and {@link #configuration() config}, and stores it in the underlying node.
             *
             * @return the processor (an option processor for the root node).
             * @throws IllegalArgumentException if the factory can't make a {@link Processor}.
             */
            public Processor createProcessor() {
                LOGGER.log(Level.FINEST, "[{0}/{1}].createProcessor()", new Object[]{Builder.this._root, this._nodeID});
                final String pluginID = this.pluginID();
                if (!this.isRoot()) {
                    final StringMimeType config = this.configuration();
                    final String failedMsg = "Bad configuration for plugin '" + pluginID + "' (graph " + Builder.this._root + "): $config=" + config.getContent();
                    final Processor.Factory factory = FindPlugins.filterPlugins(pluginID);
                    if (factory.verify(config)) {
                        final Processor processor = factory.make(config);
                        // A factory signals failure by returning an Option processor. That
                        // processor is never stored in the node.
                        if (processor instanceof Processor.Option) {
                            throw new IllegalArgumentException(failedMsg);
                        }
                        this._processorNode.setProcessor(processor);
                        return processor;
                    } else {
                        throw new IllegalArgumentException(failedMsg);
                    }
                }
                // The root has no factory. It gets a new Option processor on every call, and that
                // processor is not stored in the node.
                return new Processor.Option(pluginID);
            }
            /**
             * Adds an edge from each of {@code parentNodes} to this node.
             *
             * @param parentNodes not null
             * @return This {@link Node} instance.
             */
            public Node connectParents(final Iterable<Node> parentNodes) {
                return this.connectParents(Iterables.toArray(parentNodes, Node.class));
            }
            /**
             * Adds an edge from each of the nodes with {@code parentNodeIDs} to this node.
             *
             * @param parentNodeIDs not null
             * @return This {@link Node} instance.
             */
            public Node connectParents(final int... parentNodeIDs) {
                return this.connectParents(this.toNodes(parentNodeIDs));
            }
            /**
             * Adds an edge from each of {@code parentNodes} to this node, if the parent is the
             * root or shares interests with this node.
             *
             * @param parentNodes not null
             * @return This {@link Node} instance.
             */
            public Node connectParents(final Node... parentNodes) {
                LOGGER.log(Level.FINEST, "[{0}/{1}].connectParents({2})", new Object[]{Builder.this._root, this._nodeID, Arrays.asList(parentNodes)});
                for (final Node parentNode : parentNodes) {
                    // A root parent is always connected without checking interests, since the root
                    // has no factory. For any other pair, factory() throws IllegalStateException
                    // if either plugin is unknown. A parent with no shared element types is
                    // silently skipped.
                    if (parentNode.isRoot() || !this.interestsInCommonWithParent(parentNode).isEmpty()) {
                        Builder.this.addEdge(parentNode._processorNode, this._processorNode);
                    }
                }
                markDirty();
                return this;
            }

            /**
             * Adds an edge from this node to each of the given children.
             *
             * @param parentNodes not null
             * @return This {@link Node} instance.
             */
            public Node connectChildren(final Iterable<Node> parentNodes) {
                return this.connectChildren(Iterables.toArray(parentNodes, Node.class));
            }
            /**
             * Adds an edge from this node to each of the nodes with {@code childNodeIDs}.
             *
             * @param childNodeIDs not null
             * @return This {@link Node} instance.
             */
            public Node connectChildren(final int... childNodeIDs) {
                return this.connectChildren(this.toNodes(childNodeIDs));
            }
            /**
             * Adds an edge from this node to each of {@code childNodes}, if this node is the root
             * or shares interests with the child.
             *
             * @param childNodes not null
             * @return This {@link Node} instance.
             */
            public Node connectChildren(final Node... childNodes) {
                LOGGER.log(Level.FINEST, "[{0}/{1}].connectChildren({2})", new Object[]{Builder.this._root, this._nodeID, Arrays.asList(childNodes)});
                for (final Node childNode : childNodes) {
                    // The root connects to any child. Otherwise the edge is made only if this node
                    // outputs something the child takes as input, and non-matching children are
                    // silently skipped.
                    if (this.isRoot() || !this.interestsInCommonWithChild(childNode).isEmpty()) {
                        Builder.this.addEdge(this._processorNode, childNode._processorNode);
                    }
                }
                markDirty();
                return this;
            }
            /**
             * Disconnects <em>this</em> node from all of its parents and children.
             *
             * @return This {@link Node} instance.
             */
            public Node disconnectFrom() {
                // Takes a snapshot of current neighbours, so every edge touching this node is
                // removed.
                return this.disconnectFrom(Sets.<Node>union(this.parents(), this.children()));
            }
            /**
             * Disconnects <em>this</em> node from its parents or children among
             * {@code relativeNodes}. Unrelated nodes are ignored.
             *
             * @param relativeNodes
             * @return This {@link Node} instance.
             */
            public Node disconnectFrom(final Iterable<Node> relativeNodes) {
                return this.disconnectFrom(Iterables.toArray(relativeNodes, Node.class));
            }
            /**
             * Disconnects <em>this</em> node from its parents or children among
             * {@code relativeNodes}. Unrelated nodes are ignored.
             *
             * @param relativeNodes
             * @return This {@link Node} instance.
             */
            public Node disconnectFrom(final int... relativeNodes) {
                return this.disconnectFrom(this.toNodes(relativeNodes));
            }
            /**
             * Disconnects <em>this</em> node from its parents or children among
             * {@code relativeNodes}. Unrelated nodes are ignored.
             *
             * @param relativeNodes
             * @return This {@link Node} instance.
             */
            public Node disconnectFrom(final Node... relativeNodes) {
                LOGGER.log(Level.FINEST, "[{0}/{1}].disconnectFrom({2})", new Object[]{Builder.this._root, this._nodeID, Arrays.asList(relativeNodes)});
                for (final Node relative : relativeNodes) {
                    final int nodeID = relative.id();
                    // Parents are checked first. If relative is both parent and child, only the
                    // edge from it to this node is removed.
                    if (this.parentIDs().contains(nodeID)) {
                        Builder.this.removeEdge(relative._processorNode, this._processorNode);
                    } else if (this.childIDs().contains(nodeID)) {
                        Builder.this.removeEdge(this._processorNode, relative._processorNode);
                    }
                }
                markDirty();
                return this;
            }
            /**
             * Remove this node and its edges from the graph.
             *
             * @return This {@link Node} instance.
             */
            public Node remove() {
                LOGGER.log(Level.FINEST, "[{0}/{1}].remove()", new Object[]{Builder.this._root, this._nodeID});
                // JGraphT also drops every edge touching the vertex.
                synchronized (Builder.this.GRAPH_LOCK) {
                    Builder.this._graph.removeVertex(this._processorNode);
                    // After this, node(id) for this id throws, because the vertex is gone from the
                    // graph and the Node is gone from the cache.
                    Builder.this._nodes.invalidate(this._processorNode.id());
                    markDirty();
                }
                return this;
            }
            /**
             * Returns this node's id in the {@link Builder graph}.
             *
             * @return the node id
             */
            public int id() {
                return this._nodeID;
            }
            /**
             * Returns true iff this node has a processor or its configuration was accepted.
             *
             * @return true Node properly configured.
             */
            public boolean isConfigured() {
                // Having a processor counts as configured even when the flag is false.
                return this._processorNode.hasProcessor() || this._isConfigured;
            }
            /**
             * The plugin id of this node.
             *
             * @return the plugin id
             */
            public String pluginID() {
                return this._processorNode.getPluginID();
            }
            /**
             * Returns the configuration of the underlying node.
             *
             * @return the configuration
             */
            public StringMimeType configuration() {
                return this._processorNode.getConfig();
            }
            /**
             * This node's parents in the context of {@link #graph()}.
             *
             * @return an empty set if this node has no parents.
             */
            public Set<Node> parents() {
                LOGGER.log(Level.FINEST, "[{0}/{1}].parents()", new Object[]{Builder.this._root, this._nodeID});
                final Set<DefaultEdge> nodeIncomingEdges = Builder.this._graph.incomingEdgesOf(this._processorNode);
                final Set<Node> nodeParents = new HashSet<>();
                for (final DefaultEdge edge : nodeIncomingEdges) {
                    nodeParents.add(Builder.this.node(Builder.this._graph.getEdgeSource(edge).getNodeID()));
                }
                // Parents come from the node cache, so callers get the same Node instances node()
                // returns.
                return ImmutableSet.copyOf(nodeParents);
            }
            /**
             * Convenience method that translates {@link #parents()} into their ids.
             *
             * @return parent IDs
             */
            public Set<Integer> parentIDs() {
                return Collections.unmodifiableSet(this.parents().stream().map(Node::id).collect(Collectors.toSet()));
            }
            /**
             * This node's children in the context of the {@link Builder builder}.
             *
             * @return an empty set if this node has no children.
             */
            public Set<Node> children() {
                LOGGER.log(Level.FINEST, "[{0}/{1}].children()", new Object[]{Builder.this._root, this._nodeID});
                final Set<DefaultEdge> nodeOutgoingEdges = Builder.this._graph.outgoingEdgesOf(this._processorNode);
                final Set<Node> nodeParents = new HashSet<>();
                for (final DefaultEdge edge : nodeOutgoingEdges) {
                    nodeParents.add(Builder.this.node(Builder.this._graph.getEdgeTarget(edge).getNodeID()));
                }
                return ImmutableSet.copyOf(nodeParents);
            }
            /**
             * Convenience method that translates {@link #children()} into their ids.
             *
             * @return children IDs
             */
            public Set<Integer> childIDs() {
                return Collections.unmodifiableSet(this.children().stream().map(Node::id).collect(Collectors.toSet()));
            }
            /**
             * The {@link Builder} this {@link Node} is in.
             *
             * @return the builder
             */
            public Builder graph() {
                return Builder.this;
            }
            /**
             * @return true iff {@link #pluginID()} is {@link ID.ROOT#PLUGIN_ID}.
             */
            public boolean isRoot() {
                return ID.ROOT.PLUGIN_ID.equals(this.pluginID());
            }
            /**
             * The options for this node's plugin given its parents.
             *
             * @return the options
             */
            public StringMimeType options() {
                return this.options(this.pluginID());
            }
            /**
             * The options for {@code pluginID} given this node's parents.
             *
             * @param pluginID
             * @return the options
             */
            public StringMimeType options(final String pluginID) {
                final Set<Integer> parentIDs = this.parentIDs();
                // parentIDs comes from a hash set, so the order in which parent outputs reach
                // getOptions is not specified.
                return Builder.this.getOptions(pluginID, parentIDs.toArray(new Integer[parentIDs.size()]));
            }
            /**
             * The processor of the underlying node.
             *
             * @return the processor
             */
            public Processor processor() {
                return this._processorNode.getProcessor();
            }
            /**
             * The underlying {@link Graph.ProcessorNode}.
             *
             * @return the processor node
             */
            public Graph.ProcessorNode asProcessorNode() {
                return this._processorNode;
            }

            /**
             * Each id is resolved through node(), so an unknown id throws before any edge changes.
             */
            private Node[] toNodes(final int... nodeIDs) {
                final Node[] nodeArray = new Node[nodeIDs.length];
                for (int i = 0; i < nodeIDs.length; i++) {
                    nodeArray[i] = Builder.this.node(nodeIDs[i]);
                }
                return nodeArray;
            }
            /**
             * Drops this node's processor and clears its configured flag, so that it can be
             * reconfigured and get a {@link #createProcessor() new Processor}.
             *
             * @return This {@link Node} instance.
             */
            private Node unconfigure() {
                LOGGER.log(Level.FINEST, "[{0}/{1}].unconfigure()", new Object[]{Builder.this._root, this._nodeID});
                this._isConfigured = false;
                // The processor is dropped as well, because a processor alone would still make
                // isConfigured() true.
                this._processorNode.setProcessor(null);
                return this;
            }
            /**
             * @return my factory.
             * @throws IllegalStateException if there is no factory w/ my {@link #pluginID()}.
             */
            private Processor.Factory factory() {
                // An Option factory means no plugin exists with this node's id.
                final Processor.Factory factory = FindPlugins.filterPlugins(this.pluginID());
                if (factory instanceof Processor.Factory.Option) {
                    throw new IllegalStateException("Node #" + this.id() + " in graph " + Builder.this._root  + " has an invalid plugin id " + this.pluginID());
                }
                return factory;
            }
            /**
             * The {@link Element.TYPE}s output by {@code parent} that this node takes as input.
             *
             * @param parent
             * @return the common interests
             */
            public Set<Element.TYPE> interestsInCommonWithParent(final Node parent) {
                return Sets.<Element.TYPE>intersection(
                    ImmutableSet.copyOf(parent.factory().getOutputInterests())
                 ,  ImmutableSet.copyOf(this.factory().getInputInterests())
                );
            }
            /**
             * The {@link Element.TYPE}s output by this node that {@code child} takes as input.
             *
             * @param child
             * @return the common interests
             */
            public Set<Element.TYPE> interestsInCommonWithChild(final Node child) {
                return Sets.<Element.TYPE>intersection(
                      ImmutableSet.copyOf(this.factory().getOutputInterests())
                 ,    ImmutableSet.copyOf(child.factory().getInputInterests())
                );
            }

            @Override
            public String toString() {
                return "GraphBuilderProxy.Node(id=" + this.id() + " pluginID=" + this.pluginID() + ")";
            }
        }
        /**
         * All nodes currently known to this {@link Builder}.
         *
         * @return the nodes
         */
        public Set<Node> nodes() {
            LOGGER.log(Level.FINEST, "[{0}].nodes()", new Object[]{this._root});
            // Only cached nodes are returned. That includes every node added or loaded through
            // this builder.
            return ImmutableSet.<Node>copyOf(this._nodes.asMap().values());
        }
        /**
         * Every non-Root node in the graph that is NOT configured.
         *
         * @return the unconfigured nodes
         */
        public Set<Node> unconfiguredNodes() {
            LOGGER.log(Level.FINEST, "[{0}].unconfiguredNodes()", new Object[]{this._root});
            return Collections.<Node>unmodifiableSet(this.nodes().stream()
            .filter((Node node) -> {
                // The root is left out because it has no factory and is never verified.
                if (node.pluginID().equals(ID.ROOT.PLUGIN_ID)) {
                    return false;
                } else {
                    return !node.isConfigured();
                }
            }).collect(Collectors.<Node>toSet()));
        }
        /**
         * Lookup for the Nodes with the given {@code nodeIDs}.
         *
         * @param nodeIDs
         * @return the nodes
         */
        public Set<Node> nodes(final Integer... nodeIDs) {
            return nodes(Arrays.asList(nodeIDs));
        }
        /**
         * Lookup for the Nodes with the given {@code nodeIDs}.
         *
         * @param nodeIDs
         * @return the nodes, empty if {@code nodeIDs} isn't valid
         */
        public Set<Node> nodes(final Collection<Integer> nodeIDs) {
            final Set<Node> nodes = new HashSet<>();
            if (Validate.isValid(nodeIDs)) {
                for (final Integer nodeID : nodeIDs) {
                    // An id with no vertex makes node() throw. Nothing is skipped.
                    final Node node = this.node(nodeID);
                    nodes.add(node);
                }
            }
            return nodes;
        }
        /**
         * Looks at {@link #_graph} and finds all nodes matching that {@code pluginID}.
         *
         * @param pluginID
         * @return the matching nodes
         */
        public Set<Node> selectByPluginID(final String pluginID) {
            final Set<Node> nodes = new HashSet<>();
            if (Validate.isValid(pluginID)) {
                for (final Graph.ProcessorNode processorNode : this._graph.vertexSet()) {
                    if (processorNode.getPluginID().equals(pluginID)) {
                        // Goes through node() so the same cached Node instances are returned.
                        nodes.add(this.node(processorNode.getNodeID()));
                    }
                }
            }
            return nodes;
        }
        /**
         * Serializes the {@link #_graph} to disk.
         *
         * @return This {@link Builder} instance.
         * @throws IllegalStateException if graph isn't {@link #isConfigured() properly configured}
         * and its nodes can't all be configured.
         */
        public Builder save() throws Exception {
            LOGGER.log(Level.FINEST, "[{0}].save()", new Object[] {this._root });
            // configureAllNodes only runs when some non-root node is unconfigured. If it fails,
            // nothing is written to disk.
            if (!this.isConfigured() && !this.configureAllNodes()) {
                throw new IllegalStateException("Graph isn't properly configured (unconfigured nodes are: " + this.unconfiguredNodes() + ")");
            }
            if (!this.getRoot().exists()) {
                this.getRoot().mkdirs();
            }
            LOGGER.log(Level.FINE, "Saving graph for {0} to file", Builder.this._root);
            // The file is always written under _root, since getFile() is derived from it.
            CaptureRequest.CaptureSession.Utils.to(this.getFile(), this._graph);
            return this;
        }
        /**
         * Ensures the graph has its root node before a node is added.
         */
        private void setUpGraphIfEmpty() {
            // A counter of 0 means this builder holds no nodes yet, not even the root. This
            // happens for a fresh builder with no graph file. clear() then deletes everything
            // under the root directory before adding the root node, so the first addVertex on such
            // a builder wipes that directory.
            if (this._nodeCounter.get() == 0) {
                Builder.this.clear();
            }
        }
        /**
         * Adds a DAG node with the given {@code config}, connects it to its parents and
         * configures it.
         *
         * @param config
         * @param parentNodeIDs
         * @return the added node.
         * @throws IllegalArgumentException if {@code config} has no pluginID.
         */
        private Node innerAddVertex(final StringMimeType config, final int... parentNodeIDs) {
            LOGGER.log(Level.FINEST, "[{0}].addVertex({1}, {2})", new Object[]{Builder.this._root, config, Ints.asList(parentNodeIDs)});
            // The config must be JSON that parses to a map. Parse errors are rethrown by
            // getOrRethrow.
            final Map<String, Object> parsed = Builder.this._json.parse(config.getContent(), Map.class).getOrRethrow();
            final String pluginID = (String) parsed.get(RESERVED_KEY.PLUGIN_ID);
            if (!Validate.isValid(pluginID)) {
                throw new IllegalArgumentException("Bad config b/c doesn't have pluginID: " + config);
            }
            // Configs passed in here are always connected to their parents and configured.
            return Builder.this.innerAddVertex(pluginID, config, true, parentNodeIDs);
        }
        /**
         * Adds a DAG node for the plugin {@code pluginID}.
         *
         * @param pluginID
         * @param config
         * @param doConfigure whether to configure the node
         * @param parentNodeIDs
         * @return the added node.
         */
        private Node innerAddVertex(final String pluginID, final StringMimeType config, final boolean doConfigure, final int... parentNodeIDs) {
            // Ids are taken from the atomic counter before the lock is entered. Concurrent adds
            // still get distinct ids, but a failed add leaves its id unused.
            final int nextAvailableNodeID = this._nodeCounter.getAndIncrement();
            final Graph.ProcessorNode processorNode = new Graph.ProcessorNode(nextAvailableNodeID, Builder.this.getWorkingDirectoryForNode(nextAvailableNodeID, pluginID), config);
            final Node node = new Node(processorNode);
            synchronized (Builder.this.GRAPH_LOCK) {
                Builder.this._graph.addVertex(processorNode);
                // Parents are connected before configure(). An unknown parent id makes node()
                // throw at this point, and the vertex is then removed again.
                try {
                    node.connectParents(parentNodeIDs);
                    if (doConfigure) {
                        node.configure(config);
                    }
                } catch (RuntimeException ex) {
                    Builder.this._graph.removeVertex(processorNode);
                    markDirty();
                    throw ex;
                }
                // The Node is cached while the lock is still held, so the cache and the graph
                // change together.
                Builder.this._nodes.put(nextAvailableNodeID, node);
                markDirty();
            }
            return node;
        }

        private void addEdge(final Graph.ProcessorNode source, final Graph.ProcessorNode target) {
            synchronized (GRAPH_LOCK) {
                // The endpoints are added first because JGraphT refuses an edge whose vertex is
                // not in the graph. A Node whose vertex was removed gets that vertex back this
                // way.
                if (!this._graph.containsVertex(source)) {
                    this._graph.addVertex(source);
                }
                if (!this._graph.containsVertex(target)) {
                    this._graph.addVertex(target);
                }
                // SimpleDirectedGraph rejects a self-loop with IllegalArgumentException and
                // ignores a second edge between the same pair. Cycles through several nodes are
                // not checked here.
                this._graph.addEdge(source, target);
                markDirty();
            }
        }

        private void removeEdge(final Graph.ProcessorNode source, final Graph.ProcessorNode target) {
            synchronized (GRAPH_LOCK) {
                try {
                    // If removal throws, the graph and the cached JSON are left as they were.
                    this._graph.removeEdge(source, target);
                } catch (Exception ignore) {
                    return; // no edge
                }
                markDirty();
            }
        }
        /**
         * Replaces {@link #_graph} with the graph parsed from {@code graph} and rebuilds the node
         * cache and the node counter.
         *
         * @param graph
         */
        private void setGraphFromJSON(String graph) throws Exception {
            synchronized (this.GRAPH_LOCK) {
                // The loaded text becomes the cached JSON, so toString() returns it without
                // serializing again until the next markDirty.
                this._graphAsString.set(graph);
                this._graph = CaptureRequest.CaptureSession.Utils.from(graph);
                this._nodes.invalidateAll();
                int nextAvailableID = 0;
                for (final Graph.ProcessorNode node : this._graph.vertexSet()) {
                    // The next id is one past the highest id read from the file. For example, ids
                    // {0, 2, 5} give a counter of 6. Gaps left by removed nodes are never reused,
                    // so ids stay unique across saves and reloads.
                    if (node.getNodeID() >= nextAvailableID) {
                        nextAvailableID = node.getNodeID() + 1;
                    }
                    this._nodes.put(node.getNodeID(), new Node(node));
                }
                this._nodeCounter.set(nextAvailableID);
            }
        }

        private boolean configureAllNodes() {
            // Loops over a snapshot of the vertex set, so the iteration does not depend on the
            // live set.
            for (final Graph.ProcessorNode node : ImmutableSet.<Graph.ProcessorNode>copyOf(this._graph.vertexSet())) {
                // Nodes that already have a processor are treated as configured and are not
                // verified again.
                if (node.hasProcessor()) {
                    continue;
                }
                final Processor.Factory factory = FindPlugins.filterPlugins(node.getPluginID());
                // An unknown plugin id, including the root's, is skipped and does not make the
                // result false.
                if (factory instanceof Processor.Factory.Option) {
                    continue; // no factory for this plugin id
                }
                LOGGER.log(Level.FINE, "About to configure nodeID:#{0} (pluginID:{1}) in graph {2}", new Object[] { node.getNodeID(), node.getPluginID(), this._root });
                try {
                    final Node graphNode = Builder.this.node(node.getNodeID());
                    if (factory.verify(node.getConfig())) {
                        graphNode._isConfigured = true;
                    } else {
                        LOGGER.log(Level.WARNING, "Failed to configure node #{0} (plugin id {1}) in graph {2}: The configuration was invalid.", new Object[] { node.getNodeID(), node.getPluginID(), this._root });
                        // Stops at the first rejected node. Nodes later in the loop are not
                        // verified and keep their current flag.
                        return false;
                    }
                } catch (Exception exception) {
                    LOGGER.log(Level.WARNING, "Failed to configure node #{0} (plugin id {1}) in graph {2}", new Object[] { node.getNodeID(), node.getPluginID(), this._root });
                    LOGGER.log(Level.WARNING, "An error occurred", new IllegalStateException(exception));
                    return false;
                }
            }
            return true;
        }

        private void markDirty() {
            // Only the cached JSON is dropped. The graph file on disk changes only through save().
            this._graphAsString.invalidate();
        }
        /**
         * The working directory of a node: {@code root/pluginID/nodeID}.
         *
         * @param nodeID
         * @param pluginID
         */
        private File getWorkingDirectoryForNode(final int nodeID, final String pluginID) {
            // For example, root R, plugin p and id 4 give R/p/4.
            return new File(this._root, pluginID + File.separator + nodeID);
        }
        /**
         * Finds the {@link Graph.ProcessorNode} with {@code nodeID} in {@link #_graph}.
         *
         * @param nodeID
         * @return the node, or empty if there is none
         */
        public Optional<Graph.ProcessorNode> findInGraph(final int nodeID) {
            // Ids rejected by Validate give an empty result without searching the graph.
            if (!Validate.isValid(nodeID)) {
                return Optional.<Graph.ProcessorNode>empty();
            }
            LOGGER.log(Level.FINEST, "[{0}].findInGraph({1})", new Object[]{this._root, nodeID});
            for (final Graph.ProcessorNode vertex : this._graph.vertexSet()) {
                if (vertex.getNodeID() == nodeID) {
                    return Optional.<Graph.ProcessorNode>of(vertex);
                }
            }
            return Optional.<Graph.ProcessorNode>empty();
        }
        /**
         * Lookup for a Node given its {@code nodeID}.
         *
         * @param nodeID
         * @return the node
         * @throws RuntimeException if there is no node with {@code nodeID}.
         */
        public Node node(final int nodeID) {
            LOGGER.log(Level.FINEST, "[{0}].node({1})", new Object[]{this._root, nodeID});
            // The loader only runs when the id is not already cached.
            final Callable<Node> mkNodeFn = () -> {
                final Optional<Graph.ProcessorNode> node = Builder.this.findInGraph(nodeID);
                if (!node.isPresent()) {
                    throw new IllegalArgumentException("No node with id " + nodeID + " in this graph (" + this._root.toString() + ")");
                } else {
                    return new Node(node.get());
                }
            }; try {
                // A node is created lazily the first time its id is asked for. An unchecked
                // exception from mkNodeFn, such as the missing-id IllegalArgumentException,
                // reaches the caller as Guava's UncheckedExecutionException. Only checked
                // exceptions come through the ExecutionException catch.
                return Builder.this._nodes.get(nodeID, mkNodeFn);
            } catch (ExecutionException exception) {
                throw new RuntimeException(exception.getLocalizedMessage(), exception);
            }
        }
    }
    /**
     * Reserved keys in the JSON schema of the graph.
     */
    public interface RESERVED_KEY {

        /**
         * The list of nodes.
         */
        public final static String NODES = "nodes";
        /**
         * Allows serializing {@link Graph.ProcessorNode#getNodeID()}.
         */
        public final static String NODE_ID = "nodeID";
        /**
         * The plugin id of a node.
         */
        public final static String PLUGIN_ID = "pluginID";
        /**
         * The directory that a plugin writes to.
         */
        public final static String WORKING_DIR = "workingDir";

        public final static String CONNECTED_TO = "connectedTo";
        /**
         * The configuration of a node.
         */
        public final static String CONFIG = "config";

        public final static String OPTIONS = "options";
    }

    /**
     * Special ids used in the graph.
     */
    public static interface ID {

        /**
         * The root node.
         */
        public static interface ROOT {

            /**
             * The plugin id reserved for the root node.
             */
            public final static String PLUGIN_ID = "root";
            /**
             * Key of the root node's configuration holding the path of the graph's root
             * directory.
             */
            public final static String BASE_DIRECTORY_KEY = "baseDirectory";
        }
    }
}
