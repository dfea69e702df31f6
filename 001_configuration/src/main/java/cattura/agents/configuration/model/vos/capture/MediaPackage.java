/*
 * Builds a media-package view from several sources and provides three concrete forms of the base
 * package contract, plus an error value. FromGraph reads a processing graph: memoized suppliers
 * derive metadata, ID, title, creation date and sources on first use, while getOutputs and
 * getPublishing re-read each node's output.json and state.json from its working directory on every
 * call. Outputs are gathered by walking from parentless non-INTEGRATION nodes down through their
 * descendants, and destinations pair each INTEGRATION node with the outputs of the nodes it
 * consumes. Failures reading output.json are logged once per file and kept as ParseError values.
 * Option is an immutable, graph-less package built by copy-on-write setters.
 */
package cattura.agents.configuration.model.vos.capture;

import cattura.utils.exception.ExceptionUtils;
import cattura.utils.io.wrappers.FileWrapper;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.obmevan.share.processor.graph.Graph;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.beans.ConstructorProperties;
import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Extends the base media package contract and nests the implementations used by this module, along
 * with the ParseError value that FromGraph reports.
 */
public interface MediaPackage extends com.obmevan.share.processor.data_provider.media_package.MediaPackage
{

   /**
    * Static holder only: the private constructor prevents instances, and its single method
    * delegates to FromGraph.make.
    */
   public class Util
   {
      private Util()
      {
      }


      /**
       * Returns the same kind of object as FromGraph.make for the same graph; the Deprecated
       * annotation asks callers to use that factory instead.
       */
      @Deprecated public static MediaPackage fromGraph(Graph graph)
      {
         return FromGraph.make(graph);
      }
   }


   /**
    * Lazily computed view over a Graph, where per-node state lives in files inside each node's
    * working directory rather than in memory.
    */
   public class FromGraph implements MediaPackage
   {
      private static final Logger LOGGER = Logger.getLogger(FromGraph.class.getName());
      private static final ConfigSerializer SERIALIZER = new ConfigSerializer.Default();
      private static final JSON JSON_PARSER = new JSON.Default();
      /**
       * Keyed by the output.json File so each failing file is logged and recorded once per
       * instance; no size or expiry limit is set, so entries stay for the object's lifetime.
       */
      private final Cache<File, MediaPackage.ParseError> _parseErrorCache;
      /**
       * Assigned at the end of the constructor; the suppliers below only read it when first
       * invoked.
       */
      private Graph<?> _graph;
      /**
       * Memoized, so metadata written to disk after the first call, including through attach, is
       * not seen by later title or creation-date lookups.
       */
      private Supplier<Map<String, Object>> _internalMetadata;
      private Supplier<String> _id;
      private Supplier<String> _title;
      private Supplier<Long> _creationDate;
      /**
       * Memoized map from source ID to Source, filled from READ nodes and from metadata outputs of
       * other nodes.
       */
      private final Supplier<Map<String, Source>> _sources;
      /**
       * Remembers the result of getNodesConsumedBy for each node so the ancestor scan runs once
       * per node.
       */
      private Cache<Graph.Node, List<Graph.Node>> _nodesConsumedByCache;


