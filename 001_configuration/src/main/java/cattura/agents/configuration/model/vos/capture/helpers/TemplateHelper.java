/*
 * Scans a processing graph for READ nodes whose config holds a "device" group and turns each into
 * a Source that carries an id, a video or audio kind and the group itself. getSources walks the
 * nodes once and returns an unmodifiable list. findKeyInMetadata supplies the id from the device
 * metadata, and the Predicates filter a list of sources by kind or by id.
 */
package cattura.agents.configuration.model.vos.capture.helpers;

import cattura.agents.configuration.model.vos.capture.TemplateGraph;
import cattura.utils.media.properties.MediaTypes;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.graph.Graph;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import lombok.Data;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class TemplateHelper {
	private static final String DEVICE = "device";
	/**
	 * Order matters: the first key in this list that the metadata has wins, so a device with both
	 * "name" and "id" gets its name as the source id.
	 */
	private static final List<String> DEVICE_ID_KEYS = ImmutableList.of("name", "id", "path", "deviceName", "deviceId", "devicePath", "Device Name", "Device ID", "Device Path");
	
	private final Graph<?> _graph;
	
	public TemplateHelper(Graph graph) {
		_graph = graph;
	}
	
	public TemplateHelper(TemplateGraph template) {
		_graph = (Graph) template.getGraph();
	}
	
	/**
	 * A node is skipped unless it is a READ node with a "device" entry that holds a video frame,
	 * an audio format or both. The cast to Group throws ClassCastException if that entry holds
	 * anything else.
	 */
	public List<Source> getSources() {
		// Create new list
		List<Source> sources = Lists.newArrayList();
		
		// Go through the nodes
		for (Graph.Node<?> node : _graph.nodes()) {
			// Only read nodes are sources
			if (node.type() != Processor.TYPE.READ)
				continue;
			
			// Get config
			Map<String, Object> config = node.config();
			
			// Check if the config has a device
			if (!config.containsKey(DEVICE))
				continue;
			
			// Get device
			Group device = (Group) config.get(DEVICE);
			
			// Get video frame, metadata and audio format
			VideoFrame videoFrame = device.getElementOfType(VideoFrame.class).orElse(null);
            // Metadata is optional; without it, or without any key from DEVICE_ID_KEYS, the source
            // id stays null.
            Metadata metadata = device.getElementOfType(Metadata.class).orElse(null);
			AudioFormat audioFrame = device.getElementOfType(AudioFormat.class).orElse(null);
			
			// Check if we have one
			if (audioFrame == null && videoFrame == null)
				continue;
			
			// Get values
			String sourceId = metadata == null ? null : findKeyInMetadata(metadata, DEVICE_ID_KEYS).orElse(null);
			// Video wins when both are present, so a device with a video frame and an audio format
			// counts as VIDEO only.
			MediaTypes.Device type = videoFrame != null ? MediaTypes.Device.VIDEO : MediaTypes.Device.AUDIO;
			
			// Add to list
			sources.add(new Source(sourceId, type, device));
		}
		
		// Mark list as immutable
		return Collections.unmodifiableList(sources);
	}
	
	/**
	 * Walks the keys in list order and returns the value of the first one the metadata has, read
	 * with "" as the default.
	 */
	private static Optional<String> findKeyInMetadata(Metadata metadata, List<String> keys) {
		for (String key : keys) {
			if (metadata.has(key))
				return Optional.of(metadata.get(key, ""));
		}
		
		return Optional.empty();
	}
	
	@Data
	public class Source {
		private final String _sourceId;
		private final MediaTypes.Device _type;
		private final Group _config;
	}
	
	public static class Predicates {
		public static Predicate<Source> VIDEO_SOURCES = new Predicate<Source>() {
			@Override
			public boolean apply(Source source) {
				return source.getType() == MediaTypes.Device.VIDEO;
			}
		};
		public static Predicate<Source> AUDIO_SOURCES = new Predicate<Source>() {
			@Override
			public boolean apply(Source source) {
				return source.getType() == MediaTypes.Device.AUDIO;
			}
		};
		public static Predicate<Source> forSourceId(final String device) {
			return new Predicate<Source>() {
				@Override
				public boolean apply(Source source) {
					// Objects.equals lets forSourceId(null) match the sources whose id was not
					// found.
					return Objects.equals(source.getSourceId(), device);
				}
			};
		}
	}
}
