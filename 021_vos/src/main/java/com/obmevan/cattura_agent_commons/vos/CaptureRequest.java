package com.obmevan.cattura_agent_commons.vos;

import cattura.processor.engine.components.Graph;
import cattura.processor.engine.components.Graph.ProcessorNode;
import cattura.processor.engine.components.Session;
import cattura.utils.io.wrappers.FileWrapper;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.string.StringUtilities;
import cattura.utils.validators.Validate;

import com.obmevan.share.processor.Processor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.jgrapht.DirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.SimpleDirectedGraph;
import org.jgrapht.traverse.BreadthFirstIterator;

/**
 * Define a capture request made by the user
 * 
 * @deprecated
 */
@Deprecated
public final class
CaptureRequest {
	/**
	 * The logger for this class
	 */
	public static final Logger LOGGER=Logger.getLogger(CaptureRequest.class.getName());

	/**
	 * The request ID
	 */
	private final String _id;

	/**
	 * The title of the capture
	 */
	private final String _title;

	/**
	 * Any capture meta data
	 */
	private final HashMultimap<String, Object> _metadata=HashMultimap.create();

	/**
	 * Is the capture complete
	 */
	private volatile boolean _isComplete=false;

	/**
	 * 
	 * @param title The title of the capture
	 * @param captureSession The capture session for this request; it is not stored
	 */
	public
	CaptureRequest(final String title, final CaptureSession captureSession) {
		super();

		// The stored title is whatever createSafeID returns, not the raw argument.
		_title=StringUtilities.createSafeID(title);
		// The ID is the MD5 hex of a random double below 99999, so it is always 32 hex characters
		// and ignores the title and session. For example, a random 0.5 hashes the string
		// "49999.5".
		_id=DigestUtils.md5Hex(String.valueOf(Math.random()*99999));

	}

	/**
	 * 
	 * @return the ID of this request
	 */
	public final String
	getID() {
		return _id;
	}

	/**
	 * The request title
	 * 
	 * @return the title of the request
	 */
	public final String
	getTitle() {
		return _title;
	}

	/**
	 * Has this been completed
	 * 
	 * @return if it has been completed
	 */
	public final boolean
	isCompleted() {
		return this._isComplete;
	}

	/**
	 * Complete this request
	 */
	public final void
	complete() {
		// The flag is volatile, so a complete() on one thread is seen by isCompleted() on another.
		// Nothing sets it back to false.
		_isComplete=true;
	}

	/**
	 * Get the capture session data
	 * 
	 * @return any meta data for this capture session
	 */
	public final Multimap<String, Object>
	getMetadata() {
		// This returns the live multimap, so callers' changes land in this request. Being a
		// HashMultimap, an equal key/value pair is kept once.
		return _metadata;
	}

	/**
	 * A capture session
	 */
	public interface
	CaptureSession {
		/**
		 * A No operation capture session
		 */
		public static final CaptureSession NOOP=new CaptureSession() {
			@Override
			public final DirectedGraph<ProcessorNode, DefaultEdge>
			asDirectedGraph() {
				// Each call builds a new empty graph, so vertices added to a returned graph are
				// not there on the next call.
				final DirectedGraph<ProcessorNode, DefaultEdge> emptyGraph=new SimpleDirectedGraph<ProcessorNode, DefaultEdge>(DefaultEdge.class);
				return emptyGraph;
			}
		};

		/**
		 * @return get the capture session as a directed graph
		 */
		public DirectedGraph<ProcessorNode, DefaultEdge>
		asDirectedGraph();

		/**
		 * A default implementation of a capture session
		 */
		public static class
		Default extends Session implements CaptureSession {
			/**
			 * The graph associated with this session
			 */
			private DirectedGraph<ProcessorNode, DefaultEdge> _processorGraph=new SimpleDirectedGraph<ProcessorNode, DefaultEdge>(DefaultEdge.class);

			/**
			 * Construct the session alone
			 */
			public
			Default() {
				this(new SimpleDirectedGraph<ProcessorNode, DefaultEdge>(DefaultEdge.class));
			}

			/**
			 * Construct and associate the graph and session
			 * 
			 * @param graph The graph to use
			 */
			public
			Default(final DirectedGraph<ProcessorNode, DefaultEdge> graph) {
				// The translation runs inside the super call, before any field is set, which is
				// why translateDirectedGraph is static.
				super(translateDirectedGraph(graph));

				// The graph is kept by reference. The Graph handed to Session was built from the
				// edges present at this point, and later changes to this graph are not copied into
				// it.
				_processorGraph=graph;
			}

			@Override
			public final DirectedGraph<ProcessorNode, DefaultEdge>
			asDirectedGraph() {
				return _processorGraph;
			}

			/**
			 * Copy the edges of a directed graph into a session {@link Graph}
			 */
			private static Graph
			translateDirectedGraph(final DirectedGraph<ProcessorNode, DefaultEdge> graph) {
				final Graph translated=new Graph();

				// Only edges are copied. A vertex with no edges in or out causes no connectNodes
				// call.
				for(final ProcessorNode node:graph.vertexSet()) {
					for(final DefaultEdge edge:graph.outgoingEdgesOf(node)) {
						translated.connectNodes(node, graph.getEdgeTarget(edge));
					}
				}

				return translated;
			}
		}

		/**
		 * A set of utility functions for graph serialization for cattura
		 */
		public static final
		class
		Utils {
			/**
			 * Used to serialize and de-serialize json
			 */
			@SuppressWarnings("synthetic-access")
			private static final ObjectMapper _objMapper=new ObjectMapper();

			/**
			 * Counts the valid vertexes in a graph
			 * 
			 * @param graph The graph to check
			 * @return the number of valid vertexes, 0 if the graph is null
			 */
			public static int
			getNumbVertexes(final SimpleDirectedGraph<ProcessorNode, DefaultEdge> graph) {
				if(graph==null) {
					return 0;
				}

				int numbVertexes=0;

				// Only vertices whose isValid() is true are counted, so the result can be below
				// vertexSet().size().
				for(final ProcessorNode vertex:graph.vertexSet()) {
					if(vertex.isValid()) {
						++numbVertexes;
					}
				}

				return numbVertexes;
			}

			/**
			 * Serializes a graph to a JSON {@link java.lang.String}, using the base directory of its root
			 * 
			 * @param graph
			 *            the graph to serialize
			 * @return the graph as a string
			 * @see #to(File, SimpleDirectedGraph)
			 * @see #to(SimpleDirectedGraph, File)
			 */
			public static String
			to(final SimpleDirectedGraph<ProcessorNode, DefaultEdge> graph) {
				final StringWriter writer=new StringWriter();

				try {
					// Any checked exception, including a graph without a root base directory,
					// comes out wrapped in a RuntimeException.
					to(writer, graph);
				}
				catch(final Exception exception) {
					throw new RuntimeException(exception);
				}

				return writer.toString();
			}

			/**
			 * Serializes a graph to a JSON {@link java.lang.String}
			 * 
			 * @param graph
			 *            the graph to serialize
			 * @param graphRoot
			 *            the root directory of the graph
			 * @return the serialized graph
			 * @see #to(File, SimpleDirectedGraph)
			 * @see #to(SimpleDirectedGraph)
			 */
			public static String
			to(final SimpleDirectedGraph<ProcessorNode, DefaultEdge> graph, final File graphRoot) {
				final StringWriter writer=new StringWriter();

				try {
					to(writer, graph, graphRoot);
				}
				catch(final Exception exception) {
					throw new RuntimeException(exception);
				}

				return writer.toString();
			}

			/**
			 * Writes a graph as JSON to a {@link java.io.File}; the parent directory of the file is used as the graph root
			 * 
			 * @param destination
			 *            the {@link java.io.File} to write the graph to
			 * @param graph
			 *            the graph to serialize
			 * @return the {@link java.io.File} the graph was written to
			 * @see #to(SimpleDirectedGraph)
			 * @see #to(SimpleDirectedGraph, File)
			 */
			public static File
			to(final File destination, final SimpleDirectedGraph<ProcessorNode, DefaultEdge> graph) throws Exception {
				// Output is UTF-8 whatever the platform default is.
				final Writer writer=new OutputStreamWriter(new FileOutputStream(destination), "UTF-8");

				// The root's working directory is written as this file's parent folder, not the
				// baseDirectory from the root config.
				try {
					to(writer, graph, destination.getParentFile());
				}
				finally {
					writer.close();
				}

				return destination;
			}

			/**
			 * Writes a graph as JSON to a {@link java.io.Writer}, using the base directory of its root
			 * 
			 * @param destination
			 *            the {@link java.io.Writer} to write the graph to
			 * @param graph
			 *            the graph to serialize
			 * @return the destination writer
			 * @throws Exception if the graph has no base directory
			 */
			private static Writer
			to(final Writer destination, final SimpleDirectedGraph<ProcessorNode, DefaultEdge> graph) throws Exception {
				// A vertex with plugin ID "root" and a String baseDirectory in its config is
				// required. Otherwise a bare Exception is thrown.
				final Optional<String> rootWorkingDir=findBaseDirectory(graph);

				if(!rootWorkingDir.isPresent()) {
					throw new Exception();
				}

				return to(destination, graph, new File(rootWorkingDir.get()));
			}

			/**
			 * Writes a graph as JSON to a {@link java.io.Writer}
			 * 
			 * @param destination
			 *            the {@link java.io.Writer} to write the graph to
			 * @param graph
			 *            the graph to serialize
			 * @param graphRoot
			 *            the root directory of the graph
			 * @return the destination writer
			 */
			private static Writer
			to(final Writer destination, final SimpleDirectedGraph<ProcessorNode, DefaultEdge> graph, final File graphRoot) throws Exception {
				final JsonGenerator json=new JsonFactory().createJsonGenerator(destination);

				json.writeStartObject();
				// The shape is
				// {"nodes":[{"nodeID":n,"workingDir":"...","connectedTo":[ids],"config":"..."}]}.
				// The config is written as a string field, and from(JsonNode) reads it back with
				// asText.
				json.writeArrayFieldStart(RESERVED_KEYS.NODES);

				// With no start vertex, this iterator covers every connected component, so each
				// vertex is written exactly once.
				final BreadthFirstIterator<ProcessorNode, DefaultEdge> iterator=new BreadthFirstIterator<ProcessorNode, DefaultEdge>(graph);

				while(iterator.hasNext()) {
					final ProcessorNode node=iterator.next();

					json.writeStartObject();
					json.writeNumberField(RESERVED_KEYS.NODE_ID, node.getNodeID());

					// The root node always gets graphRoot itself, ignoring its own
					// getWorkingDir().
					if(node.getPluginID().equals(IDS.ROOT.PLUGIN_ID)) {
						json.writeStringField(RESERVED_KEYS.WORKING_DIR, graphRoot.getAbsolutePath());
					}
					else {
						// A node without a working dir gets root/plugin/id. For example, root
						// /data/cap, plugin "video" and node 3 give /data/cap/video/3.
						final String workingDir=node.getWorkingDir()!=null?
							node.getWorkingDir()
								.getAbsolutePath():
							graphRoot.getAbsolutePath()+
								File.separator+
								node.getPluginID()+
								File.separator+
								node.getNodeID();

						json.writeStringField(RESERVED_KEYS.WORKING_DIR, workingDir);
					}

					json.writeArrayFieldStart(RESERVED_KEYS.CONNECTED_TO);

					final Set<DefaultEdge> outEdges=graph.outgoingEdgesOf(node);

					for(final DefaultEdge edge:outEdges) {
						final ProcessorNode child=graph.getEdgeTarget(edge);
						// Children are listed by node ID, not array position; from(JsonNode) links
						// them back by ID.
						json.writeNumber(child.getNodeID());
					}

					json.writeEndArray();
					json.writeStringField(RESERVED_KEYS.CONFIG, node.getConfig().getContent());
					json.writeEndObject();
				}

				json.writeEndArray();
				json.writeEndObject();
				json.close();

				return destination;
			}

			/**
			 * Get the base directory from the root of a specified graph
			 * 
			 * @param graph the graph to get the base directory (root working directory) from
			 * @return the base directory specified
			 */
			public static Optional<String>
			findBaseDirectory(final SimpleDirectedGraph<ProcessorNode, DefaultEdge> graph) {
				if(graph==null) {
					return Optional.empty();
				}

				final Set<ProcessorNode> vertexes=graph.vertexSet();

				for(final ProcessorNode vertex:vertexes) {
					// The first "root" vertex in vertexSet order wins. A config that fails to
					// parse is rethrown, a missing key gives empty, and a non-String value throws
					// ClassCastException.
					if(vertex.getPluginID().equals(IDS.ROOT.PLUGIN_ID)) {
						@SuppressWarnings("unchecked")
						final Map<String, Object> parsedConfig=JSON.JSON.parse(vertex.getConfig().getContent(), Map.class).getOrRethrow();

						return Optional.ofNullable((String)parsedConfig.get(IDS.ROOT.BASE_DIRECTORY_KEY));
					}
				}

				return Optional.empty();
			}

			/**
			 * Constructs a {@link SimpleDirectedGraph} from a {@link java.lang.String} representation
			 * 
			 * @param source
			 *            the {@link java.lang.String} to construct from, either JSON or the path of a file
			 * @return the graph
			 * @throws Exception
			 *             {@link #from(JsonNode)}, {@link #from(File)}
			 * @see #from(JsonNode)
			 * @see #from(File)
			 */
			public static SimpleDirectedGraph<ProcessorNode, DefaultEdge>
			from(final String source) throws Exception {
				final String actualSource=source.trim();

				// Input that Validate.isValid rejects after trimming gives an empty graph, not an
				// exception.
				if(!Validate.isValid(actualSource)) {
					return new SimpleDirectedGraph<ProcessorNode, DefaultEdge>(DefaultEdge.class);
				}

				switch(StringMimeType.determineType(actualSource)) {
				case JSON:
					// Reads on the shared mapper are serialized under its own lock.
					synchronized(_objMapper) {
						return from(_objMapper.readTree(actualSource));
					}
				default:
					// Anything not detected as JSON is taken as a file path. A missing file yields
					// an empty graph.
					return from(new File(actualSource));
				}
			}

			/**
			 * Constructs a {@link SimpleDirectedGraph} from a {@link java.io.File}
			 * 
			 * @param source
			 *            the {@link java.io.File} to build the graph from
			 * @return the graph, empty if the file is null or doesn't exist
			 * @throws Exception
			 *             {@link #from(String)}, {@link #from(JsonNode)}
			 * @see #from(String)
			 * @see #from(JsonNode)
			 */
			public static SimpleDirectedGraph<ProcessorNode, DefaultEdge>
			from(final File source) throws Exception {
				if(source==null||!source.exists()) {
					return new SimpleDirectedGraph<ProcessorNode, DefaultEdge>(DefaultEdge.class);
				}
				final FileWrapper wrapper=new FileWrapper(source);
				// The file contents go back through from(String), so they may be JSON or, in turn,
				// another path.
				return from(wrapper.read().getVal().trim());
			}

			/**
			 * Constructs a {@link SimpleDirectedGraph} from a {@link JsonNode}
			 * 
			 * @param rootNode
			 *            the {@link JsonNode} to build the graph from
			 * @return the graph
			 * @see #from(String)
			 * @see #from(File)
			 */
			public static SimpleDirectedGraph<ProcessorNode, DefaultEdge>
			from(final JsonNode rootNode) {
				final SimpleDirectedGraph<ProcessorNode, DefaultEdge> graph=new SimpleDirectedGraph<ProcessorNode, DefaultEdge>(DefaultEdge.class);

				if(rootNode==null) {
					return graph;
				}

				// each node mapped to the IDs of the nodes it connects to
				final Multimap<ProcessorNode, Integer> nodeConnections=HashMultimap.create();

				final Iterator<JsonNode> nodesItr=rootNode.path(RESERVED_KEYS.NODES).elements();

				while(nodesItr.hasNext()) {
					final JsonNode node=nodesItr.next();

					// Missing fields read as 0 or "" through path(). A node without nodeID
					// therefore becomes ID 0 and is treated as the root.
					final int nodeID=node.path(RESERVED_KEYS.NODE_ID).asInt();
					final String workingDir=node.path(RESERVED_KEYS.WORKING_DIR).asText();
					final String config=node.path(RESERVED_KEYS.CONFIG).asText();

					final ProcessorNode processorNode=new ProcessorNode(nodeID, new File(workingDir), new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, config));

					// check for the root
					// if yes then fake the processor
					if(processorNode.getNodeID()==0) {
						final Processor.Default root=new Processor.Default(IDS.ROOT.PLUGIN_ID, Processor.TYPE.OPTION, null);
						root.setState(Processor.STATE.TYPE.TERMINATED);

						processorNode.setProcessor(root);
					}

					graph.addVertex(processorNode);

					final Iterator<JsonNode> connectedToItr=node.path(RESERVED_KEYS.CONNECTED_TO).elements();

					while(connectedToItr.hasNext()) {
						final JsonNode connectionNode=connectedToItr.next();

						final int connection=connectionNode.asInt();
						nodeConnections.put(processorNode, connection);
					}
				}

				// build the edges between the nodes
				for(final Map.Entry<ProcessorNode, Collection<Integer>> entry:nodeConnections.asMap().entrySet()) {
					for(final Integer connectionID:entry.getValue()) {
						for(final ProcessorNode processorNode:graph.vertexSet()) {
							if(processorNode.getNodeID()==connectionID.intValue()) {
								graph.addEdge(entry.getKey(), processorNode);
							}
						}
					}
				}

				return graph;
			}

			/**
			 * Find the roots (vertexes without incoming edges) of a specified graph
			 * 
			 * @param graph
			 *            The graph to find the roots in
			 * @return A list of roots from the specified graph
			 */
			public static <V> List<V>
			findRoots(final SimpleDirectedGraph<V, ?> graph) {
				if(graph==null) {
					return Lists.newArrayList();
				}

				final List<V> roots=Lists.newArrayList();

				for(final V node:graph.vertexSet()) {
					// Roots come out in vertexSet iteration order.
					if((graph.inDegreeOf(node)==0)&&!roots.contains(node)) {
						roots.add(node);
					}
				}

				return roots;
			}

			/**
			 * Get the root working directory of a specified graph
			 * 
			 * @param graph
			 *            the graph to get the root working directory of
			 * @return the root working directory
			 */
			public static File
			getRootWorkingDir(final SimpleDirectedGraph<ProcessorNode, DefaultEdge> graph) {
				final List<ProcessorNode> roots=findRoots(graph);

				if(roots.isEmpty()) {
					LOGGER.warning("Can't find root");

					return null;
				}

				// get the baseDirectory from the saved configuration
				try {
					@SuppressWarnings("unchecked")
					final Map<String, Object> parsedConfig=JSON.JSON.parse(roots.get(0).getConfig().getContent(), Map.class).getOrRethrow();

					final String baseDirectory=(String)parsedConfig.get(IDS.ROOT.BASE_DIRECTORY_KEY);

					return new File(baseDirectory);
				}
				catch(final Exception exception) {
					// The doubled quotes print as literal single quotes under MessageFormat.
					LOGGER.log(Level.WARNING, "Problem on getting baseDirectory from ''{0}'' Exception: {1}", new Object[] {roots.get(0).getConfig().getContent(), exception});
				}

				return null;
			}

			/**
			 * Reserved JSON keys used for building the graph
			 */
			public
			interface
			RESERVED_KEYS {
				// All of these keys are used in the building of graph from JSON

				/** The key for the array of nodes; {@value} */
				public static final String NODES="nodes";

				/** The key for the ID of the node; {@value} */
				public static final String NODE_ID="nodeID";

				/** The key for the working directory of the node; {@value} */
				public static final String WORKING_DIR="workingDir";

				/** The key for the list of connection that this node has; {@value} */
				public static final String CONNECTED_TO="connectedTo";

				/** The key for config; {@value} */
				public static final String CONFIG="config";
			}

			/**
			 * Constants for graph serialization
			 */
			public
			interface
			IDS {
				/**
				 * Root constants
				 */
				public
				interface
				ROOT {
					public static final String PLUGIN_ID="root";

					public static final String BASE_DIRECTORY_KEY="baseDirectory";
				}
			}
		}
	}
}