      private FromGraph(Graph graph)
      {
         _parseErrorCache = CacheBuilder.newBuilder().build();
         // Merges internal metadata in two passes, first from METADATA nodes' "metadata" config
         // and then from every output element, so an output key overwrites a node key with the
         // same name; for example, a node title "A" and an output title "B" yield "B".
         _internalMetadata = Suppliers.memoize(new Supplier<Map<String, Object>>()
         {
            @Override
            public Map<String, Object> get()
            {
               Map<String, Object> metadata = Maps.newLinkedHashMap();

               for (Graph.Node<?> node : _graph.nodes())
               {
                  if (node.type() != Processor.TYPE.METADATA)
                  {
                     continue;
                  }

                  getInternalMetadataFromElement(node.config().get("metadata")).ifPresent(element -> metadata.putAll((element).getMap()));
               }

               // getOutputs reads every output.json from disk, so the first call to this supplier
               // performs file I/O and may record parse errors.
               for (Output output : getOutputs().values())
               {
                  getInternalMetadataFromElement(output.getElement()).ifPresent(element -> metadata.putAll(element.getMap()));
               }

               // ImmutableMap.copyOf rejects null keys and values, so a metadata entry whose value
               // is null makes this supplier throw.
               return ImmutableMap.copyOf(metadata);
            }
         });

         // The ID is the file name of the graph root, so a root of /data/pkg42 gives "pkg42".
         _id = Suppliers.memoize(() -> _graph.getRoot().getName());

         // Falls back to the ID when no "title" key exists; a non-string title value makes the
         // cast throw ClassCastException.
         _title = Suppliers.memoize(() -> (String)_internalMetadata.get().getOrDefault("title", getID()));

         // Accepts any Number for "creationDate" by taking its long value; without that key it
         // uses the root file's last-modified time in milliseconds.
         _creationDate = Suppliers.memoize(() -> ((Number)_internalMetadata.get().getOrDefault("creationDate", _graph.getRoot().lastModified())).longValue());

         _nodesConsumedByCache = CacheBuilder.newBuilder().build();

         // Each READ node contributes at most one source, and any other node contributes one
         // source per entry of an output whose element is a Metadata with ID
         // "mediapackage:sources". Sources are keyed by source ID, so a later source with the same
         // ID replaces an earlier one while keeping the earlier insertion position; two READ nodes
         // that both resolve to "<unknown>" leave only the second.
         _sources = Suppliers.memoize(new Supplier<Map<String, Source>>()
         {
            @Override
            public Map<String, Source> get()
            {
               Map<String, Source> sources = Maps.newLinkedHashMap();

               for (Graph.Node node : _graph.nodes())
               {
                  if (node.type() == Processor.TYPE.READ)
                  {
                     for (Source source : getSourcesFromNode(node))
                     {
                        sources.put(source.getSourceID(), source);
                     }
                  }
                  else
                  {
                     for (Output output : getOutputsForNode(node).values())
                     {
                        if ("mediapackage:sources".equals(output.getElement().getID()) && output.getElement() instanceof Metadata)
                        {
                           for (Source source : getSourcesFromSourceMetadata(node, (Metadata)output.getElement()))
                           {
                              sources.put(source.getSourceID(), source);
                           }
                        }
                     }
                  }
               }

               return ImmutableMap.copyOf(sources);
            }
         });

         // Set after the suppliers are created; this only works because no supplier is invoked
         // inside the constructor.
         _graph = graph;
      }


      /**
       * Creation is cheap: nothing is read from the graph or disk until a getter asks for it.
       */
      public static MediaPackage make(Graph graph)
      {
         return new FromGraph(graph);
      }


      /**
       * When the graph root is a file, its parent directory is returned, so /pkgs/a/graph.json
       * gives /pkgs/a; a directory root is returned unchanged.
       */
      @Override public Optional<File> getRoot()
      {
         return Optional.of(_graph.getRoot().isFile() ? _graph.getRoot().getParentFile() : _graph.getRoot());
      }


      @Override public String getTitle()
      {
         return _title.get();
      }


      @Override public String getID()
      {
         return _id.get();
      }


      /**
       * Builds a new Date on each call, so changing the returned Date does not alter the memoized
       * value.
       */
      @Override public Date getCreationDate()
      {
         return new Date(_creationDate.get());
      }


      @Override public Optional<Graph> getGraph()
      {
         return Optional.of(_graph);
      }


      @Override public Map<String, Source> getSources()
      {
         return _sources.get();
      }


      /**
       * Not memoized: each call re-reads every output.json and state.json. The walk starts from
       * parentless nodes that are not INTEGRATION nodes, and when two starting nodes yield the
       * same key, the one processed later overwrites the earlier.
       */
      @Override public Map<String, Output> getOutputs()
      {
         Map<String, Output> outputs = Maps.newLinkedHashMap();

         _graph.nodes().stream().filter(Graph.Predicates.filterByNodeType(Processor.TYPE.INTEGRATION).negate()).filter(node -> node.parents().isEmpty()).forEach(node -> {
            // We start at the root nodes
            Map<String, Output> nodeOutputs = Maps.newLinkedHashMap();

            for (Map.Entry<String, Output> entry : getOutputsForNodeAndDescendants(node).entrySet()) // Then retrieve all outputs for this node and its descendants
            {
               Output output = entry.getValue();

               // Set SOURCES for this output.
               List<Source> sources = getSourcesForOutput(output);

               // Rebuilds each output only to attach its sources, since getOutputsForNode leaves
               // them empty; the new OutputImpl also resolves its file and reads state.json again.
               nodeOutputs.put(entry.getKey(), new OutputImpl(
                  output.getNode().orElse(null),
                  output.getEntry(),
                  sources,
                  output.getPreProcessing(),
                  output.getPostProcessing(),
                  output.getElement()
               ));
            }

            outputs.putAll(nodeOutputs);
         });

         return ImmutableMap.copyOf(outputs);
      }


