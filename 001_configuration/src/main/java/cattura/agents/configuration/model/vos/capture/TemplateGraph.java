/*
 * Describes a capture template by root folder, title, ID, description, creation date and graph,
 * with two implementations. Option holds no graph, and its with* methods each return a fresh copy
 * with one field changed, so shared instances such as INVALID stay unchanged. Default, created
 * through Util.fromGraph, derives its values from a graph on first use and memoizes them. Its ID
 * is the root file name, while title, description and creation date come from the merged metadata
 * of internal nodes, falling back to the ID, an empty string and the root's modification time.
 */
package cattura.agents.configuration.model.vos.capture;

import cattura.agents.configuration.model.vos.serialization.GraphSerializer;

import com.obmevan.agents.bridge.model.GraphBuilder.Graph;
import com.obmevan.agents.bridge.model.GraphBuilder.Graph.Node;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Date;
import java.util.Map;

public interface TemplateGraph {

	public static final String INTERNAL_USE_MARKER = "For internal use only";

	public File getRoot();

	public String getTitle();

	public String getID();

	public String getDescription();

	public Date getCreationDate();

	public Graph getGraph();

	public static class Util {
		private Util() {}

		public static TemplateGraph fromGraph(final Graph graph) {
			return new Default(graph);
		}
	}

	public static class Option implements TemplateGraph {

		/**
		 * Root stays null and the creation date stays 0, so getCreationDate returns the epoch.
		 */
		public static final TemplateGraph.Option INVALID = new TemplateGraph.Option()
				.withID("invalid")
				.withTitle("Invalid Capture Template");

		private File _root;
		private String _title;
		private String _id;
		private long _creationDate;

		/**
		 * Copies every other field into a new Option; the receiver is never modified.
		 */
		public TemplateGraph.Option withRoot(final File root) {
			final Option option = new Option();
			option._root = root;
			option._title = _title;
			option._id = _id;
			option._creationDate = _creationDate;
			return option;
		}

		public TemplateGraph.Option withTitle(final String title) {
			final Option option = new Option();
			option._root = _root;
			option._title = title;
			option._id = _id;
			option._creationDate = _creationDate;
			return option;
		}

		public TemplateGraph.Option withID(final String id) {
			final Option option = new Option();
			option._root = _root;
			option._title = _title;
			option._id = id;
			option._creationDate = _creationDate;
			return option;
		}

		public TemplateGraph.Option withCreationDate(final long creationDate) {
			final Option option = new Option();
			option._root = _root;
			option._title = _title;
			option._id = _id;
			option._creationDate = creationDate;
			return option;
		}

		public File getRoot() {
			return this._root;
		}

		public String getTitle() {
			return this._title;
		}

		@Override
		public String getDescription() {
			return "";
		}

		public String getID() {
			return this._id;
		}

		@Override
		public Date getCreationDate() {
			return new Date(this._creationDate);
		}

		@Override
		public Graph getGraph() {
			// Option carries no graph, so callers get null here.
			return null;
		}

	}

	class Default implements TemplateGraph {

		private Graph _graph;

		// Lazily merges the metadata of all nodes marked for internal use
		private Supplier<Map<String, Object>> _internalMetadata = Suppliers.memoize(new Supplier<Map<String, Object>>() {
			@Override
			public Map<String, Object> get() {
				final Map<String, Object> metadata = Maps.newLinkedHashMap();
				for (final Node node : Default.this._graph.nodes()) {
					final Map<String, Object> config = node.config();
					if (!config.containsKey("metadata")) {
						continue;
					}
					final Metadata metadataElement = (Metadata) config.get("metadata");
					// A missing purpose defaults to a value unequal to the marker, leaving the ID
					// to decide.
					final String purpose = metadataElement.get("purpose", "Wrong purpose");
					// Either an ID of "internal" or the marker purpose is enough to include the
					// node.
					if (!"internal".equals(metadataElement.getID()) && !purpose.equals(INTERNAL_USE_MARKER)) {
						continue;
					}
					// Keys repeated across nodes keep the value of the last node visited.
					metadata.putAll(metadataElement.getMap());
				}
				// Guava's ImmutableMap rejects null, so a null metadata value makes this throw.
				return ImmutableMap.copyOf(metadata);
			}
		});

		private Supplier<String> _id = Suppliers.memoize(() -> _graph.getRoot().getName());

		/**
		 * The cast throws ClassCastException if a "title" entry is not a String.
		 */
		private Supplier<String> _title = Suppliers.memoize(() -> (String) _internalMetadata.get().getOrDefault("title", getID()));

		private Supplier<String> _description = Suppliers.memoize(() -> (String) _internalMetadata.get().getOrDefault("description", ""));

		/**
		 * A stored creationDate must be a Number; without one the root's lastModified is used,
		 * which is 0 for a missing file.
		 */
		private final Supplier<Long> _creationDate = Suppliers.memoize(() -> ((Number) _internalMetadata.get().getOrDefault("creationDate", _graph.getRoot().lastModified())).longValue());

		private Default(final Graph graph) {
			this._graph = graph;
		}

		@Override
		public File getRoot() {
			// A root that is a file yields its parent folder, while the ID still uses the file's
			// own name.
			return this._graph.getRoot().isFile()? this._graph.getRoot().getParentFile() : this._graph.getRoot();
		}

		@Override
		public String getTitle() {
			return this._title.get();
		}

		@Override
		public String getDescription() {
			return this._description.get();
		}

		@Override
		public String getID() {
			return this._id.get();
		}

		@Override
		public Date getCreationDate() {
			return new Date(this._creationDate.get());
		}

		@JsonSerialize(using = GraphSerializer.class)
		@Override
		public Graph getGraph() {
			return this._graph;
		}

	}

}
