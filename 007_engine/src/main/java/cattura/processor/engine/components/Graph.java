/*
 * Keeps a directed graph of processing steps, where each node wraps a Processor, a config and a
 * working folder, and each edge runs from a parent node to a child node. A processor becomes a
 * node the first time it is used, through a loading cache that picks the next free id and a folder
 * under the graph root. Nodes handed in directly are recorded by id and by processor. Node
 * listings, roots, parents, children and lookup by id are all worked out again from the edge
 * multimap, so a node with no edge is not found by them. Nodes call back into their graph to link
 * to other nodes, list parents and children, and walk ancestors or descendants.
 */
package cattura.processor.engine.components;

import cattura.utils.data_structures.Cached;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class Graph implements com.obmevan.share.processor.graph.Graph<Graph.ProcessorNode> {
  private static final Logger LOGGER = Logger.getLogger(Graph.class.getName());
  
  /**
   * Root folder for node working folders. It stays null with the no-argument constructor, and then
   * new nodes get no working folder.
   */
  private File                                 _directory;
  /**
   * Holds the edges from parent to children. HashMultimap keeps a repeated edge only once, and a
   * node appears among the keys only while it has at least one child.
   */
  private final Multimap<ProcessorNode, ProcessorNode> _relationships  = HashMultimap.create();
  /**
   * Holds every node recorded by id, in insertion order, including nodes that have lost all edges
   * and so are not returned by getNodes. The cache loader reads it to choose the next id.
   */
  private final Map<Integer, ProcessorNode>            _nodesById      = Maps.newLinkedHashMap();
  /**
   * Maps each processor to its node. getUnchecked builds the node on first use, and the loader
   * records the new node in _nodesById as a side effect.
   */
  private final LoadingCache<Processor, ProcessorNode> _nodeCache      = CacheBuilder.newBuilder()
                                                                                     .build(new CacheLoader<Processor, ProcessorNode>() {
                                                                                        
                                                                                       @Override
                                                                                       public ProcessorNode load(final Processor $processor) throws Exception {
                                                                                         // The id is one more than the highest id in use, so
                                                                                         // ids run 0, 1, 2… in load order when none are
                                                                                         // skipped. With ids 0 and 1 in use, the next node gets
                                                                                         // id 2 and the folder <root>/<pluginID>/2.
                                                                                         final int num = _nodesById.isEmpty() ? 0 : Collections.max(_nodesById.keySet()) + 1;
                                                                                         // With no root the folder stays null, and the node
                                                                                         // constructor logs a warning for it.
                                                                                         File relDir = null;
                                                                                         if(_directory != null)
                                                                                           relDir = new File(_directory.getAbsolutePath() + File.separator + $processor.getPluginID() + File.separator + num);
                                                                                         // A new node starts with the INVALID config, so its
                                                                                         // plugin id and type come from the processor.
                                                                                         final ProcessorNode node = new ProcessorNode(num, relDir, StringMimeType.Option.INVALID, $processor);
                                                                                         node.setGraph(Graph.this);
                                                                                         _nodesById.put(node.getNodeID(), node);
                                                                                         return node;
                                                                                       }
                                                                                       
                                                                                     });
                                                                                     
  public Graph() {}
  
  public Graph(final File $directory) {
    _directory = $directory;
  }
  
  /**
   * Copies only nodes that have at least one edge, because it iterates getNodes. Each copy keeps
   * the original's id and folder and shares its config and processor objects, but not its outputs
   * or logger.
   */
  public Graph(final Graph $graph) {
    _directory = $graph._directory;
    // ProcessorNode does not override equals or hashCode, so this map is keyed by node identity.
    final Map<ProcessorNode, ProcessorNode> copies = Maps.newHashMap();
    for(final ProcessorNode node : $graph.getNodes()) {
      final ProcessorNode copy = new ProcessorNode(node);
      copies.put(node, copy);
      // Attaches the copy to this graph and records it for its processor, so a later
      // connectProcessors with the same processor reuses the copy.
      cacheNode(copy);
    }
    final Set<ProcessorNode> parents = ImmutableSet.copyOf($graph._relationships.keySet());
    for(final ProcessorNode parent : parents) {
      final Set<ProcessorNode> children = ImmutableSet.copyOf($graph._relationships.get(parent));
      for(final ProcessorNode child : children)
        // Edges are looked up through the copy of each node, so they join the copied nodes and
        // not the nodes of $graph.
        _relationships.put(copies.get(parent), copies.get(child));
    }
  }
  
  
  /**
   * Links one parent processor to each of the given children.
   */
  public void connectProcessors(final Processor $parent, final Processor ... $children) {
    connectProcessors(ImmutableList.of($parent), ImmutableList.copyOf($children));
  }
  /**
   * Unseen processors get new nodes in stream order, parents before children, so ids follow that
   * order. For example, on an empty graph connectProcessors(a, b, c) gives a id 0, b id 1 and c id
   * 2.
   */
  public void connectProcessors(final List<Processor> $parents, final List<Processor> $children) {
    final List<ProcessorNode> parentNodes = $parents.stream().map($processor -> _nodeCache.getUnchecked($processor)).collect(Collectors.toList());
    final List<ProcessorNode> childNodes = $children.stream().map($processor -> _nodeCache.getUnchecked($processor)).collect(Collectors.toList());
    connectNodes(parentNodes, childNodes);
  }
  public void disconnectProcessors(final List<Processor> $parents, final List<Processor> $children) {
    // Processors without a node are dropped instead of loaded, so disconnecting never creates
    // nodes. A node whose last edge is removed drops out of getNodes but stays in the cache and
    // the id map.
    final List<ProcessorNode> parentNodes = $parents.stream().filter($processor -> _nodeCache.asMap().containsKey($processor)).map($processor -> _nodeCache.getIfPresent($processor)).collect(Collectors.toList());
    final List<ProcessorNode> childNodes = $children.stream().filter($processor -> _nodeCache.asMap().containsKey($processor)).map($processor -> _nodeCache.getIfPresent($processor)).collect(Collectors.toList());
    disconnectNodes(parentNodes, childNodes);
  }
  public void connectNodes(final ProcessorNode $parent, final ProcessorNode ... $children) {
    connectNodes(ImmutableList.of($parent), ImmutableList.copyOf($children));
  }
  /**
   * Gives each parent an edge to every child, so 2 parents and 3 children make 6 edges. With no
   * children, the parents are recorded but get no edge, so getNodes does not list them.
   */
  public void connectNodes(final List<ProcessorNode> $parents, final List<ProcessorNode> $children) {
    cacheNodes($parents);
    cacheNodes($children);
    for(final ProcessorNode parent : $parents)
      _relationships.putAll(parent, $children);
  }
  /**
   * Removing an edge that does not exist changes nothing.
   */
  public void disconnectNodes(final List<ProcessorNode> $parents, final List<ProcessorNode> $children) {
    for(final ProcessorNode parent : $parents)
      for(final ProcessorNode child : $children)
        _relationships.remove(parent, child);
  }
  
  /**
   * Returns null for a processor that has no node yet, because getIfPresent does not run the
   * loader.
   */
  public ProcessorNode getNodeForProcessor(final Processor $processor) {
    return _nodeCache.getIfPresent($processor);
  }
  
  /**
   * Returns the union of all parents and children, in hash-set order rather than id order.
   */
  public List<ProcessorNode> getNodes() {
    final Set<ProcessorNode> parents = ImmutableSet.copyOf(_relationships.keySet());
    final Set<ProcessorNode> processors = Sets.newHashSet(parents);
    for(final ProcessorNode parent : parents)
      processors.addAll(_relationships.get(parent));
    return ImmutableList.copyOf(processors);
  }
  public List<Processor> getProcessors() {
    return getProcessors(getNodes());
  }
  
  /**
   * Only parent keys are checked, so a node must have a child to count as a root. A single edge
   * a→b gives [a]. Each candidate scans every parent key through getParentsForNode.
   */
  public List<ProcessorNode> getRootNodes() {
    final List<ProcessorNode> roots = Lists.newArrayList();
    final Set<ProcessorNode> processors = ImmutableSet.copyOf(_relationships.keySet());
    for(final ProcessorNode processor : processors)
      if(getParentsForNode(processor).isEmpty())
        roots.add(processor);
    return ImmutableList.copyOf(roots);
  }
  public List<Processor> getRootProcessors() {
    return getProcessors(getRootNodes());
  }
  
  /**
   * Finds parents by scanning every parent key for an edge to the node.
   */
  public List<ProcessorNode> getParentsForNode(final ProcessorNode $node) {
    final List<ProcessorNode> parents = Lists.newArrayList();
    final Set<ProcessorNode> processors = ImmutableSet.copyOf(_relationships.keySet());
    for(final ProcessorNode parent : processors)
      if(_relationships.containsEntry(parent, $node))
        parents.add(parent);
    return ImmutableList.copyOf(parents);
  }
  public List<Processor> getParentsForProcessor(final Processor $processor) {
    // For an unknown processor a null node is passed on. cacheNode cannot take null, so no edge
    // holds null and the result is empty.
    return getProcessors(getParentsForNode(getNodeForProcessor($processor)));
  }
  
  public List<ProcessorNode> getChildrenForNode(final ProcessorNode $node) {
    // Returns an empty list for a node with no children.
    return ImmutableList.copyOf(_relationships.get($node));
  }
  
  
  private void cacheNodes(final List<ProcessorNode> $nodes) {
    $nodes.forEach(this::cacheNode);
  }
  /**
   * A node whose id is already taken is not recorded by id and keeps its current graph link.
   * Otherwise it is attached here and recorded.
   */
  private void cacheNode(final ProcessorNode $node) {
    if(!_nodesById.containsKey($node.getNodeID())) {
      $node.setGraph(this);
      _nodesById.put($node.getNodeID(), $node);
    }
    final Processor processor = $node.getProcessor();
    // Skips Option processors, such as the INVALID placeholder, so nodes without a real processor
    // never share one cache entry.
    if(processor instanceof Processor.Option)
      return;
    // The first node recorded for a processor wins, and later nodes with the same processor do not
    // replace it.
    if(!_nodeCache.asMap().containsKey(processor))
      _nodeCache.put(processor, $node);
  }
  
  private List<Processor> getProcessors(final List<ProcessorNode> $nodes) {
    final List<Processor> processors = Lists.newArrayList();
    for(final ProcessorNode node: $nodes)
      processors.add(node.getProcessor());
    return ImmutableList.copyOf(processors);
  }
  
  
  @Override
  public Graph make() {
    return this;
  }
  
  @Override
  public ProcessorNode add(String $pluginID) {
    throw new java.lang.UnsupportedOperationException("add() not supported in this implementation yet. Use connectNodes() or connectProcessors() to add processors to the graph.");
  }
  
  /**
   * Searches only nodes that have edges, so an id held by a node with no edges gives an empty
   * result.
   */
  public Optional<ProcessorNode> node(final int $nodeID) {
    for(final ProcessorNode node : getNodes())
      if(node.id() == $nodeID)
        return Optional.of(node);
    return Optional.empty();
  }
  
  @Override
  public Graph save() {
    return this;
  }
  
  @Override
  public Graph copy(final File $newRoot) {
    return new Graph($newRoot);
  }
  
  public Set<ProcessorNode> nodes() {
    return ImmutableSet.copyOf(getNodes());
  }
  
  public File getRoot() {
    return _directory;
  }
  
  
  /**
   * A graph node that pairs an id and a working folder with a processor, a config, a logger and
   * collected outputs. When no processor is set, its plugin id and type are read from the config.
   */
  public static final class ProcessorNode implements com.obmevan.share.processor.graph.Graph.Node<ProcessorNode> {
    private final static ConfigSerializer SERIALIZER = new ConfigSerializer.Default();
    /**
     * Shared placeholder processor. hasProcessor is false while a node holds it.
     */
    private final static Processor        INVALID    = new Processor.Option();
    
    private final int                                _nodeID;
    private final File                               _workingDir;
    private StringMimeType                           _config       = StringMimeType.Option.INVALID;
    /**
     * Parses the config lazily into a map, only when it is JSON and not an Option placeholder, and
     * gives an empty map otherwise. setConfig invalidates it, so the next read parses the new
     * text.
     */
    private final Cached<Map<String, Object>>        _parsedConfig = Cached.Default.make(() -> {if(_config.getType() == StringMimeType.FORMAT_TYPE.JSON && !(_config instanceof StringMimeType.Option)) return JSON.JSON.parse(_config.getContent(), Map.class).getOrRethrow();
                                                                                                                                                         return Collections.EMPTY_MAP;
                                                                                                                             });
    private Processor                                _processor    = INVALID;
    private Logger                                   _logger       = LOGGER;
    private final Map<String, Element>               _outputs      = Maps.newLinkedHashMap();
    private Graph                                    _graph;
    
    /**
     * The copy shares the original's config and processor objects. It has no graph until setGraph
     * is called, as cacheNode does.
     */
    public ProcessorNode(final ProcessorNode $node) {
      this($node.getNodeID(), $node.getWorkingDir(), $node.getConfig(), $node.getProcessor());
    }
    public ProcessorNode(final int $nodeID, final File $workingDir, final StringMimeType $config, final Processor $processor) {
      this($nodeID, $workingDir);
      setConfig($config);
      setProcessor($processor);
    }
    public ProcessorNode(final int $nodeID, final File $workingDir, final Processor $processor) {
      this($nodeID, $workingDir);
      setProcessor($processor);
    }
    public ProcessorNode(final int $nodeID, final File $workingDir, final StringMimeType $config) {
      this($nodeID, $workingDir);
      setConfig($config);
    }
    /**
     * Creates the folder if it is missing. The given path is stored even when it is null or
     * creation fails, and only a warning is logged.
     */
    public ProcessorNode(final int $nodeID, final File $workingDir) {
      _nodeID = $nodeID;
      _workingDir = $workingDir;
      if($workingDir == null)
        LOGGER.log(Level.WARNING, "Null working directory provided for node #{0}. Will infer from graph root.", $nodeID);
      else if(!$workingDir.exists() && !$workingDir.mkdirs())
        LOGGER.log(Level.WARNING, "Invalid working directory ({0}) provided for node #{1}. Will infer from graph root.", new Object[ ] {$workingDir, $nodeID});
    }
    
    public void setConfig(final StringMimeType $config) {
      // Null becomes the INVALID config. The parse cache is cleared, so getPluginID and getType
      // see the new text.
      _config = Optional.ofNullable($config).orElse(StringMimeType.Option.INVALID);
      _parsedConfig.invalidate();
    }
    public StringMimeType getConfig() {
      return _config;
    }
    
    public void setProcessor(final Processor $processor) {
      _processor = Optional.ofNullable($processor).orElse(INVALID);
    }
    public Processor getProcessor() {
      return _processor;
    }
    
    public void setLogger(final Logger $logger) {
      _logger = Optional.ofNullable($logger).orElse(LOGGER);
    }
    public Logger getLogger() {
      return _logger;
    }
    
    public boolean isValid() {
      // Returns false only when the config is an Option and the processor has reached TERMINATED.
      // For example, the INVALID config with a terminated processor gives false, while any real
      // config gives true whatever the processor state.
      return !(_config instanceof StringMimeType.Option) || !_processor.getState().isAtLevel(Processor.STATE.TYPE.TERMINATED);
    }
    
    public String getPluginID() {
      if(hasProcessor())
        return _processor.getPluginID();
      // Uses the processor's plugin id first, then the config's "pluginID" entry, then the
      // placeholder's plugin id.
      return Optional.ofNullable((String) getParsedConfig().getOrDefault("pluginID", null)).orElse(INVALID.getPluginID());
    }
    
    public int getNodeID() {
      return _nodeID;
    }
    
    public File getWorkingDir() {
      return _workingDir;
    }
    
    public boolean hasProcessor() {
      return !(_processor instanceof Processor.Option);
    }
    
    public Processor.TYPE getType() {
      if(hasProcessor())
        return _processor.getType();
      // A config "type" that is not the name of a Processor.TYPE constant makes valueOf throw
      // IllegalArgumentException.
      return Optional.ofNullable(Processor.TYPE.valueOf((String) getParsedConfig().getOrDefault("type", INVALID.getType().name()))).orElse(INVALID.getType());
    }
    
    public Map<String, Element> getOutputs() {
      // Locks on the same map as addOutput and returns a snapshot, so later outputs do not show up
      // in a map already returned.
      synchronized(_outputs) {
        return ImmutableMap.copyOf(_outputs);
      }
    }
    protected void addOutput(final String $file, final Element $element) {
      synchronized(_outputs) {
        _outputs.put($file, $element);
      }
    }
    
    protected void setGraph(final Graph $graph) {
      _graph = $graph;
    }
    
    private Map<String, Object> getParsedConfig() {
      return _parsedConfig.get();
    }
    
    @Override
    public ProcessorNode linkParents(final Iterable<ProcessorNode> $nodes) {
      // Linking needs an attached graph. connectNodes then records the given nodes in that graph
      // as well.
      if(_graph == null)
        throw new IllegalStateException("Node must be attached to a graph.");
      _graph.connectNodes(ImmutableList.copyOf($nodes), ImmutableList.of(this));
      return this;
    }
    
    @Override
    public ProcessorNode linkChildren(final Iterable<ProcessorNode> $nodes) {
      if(_graph == null)
        throw new IllegalStateException("Node must be attached to a graph.");
      _graph.connectNodes(ImmutableList.of(this), ImmutableList.copyOf($nodes));
      return this;
    }
    
    @Override
    public ProcessorNode unlinkFrom(final Iterable<ProcessorNode> $nodes) {
      throw new UnsupportedOperationException("unlinkFrom() not supported in this implementation yet.");
    }
    
    @Override
    public ProcessorNode configure(final Map<String, ?> $configuration) {
      // Element values are turned into their content text and parsed back into maps, while other
      // values are kept as they are, in insertion order. For example, {"a": 1, "b": element}
      // stores "b" as the element's parsed map. The whole map then replaces the old config as
      // JSON.
      final Map<String, Object> serialized = Maps.newLinkedHashMap();
      for(final Map.Entry<String, ?> entry : $configuration.entrySet()) {
        if(entry.getValue() instanceof Element)
           serialized.put(entry.getKey(), JSON.JSON.parse(((Element) entry.getValue()).to("").getContent(), Map.class).getOrRethrow());
        else
          serialized.put(entry.getKey(), entry.getValue());
      }
      setConfig(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, JSON.JSON.stringify(serialized).getOrRethrow()));
      return this;
    }
    
    public Map<String, Object> options() {
      return Collections.EMPTY_MAP;
    }
    
    public String pluginID() {
      return getPluginID();
    }
    
    public Processor.TYPE type() {
      return getType();
    }
    
    public int id() {
      return _nodeID;
    }
    
    public Set<ProcessorNode> parents() {
      // A node with no graph has no parents.
      if(_graph == null)
        return Collections.EMPTY_SET;
      return ImmutableSet.copyOf(_graph.getParentsForNode(this));
    }
    
    /**
     * Recurses through parents, so it needs an acyclic graph, since a cycle would recurse without
     * end. Shared ancestors are visited once per path, and the set removes the repeats.
     */
    public Set<ProcessorNode> ancestors() {
      final Set<ProcessorNode> ancestors = Sets.newHashSet();
      for(final ProcessorNode parent : parents()) {
        ancestors.add(parent);
        ancestors.addAll(parent.ancestors());
      }
      return ImmutableSet.copyOf(ancestors);
    }
    
    public Set<ProcessorNode> children() {
      if(_graph == null)
        return Collections.EMPTY_SET;
      return ImmutableSet.copyOf(_graph.getChildrenForNode(this));
    }
    
    @Override
    public ProcessorNode remove() {
      throw new UnsupportedOperationException("remove() not supported in this implementation yet.");
    }
    
    /**
     * Mirrors ancestors over children, with the same acyclic precondition.
     */
    public Set<ProcessorNode> descendants() {
      final Set<ProcessorNode> descendants = Sets.newHashSet();
      for(final ProcessorNode child : children()) {
        descendants.add(child);
        descendants.addAll(child.descendants());
      }
      return ImmutableSet.copyOf(descendants);
    }
    
    public File workingDir() {
      return _workingDir;
    }
    
    public Map<String, Object> config() {
      // Reads the config through the serializer, not the JSON parse cache, and falls back to the
      // empty settings when the serializer gives nothing.
      return (Map) SERIALIZER.mapFromString(_config).orElse(Settings.EMPTY).toMap();
    }
    
    @Override
    public String toString() {
      // getPluginID may parse the config when the node has no processor.
      return String.format("[ProcessorNode nodeId=%s pluginId=%s]", _nodeID, getPluginID());
    }
    
  }//ProcessorNode
  
}//Graph