      /**
       * Creates one destination per INTEGRATION node, keyed as plugin ID and node ID joined by a
       * colon; for example, plugin p with node 7 gives "p:7". The consumed outputs come from the
       * nodes chosen by getNodesConsumedBy, and the destination's own outputs come from its own
       * output.json.
       */
      @Override public Map<String, Destination> getPublishing()
      {
         Map<String, Destination> destinations = Maps.newLinkedHashMap();

         _graph.nodes().stream().filter(Graph.Predicates.filterByNodeType(Processor.TYPE.INTEGRATION)).forEach(node -> {
            List<Output> consumes = Lists.newArrayList();

            for (Graph.Node consumed : getNodesConsumedBy(node))
            {
               consumes.addAll(getOutputsForNode(consumed).values());
            }

            destinations.put(node.pluginID() + ":" + node.id(), new DestinationImpl(node, consumes, getOutputsForNode(node)));
         });

         return ImmutableMap.copyOf(destinations);
      }


      /**
       * Holds only errors found by reads made so far, so it stays empty until getOutputs,
       * getPublishing, getSources or getTitle has read the output files.
       */
      public List<ParseError> getParseErrors()
      {
         return ImmutableList.copyOf(_parseErrorCache.asMap().values());
      }


      /**
       * Parses each top-level key of the node's output.json into an Element. A missing file gives
       * an empty map. Any failure, including a single unparseable key, is logged and makes the
       * whole node yield no outputs. Sources are left empty here and are filled in by getOutputs.
       */
      private Map<String, Output> getOutputsForNode(Graph.Node<?> node)
      {
         Map<String, Output> outputs = Maps.newLinkedHashMap();

         FileWrapper outputJson = new FileWrapper(node.workingDir().getAbsolutePath(), "output.json");

         if (!outputJson.exists())
         {
            return ImmutableMap.copyOf(outputs);
         }

         // Populate with content of output.json
         try
         {
            // getOrRethrow turns a parse failure into an exception, which sends control to the
            // catch block below.
            Map<String, Object> outputJsonContents = JSON_PARSER.parse(outputJson.read().getVal(), Map.class).getOrRethrow();

            for (String key : outputJsonContents.keySet())
            {
               // Each value is written back to JSON text so the serializer can build a typed
               // Element from it; the Optional's get() throws when no element results, which is
               // also handled by the catch block.
               Element element = SERIALIZER.elementFromString(
                  StringMimeType.ofJSON(JSON_PARSER.stringify(outputJsonContents.get(key)).getOrRethrow())
               ).get();

               Output output = new OutputImpl(
                  node,
                  key,
                  Collections.EMPTY_LIST,
                  getPreProcessingForNode(node.id()),
                  getPostProcessingForNode(node.id()),
                  element
               );

               outputs.put(key, output);
            }

            return ImmutableMap.copyOf(outputs);
         }
         catch (Exception exception)
         {
            logOutputsParseError(node, exception);
            return Collections.EMPTY_MAP;
         }
      }


      /**
       * Cache.get runs the loader only when the file has no entry yet, so the warning is logged
       * once per output.json per instance; an ExecutionException from the loader is rethrown
       * unchecked.
       */
      private void logOutputsParseError(final Graph.Node<?> node, final Throwable exception)
      {
         try
         {
            final File outputJson = new File(node.workingDir(), "output.json");

            _parseErrorCache.get(outputJson, () -> {
               String message = "Failed to read outputs for node " + node.id() + " of graph " + _graph.getRoot() + " [" + outputJson + "]";
               LOGGER.log(Level.WARNING, message, exception);
               return new ParseError(message, exception);
            });
         }
         catch (ExecutionException e)
         {
            throw new RuntimeException(e);
         }
      }


