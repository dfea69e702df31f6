/*
 * Presents a GraphBuilder whose backing builder can be swapped at run time while callers keep the
 * same Graph and Node objects. get returns one GraphDelegate per root directory, shared through a
 * weak-valued cache. Each GraphDelegate resolves its backing Graph lazily from whatever builder is
 * current, and wraps backing nodes in NodeDelegate objects kept per id; each of those resolves its
 * backing Node by id from that graph. setDelegate or setCaptureModule installs a new builder and
 * refreshes every live wrapper, so their next call re-resolves against it. A builder must be set
 * before any wrapper forwards a call, because the suppliers read that field directly.
 */
package com.obmevan.agents.bridge.model;

import cattura.utils.data_structures.Cached;

import com.obmevan.share.processor.Processor;
import com.google.common.base.Supplier;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class GraphBuilderDelegate extends GraphBuilder {

    /**
     * Current backing builder. It is null until setDelegate or setCaptureModule runs, and every
     * GraphDelegate reads it afresh when resolving its cached graph.
     */
    private GraphBuilder _delegate;

    /**
     * Weak values let a GraphDelegate be collected once no caller holds it. While it is held,
     * every get for an equal root File returns that same instance.
     */
    private final LoadingCache<File, GraphDelegate> _graphs = CacheBuilder.newBuilder()
            .weakValues()
            .build(new CacheLoader<File, GraphDelegate>() {

                @Override
                public GraphDelegate load (File file) throws Exception {
                    return new GraphDelegate(file);
                }
            });

    public void setDelegate (final GraphBuilder delegate) {

        _delegate = delegate;
        // Only wrappers still cached are refreshed; a collected one needs nothing, since a later
        // get builds a new wrapper against the new builder.
        for (final GraphDelegate graph : _graphs.asMap().values()) graph.refresh();
    }

    @Override
    public Graph get (final File root) {

        try {

            return _graphs.get(root, () -> new GraphDelegate(root));

        } catch (ExecutionException ex) {

            // Reached only if building the wrapper throws; the cause is rethrown unchecked with
            // the same message.
            throw new RuntimeException(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public MediaProcessingModule getCaptureModule() {

        return _delegate.getCaptureModule();
    }

    @Override
    public void setCaptureModule (final MediaProcessingModule module) {

        // Installs the module's own builder as the backing builder, which also refreshes all live
        // graphs; getCaptureModule then answers from that builder.
        setDelegate(module.getGraphBuilder());
    }

    public class GraphDelegate extends Graph {

        private final File _root;
        /**
         * The supplier reads the outer builder field at call time, so after refresh the next get
         * resolves the graph for _root from the newly set builder.
         */
        private Cached<Graph> _delegate = Cached.Default.make(new Supplier<Graph>() {

            @Override
            public Graph get() {

                return GraphBuilderDelegate.this._delegate.get(GraphDelegate.this._root);
            }
        });

        /**
         * Holds one NodeDelegate per node id, strongly, for the life of this graph wrapper, so
         * repeated lookups of an id yield the same object.
         */
        private LoadingCache<Integer, NodeDelegate> _nodes = CacheBuilder.newBuilder().build(new CacheLoader<Integer, NodeDelegate>() {

            @Override
            public NodeDelegate load(final Integer integer) throws Exception {

                return new NodeDelegate(integer);
            }
        });

        GraphDelegate (final File root) {

            super();
            _root = root;
        }

        @Override
        public Graph make() {

            _delegate.get().make();
            // Returns this rather than the backing graph, so chained calls stay on the wrapper.
            return this;
        }

        @Override
        public Node add (final String pluginID) {

            // The new backing node is wrapped, which creates its NodeDelegate entry on first sight
            // of its id.
            return delegateForNode(_delegate.get().add(pluginID));
        }

        @Override
        public Optional<Node> node (final int nodeID) {

            // A missing id yields an empty Optional.
            return _delegate.get().node(nodeID).map(n -> (Node) delegateForNode(n));
        }

        @Override
        public Graph save() {

            _delegate.get().save();
            return this;
        }

        @Override
        public Graph copy (final File newRoot) {

            // The copy is looked up by its root through the outer get, so it gets its own cached,
            // swappable wrapper instead of the raw backing copy.
            return GraphBuilderDelegate.this.get(_delegate.get().copy(newRoot).getRoot());
        }

        @Override
        public ListenableFuture<MediaProcessingModule.Session> startCapture () {

            // Saves the backing graph before capture starts.
            save();
            return _delegate.get().startCapture();
        }

        @Override
        @Deprecated
        public Graph startCapture (String title, Map<String, Object> mediaMetadata) {

            _delegate.get().startCapture(title, mediaMetadata);
            return this;
        }

        @Override
        @Deprecated
        public Graph startCapture (String title, Map<String, Object> mediaMetadata, File targetDir) {

            _delegate.get().startCapture(title, mediaMetadata, targetDir);
            // Returns the wrapper cached for targetDir rather than this graph.
            return GraphBuilderDelegate.this.get(targetDir);
        }

        @Override
        public Graph stopCapture() {

            _delegate.get().stopCapture();
            return this;
        }

        @Override
        public Set<Node> unconfiguredNodes () {

            return delegatesForNodes(_delegate.get().unconfiguredNodes());
        }

        @Override
        public Set<Node> nodes() {

            return delegatesForNodes(_delegate.get().nodes());
        }

        @Override
        public Set<Node> selectNodesByPluginID (final String... pluginID) {

            return delegatesForNodes(_delegate.get().selectNodesByPluginID(pluginID));
        }

        @Override
        public Set<Node> selectNodesByType (final Processor.TYPE type) {

            return delegatesForNodes(_delegate.get().selectNodesByType(type));
        }

        @Override
        public boolean isConfigured() {

            return _delegate.get().isConfigured();
        }

        @Override
        public String asString() {

            return _delegate.get().asString();
        }

        @Override
        public Map<String, Object> asMap() {

            return _delegate.get().asMap();
        }

        @Override
        public Set<Node> selectNodes (final Predicate<Node> filter) {

            return delegatesForNodes(_delegate.get().selectNodes(filter));
        }

        @Override
        public Optional<Node> findNode (Predicate<Node> filter) {

            final Optional<Node> optionalNode = _delegate.get().findNode(filter);
            // Wraps the match, so callers never receive a backing node.
            if (optionalNode.isPresent()) return Optional.of(delegateForNode(optionalNode.get()));

            return Optional.empty();
        }

        @Override
        public File getRoot() {

            return _delegate.get().getRoot();
        }

        @Override
        public Graph onStatusUpdate (final Consumer<GraphBuilder.Status> callback) {

            _delegate.get().onStatusUpdate(callback);
            return this;
        }

        void refresh () {

            // Drops the cached backing graph, then each cached node's backing node, so each one
            // resolves again on its next call.
            _delegate.invalidate();
            for (final NodeDelegate node : _nodes.asMap().values()) node.refresh();
        }

        NodeDelegate delegateForNode (final Node node) {

            if (node == null) return null;

            // Nodes already wrapped pass through unchanged, which avoids wrapping twice. Others
            // map by id to the cached NodeDelegate, so two backing nodes with the same id share
            // one wrapper.
            return node instanceof NodeDelegate ? (NodeDelegate) node : _nodes.getUnchecked(node.id());
        }

        Set<Node> delegatesForNodes (final Set<Node> nodes) {

            final Set<Node> delegates = Sets.newHashSet();
            for (final Node node : nodes) delegates.add(delegateForNode(node));

            // Ids that repeat collapse into one element, because they map to the same wrapper. For
            // example, backing nodes with ids 3 and 5 give a two-element set of the same
            // NodeDelegates later calls return. The result is an immutable copy.
            return ImmutableSet.copyOf(delegates);
        }

        public class NodeDelegate extends Node {

            /**
             * Fixed id used to look the backing node up again after each refresh.
             */
            private int _id;
            private Cached<Node> _delegate = Cached.Default.make(new Supplier<Node>() {

                @Override
                public Node get() {

                    // Yields null once the id is absent from the backing graph.
                    return GraphDelegate.this._delegate.get().node(NodeDelegate.this._id).orElse(null);
                }
            });

            NodeDelegate (final int id) {

                super(id);
                _id = id;
            }

            @Override
            public Node linkParents (final String... pluginIDs) {

                // Link and unlink calls forward to the backing node and return this wrapper, so
                // chains keep working on wrappers.
                _delegate.get().linkParents(pluginIDs);
                return this;
            }

            @Override
            public Node linkParents (final Node... parentNodes) {

                _delegate.get().linkParents(parentNodes);
                return this;
            }

            @Override
            public Node linkParents (final Integer... parentNodeIDs) {

                _delegate.get().linkParents(parentNodeIDs);
                return this;
            }

            @Override
            public Node linkParents (final Iterable<Node> parentNodes) {

                _delegate.get().linkParents(parentNodes);
                return this;
            }

            @Override
            public Node linkChildren (final String... pluginIDs) {

                _delegate.get().linkChildren(pluginIDs);
                return this;
            }

            @Override
            public Node linkChildren (final Node... childNodes) {

                _delegate.get().linkChildren(childNodes);
                return this;
            }

            @Override
            public Node linkChildren (final Integer... childNodeIDs) {

                _delegate.get().linkChildren(childNodeIDs);
                return this;
            }

            @Override
            public Node linkChildren (final Iterable<Node> childNodes) {

                _delegate.get().linkChildren(childNodes);
                return this;
            }

            @Override
            public Node unlinkFrom (final String... pluginIDs) {

                _delegate.get().unlinkFrom(pluginIDs);
                return this;
            }

            @Override
            public Node unlinkFrom (final Node... nodes) {

                _delegate.get().unlinkFrom(nodes);
                return this;
            }

            @Override
            public Node unlinkFrom (final Integer... nodeIDs) {

                _delegate.get().unlinkFrom(nodeIDs);
                return this;
            }

            @Override
            public Node unlinkFrom (final Iterable<Node> nodes) {

                _delegate.get().unlinkFrom(nodes);
                return this;
            }

            @Override
            public Node configure (final Map<String, ?> configuration) {

                _delegate.get().configure(configuration);
                return this;
            }

            @Override
            public Map<String, Object> options () {

                return _delegate.get().options();
            }

            @Override
            public ListenableFuture invokeService (final String serviceName) {

                // Service calls forward unchanged; their results are not wrapped.
                return _delegate.get().invokeService(serviceName);
            }

            @Override
            public ListenableFuture invokeService (final String serviceName, final Map<String, Object> args) {

                return _delegate.get().invokeService(serviceName, args);
            }

            @Override
            public Object invokeServiceSynchronously (final String serviceName) {

                return _delegate.get().invokeServiceSynchronously(serviceName);
            }

            @Override
            public Object invokeServiceSynchronously (final String serviceName, final Map<String, Object> args) {

                return _delegate.get().invokeServiceSynchronously(serviceName, args);
            }

            @Override
            public String pluginID () {

                return _delegate.get().pluginID();
            }

            @Override
            public Processor.TYPE type () {

                return _delegate.get().type();
            }

            @Override
            public int id () {

                // Answered from the stored id without resolving the backing node, so it still
                // works after the node is gone.
                return _id;
            }

            @Override
            public String toString() {

                return "NodeDelegate(" + _delegate.get().toString() + ")";
            }

            @Override
            public Set<Node> parents (final String pluginID) {

                // Queries for related nodes wrap their results through the owning graph's
                // delegatesForNodes, so they share that graph's node wrappers.
                return delegatesForNodes(_delegate.get().parents(pluginID));
            }

            @Override
            public Set<Node> parents (final Predicate<Node> filter) {

                return delegatesForNodes(_delegate.get().parents(filter));
            }

            @Override
            public Set<Node> parents () {

                return delegatesForNodes(_delegate.get().parents());
            }

            @Override
            public Set<Node> ancestors(final Predicate<Node> filter) {

                return delegatesForNodes(_delegate.get().ancestors(filter));
            }

            @Override
            public Set<Node> ancestors() {

                return delegatesForNodes(_delegate.get().ancestors());
            }

            @Override
            public Set<Node> children (final String pluginID) {

                return delegatesForNodes(_delegate.get().children(pluginID));
            }

            @Override
            public Set<Node> children (final Predicate<Node> filter) {

                return delegatesForNodes(_delegate.get().children(filter));
            }

            @Override
            public Set<Node> children () {

                return delegatesForNodes(_delegate.get().children());
            }

            @Override
            public Node remove () {

                _delegate.get().remove();
                // Drops this wrapper from the graph's cache after the backing removal, so a later
                // node with the same id gets a new wrapper.
                _nodes.invalidate(_id);
                return this;
            }

            @Override
            public Set<Node> descendants (final Predicate<Node> filter) {

                return delegatesForNodes(_delegate.get().descendants(filter));
            }

            @Override
            public Set<Node> descendants() {

                return delegatesForNodes(_delegate.get().descendants());
            }

            @Override
            public File workingDir() {

                return _delegate.get().workingDir();
            }

            @Override
            public Map<String, Object> config() {

                return _delegate.get().config();
            }

            @Override
            public Node onStatusUpdate (final Consumer<GraphBuilder.Status> callback) {

                _delegate.get().onStatusUpdate(callback);
                return this;
            }

            @Override
            public boolean valid () {

                // Yields false when the id no longer resolves to a backing node, instead of
                // calling valid on null.
                return _delegate.get() == null ? false : _delegate.get().valid();
            }

            @Override
            public List<Node.Service> getServices () {

                return _delegate.get().getServices();
            }

            @Override
            public Service getService (final String name) {

                return _delegate.get().getService(name);
            }

            @Override
            public boolean hasService (final String service) {

                return _delegate.get().hasService(service);
            }

            void refresh () {

                // Called from the owning graph's refresh; it clears only the cached backing node,
                // keeping this wrapper's id and identity.
                _delegate.invalidate();
            }
        }

    }
}
