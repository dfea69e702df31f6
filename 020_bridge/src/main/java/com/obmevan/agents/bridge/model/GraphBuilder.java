/*
 * GraphBuilder keeps one live Graph object per root directory and acts as a client of a media
 * processing module. Nearly every graph and node operation is sent to the module as a named JSON
 * notification carrying the root's absolute path, and most of these block for a reply for up to
 * ten minutes. Each graph caches its JSON serialization, the parsed map and its configured flag,
 * and each node caches its map, its config and its services. Calls that change the graph go
 * through markDirty, so the next read fetches fresh data. Module messages that carry an
 * output_path become Status objects and are passed to graph and node callbacks. Most operations
 * use the module, so one needs to be set before they are called.
 */
package com.obmevan.agents.bridge.model;

import cattura.processor.engine.service.ServiceInspector;
import cattura.utils.data_structures.Cached;
import cattura.utils.exception.ExceptionUtils;
import cattura.utils.io.wrappers.FileWrapper;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;
import cattura.utils.time.Time;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.obmevan.share.processor.data_provider.util.ElementParsingUtilities;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class GraphBuilder
{
    private static final Logger LOGGER = Logger.getLogger(GraphBuilder.class.getCanonicalName());
    /**
     * Name of the file under each root that a Graph reads when it is constructed, and again
     * whenever asString runs while no module is running.
     */
    public static final String GRAPH_FILENAME = "graph.json";
    
    /**
     * Guards _graphs. The lock is held by get while it searches and inserts, and by the death
     * handler while it clears the list.
     */
    private final Object GRAPH_LOCK = new Object();
    /**
     * The current module. The death handler compares against this field, so the death of a module
     * that has since been replaced does not wipe the state of the new one.
     */
    private MediaProcessingModule _module;
    private final List<Graph> _graphs = Lists.newArrayList();
    /**
     * Copy-on-write list, so the death handler can iterate over it while future listeners on other
     * threads remove entries.
     */
    private final List<ListenableFuture<MediaProcessingModule.Session>> _futureSessions = Lists.newCopyOnWriteArrayList();
    private final JSON _json = new JSON.Default();
    private final ConfigSerializer _serializer = new ConfigSerializer.Default();
    
    /**
     * Leaves _module null, so setCaptureModule has to be called before any graph operation that
     * talks to the module.
     */
    GraphBuilder() { }
    
    GraphBuilder(MediaProcessingModule module)
    {
        setCaptureModule(module);
    }
    
    /**
     * Get a graph for a given root.
     * 
     * This method will always return a graph, even if no data has yet been written to the root directory. Note that
     * individual graphs are independent of their corresponding captures on disk, so this method will never return null.
     * 
     * Immediately after making this call, the latest serialized version of this capture's graph.json will be read into
     * memory unless one does not exist, in which case by contrast all of the graph will be empty.
     * 
     * The same graph object will always be returned for a given root, so you can expect all calls to GraphBuilder to
     * reflect changes to a graph immediately after any given call to GraphBuilder. The graph will internally query
     * the capture scheduler when methods of the graph are called, so even if there are interim operations on the graph
     * via some other means it's still possible to treat this graph as a "live" object.
     * 
     * @param root a root data baseDirectory, which should contain a graph.json file
     * 
     * @return a graph for the given root
     */
    public Graph get(File root)
    {
        // The search and the insert run under one lock, so two threads asking for the same root
        // get the same Graph and never two copies. Matching uses File.equals, which compares path
        // strings as given, so a relative path and the absolute path of the same directory produce
        // two separate Graph objects.
        synchronized (GRAPH_LOCK)
        {
            for (Graph graph : _graphs)
            {
                if (graph.getRoot().equals(root))
                {
                    return graph;
                }
            }

            // The constructor reads graph.json while GRAPH_LOCK is held, so a slow disk read holds
            // up other get calls for that time.
            Graph graph = new Graph(root);
            _graphs.add(graph);

            return graph;
        }
    }
    
    public MediaProcessingModule getCaptureModule()
    {
        return _module;
    }
    
    /**
     * Registers a death handler and a message handler on the given module. Handlers registered on
     * an earlier module stay in place, and the identity check in the death handler keeps them from
     * affecting the current state.
     */
    public void setCaptureModule(MediaProcessingModule module)
    {
        _module = module;
        module.onDeath((process) ->
        {
            // Ignores the death of a module that has already been replaced by a later
            // setCaptureModule call.
            if (_module != module)
            {
                return;
            }
            // Once the list is cleared, later get calls build new Graph objects and read
            // graph.json again. Graph objects that callers still hold see a null _module from here
            // on.
            synchronized(GRAPH_LOCK)
            {
                _graphs.clear();
            }
            // Each pending capture future is cancelled with interruption. Its completion listener,
            // added in startCapture, then removes it from this list and unregisters its start
            // callback.
            for (ListenableFuture<MediaProcessingModule.Session> futureSession : _futureSessions)
            {
                if (!futureSession.isDone())
                {
                    futureSession.cancel(true);
                }
            }
            _futureSessions.clear();
            _module = null;
        });
        // Handles module messages whose body is a JSON string and turns those that name an
        // output_path into Status updates for the graph at that path.
        module.onMessage((notification) ->
        {
            if (!(notification.getBody() instanceof String))
            {
                // We don't understand this type of message
                return;
            }
            
            String notificationBodyAsString = (String) notification.getBody();
            if (notificationBodyAsString == null)
            {
                return;
            }
            
            // A body that cannot be parsed becomes an empty map, and the output_path check that
            // follows then drops it.
            Map<String, Object> notificationBody = _json
                .parse(notificationBodyAsString, Map.class)
                .or(Collections.EMPTY_MAP);
            if (!notificationBody.containsKey("output_path"))
            {
                return;
            }
            
            // The status starts as UNDETERMINED and keeps that value unless a recognised status
            // string replaces it. The Status type is the notification name.
            Status status = new Status();
            status.setStatus(new Processor.STATUS(Processor.STATUS.TYPE.UNDETERMINED));
            status.setType(notification.getName());
            
            if (notificationBody.containsKey("status"))
            {
                // The two module words are mapped to enum names. "success" becomes SUCCEEDED and
                // "failure" becomes FAILED. Any other value is simply upper-cased, so "running"
                // becomes "RUNNING" and has to match a STATUS.TYPE constant exactly.
                String statusString = ((String) notificationBody.get("status")).toUpperCase();
                if (statusString.equalsIgnoreCase("success"))
                {
                    statusString = Processor.STATUS.TYPE.SUCCEEDED.name();
                }
                else if (statusString.equalsIgnoreCase("failure"))
                {
                    statusString = Processor.STATUS.TYPE.FAILED.name();
                }
                
                // An unknown status name is logged and the status stays UNDETERMINED, so
                // processing of the message carries on.
                try
                {
                    status.getStatus().setType(Processor.STATUS.TYPE.valueOf(statusString));
                }
                catch (IllegalArgumentException unknownStatus)
                {
                    // The doubled apostrophe is MessageFormat escaping and is printed as a single
                    // apostrophe.
                    LOGGER.log(Level.WARNING, "Don''t know how to read STATUS value: {0}", statusString);
                }
            }
            if (notificationBody.containsKey("exception"))
            {
                // The exception map is converted into a Status.Exception, whose type and message
                // fields are filled through their injection annotations. The same object is
                // attached both to the Status and to its inner STATUS.
                Status.Exception exception = ExceptionUtils.convertFromMap(
                    (Map) notificationBody.get("exception"),
                    Status.Exception.class
                );
                
                status.setException(exception);
                status.getStatus().setException(exception);
            }
            
            // get creates and registers a Graph if this root has not been seen yet, so a message
            // for an unknown path also reads that path's graph.json.
            Graph graph = get(new File((String) notificationBody.get("output_path")));
            status.setGraph(graph);
            
            if (notificationBody.containsKey("reason"))
            {
                status.setReason((String) notificationBody.get("reason"));
            }
            if (notificationBody.containsKey("state"))
            {
                // The state string is upper-cased and looked up in STATE.TYPE. An unknown name
                // throws IllegalArgumentException out of this handler, because this lookup is not
                // wrapped in a catch.
                status.setState(Processor.STATE.TYPE.valueOf(((String) notificationBody.get("state")).toUpperCase()).asState());
            }
            if (notificationBody.containsKey("pluginID"))
            {
                status.setPluginID((String) notificationBody.get("pluginID"));
            }
            if (notificationBody.containsKey("nodeID"))
            {
                // The value is read as a Number, so an integral JSON value works whether the
                // parser gives back an Integer, a Long or a Double.
                status.setNodeID(((Number) notificationBody.get("nodeID")).intValue());
            }
            
            // Graph callbacks run first and node callbacks second. The node lookup throws
            // NoSuchElementException when the id is not in the graph's current map.
            graph.statusUpdateCallback(status);
            if (notificationBody.containsKey("nodeID"))
            {
                graph.node(status.getNodeID()).get().statusUpdateCallback(status);
            }
        });
    }
    
    /**
     * A handle to the graph of one root, held in the module. Reads are cached lazily and calls
     * that change the graph clear the cache.
     */
    public class Graph implements com.obmevan.share.processor.graph.Graph<Graph.Node>
    {
        /**
         * SERIALIZATION_LOCK guards _serialization and the clearing done in markDirty. NODES_LOCK
         * guards the lookup and creation of Node objects.
         */
        private final Object SERIALIZATION_LOCK = new Object();
        private final Object NODES_LOCK = new Object();
        private File _root;
        private MediaProcessingModule.ListOfCallbacks<Status> _callbacks = new MediaProcessingModule.ListOfCallbacks<>();
        private List<Node> _nodes = Lists.newCopyOnWriteArrayList();
        /**
         * The JSON text of the whole graph. Null means stale, and the next asString call fetches
         * it again.
         */
        private String _serialization;
        private Map<String, Object> _map;
        /**
         * Cached result of isConfigured. Null means not yet computed since the last markDirty.
         */
        private Boolean _isValid;

        Graph() {}
        
        /**
         * The graph is seeded from graph.json when that file exists, so the first asString call
         * needs no round trip. When the file is absent the field stays null and is fetched lazily.
         */
        Graph(File root)
        {
            _root = root;
            
            Optional<String> graphFromExistingFile = loadFromGraphFile();
            
            if (graphFromExistingFile.isPresent())
            {
                synchronized (SERIALIZATION_LOCK)
                {
                    _serialization = graphFromExistingFile.get();
                }
            }
        }
        
        /**
         * Creates a new graph.
         */
        @Override
        public Graph make()
        {
            // Asks the module to create the graph for this root, then marks the caches dirty so
            // every later read sees the new structure.
            Time.VO.Elapsed elapsed = new Time.VO.Elapsed();
            _module.sendNotificationRecieveResponse(
                "GRAPH_BUILDER_MAKE",
                _json.stringify(ImmutableMap.builder().put("root", _root.getAbsolutePath()).build()).getOrRethrow(),
                java.time.Duration.of(10, ChronoUnit.MINUTES)
            );
            LOGGER.log(Level.FINE, "GRAPH_BUILDER_MAKE ({0}) took {1}", new Object[]{_root.getAbsolutePath(), elapsed.getElapsed(TimeUnit.MILLISECONDS)});
            markDirty();
            return this;
        }

        @Override
        public Node add(String pluginID)
        {
            // The module creates the node and replies with its nodeID. A missing id defaults to
            // -1. node(-1) then finds no entry with that id, valid() is false, and the caller gets
            // an IllegalStateException instead of a Node.
            Time.VO.Elapsed elapsed = new Time.VO.Elapsed();
            MediaProcessingModule.Notification response = _module.sendNotificationRecieveResponse(
                "GRAPH_BUILDER_CREATE_NODE",
                _json.stringify(ImmutableMap.builder().put("root", _root.getAbsolutePath()).put("pluginID", pluginID).build()).getOrRethrow(),
                java.time.Duration.of(10, ChronoUnit.MINUTES)
            );
            LOGGER.log(Level.FINE, "GRAPH_BUILDER_CREATE_NODE ({0} {1}) took {2}", new Object[]{_root.getAbsolutePath(), pluginID, elapsed.getElapsed(TimeUnit.MILLISECONDS)});
            // The caches are cleared before the node lookup, so the lookup reads a graph that
            // already contains the new node.
            markDirty();
            Map<String, Object> input = _json.parse((String) response.getBody(), Map.class).getOrRethrow();
            int nodeID = (Integer) input.getOrDefault("nodeID", -1);
            return node(nodeID).orElseThrow(() -> new IllegalStateException(
                "Missing or invalid node data for nodeID "+ nodeID + " encountered after add. This most likely indicates a bug in the graph builder."
            ));
        }
        
        /**
         * Returns one shared Node per id, so callbacks and caches attached to a Node stay in
         * effect. A new Node is kept only when its id is in the graph's nodes list. An id that is
         * not found is not cached, so a later call can still succeed once the graph has changed.
         * valid() can call the module while NODES_LOCK is held.
         */
        public Optional<Node> node(int nodeID)
        {
            synchronized (NODES_LOCK)
            {
                for (Node node : _nodes)
                {
                    if (node.id() == nodeID)
                    {
                        return Optional.of(node);
                    }
                }
            
                Node node = new Node(nodeID);
                if (!node.valid())
                {
                    return Optional.empty();
                }
            
                _nodes.add(node);
                return Optional.of(node);
            }
        }

        @Override
        public Graph save()
        {
            Time.VO.Elapsed elapsed = new Time.VO.Elapsed();
            // Asks the module to persist the graph. The structure does not change, so the caches
            // are not cleared.
            _module.sendNotificationRecieveResponse(
                "GRAPH_BUILDER_SAVE_GRAPH",
                _json.stringify(ImmutableMap.builder().put("root", _root.getAbsolutePath()).build()).getOrRethrow(),
                java.time.Duration.of(10, ChronoUnit.MINUTES)
            );
            LOGGER.log(Level.FINE, "GRAPH_BUILDER_SAVE_NODE ({0}) took {1}", new Object[] { _root.getAbsolutePath(), elapsed.getElapsed(TimeUnit.MILLISECONDS) });
            return this;
        }
        
        /**
         * Copies a source directory's graph (if any) into a new graph with a new root directory, and returns the new
         * graph instance. The instance can be configured independently.
         * 
         * @param newRoot the root directory to store an identical copy of the graph instance into
         * @return the new graph
         */
        @Override
        public Graph copy(File newRoot)
        {
            Time.VO.Elapsed elapsed = new Time.VO.Elapsed();
            // After the module has copied the graph, the Graph for newRoot is obtained through
            // get. It may already exist with old cached data, which is why it is marked dirty.
            _module.sendNotificationRecieveResponse(
                "GRAPH_BUILDER_COPY",
                _json.stringify(ImmutableMap.builder()
                    .put("root", _root.getAbsolutePath())
                    .put("copyTo", newRoot.getAbsolutePath())
                    .build())
                    .getOrRethrow(),
                java.time.Duration.of(10, ChronoUnit.MINUTES)
            );
            LOGGER.log(Level.FINE, "GRAPH_BUILDER_COPY ({0} {1}) took {2}", new Object[]{_root.getAbsolutePath(), newRoot.getAbsolutePath(), elapsed.getElapsed(TimeUnit.MILLISECONDS)});
            Graph copy = GraphBuilder.this.get(newRoot);
            copy.markDirty();
            return copy;
        }
        
        /**
         * Saves first, so the module starts from the persisted graph. The returned future
         * completes with the first session reported for this root. It fails if the module's reply
         * says "failure" or cannot be obtained. It is cancelled if the module dies. When the reply
         * succeeds the future stays open until the start callback fires.
         */
        public ListenableFuture<MediaProcessingModule.Session> startCapture()
        {
            save();
            
            SettableFuture future = SettableFuture.create();
            // The module is copied into a local variable, so the listener unregisters the callback
            // from the same module it was registered on even if _module changes in the meantime.
            final MediaProcessingModule module = _module;
            final Consumer<MediaProcessingModule.Session> onCaptureStart = (session) ->
            {
                if (session.getRoot().equals(_root))
                {
                    future.set(session);
                }
            };
            module.onCaptureStart(onCaptureStart);
            _futureSessions.add(future);
            // This listener runs on any completion, including cancellation, and removes the future
            // from the tracked list and the start callback from the module. Runnable::run runs it
            // on the thread that completed the future.
            future.addListener(() ->
            {
                _futureSessions.remove(future);
                module.unregister(onCaptureStart);
            }, Runnable::run);
            final SendNotificationResult reply = _module.sendNotification(
                "GRAPH_BUILDER_START_CAPTURE",
                _json.stringify(ImmutableMap.builder().put("root", _root.getAbsolutePath()).build()).getOrRethrow()
            );
            // A refused start fails the future with the module's reason.
            reply.addListener(() ->
            {
                try
                {
                    // reply.get() does not block here, because the listener only runs once the
                    // reply is complete.
                    Map<String, Object> body = _json.parse((String) reply.get().getBody(), Map.class).or(Collections.EMPTY_MAP);
                    if ("failure".equals(body.get("status")))
                    {
                        // If the session has already been set, Guava's SettableFuture ignores this
                        // later setException.
                        future.setException(new IllegalStateException((String) body.get("reason")));
                    }
                }
                catch (InterruptedException | ExecutionException | CancellationException exception)
                {
                    // The cause inside an ExecutionException is unwrapped, so callers see the
                    // module's own failure.
                    future.setException(exception instanceof ExecutionException ? exception.getCause() : exception);
                }
            }, Runnable::run);
            
            return future;
        }
        
        @Deprecated
        public Graph startCapture(String title, Map<String, Object> metadata)
        {
            _module.sendNotification(
                "GRAPH_BUILDER_START_CAPTURE",
                _json.stringify(ImmutableMap.builder().put("root", _root.getAbsolutePath()).build()).getOrRethrow()
            );
            return this;
        }

        /**
         * A convenience method for starting a new capture session from a given graph.
         * 
         * The config of the node with pluginID "root" is patched with the metadata, the title and the target root
         * as its baseDirectory; working directories of later nodes that lie under the original root are moved under
         * the target root. The patched nodes are then sent as START_CAPTURE_SESSION.
         * 
         * @return the graph for the target root, or null if this graph is not fully configured
         */
        @Deprecated
        public Graph startCapture(String title, Map<String, Object> metadata, File targetRoot)
        {
            // isConfigured can make a round trip to the module when its cached value was cleared.
            if (!isConfigured())
            {
                return null;
            }
            
            // Each entry in "nodes" holds its own config as a nested JSON string, which is parsed,
            // patched and stringified again below.
            Map<String, Object> map = _json.parse(asString(), Map.class).getOrRethrow();
            Map<String, Object> patchedMap = Maps.newHashMap();
            List<Map> patchedNodes = Lists.newArrayList();
            // originalRoot is replaced only when the node with pluginID "root" is reached. Nodes
            // listed before it are compared against this initial value and not against the root's
            // baseDirectory.
            String originalRoot = "option";
            
            for (Map node : (List<Map>) map.get("nodes"))
            {
                Map patchedNode = new LinkedHashMap(node);
                Map<String, Object> nodeConfig = new LinkedHashMap(_json.parse((String) patchedNode.get("config"), Map.class).getOrRethrow());
                
                if (nodeConfig.get("pluginID").equals("root"))
                {
                    // The metadata is applied first, and title and baseDirectory are written
                    // afterwards, so those two keys win over any entries with the same name in the
                    // metadata.
                    nodeConfig.putAll(metadata);
                    nodeConfig.put("title", title);
                    originalRoot = (String) nodeConfig.get("baseDirectory");
                    nodeConfig.put("baseDirectory", targetRoot.getAbsolutePath());
                    patchedNode.put("config", _json.stringify(nodeConfig).getOrRethrow());
                    patchedNode.put("workingDir", targetRoot.getAbsolutePath());
                }
                // Is this node in the root path?
                else
                {
                    String workingDir = (String) patchedNode.get("workingDir");
                    if (workingDir.startsWith(originalRoot))
                    {
                        // Example: originalRoot "/cap/a/", targetRoot "/cap/b" and workingDir
                        // "/cap/a/n1" give the suffix "n1", so the new workingDir is "/cap/b/n1".
                        patchedNode.put("workingDir", targetRoot.getAbsolutePath() + File.separator + workingDir.substring(originalRoot.length()));
                    }
                }
                patchedNodes.add(patchedNode);
            }
            
            // Only the patched node list is sent. There is no root key, because the module takes
            // the new root from the root node's config.
            patchedMap.put("nodes", patchedNodes);
            
            _module.sendNotification("START_CAPTURE_SESSION", _json.stringify(patchedMap).getOrRethrow());
            
            // The target graph is registered through get, which reads its graph.json if one is
            // already there.
            return GraphBuilder.this.get(targetRoot);
        }
        
        public Graph stopCapture()
        {
            // The body is the bare path string, not a JSON object, and no reply is awaited.
            _module.sendNotification(
                "STOP_CAPTURE_SESSION",
                _root.getAbsolutePath()
            );
            return this;
        }
        
        public Set<Node> unconfiguredNodes()
        {
            // Asks the module for the ids of nodes that are not fully configured. A reply that
            // cannot be parsed, or that has no invalidNodes field, gives an empty set. Each id is
            // resolved through node(), and get() throws when an id is not in the current map.
            Time.VO.Elapsed elapsed = new Time.VO.Elapsed();
            MediaProcessingModule.Notification response = _module.sendNotificationRecieveResponse(
                "GRAPH_BUILDER_GET_INVALID_NODES",
                _json.stringify(ImmutableMap.builder().put("root", _root.getAbsolutePath()).build()).getOrRethrow(),
                java.time.Duration.of(10, ChronoUnit.MINUTES)
            );
            LOGGER.log(Level.FINE, "GRAPH_BUILDER_GET_INVALID_NODES ({0}) took {1}", new Object[]{_root.getAbsolutePath(), elapsed.getElapsed(TimeUnit.MILLISECONDS)});
            List<Integer> nodeIDs = (List) _json.parse((String) response.getBody(), Map.class)
                .or(Collections.EMPTY_MAP)
                .getOrDefault(
                    "invalidNodes",
                    Collections.EMPTY_LIST);
                
            return Collections.unmodifiableSet(nodeIDs.stream().map((id) -> node(id).get()).collect(Collectors.toSet()));
        }
        
        /**
         * Builds the set from the cached map's nodes list by resolving each entry's nodeID to its
         * shared Node, so it triggers asString on first use after markDirty.
         */
        public Set<Node> nodes()
        {
            List<Map> nodes = (List) asMap().get("nodes");
            return Collections.unmodifiableSet(nodes.stream().map((map) -> node( (Integer) map.get("nodeID") ).get()).collect(Collectors.toSet()));
        }
        
        public Set<Node> selectNodesByPluginID(String ... pluginID)
        {
            return selectNodes(GraphBuilder.Predicates.filterByPluginID(pluginID));
        }
        
        public Set<Node> selectNodesByType(Processor.TYPE type)
        {
            return selectNodes(GraphBuilder.Predicates.filterByNodeType(type));
        }
        
        public boolean isConfigured()
        {
            // Computed once with a round trip to the module and cached until the next markDirty.
            if (_isValid == null)
            {
                _isValid = unconfiguredNodes().isEmpty();
            }
            return _isValid;
        }
        
        /**
         * Returns the cached JSON, or loads it on first use after a change. Without a running
         * module it reads graph.json and stays null when the file is missing. With a running
         * module it asks for the graph. A reply that has no graph field caches an empty string,
         * which counts as loaded until the next markDirty.
         */
        public String asString()
        {
            synchronized (SERIALIZATION_LOCK)
            {
                if (_serialization == null)
                {
                    if (_module == null || !_module.isRunning())
                    {
                        LOGGER.log(Level.FINE, "Loading from graph file...");
                        _serialization = loadFromGraphFile().orElse(null);
                    }
                    else
                    {
                        Time.VO.Elapsed elapsed = new Time.VO.Elapsed();

                        MediaProcessingModule.Notification response = _module.sendNotificationRecieveResponse(
                            "GRAPH_BUILDER_GET_GRAPH",
                            _json.stringify(ImmutableMap.builder().put("root", _root.getAbsolutePath()).build()).getOrRethrow(),
                            java.time.Duration.of(10, ChronoUnit.MINUTES)
                        );
                        LOGGER.log(Level.FINE, "GRAPH_BUILDER_GET_GRAPH ({0}) took {1}", new Object[]{_root.getAbsolutePath(), elapsed.getElapsed(TimeUnit.MILLISECONDS)});

                        _serialization = (String) _json
                            .parse((String) response.getBody(), Map.class)
                            .getOrRethrow()
                            .getOrDefault("graph", "");
                    }
                }
                return _serialization;
            }
        }
        
        public Map<String, Object> asMap()
        {
            // Parsed once from asString and cached until markDirty. This cache is not taken under
            // SERIALIZATION_LOCK.
            if (_map == null)
            {
                _map = _json.parse(asString(), Map.class).getOrRethrow();
            }
            return _map;
        }
        
        /**
         * Filters the result of nodes(). Predicates that read pluginID or type go through each
         * node's cached config.
         */
        public Set<Node> selectNodes(Predicate<Node> filter)
        {
            return Collections.unmodifiableSet(
                nodes()
                    .stream()
                    .filter(filter)
                    .collect(Collectors.toSet()));
        }
        
        public Optional<Node> findNode(Predicate<Node> filter)
        {
            // Collectors.toSet gives no order, so when several nodes match, which one is returned
            // is not specified.
            return nodes().stream().filter(filter).findFirst();
        }
        
        public File getRoot() { return _root; }
        
        /**
         * Callbacks added here receive every Status that the message handler routes to this graph.
         */
        @Deprecated
        public Graph onStatusUpdate(Consumer<Status> callback)
        {
            _callbacks.add(callback);
            return this;
        }
        
        private void statusUpdateCallback(Status status)
        {
            _callbacks.accept(status);
        }
        
        private void markDirty()
        {
            // Clears the graph-level caches and each known node's map and config caches, so every
            // view is rebuilt from a fresh serialization. The per-node services cache is left as
            // it is.
            synchronized (SERIALIZATION_LOCK)
            {
                _serialization = null;
                _map = null;
                _isValid = null;
                for(Node node : _nodes)
                {
                    node._map.invalidate();
                    node._config.invalidate();
                }
            }
        }
        
        private Optional<String> loadFromGraphFile()
        {
            File graphFile = new File(_root, GRAPH_FILENAME);
            // Gives empty when the path is missing or names a directory, and in that case the
            // graph starts with no serialization.
            if (!graphFile.exists() || !graphFile.isFile())
            {
                return Optional.empty();
            }
            return new FileWrapper(graphFile).read().asOptional();
        }
        
        /**
         * A handle to one node by id. All of its data comes lazily from the owning graph's map,
         * and its changes are sent to the module.
         */
        public class Node implements com.obmevan.share.processor.graph.Graph.Node<Node>
        {
            private int                _id;
            private List<Consumer<Status>> _callbacks = new ArrayList<>();
            /**
             * These caches are filled on first use and cleared by the graph's markDirty. The
             * services cache is only ever filled once.
             */
            private Cached<Map>             _map = Cached.Default.make(() -> mapify());
            private Cached<Map<String, Object>> _config = Cached.Default.make(() -> configify());
            private Cached<List<Service>> _services = Cached.Default.<List<Service>>make(() -> fetchServices());

            Node(int id)
            {
                _id = id;
            }
            
            public Node linkParents(String ... pluginIDs)
            {
                // Resolves the plugin ids against the graph's current nodes and links all of the
                // matching nodes as parents.
                return linkParents(Graph.this.nodes().stream().filter(com.obmevan.share.processor.graph.Graph.Predicates.filterByPluginID(pluginIDs)).collect(Collectors.toSet()).toArray(new Node[0]));
            }
            
            public Node linkParents(Integer ... parentNodeIDs)
            {
                // Each id is resolved through node(), so an id that is not in the graph throws
                // NoSuchElementException before anything is sent.
                return linkParents(
                    Arrays
                        .stream(parentNodeIDs)
                        .map((id) -> Graph.this.node(id).get())
                        .collect(Collectors.toSet())
                );
            }
            
            public Node linkParents(Node ... parentNodes)
            {
                return linkParents(Arrays.asList(parentNodes));
            }
        
            @Override
            public Node linkParents(Iterable<Node> parentNodes)
            {
                // Only ids are sent. The module links this node under each listed parent, and
                // markDirty then makes the new edges visible to parents() and children().
                List<Integer> parentNodeIds = StreamSupport.stream(parentNodes.spliterator(), false)
                    .map(Node::id)
                    .collect(Collectors.toList());
    
                Time.VO.Elapsed elapsed = new Time.VO.Elapsed();
                _module.sendNotificationRecieveResponse(
                    "GRAPH_BUILDER_LINK",
                    _json.stringify(ImmutableMap.builder().put("root", _root.getAbsolutePath()).put("nodeID", _id).put("parentNodeIDs", parentNodeIds).build()).getOrRethrow(),
                    java.time.Duration.of(10, ChronoUnit.MINUTES)
                );
                LOGGER.log(Level.FINE, "GRAPH_BUILDER_LINK ({0} {1}) took {2}", new Object[]{_root.getAbsolutePath(), pluginID(), elapsed.getElapsed(TimeUnit.MILLISECONDS)});
                Graph.this.markDirty();
                return this;
            }
            
            public Node linkChildren(String ... pluginIDs)
            {
                return linkChildren(Graph.this.nodes().stream().filter(com.obmevan.share.processor.graph.Graph.Predicates.filterByPluginID(pluginIDs)).collect(Collectors.toSet()).toArray(new Node[0]));
            }
            
            public Node linkChildren(Node ... childNodes)
            {
                return linkChildren(Arrays.asList(childNodes));
            }
            
            public Node linkChildren(Integer ... childNodeIDs)
            {
                return linkChildren(
                    Arrays
                        .stream(childNodeIDs)
                        .map((id) -> Graph.this.node(id).get())
                        .collect(Collectors.toSet())
                );
            }
        
            @Override
            public Node linkChildren(Iterable<Node> childNodes)
            {
                // Same flow as linkParents, with the ids sent as childNodeIDs so that this node
                // becomes their parent.
                List<Integer> childNodeIds = StreamSupport.stream(childNodes.spliterator(), false)
                    .map(Node::id)
                    .collect(Collectors.toList());
    
                Time.VO.Elapsed elapsed = new Time.VO.Elapsed();
                _module.sendNotificationRecieveResponse(
                    "GRAPH_BUILDER_LINK",
                    _json.stringify(ImmutableMap.builder().put("root", _root.getAbsolutePath()).put("nodeID", _id).put("childNodeIDs", childNodeIds).build()).getOrRethrow(),
                    java.time.Duration.of(10, ChronoUnit.MINUTES)
                );
                LOGGER.log(Level.FINE, "GRAPH_BUILDER_LINK ({0} {1}) took {2}", new Object[]{_root.getAbsolutePath(), pluginID(), elapsed.getElapsed(TimeUnit.MILLISECONDS)});
                Graph.this.markDirty();
                return this;
            }

            public Node unlinkFrom(String ... pluginIDs)
            {
                return unlinkFrom(Graph.this.nodes().stream().filter(com.obmevan.share.processor.graph.Graph.Predicates.filterByPluginID(pluginIDs)).collect(Collectors.toSet()).toArray(new Node[0]));
            }

            public Node unlinkFrom(Node ... nodes)
            {
                return unlinkFrom(Arrays.asList(nodes));
            }

            public Node unlinkFrom(Integer ... nodeIDs)
            {
                return unlinkFrom(
                    Arrays
                        .stream(nodeIDs)
                        .map((id) -> Graph.this.node(id).get())
                        .collect(Collectors.toSet())
                );
            }

            @Override
            public Node unlinkFrom(Iterable<Node> nodes)
            {
                // The ids are sent as relativeNodeIDs with no direction given, so the module
                // decides which links between this node and them are removed.
                List<Integer> nodeIds = StreamSupport.stream(nodes.spliterator(), false)
                    .map(Node::id)
                    .collect(Collectors.toList());

                Time.VO.Elapsed elapsed = new Time.VO.Elapsed();
                _module.sendNotificationRecieveResponse(
                    "GRAPH_BUILDER_UNLINK",
                    _json.stringify(ImmutableMap.builder().put("root", _root.getAbsolutePath()).put("nodeID", _id).put("relativeNodeIDs", nodeIds).build()).getOrRethrow(),
                    java.time.Duration.of(10, ChronoUnit.MINUTES)
                );
                LOGGER.log(Level.FINE, "GRAPH_BUILDER_UNLINK ({0} {1}) took {2}", new Object[]{_root.getAbsolutePath(), pluginID(), elapsed.getElapsed(TimeUnit.MILLISECONDS)});
                Graph.this.markDirty();
                return this;
            }

            @Override
            public Node configure(Map<String, ?> configuration)
            {
                // Element values are rendered to JSON text and parsed back into plain maps and
                // lists with Jackson, so the whole config can be stringified. Other values are
                // passed on unchanged. The config is sent as a nested JSON string. Any failure is
                // wrapped with this node's id and plugin id.
                try
                {
                    ObjectMapper mapper = new ObjectMapper();
                    Map<String, Object> parsedConfig = Maps.newLinkedHashMap();
                    for (Map.Entry<String, ?> entry : configuration.entrySet())
                    {
                        if (entry.getValue() instanceof Element)
                        {
                            StringMimeType stringVO = ((Element) entry.getValue()).to("");
                            try
                            {
                                parsedConfig.put(entry.getKey(), mapper.readValue(stringVO.getContent(), Object.class));
                            }
                            catch (IOException ex)
                            {
                                throw new RuntimeException("Could not mapify Element [" + entry.getValue() + "] (StringMimeType representation [" + stringVO.getContent() + "])", ex);
                            }
                            continue;
                        }
                        parsedConfig.put(entry.getKey(), entry.getValue());
                    }

                    Time.VO.Elapsed elapsed = new Time.VO.Elapsed();
                    _module.sendNotificationRecieveResponse(
                        "GRAPH_BUILDER_CONFIGURE",
                        _json.stringify(ImmutableMap.builder()
                            .put("root", _root.getAbsolutePath())
                            .put("nodeID", _id)
                            .put("config", _json.stringify(parsedConfig).getOrRethrow())
                            .build())
                            .getOrRethrow(),
                        java.time.Duration.of(10, ChronoUnit.MINUTES)
                    );
                    LOGGER.log(Level.FINE, "GRAPH_BUILDER_CONFIGURE ({0} {1}) took {2}", new Object[]{_root.getAbsolutePath(), pluginID(), elapsed.getElapsed(TimeUnit.MILLISECONDS)});
                    Graph.this.markDirty();
                    return this;
                }
                catch (java.lang.Exception exception)
                {
                    // pluginID() reads the cached config, so building this error message can
                    // itself call the module.
                    throw new RuntimeException("Could not configure node [" + id() + "] with plugin id [" + pluginID() + "]", exception);
                }
            }
            
            public Map<String, Object> options()
            {
                MediaProcessingModule.Notification response = _module.sendNotificationRecieveResponse(
                    "GRAPH_BUILDER_GET_OPTIONS",
                    _json.stringify(
                        ImmutableMap
                            .builder()
                            .put("root", _root.getAbsolutePath())
                            .put("nodeID", _id)
                            .build()).getOrRethrow(),
                    java.time.Duration.of(10, ChronoUnit.MINUTES)
                );
                
                // The options are the reply's "options" field, a JSON string.
                Map<String, Object> reply = _json.parse((String) response.getBody(), Map.class).or(Collections.EMPTY_MAP);
                // The options field is itself a serialized string. A missing field turns into an
                // empty string, which the serializer turns into Settings.EMPTY and so into an
                // empty options map.
                StringMimeType responseString = new StringMimeType(String.valueOf(reply.getOrDefault("options", "")));
                return (Map) _serializer.mapFromString(responseString).orElse(Settings.EMPTY).toMap();
            }
            
            public Optional<Element> output(Element.TYPE type)
            {
                MediaProcessingModule.Notification response = _module.sendNotificationRecieveResponse(
                    "GRAPH_BUILDER_GET_OUTPUT",
                    _json.stringify(
                        ImmutableMap
                            .builder()
                            .put("root", _root.getAbsolutePath())
                            .put("nodeID", _id)
                            .put("type", type.name())
                            .build()).getOrRethrow(),
                    java.time.Duration.of(10, ChronoUnit.MINUTES)
                );
            
                // The whole reply body goes through the config serializer, and the output is its
                // result entry.
                Settings result = _serializer.mapFromString(new StringMimeType((String) response.getBody())).orElse(Settings.EMPTY);
            
                Object output = result.get("result").orElse(null);
                // An element the serializer could not rebuild arrives as its JSON map.
                if (output instanceof Map)
                {
                    output = _serializer.elementFromString(StringMimeType.ofJSON(_json.stringify(output).getOrRethrow())).orElse(null);
                }
                // coerceToElement decides whether the value can stand as an Element. If it cannot,
                // the result is empty.
                return Optional.ofNullable(ElementParsingUtilities.coerceToElement(output).orElse(null));
            }
            
            /**
             * Asynchronously invokes a service on this node.
             * 
             * The invocation of the service is initiated immediately. Assuming the service has an onward side-effect,
             * you can freely ignore the return value on this method.
             * 
             * @param serviceName the name of the service, e.g. "findIndices", to invoke
             * @return a promise that will be resolved once the service has finished its work
             */
            public ListenableFuture invokeService(String serviceName)
            {
                return invokeService(serviceName, Collections.EMPTY_MAP);
            }
            
            public ListenableFuture invokeService(String serviceName, Map<String, Object> args)
            {
                // getService throws NoSuchElementException when this node has no service with that
                // name.
                return getService(serviceName).invokeAsynchronously(args);
            }
            
            public Object invokeServiceSynchronously(String serviceName)
            {
                return invokeServiceSynchronously(serviceName, Collections.EMPTY_MAP);
            }
            
            public Object invokeServiceSynchronously(String serviceName, Map<String, Object> args)
            {
                return getService(serviceName).invoke(args);
            }
            
            /**
             * Both values come from the cached config. type() falls back to OPTION when the config
             * has no type, and it throws on a type name that is not a Processor.TYPE.
             */
            public String pluginID() { return (String) config().get("pluginID"); }
            public Processor.TYPE type() { return Processor.TYPE.valueOf((String) config().getOrDefault("type", Processor.TYPE.OPTION.name())); }
            public int id() { return _id; }
            @Override
            public String toString() { return "GraphBuilder.Graph.Node(id=" + id() + " pluginID=" + pluginID() + ")"; }
            
            public Set<Node> parents(String pluginID)
            {
                return parents(GraphBuilder.Predicates.filterByPluginID(pluginID));
            }
            
            public Set<Node> parents(Predicate<Node> filter)
            {
                return Collections.unmodifiableSet(
                    parents()
                        .stream()
                        .filter(filter)
                        .collect(Collectors.toSet()));
            }
            
            /**
             * Parents are not stored on the node. This scans every node's connectedTo list for
             * this id, so each call costs time in proportion to the size of the graph.
             */
            public Set<Node> parents()
            {
                Set<Node> parents = Sets.newHashSet();
                List<Map> nodes = (List) asMap().get("nodes");
                for (Map node : nodes)
                {
                    List<Integer> nodeChildren = (List) node.get("connectedTo");
                    if (nodeChildren.contains(id()))
                    {
                        parents.add(Graph.this.node((Integer) node.get("nodeID")).get());
                    }
                }
                return ImmutableSet.copyOf(parents);
            }
            
            public Set<Node> ancestors(Predicate<Node> filter)
            {
                return Collections.unmodifiableSet(
                    ancestors()
                        .stream()
                        .filter(filter)
                        .collect(Collectors.toSet()));
            }
            
            /**
             * Assumes the graph is acyclic. It recurses through parents without tracking visited
             * nodes, so an ancestor reachable along several paths is visited once for each path
             * before the set removes duplicates.
             */
            public Set<Node> ancestors()
            {
                Set<Node> ancestors = Sets.newHashSet();
                for (Node parent : parents())
                {
                    ancestors.add(parent);
                    ancestors.addAll(parent.ancestors());
                }
                return ImmutableSet.copyOf(ancestors);
            }
            
            public Set<Node> children(String pluginID)
            {
                return children(GraphBuilder.Predicates.filterByPluginID(pluginID));
            }
            
            public Set<Node> children(Predicate<Node> filter)
            {
                return Collections.unmodifiableSet(
                    children()
                        .stream()
                        .filter(filter)
                        .collect(Collectors.toSet()));
            }
            
            public Set<Node> children()
            {
                // Reads this node's own connectedTo list, unlike parents(), which has to scan the
                // whole graph.
                return Collections.unmodifiableSet(((List<Integer>) _map.get().get("connectedTo")).stream().map((childID) -> Graph.this.node(childID).get()).collect(Collectors.toSet()));
            }
        
            @Override
            public Node remove()
            {
                // Holding SERIALIZATION_LOCK keeps asString from fetching or reading the graph
                // while the removal is in progress.
                synchronized(Graph.this.SERIALIZATION_LOCK)
                {
                    _module.sendNotificationRecieveResponse(
                        "GRAPH_BUILDER_REMOVE_NODE",
                        _json.stringify(ImmutableMap.builder()
                            .put("root", _root.getAbsolutePath())
                            .put("nodeID", _id)
                            .build()).getOrRethrow(),
                        java.time.Duration.of(10, ChronoUnit.MINUTES)
                    );
                    Graph.this.markDirty();
                }
                return this;
            }

            public Set<Node> descendants(Predicate<Node> filter)
            {
                return Collections.unmodifiableSet(
                    descendants()
                        .stream()
                        .filter(filter)
                        .collect(Collectors.toSet())
                );
            }
            
            /**
             * Same recursion as ancestors(), but following children. It assumes no cycles.
             */
            public Set<Node> descendants()
            {
                Set<Node> descendants = Sets.newHashSet();
                for (Node child : children())
                {
                    descendants.add(child);
                    descendants.addAll(child.descendants());
                }
                return ImmutableSet.copyOf(descendants);
            }
            
            public File workingDir()
            {
                // Gives null when the node's entry has no workingDir.
                return Optional.ofNullable((String) _map.get().get("workingDir")).map(File::new).orElse(null);
            }

            public Map<String, Object> config()
            {
                return _config.get();
            }
            
            @Deprecated
            public Node onStatusUpdate(Consumer<Status> callback)
            {
                _callbacks.add(callback);
                return this;
            }
            
            public boolean valid()
            {
                // mapify returns an empty map when this id is not in the graph's nodes list, so
                // valid() is false exactly when the node cannot be found.
                return _map.get().containsKey("nodeID");
            }

            public void transmitEvent(String type, Object body)
            {
                // The body is embedded as a JSON value within the request. The call blocks until
                // the module acknowledges it, and the reply is not used.
                _module.sendNotificationRecieveResponse(
                    "GRAPH_BUILDER_TRANSMIT_EVENT",
                    _json.stringify(ImmutableMap.builder()
                        .put("root", _root.getAbsolutePath())
                        .put("nodeID", _id)
                        .put("type", type)
                        .put("body", body)
                        .build()).getOrRethrow(),
                    java.time.Duration.of(10, ChronoUnit.MINUTES)
                );
            }
            
            public List<Service> getServices()
            {
                // The first call fetches the services from the module. Later calls return copies
                // of that cached list.
                return ImmutableList.copyOf(_services.get());
            }
            
            public Service getService(String name)
            {
                // Throws NoSuchElementException when no service has that name. hasService relies
                // on this.
                return getServices().stream().filter((service) -> service.getName().equals(name)).findFirst().get();
            }
            
            public boolean hasService(String service)
            {
                try {
                    getService(service);
                } catch (NoSuchElementException exception) { return false; }
                return true;
            }
            
            private void statusUpdateCallback(Status status)
            {
                for (Consumer<Status> callback : _callbacks)
                {
                    callback.accept(status);
                }
            }
        
            private List<Service> fetchServices()
            {
                // The services field maps keys to service descriptions. Only the values are used,
                // and each becomes a Service. A reply that cannot be parsed gives an empty list.
                MediaProcessingModule.Notification response = _module.sendNotificationRecieveResponse(
                    "GRAPH_BUILDER_GET_SERVICES",
                    _json.stringify(ImmutableMap.builder()
                        .put("root", _root.getAbsolutePath())
                        .put("nodeID", _id)
                        .build())
                        .getOrRethrow(),
                    java.time.Duration.of(10, ChronoUnit.MINUTES)
                );
                List<Service> services = Lists.newArrayList();
                _json.parse((String) response.getBody(), Map.class)
                    .map((parsed) -> (Map) parsed.get("services"))
                    .ifPresent((serviceData) ->
                    {
                        ((Map<String, Map<String, Object>>) serviceData).forEach((key, value) ->
                        {
                            services.add(new Service(value));
                        });
                    });
                return Collections.unmodifiableList(services);
            }

            private Map<String, Object> configify()
            {
                // The config field is a serialized string inside the node's entry and is decoded
                // by ConfigSerializer. A node without that field has an empty config.
                Map map = _map.get();
                if (!map.containsKey("config"))
                {
                    return Collections.EMPTY_MAP;
                }
                return (Map) _serializer
                    .mapFromString(StringMimeType.ofJSON(_map.get().get("config").toString()))
                    .orElse(Settings.EMPTY).toMap();
            }
        
            private Map mapify()
            {
                // Linear search for the entry whose nodeID equals this id. It returns the live
                // entry from the cached graph map, not a copy.
                List<Map> nodes = (List) asMap().get("nodes");
                for (Map node : nodes)
                {
                    if (node.get("nodeID").equals(id()))
                    {
                        return node;
                    }
                }
                return Collections.EMPTY_MAP;
            }

            /**
             * A service reported by the module for this node. It can be invoked by name, and its
             * result comes back through a future.
             */
            public class Service extends ServiceInspector.Service.Abstract
            {
                /**
                 * Each Service owns its own cached thread pool, which completes invocation
                 * results. The threads are daemons, so the pool does not keep the JVM running.
                 */
                private final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
                    .setNameFormat("GraphBuilder Service Invoker thread %d")
                    .setDaemon(true)
                    .build());
                
                Service(Map<String, Object> details)
                {
                    setName((String) details.get("name"));
                    setDescription((String) details.get("description"));

                    // Each parameter is built from the value's name, description and type fields.
                    // The map keys are ignored, and the order follows the map's iteration.
                    Map<String, Map<String, Object>> parameterDescriptions = (Map) details.get("parameters");
                    List<ServiceInspector.Service.Parameter> parameters = Lists.newArrayList();
                    for (Map.Entry<String, Map<String, Object>> parameterEntry : parameterDescriptions.entrySet())
                    {
                        String name = (String) parameterEntry.getValue().get("name");
                        String description = (String) parameterEntry.getValue().get("description");
                        String type = (String) parameterEntry.getValue().get("type");
                        parameters.add(new ServiceInspector.Service.Parameter(name, description, type));
                    }
                    setParameters(parameters);
                }
                
                public ListenableFuture invokeAsynchronously()
                {
                    return invokeAsynchronously(Collections.EMPTY_MAP);
                }
                
                public ListenableFuture invokeAsynchronously(Map<String, Object> args)
                {
                    final SettableFuture result = SettableFuture.create();
                    
                    // Consumers and Runnables cannot be sent as JSON, so each one is replaced by a
                    // generated callback name that the module can reference later. Elements are
                    // sent as their parsed JSON maps. Other values go unchanged.
                    Map<String, Object> arguments = Maps.newLinkedHashMap();
                    for (Map.Entry<String, Object> entry : args.entrySet())
                    {
                        if (entry.getValue() instanceof Consumer)
                        {
                            arguments.put(entry.getKey(), wrapConsumer((Consumer) entry.getValue()));
                        }
                        else if (entry.getValue() instanceof Runnable)
                        {
                            arguments.put(entry.getKey(), wrapRunnable((Runnable) entry.getValue()));
                        }
                        else if (entry.getValue() instanceof Element)
                        {
                            arguments.put(
                                entry.getKey(),
                                _json.parse(((Element) entry.getValue()).to("").getContent(), Map.class)
                                    .getOrRethrow());
                        }
                        else
                        {
                            arguments.put(entry.getKey(), entry.getValue());
                        }
                    }
                    
                    final ListenableFuture<MediaProcessingModule.Notification> rawResponse = _module.sendNotification(
                        "GRAPH_BUILDER_INVOKE_SERVICE",
                        _json.stringify(ImmutableMap.builder()
                            .put("root", _root.getAbsolutePath())
                            .put("nodeID", _id)
                            .put("service", getName())
                            .put("arguments", arguments).build()).getOrRethrow()
                    );
                    // The result is the reply's result field, or null when that field is missing
                    // or the body cannot be parsed. Failures of the raw reply are passed to the
                    // result future. The listener runs on POOL.
                    rawResponse.addListener(() ->
                    {
                        try {
                            Map<String, Object> parsedResponse = _json
                                .parse((String) rawResponse.get().getBody(), Map.class)
                                .or(Collections.EMPTY_MAP);
                            result.set(parsedResponse.get("result"));
                        }
                        catch (CancellationException exception)
                        {
                            result.setException(exception);
                        }
                        catch (InterruptedException exception)
                        {
                            result.setException(exception);
                        }
                        catch (ExecutionException exception)
                        {
                            result.setException(exception);
                        }
                    }, POOL);
                    
                    return result;
                }
                
                public Object invoke()
                {
                    return invoke(Collections.EMPTY_MAP);
                }
                
                /**
                 * Makes a blocking call to run the service with the given arguments.
                 * 
                 * @param args the arguments to this run
                 * @return the value resulting from the service invocation
                 */
                public Object invoke(Map<String, Object> args)
                {
                    try {
                        // Blocks until the module replies. Interruption and failures are wrapped
                        // in RuntimeException.
                        return invokeAsynchronously(args).get();
                    }
                    catch (InterruptedException ex)
                    {
                        throw new RuntimeException(ex);
                    }
                    catch (ExecutionException ex)
                    {
                        throw new RuntimeException(ex);
                    }
                }
                
                public Object invoke(StringMimeType arguments)
                {
                    return invoke(argumentListFromJSON(arguments));
                }
                
                
                /**
                 * Binds the values by position to the declared parameters. With parameters [path,
                 * count] and values ["a", 3] the arguments become {path: "a", count: 3}. A list
                 * shorter than the parameter list throws IndexOutOfBoundsException, and extra
                 * values are ignored.
                 */
                public Object invoke(List<Object> values)
                {
                    Map<String, Object> arguments = Maps.newLinkedHashMap();
                    int i = 0;
                    for (ServiceInspector.Service.Parameter parameter : getParameters())
                    {
                        arguments.put(parameter.getName(), values.get(i));
                        i++;
                    }
                    return invoke(arguments);
                }
                
                private String wrapConsumer(Consumer consumer)
                {
                    // The name is "callback:" followed by the current milliseconds and a random
                    // number from 0 to 999. Milliseconds 5000 and random 42 give
                    // "callback:500042".
                    final String callbackName = "callback:" + System.currentTimeMillis() + (int) (Math.random() * 1000);
                    // The handler stays registered on the module, so the consumer runs each time
                    // an INVOKE_SERVICE_CALLBACK message carries this name, and it is passed that
                    // message's result.
                    getCaptureModule().onMessage("INVOKE_SERVICE_CALLBACK", new Consumer<MediaProcessingModule.Notification>()
                    {
                        private Consumer _inner = consumer;
                        
                        @Override
                        public void accept(MediaProcessingModule.Notification notification)
                        {
                            Map<String, Object> parsedResponse = _json
                                .parse((String) notification.getBody(), Map.class)
                                .or(Collections.EMPTY_MAP);
                            
                            if (callbackName.equals(parsedResponse.get("callback")))
                            {
                                _inner.accept(parsedResponse.get("result"));
                            }
                        }
                    });
                    return callbackName;
                }
                
                private String wrapRunnable(Runnable runnable)
                {
                    // The callback's value is discarded and the runnable is simply run.
                    return wrapConsumer((value) -> runnable.run());
                }
            }
        }
    }
    
    /**
     * A value object filled by the module-message handler. Its setters are package-private, so
     * callers outside this package can only read it.
     */
    public static class Status
    {
        private Processor.STATE _state;
        private Processor.STATUS _status;
        private Graph _graph;
        private String _type;
        private String _reason;
        private String _pluginID;
        /**
         * Within Status, Exception refers to the nested Status.Exception, not to
         * java.lang.Exception.
         */
        private Exception _exception;
        /**
         * Stays 0 when the message has no nodeID.
         */
        private int _nodeID;

        public Processor.STATE getState() { return _state;    }
        public void setState(Processor.STATE state) { _state = state; }
        
        public String getType() { return _type;    }
        void setType(String type) { _type = type; }
        
        public Processor.STATUS getStatus() { return _status;    }
        void setStatus(Processor.STATUS status) { _status = status; }
        
        public String getReason() { return _reason;    }
        void setReason(String reason) { _reason = reason; }
        
        public String getPluginID() { return _pluginID;    }
        void setPluginID(String pluginID) { _pluginID = pluginID; }
        
        public int getNodeID() { return _nodeID; }
        void setNodeID(int nodeID) { _nodeID = nodeID; }
        
        public Graph getGraph() { return _graph;    }
        void setGraph(Graph graph) { _graph = graph; }
        
        public Exception getException() { return _exception;    }
        void setException(Exception exception) { _exception = exception; }
        
        @Override
        public String toString() { return "GraphBuilder.Status(_state=" + getState() + ", _status=" + getStatus() + ", _graph=" + getGraph() + ", _type=" + getType() + ", _reason=" + getReason() + ", _pluginID=" + getPluginID() + ", _exception=" + getException() + ", _nodeID=" + getNodeID() + ")"; }


        /**
         * The type and message fields are injected through their annotations when ExceptionUtils
         * converts a map. Each getter falls back to the class name or the superclass message when
         * nothing was injected.
         */
        public static class Exception extends RuntimeException
        {
            @ExceptionUtils.Inject.Type private String _type;
            @ExceptionUtils.Inject.Message private String _message;

            public Exception() {}
            public Exception(String message) { super(message); }
            public Exception(String message, Throwable cause) { super(message, cause); }

            public String getType() { return _type == null ? getClass().getName() : _type; }
            @Override
            public String getMessage() { return _message == null ? super.getMessage() : _message; }
        }
    }
    
    /**
     * Factories for node filters. Each one copies its varargs into an immutable list when it is
     * created, so changing the array later does not affect the filter, and a null element throws
     * NullPointerException at creation.
     */
    public static class Predicates
    {
        public static Predicate<Graph.Node> filterNodesByID(final int ... ids)
        {
            return new Predicate<Graph.Node>()
            {
                private final List<Integer> _ids = ImmutableList.copyOf(Ints.asList(ids));
                
                @Override
                public boolean test(Graph.Node node)
                {
                    // The int id is boxed before the list lookup, so it matches by Integer
                    // equality.
                    return _ids.contains(node.id());
                }
            };
        }
    
        public static Predicate<Graph.Node> filterByNodeType(final Processor.TYPE ... types)
        {
            return new Predicate<Graph.Node>()
            {
                private final List<Processor.TYPE> _types = ImmutableList.copyOf(types);
            
                @Override
                public boolean test(Graph.Node node)
                {
                    // node.type() throws on a type name in the config that is not a
                    // Processor.TYPE, and that exception propagates out of the filter.
                    return _types.contains(node.type());
                }
            };
        }
        
        public static Predicate<Graph.Node> filterByPluginID(final String ... pluginIDs)
        {
            return new Predicate<Graph.Node>()
            {
                private final List<String> _pluginIDs = ImmutableList.copyOf(pluginIDs);
                
                @Override
                public boolean test(Graph.Node node)
                {
                    // node.pluginID() is null when the config has no pluginID, and such nodes
                    // never match.
                    return _pluginIDs.contains(node.pluginID());
                }
            };
        }
    }
}