      /**
       * Works recursively: the node's own outputs come first, then the merged outputs of each
       * non-INTEGRATION child. A child output whose entry equals a parent output's entry removes
       * the parent's, and children's outputs are added last, so they also win on equal keys. A
       * child reached through several parents is computed again on each path.
       */
      private Map<String, Output> getOutputsForNodeAndDescendants(Graph.Node<?> node)
      {
         Map<String, Output> outputs = Maps.newLinkedHashMap();

         // Add outputs for current node.
         for (Map.Entry<String, Output> entry : getOutputsForNode(node).entrySet())
         {
            outputs.put(entry.getKey(), entry.getValue());
         }

         Map<String, Output> childEntries = Maps.newLinkedHashMap();

         // Collect outputs for all descendants.
         node.children().stream().filter(Graph.Predicates.filterByNodeType(Processor.TYPE.INTEGRATION).negate()).forEach(child -> {
            entries:
            for (Map.Entry<String, Output> entry : getOutputsForNodeAndDescendants(child).entrySet())
            {
               // Iterates over a copy because entries are removed from the map during the loop.
               for (Map.Entry<String, Output> innerEntry : ImmutableList.copyOf(outputs.entrySet()))
               {
                  if (innerEntry.getValue().getEntry().equals(entry.getValue().getEntry()))
                  {
                     // The descendant's output replaces the parent's.
                     outputs.remove(innerEntry.getKey());
                  }
               }

               for (Map.Entry<String, Output> childEntry : ImmutableList.copyOf(childEntries.entrySet()))
               {
                  // When two different child nodes produce the same key, both outputs are stored
                  // under prefixed keys, so children 3 and 5 both producing "assets.audio" give
                  // "3:assets.audio" and "5:assets.audio". A third child with that key finds no
                  // plain entry left and is stored under the plain key.
                  if (childEntry.getValue().getNode().get().id() != entry.getValue().getNode().get().id() && childEntry.getKey().equals(entry.getKey()))
                  {
                     /*
                      * We already have this output from another child (i.e assets.audio
                      * from two children). Both should be included but their keys should
                      * be changed so they don't clash.
                      */

                     Output otherOutput = childEntries.remove(entry.getKey());
                     childEntries.put(otherOutput.getNode().get().id() + ":" + entry.getKey(), otherOutput);
                     childEntries.put(entry.getValue().getNode().get().id() + ":" + entry.getKey(), entry.getValue());

                     // Skips the plain put below, because this output has already been stored
                     // under its prefixed key.
                     continue entries;
                  }
               }

               childEntries.put(entry.getKey(), entry.getValue());
            }
         });

         outputs.putAll(childEntries);

         return ImmutableMap.copyOf(outputs);
      }


      /**
       * Cached per node. A node ID of -1 or below means the candidates are all graph nodes;
       * otherwise they are the node's ancestors. WRITE candidates are always kept, and other
       * candidates are kept only when no ancestor or descendant of theirs is one of those writers.
       * For example, with ancestors READ 1, WRITE 2 and edge 1 to 2, only node 2 is kept. The
       * result comes from a HashSet, so its order is unspecified.
       */
      private List<Graph.Node> getNodesConsumedBy(Graph.Node descendant)
      {
         List<Graph.Node> nodes;

         try
         {
            nodes = _nodesConsumedByCache.get(descendant, () -> {
               Set<Graph.Node> filteredAncestors = Sets.newHashSet();

               Set<Graph.Node> nodes_ = descendant.id() > -1
                  ? _graph.node(descendant.id()).get().ancestors()
                  : (Set) _graph.nodes();

               List<Integer> writerIds = Lists.newArrayList();

               for (Graph.Node node : nodes_)
               {
                  if (node.type() == Processor.TYPE.WRITE)
                  {
                     filteredAncestors.add(node);
                     writerIds.add(node.id());
                  }
               }

               // Matches nodes by the IDs of the WRITE nodes found among the candidates, not by
               // node type.
               Predicate<Graph.Node> getKnownWriters = Graph.Predicates.filterNodesByID(Ints.toArray(writerIds));

               Set<Graph.Node> otherNodes = nodes_.stream().filter(getKnownWriters.negate()).collect(Collectors.toSet());

               for (Graph.Node node : otherNodes)
               {
                  if (!node.ancestors().stream().anyMatch(getKnownWriters) && !node.descendants().stream().anyMatch(getKnownWriters))
                  {
                     filteredAncestors.add(node);
                  }
               }

               return ImmutableList.copyOf(filteredAncestors);
            });
         }
         catch (ExecutionException ex)
         {
            throw new RuntimeException(ex);
         }

         return nodes;
      }


      /**
       * Pre-processing means the ADAPT nodes among the node's ancestors.
       */
      private List<Graph.Node> getPreProcessingForNode(int descendantId)
      {
         return getProcessingForNode(descendantId, true);
      }


      /**
       * Post-processing means the ADAPT nodes among the node's descendants.
       */
      private List<Graph.Node> getPostProcessingForNode(int ancestorId)
      {
         return getProcessingForNode(ancestorId, false);
      }


      private List<Graph.Node> getProcessingForNode(int nodeId, boolean preProcessing)
      {
         List<Graph.Node> processing = Lists.newArrayList();
         // Optional.get() throws NoSuchElementException when the graph has no node with this ID.
         Set<Graph.Node> nodes = preProcessing ? _graph.node(nodeId).get().ancestors() : _graph.node(nodeId).get().descendants();

         for (Graph.Node node : nodes)
         {
            if (node.type() == Processor.TYPE.ADAPT)
            {
               processing.add(node);
            }
         }

         return ImmutableList.copyOf(processing);
      }


      /**
       * Finds the node that owns an existing key by rebuilding all outputs from disk. Unknown keys
       * go to node 0, which must exist or get() throws. Memoized metadata and sources are not
       * refreshed by this write.
       */
      @Override public void attach(String key, Element element)
      {
         Map<String, Output> outputs = getOutputs();

         if (outputs.containsKey(key))
         {
            Output output = outputs.get(key);
            attachImpl(output.getNode().get(), key, element);
         }
         else
         {
            // Add to root.
            Graph.Node rootNode = _graph.node(0).get();
            attachImpl(rootNode, key, element);
         }
      }


      /**
       * Read-modify-write of output.json: existing keys are kept, the given key is replaced, and
       * the whole file is rewritten. The element is serialized and parsed back into a plain object
       * so it nests as JSON instead of as a quoted string. Parse failures propagate as exceptions.
       */
      private void attachImpl(Graph.Node node, String key, Element element)
      {
         Map<String, Object> outputs = Maps.newLinkedHashMap();

         // Populate with content of output.json
         FileWrapper outputJson = new FileWrapper(
            node.workingDir().getAbsolutePath(),
            "output.json"
         );

         if (outputJson.exists())
         {
            outputs.putAll(JSON_PARSER.JSON_2.parse(outputJson.read().getVal(), Map.class).getOrRethrow());
         }

         outputs.put(key, JSON_PARSER.JSON_2.parse(element.to("").getContent()).getOrRethrow());

         outputJson.write(JSON_PARSER.JSON_2.stringify(outputs).getOrRethrow());
      }


      /**
       * Returns an unmodifiable list holding one SourceImpl built from the node's own config.
       */
      private List<Source> getSourcesFromNode(Graph.Node node)
      {
         // Nodes with an ID of zero or less yield no sources.
         if (node.id() <= 0)
         {
            return Collections.EMPTY_LIST;
         }

         List<Source> sources = Lists.newArrayList();
         sources.add(new SourceImpl(node));

         return Collections.unmodifiableList(sources);
      }


      /**
       * Treats every entry of the metadata map as a possible source whose ID is the entry key;
       * entries that cannot be read as objects are skipped.
       */
      private List<Source> getSourcesFromSourceMetadata(Graph.Node node, Metadata metadata)
      {
         List<Source> sources = Lists.newArrayList();

         // Go through metadata to find sources.
         for (Map.Entry<String, Object> entry : metadata.getMap().entrySet())
         {
            getSourceFromMetadataEntry(node, entry.getKey(), entry.getValue()).ifPresent(sources::add);
         }

         return Collections.unmodifiableList(sources);
      }


      /**
       * String entries must parse as a JSON object, and a parse failure yields empty through
       * or(null); a map is used as it is, and any other value type yields empty.
       */
      private Optional<Source> getSourceFromMetadataEntry(Graph.Node node, String sourceId, Object entry)
      {
         Map<String, Object> entryData = null;

         if ((entry instanceof String))
         {
            entryData = JSON_PARSER.parse((String)entry, Map.class).or(null);
         }
         else if ((entry instanceof Map))
         {
            entryData = (Map) entry;
         }

         if (entryData == null)
         {
            return Optional.empty();
         }

         return Optional.of(new SourceImpl.FromMetadata(sourceId, node, entryData));
      }


      /**
       * Collects the sources whose node ID matches a READ ancestor of the output's node. Because
       * metadata-derived sources carry the non-READ node that produced them, only sources built
       * from READ nodes can match. An output without a node gets no sources.
       */
      private List<Source> getSourcesForOutput(Output output)
      {
         Graph.Node<?> outputNode = output.getNode().orElse(null);

         if (outputNode == null)
         {
            return Collections.EMPTY_LIST;
         }

         Map<String, Source> sources = getSources();
         List<Source> outputSources = Lists.newArrayList();

         outputNode.ancestors().stream().filter(Graph.Predicates.filterByNodeType(Processor.TYPE.READ)).forEach(sourceNode -> {

            for (Map.Entry<String, Source> entry : sources.entrySet())
            {
               if (entry.getValue().getNode().get().id() == sourceNode.id())
               {
                  outputSources.add(entry.getValue());
               }
            }
         });

         return Collections.unmodifiableList(outputSources);
      }


      /**
       * Accepts a Metadata element when its ID is "internal" or "mediapackage" or its "purpose" is
       * one of two fixed phrases; the default used for a missing purpose matches none of these,
       * which keeps purpose non-null without selecting the element.
       */
      private static Optional<Metadata> getInternalMetadataFromElement(Object element)
      {
         if (!(element instanceof Metadata))
         {
            return Optional.empty();
         }

         Metadata metadataElement = (Metadata) element;
         String purpose = metadataElement.get("purpose", "Wrong purpose");

         if ("internal".equals(metadataElement.getID())
            || "mediapackage".equals(metadataElement.getID())
            || purpose.equals("MediaPackage metadata")
            || purpose.equals("For internal use only"))
         {
            return Optional.of(metadataElement);
         }

         return Optional.empty();
      }


      /**
       * Source built from a READ node's config; its state and status come from the node's
       * state.json.
       */
      private static class SourceImpl extends Source
      {
         /**
          * Field initializers run before the constructor body, so sourceIDKeys is already set when
          * the constructor first calls get(). The ID is chosen in order from a VideoFrame's source
          * ID, then an Asset's file alias, then a Metadata value, and finally "<unknown>".
          */
         final Supplier<String> _sourceID = Suppliers.memoize(new Supplier<String>()
         {
            @Override
            public String get()
            {
               VideoFrame video = (VideoFrame)getElementOfType(VideoFrame.class).orElse(null);

               if (video != null)
               {
                  return video.getSourceID();
               }

               Asset asset = (Asset)getElementOfType(Asset.class).orElse(null);

               if (asset != null)
               {
                  return asset.getFileAlias();
               }

               Metadata metadata = (Metadata)getElementOfType(Metadata.class).orElse(null);

               if (metadata != null)
               {
                  for (String key : sourceIDKeys)
                  {
                     for (String metadataKey : (metadata.getMap().keySet()))
                     {
                        // Key matching ignores spaces and case, so a metadata key "Device Name"
                        // matches "devicename".
                        if (metadataKey.replace(" ", "").equalsIgnoreCase(key))
                        {
                           return metadata.get(metadataKey).toString();
                        }
                     }
                  }
               }

               return "<unknown>";
            }
         });

         /**
          * Order matters: the first listed key found wins, so metadata with both "name" and "id"
          * uses "id".
          */
         private final List<String> sourceIDKeys = ImmutableList.of("id", "sourceid", "name", "devicename");


         /**
          * The order is required: parseElements reads the node, the source ID is derived from the
          * parsed elements, and StateReader reads state.json from the node's working directory.
          */
         SourceImpl(Graph.Node node)
         {
            setNode(node);
            parseElements();

            setSourceID(_sourceID.get());

            StateReader reader = new StateReader(this);
            setState(reader.getState());
            setStatus(reader.getStatus());
         }


         /**
          * Collects the "asset" config element and every member of a "device" Group; a "device"
          * element that is not a Group adds nothing, and the HashSet does not keep order.
          */
         private void parseElements()
         {
            Map<String, Element> config = getNode().get().config();

            Set<Element> elements = Sets.newHashSet();

            Element asset = config.get("asset");

            if (asset != null)
            {
               elements.add(asset);
            }

            Element element = config.get("device");

            if (element instanceof Group)
            {
               Group group = (Group)element;

               for (Element member : group)
               {
                  elements.add(member);
               }
            }

            setElements(elements);
         }


         /**
          * Used to read source metadata for media packages.
          */
         public static class FromMetadata extends SourceImpl
         {
            /**
             * The super constructor still parses the node config and reads state, then the source
             * ID and elements are replaced by the values from the metadata entry.
             */
            FromMetadata(String sourceId, Graph.Node node, Map<String, Object> metadata)
            {
               super(node);

               setSourceID(sourceId);
               Set<Element> elements = Sets.newHashSet();

               if (metadata.containsKey("audio"))
               {
                  StringMimeType stringVO;
                  Object audioMetadata = metadata.get("audio");

                  if (audioMetadata instanceof Map)
                  {
                     Map<String, Object> audioMetadataMap = Maps.newLinkedHashMap((Map)audioMetadata);
                     // The "@class" entry names the target type for the serializer; if stringify
                     // fails, "{}" is used instead.
                     audioMetadataMap.put("@class", AudioFormat.class.getName());
                     stringVO = new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, JSON_PARSER.stringify(audioMetadataMap).or("{}"));
                  }
                  else
                  {
                     // A non-map value is passed as raw JSON text, so a string value must already
                     // hold JSON.
                     stringVO = new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, audioMetadata.toString());
                  }

                  // When no AudioFormat can be built, this step adds nothing and no error is
                  // raised.
                  SERIALIZER.elementFromString(stringVO, AudioFormat.class).ifPresent(elements::add);
               }

               if (metadata.containsKey("video"))
               {
                  StringMimeType stringVO;
                  Object videoMetadata = metadata.get("video");

                  if (videoMetadata instanceof Map)
                  {
                     Map<String, Object> videoMetadataMap = Maps.newLinkedHashMap((Map)videoMetadata);
                     videoMetadataMap.put("@class", VideoFrame.class.getName());
                     stringVO = new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, JSON_PARSER.stringify(videoMetadataMap).or("{}"));
                  }
                  else
                  {
                     stringVO = new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, videoMetadata.toString());
                  }

                  // Same handling as audio, but the value is read as a VideoFrame element.
                  SERIALIZER.elementFromString(stringVO, VideoFrame.class).ifPresent(elements::add);
               }

               // Replaces the elements that the super constructor parsed from the node config.
               setElements(elements);
            }
         }
      }


      /**
       * Output that resolves its backing file and reads its state from the node's working
       * directory.
       */
      private static class OutputImpl extends Output
      {
         OutputImpl(Graph.Node node, String entry, Iterable<? extends Source> sources, Iterable<? extends Graph.Node> preProcessing, Iterable<? extends Graph.Node> postProcessing, Element element)
         {
            super(entry, element);
            setNode(node);
            setSources(sources);
            setPreProcessing(preProcessing);
            setPostProcessing(postProcessing);

            // Does file exist?
            File file = new File(entry).isAbsolute() ? new File(entry) : new File(node.workingDir(), entry);

            // When the path does not exist and the element is not an Asset, no file is set.
            if (file.exists())
            {
               setFile(file);
            }
            else if (element instanceof Asset)
            {
               // Do we have access to asset primitive file?
               Asset asset = (Asset)element;
               setFile(asset.getFile());
            }

            StateReader reader = new StateReader(this);
            setState(reader.getState());
            setStatus(reader.getStatus());
         }
      }


      /**
       * Destination whose state and status are read from its node's state.json, just as for
       * outputs and sources.
       */
      private static class DestinationImpl extends Destination
      {
         DestinationImpl(Graph.Node node, Iterable<? extends Output> consumes, Map<String, ? extends Output> outputs)
         {
            setNode(node);
            setConsumes(consumes);
            setOutputs(outputs);

            StateReader reader = new StateReader(this);
            setState(reader.getState());
            setStatus(reader.getStatus());
         }
      }


      /**
       * Shared by the source, output and destination classes; it starts from NEW and UNDETERMINED
       * and overrides these with whatever state.json provides.
       */
      private static class StateReader
      {
         private final MediaPackageElement _element;
         private final Processor.STATE _state;
         private final Processor.STATUS _status;


         private StateReader(MediaPackageElement element)
         {
            _state = new Processor.STATE(Processor.STATE.TYPE.NEW);
            _status = new Processor.STATUS(Processor.STATUS.TYPE.UNDETERMINED);

            _element = element;
            readState();
         }


         public Processor.STATE getState()
         {
            return _state;
         }


         public Processor.STATUS getStatus()
         {
            return _status;
         }


         /**
          * Keeps the defaults when there is no node, no state.json, or unparseable JSON, since a
          * parse failure becomes an empty map. Each field is applied only when its key is present.
          */
         private void readState()
         {
            MediaPackageElement element = _element;
            com.obmevan.share.processor.graph.Graph.Node node = element.getNode().orElse(null);

            if (node == null)
            {
               return;
            }

            FileWrapper file = new FileWrapper(new File(node.workingDir(), "state.json"));

            if (file.exists())
            {
               Map<String, Object> stateObject = JSON_PARSER.JSON_2.parse(file.read().getVal(), Map.class).or(Collections.EMPTY_MAP);

               if (stateObject.containsKey("state"))
               {
                  _state.setType(Processor.STATE.TYPE.valueOf((String)stateObject.get("state")));
               }

               if (stateObject.containsKey("stateMessage"))
               {
                  _state.setMessage((String)stateObject.get("stateMessage"));
               }

               if (stateObject.containsKey("progress"))
               {
                  if (stateObject.get("progress") instanceof String)
                  {
                     // A numeric progress such as 42 becomes 42.0, while a string such as "50"
                     // becomes 0.0.
                     _state.setProgress(0.0); // String progress values are not parsed.
                  }
                  else
                  {
                     _state.setProgress(((Number)stateObject.get("progress")).doubleValue());
                  }
               }

               if (stateObject.containsKey("status"))
               {
                  _status.setType(Processor.STATUS.TYPE.valueOf((String)stateObject.get("status")));
               }

               if (stateObject.containsKey("exception"))
               {
                  // The "exception" value is expected to be a map, and the cast throws for any
                  // other type.
                  _status.setException(ExceptionUtils.convertFromMap((Map)stateObject.get("exception")));
               }
            }
         }
      }
   }


   /**
    * Immutable package with no graph: each with* method returns a new Option and leaves the
    * receiver unchanged. Sources, outputs and publishing are always empty, and attach does
    * nothing.
    */
   public class Option implements MediaPackage
   {
      /**
       * Has no root, and its creation date stays 0, which getCreationDate turns into the epoch.
       */
      public static final Option INVALID = new Option().withID("invalid").withTitle("Invalid Media Package");
      private File _root;
      private String _title;
      private String _id;
      private long _creationDate;


      public Option withRoot(File root)
      {
         Option option = new Option();
         option._root = root;
         option._title = _title;
         option._id = _id;
         option._creationDate = _creationDate;
         return option;
      }


      public Option withTitle(String title)
      {
         Option option = new Option();
         option._root = _root;
         option._title = title;
         option._id = _id;
         option._creationDate = _creationDate;
         return option;
      }


      public Option withID(String id)
      {
         Option option = new Option();
         option._root = _root;
         option._title = _title;
         option._id = id;
         option._creationDate = _creationDate;
         return option;
      }


      public Option withCreationDate(long creationDate)
      {
         Option option = new Option();
         option._root = _root;
         option._title = _title;
         option._id = _id;
         option._creationDate = creationDate;
         return option;
      }


      @Override public Optional<File> getRoot()
      {
         // A root that was never set gives an empty Optional.
         return Optional.ofNullable(_root);
      }


      @Override public String getTitle()
      {
         return _title;
      }


      @Override public String getID()
      {
         return _id;
      }


      @Override public Date getCreationDate()
      {
         // An unset date of 0 yields the epoch.
         return new Date(_creationDate);
      }


      @Override public Optional<Graph> getGraph()
      {
         return Optional.empty();
      }


      @Override public Map<String, Source> getSources()
      {
         return Collections.EMPTY_MAP;
      }


      @Override public Map<String, Output> getOutputs()
      {
         return Collections.EMPTY_MAP;
      }


      @Override public Map<String, Destination> getPublishing()
      {
         return Collections.EMPTY_MAP;
      }


      @Override public void attach(String key, Element element)
      {

      }
   }


   /**
    * Value object with equality on message and exception; FromGraph stores one per failing
    * output.json.
    */
   public class ParseError
   {
      private final String _message;
      private final Throwable _exception;


      @ConstructorProperties({"message", "exception"})
      public ParseError(String message, Throwable exception)
      {
         _message = message;
         _exception = exception;
      }


      public String getMessage()
      {
         return _message;
      }


      public Throwable getException()
      {
         return _exception;
      }


      @Override public boolean equals(Object o)
      {
         if (o == this)
         {
            return true;
         }

         if (!(o instanceof ParseError))
         {
            return false;
         }

         ParseError other = (ParseError)o;

         // The canEqual check keeps equality symmetric when a subclass overrides canEqual to
         // refuse plain ParseError instances.
         if (!other.canEqual(this))
         {
            return false;
         }

         Object thisMessage = getMessage();
         Object otherMessage = other.getMessage();

         if (thisMessage == null ? otherMessage != null : !thisMessage.equals(otherMessage))
         {
            return false;
         }

         Object thisException = getException();
         Object otherException = other.getException();

         // Throwable keeps Object's identity equality, so two errors are equal only when they
         // share the same exception instance.
         if (thisException == null ? otherException != null : !thisException.equals(otherException))
         {
            return false;
         }

         return true;
      }


      protected boolean canEqual(Object other)
      {
         return other instanceof ParseError;
      }


      @Override public int hashCode()
      {
         // Combines the fields with multiplier 59 and uses 43 for null, so a null message and null
         // exception give (1*59+43)*59+43 = 6061.
         final int PRIME = 59;
         int result = 1;
         Object message = getMessage();
         result = result * PRIME + (message == null ? 43 : message.hashCode());
         Object exception = getException();
         result = result * PRIME + (exception == null ? 43 : exception.hashCode());
         return result;
      }


      @Override public String toString()
      {
         // Prints both fields through their getters; a null field appears as "null".
         return "MediaPackage.ParseError(_message=" + getMessage() + ", _exception=" + getException() + ")";
      }
   }
}
