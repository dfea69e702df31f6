/*
 * Builds a media processing graph from map-shaped capture templates, adding plugin nodes to a
 * supplied Graph and linking them into capture, mixing, stitching, throttling, resampling,
 * writing, enrichment and publishing chains. Abstract holds the context that the chainable setters
 * fill in: user settings, devices, stored files, publishers, the processing module and plugin ids.
 * It also offers lookups over that context. Default keeps the nodes it creates in maps keyed by
 * device name, output id, ingest name or custom node id, and later steps read what earlier steps
 * stored. So devices must be added before encoding, and encoding, elements and enrichment before
 * platforms. Custom nodes named by id must be added before anything refers to them.
 */
package cattura.agents.configuration.model.vos.capture.builders;

import cattura.agents.configuration.model.vos.FileStorageEntry;
import cattura.agents.configuration.model.vos.capture.legacy.AudioDeviceVO;
import cattura.agents.configuration.model.vos.capture.legacy.DeviceVO;
import cattura.agents.configuration.model.vos.capture.legacy.VideoDeviceVO;
import cattura.utils.data_structures.Tuple;
import cattura.utils.media.PrimitiveStruct;
import cattura.utils.media.properties.MediaTypes;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;
import cattura.utils.string.StringUtilities;

import com.obmevan.agents.bridge.model.GraphBuilder;
import com.obmevan.agents.bridge.model.GraphBuilder.Graph;
import com.obmevan.agents.bridge.model.GraphBuilder.Graph.Node;
import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.bridge.model.MediaProcessingModule.Plugin;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.Color;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.Primitive;
import com.obmevan.share.processor.data_provider.elements.Rectangle;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.data_provider.forms.ElementList;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Declares no methods; the nested Abstract and Default classes carry all of the behaviour.
 */
public interface TemplateGraphBuilder
{
    /**
     * Holds the lookup context that Default builds from, with chainable setters that each return
     * this. The module must be set before any graph method runs, because plugins are resolved
     * through it.
     */
    public static abstract class Abstract implements TemplateGraphBuilder
    {
        /**
         * Stores the settings reference as given and returns this so that calls can be chained.
         */
        @SuppressWarnings("unchecked")
        public Abstract setUserSettings(Settings settings)
        {
            _userSettings = settings;
            return this;
        }
        
        /**
         * Copies the devices into an immutable list, so later changes to the caller's iterable
         * don't affect lookups; Guava's copyOf rejects null elements with a NullPointerException.
         */
        public Abstract setAudioDevices(Iterable<AudioDeviceVO> audioDevices)
        {
            _audioDevices = ImmutableList.copyOf(audioDevices);
            return this;
        }
        
        public Abstract setVideoDevices(Iterable<VideoDeviceVO> videoDevices)
        {
            _videoDevices = ImmutableList.copyOf(videoDevices);
            return this;
        }
        
        /**
         * Has no default, and getGraphBuilder and every Default step that resolves plugins
         * dereference this module, so it must be set first.
         */
        public Abstract setMediaProcessingModule(MediaProcessingModule module)
        {
            _captureModule = module;
            return this;
        }

        /**
         * Copies the entries into an immutable list; findEntryByPath searches only this copy.
         */
        public Abstract setFiles(Iterable<FileStorageEntry> entries)
        {
            _files = ImmutableList.copyOf(entries);
            return this;
        }
        
        public Abstract setPublishers(Iterable<Plugin> publishers)
        {
            _publishers = ImmutableList.copyOf(publishers);
            return this;
        }

        /**
         * This setter and the plugin id setters after it replace the DefaultPluginNames values. An
         * id is only resolved through the module when a node is built, so a wrong id shows up then
         * and not here.
         */
        public Abstract setWriterPluginId(String id)
        {
            _writerPluginId = id;
            return this;
        }
        
        public Abstract setAudioMixerPluginId(String id)
        {
            _audioMixerPluginId = id;
            return this;
        }

        public Abstract setStitcherPluginId(String id)
        {
            _stitcherPluginId = id;
            return this;
        }

        public Abstract setResamplerPluginId(String id)
        {
            _resamplerPluginId = id;
            return this;
        }

        public Abstract setFpsThrottlePluginId(String id)
        {
            _fpsThrottlePluginId = id;
            return this;
        }

        public Abstract setStaticFramePluginId(String id)
        {
            _staticFramePluginId = id;
            return this;
        }
        
        @Deprecated
        public Abstract setSegmenterPluginId(String id)
        {
            // unused
            return this;
        }
        
        @Deprecated
        public Abstract setOcrPluginId(String id)
        {
            // unused
            return this;
        }

        /**
         * Searches audio devices first and then video devices, in two passes: an exact
         * case-insensitive name match on any device wins over a pretty-name match on an earlier
         * one. For example, "mic" picks a video device named "Mic" over an audio device whose
         * pretty name is "mic". A null id matches nothing, because equalsIgnoreCase(null) is
         * false.
         */
        protected Optional<DeviceVO> findDevice(String id)
        {
            Iterable<DeviceVO> allDevices = Iterables.concat(_audioDevices, _videoDevices);
            for (DeviceVO device : allDevices)
            {
                if (device.getName().equalsIgnoreCase(id))
                    return Optional.of(device);
            }
            for (DeviceVO device : allDevices)
            {
                if (device.getPrettyName().equalsIgnoreCase(id))
                    return Optional.of(device);
            }
            return Optional.empty();
        }
        
        /**
         * Does the same two-pass name and then pretty-name search, limited to the list for the
         * given type; any type other than VIDEO or AUDIO gives an empty result.
         */
        protected Optional<DeviceVO> findDevice(String id, MediaTypes.Device type)
        {
            if (type == MediaTypes.Device.VIDEO)
            {
                for (VideoDeviceVO device : _videoDevices)
                {
                    if (device.getName().equalsIgnoreCase(id))
                        return Optional.of(device);
                }
                for (VideoDeviceVO device : _videoDevices)
                {
                    if (device.getPrettyName().equalsIgnoreCase(id))
                        return Optional.of(device);
                }
            }
            else if (type == MediaTypes.Device.AUDIO)
            {
                for (AudioDeviceVO device : _audioDevices)
                {
                    if (device.getName().equalsIgnoreCase(id))
                        return Optional.of(device);
                }
                for (AudioDeviceVO device : _audioDevices)
                {
                    if (device.getPrettyName().equalsIgnoreCase(id))
                        return Optional.of(device);
                }
            }
            
            return Optional.empty();
        }
        
        /**
         * Delegates to the module, so it throws if setMediaProcessingModule was never called.
         */
        protected GraphBuilder getGraphBuilder() { return _captureModule.getGraphBuilder(); }
        
        protected Optional<FileStorageEntry> findEntryByPath(String path)
        {
            if (path == null || path.isEmpty())
                return Optional.empty();
            
            if (path.startsWith("http://") || path.startsWith("https://"))
            {
                // Spaces are encoded first because the URI constructor rejects raw spaces; getPath
                // returns the decoded path. A malformed URL surfaces as a RuntimeException, not as
                // an empty result.
                try { path = new URI(path.replace(" ", "%20")).getPath(); } 
                catch (URISyntaxException ex) { throw new RuntimeException(ex); }
            }
            
            if (path.startsWith("/"))
                path = path.substring(1);
            
            // String.split drops trailing empty strings, so "ab12/" gives one segment and returns
            // empty below.
            String[] pathbits = path.split("/");
            if (pathbits.length < 2)
                return Optional.empty();

            String hash, name;
            // Compares the "files" prefix case-insensitively, but the hash and name checks below
            // are case-sensitive.
            if (pathbits[0].equalsIgnoreCase("files"))
            {
                if (pathbits.length < 3)
                    return Optional.empty();
                hash = pathbits[1];
                name = pathbits[2];
            }
            else
            {
                hash = pathbits[0];
                name = pathbits[1];
            }
            
            for (FileStorageEntry entry : _files)
            {
                if (entry.getHash().equals(hash) && entry.getName().equals(name))
                    return Optional.of(entry);
            }
            
            return Optional.empty();
        }
        
        /**
         * Returns the first publisher whose id equals the given id, ignoring case.
         */
        protected Optional<Plugin> findPublisher(String id)
        {
            for (Plugin publisher : _publishers)
            {
                if (publisher.getID().equalsIgnoreCase(id))
                    return Optional.of(publisher);
            }
            
            return Optional.empty();
        }

        /**
         * Empty list defaults let every lookup run and return empty before its setter is called.
         */
        protected Settings _userSettings = new Settings.Default();
        protected List<AudioDeviceVO> _audioDevices = Collections.emptyList();
        protected List<VideoDeviceVO> _videoDevices = Collections.emptyList();
        protected List<FileStorageEntry> _files = Collections.emptyList();
        protected List<Plugin> _publishers = Collections.emptyList();
        protected MediaProcessingModule _captureModule;

        /**
         * Default plugin ids, each a fully qualified class name from DefaultPluginNames; the
         * setters above override them.
         */
        protected String _writerPluginId = DefaultPluginNames.XUGGLER_WRITER;
        protected String _audioMixerPluginId = DefaultPluginNames.AUDIO_MIXING;
        protected String _stitcherPluginId = DefaultPluginNames.VIDEO_STITCHER;
        protected String _resamplerPluginId = DefaultPluginNames.RESAMPLER;
        protected String _fpsThrottlePluginId = DefaultPluginNames.FPS_THROTTLE;
        protected String _staticFramePluginId = DefaultPluginNames.STATIC_FRAME;
        
        /**
         * Plugin ids used when no override is set. METADATA is used directly by
         * addElementsToTemplate and has no setter.
         */
        private static final class DefaultPluginNames
        {
            public static final String METADATA = "com.obmevan.metadata_plugin.MetadataPlugin";
            public static final String XUGGLER_WRITER = "com.obmevan.xuggle_writer_plugin.XuggleWriterPlugin";
            public static final String RESAMPLER = "com.obmevan.agent.plugin.xuggler_resampler.XugglerVideoResamplerPlugin";
            public static final String STATIC_FRAME = "com.obmevan.static_frame_plugin.StaticFramePlugin";
            public static final String VIDEO_STITCHER = "com.obmevan.video_stitcher_plugin.VideoStitcherPlugin";
            public static final String EXTERNAL_ASSET = "com.obmevan.external_asset_plugin.AssetPlugin";
            public static final String SAVE_FRAME = "com.obmevan.agent.plugin.save_frame.SaveFramePlugin";
            public static final String AUDIO_MIXING = "com.obmevan.plugins.audio.mixing.AudioMixingPlugin";
            public static final String FPS_THROTTLE = "com.obmevan.plugins.video.FPSThrottlePlugin";
        }
    }
    

    /**
     * Adds nodes to one Graph across a series of add...ToTemplate calls and keeps the nodes it
     * made in instance maps, so one instance should be used for one template build. Its
     * collections are plain and unsynchronized.
     */
    public static class Default extends Abstract
    {
        private static final Logger LOGGER = Logger.getLogger(Default.class.getName());
        /**
         * Splits on the first colon only: "source:cam:1" gives ["source", "cam:1"], so device ids
         * may contain colons.
         */
        private static final Splitter SOURCE_ID_SPLITTER = Splitter.on(':').limit(2);
        
        /**
         * Pixel format written into the resampler that addDevicesToTemplate places behind each
         * video capture node.
         */
        private static final PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata.PIX_FMT ASSUMED_DEFAULT_PIXEL_FORMAT = PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV420p;
        /**
         * Frame rate given to a throttle node when neither the output configuration nor the source
         * frame supplies one.
         */
        private static final int DEFAULT_FPS = 30; 
        
        /**
         * Every node this builder creates is added to this graph; the instance maps below only
         * index them.
         */
        public Default(Graph graph)
        {
            _graph = graph;
        }
        
        public Graph getGraph() { return _graph; }
        
        /**
         * Each map key becomes the node id, overriding any nodeID inside the value. Values are
         * copied into a new LinkedHashMap so the caller's map isn't modified. Each value must
         * itself be a Map or the cast fails, and entries are added in the map's iteration order.
         */
        @SuppressWarnings("unchecked")
        public void addNodesToTemplate(Map<String, Object> nodes)
        {
            addNodesToTemplate(nodes.entrySet()
                    .stream()
                    .map(entry ->
                    {
                        Map<String, Object> map = Maps.newLinkedHashMap((Map<String, Object>) entry.getValue());
                        map.put(Post.Node.ID, entry.getKey());
                        return map;
                    })
                    .collect(Collectors.toList()));
        }
        
        /**
         * Adds the nodes in list order. Order matters because a string or number connectedTo
         * reference only resolves to nodes already registered in _miscNodes.
         */
        @SuppressWarnings("unchecked")
        public void addNodesToTemplate(List<Map<String, Object>> nodes)
        {
            nodes.forEach(this::addNodeToTemplate);
        }

        /**
         * Builds one custom node: it reads the config, creates a node for the config's pluginID,
         * links parents from connectedTo, and registers the node under its id. It returns the id
         * paired with the node, so callers get the assigned id when nodeID was absent.
         */
        @SuppressWarnings("unchecked")
        public Tuple.TwoTuple<String, Node> addNodeToTemplate(Map<String, Object> node)
        {
            Object nodeId = node.get(Post.Node.ID);
            Object rawConfiguration = node.get(Post.Node.CONFIG);
            
            // A config that isn't a Map is turned into a string and parsed as JSON; getOrRethrow
            // passes any parse failure on to the caller.
            Map<String, Object> configuration = rawConfiguration instanceof Map
                    ? (Map<String, Object>) rawConfiguration
                    : (Map<String, Object>) jsonParser.parse(String.valueOf(rawConfiguration), Map.class).getOrRethrow();
            
            // A missing pluginID becomes the literal string "null" through String.valueOf, and
            // that string is what is passed to graph.add.
            String pluginId = String.valueOf(configuration.get(Post.Node.PLUGIN_ID));
            
            Node node2 = _graph.add(pluginId);
            // A reference that can't be resolved is skipped without error. If a non-empty list
            // resolves to nothing, the node gets no parent links at all and does not get the
            // linkParents(0) of the else branch.
            List<Object> connectedTo = (List<Object>) node.getOrDefault(Post.Node.CONNECTED_TO, Collections.emptyList());
            if (!connectedTo.isEmpty())
            {
                connectedTo.forEach(nodeReference ->
                {
                    // A Map reference builds and registers a further node recursively, so inline
                    // definitions can nest to any depth.
                    resolveNodeReference(nodeReference).ifPresent(node2::linkParents);
                });
            }
            else
                node2.linkParents(0);
            
            // Configured only after all parents are linked, the same order every step in this
            // class uses.
            node2.configure(configuration);
            // An explicit nodeID wins over the graph id and is turned into a string, so a numeric
            // id 5 is later found by the reference 5 or "5".
            String id = String.valueOf(MoreObjects.firstNonNull(nodeId, node2.id()));
            // The duplicate check runs after the node was already added to the graph, so a
            // rejected duplicate still leaves that node behind.
            if (_miscNodes.containsKey(id))
                throw new IllegalArgumentException("Duplicate node id [" + id + "]");
            
            _miscNodes.put(id, node2);
            
            return Tuple.TwoTuple.make(id, node2);
        }
        
        /**
         * Builds one capture node for each template key that names a known device. The capture
         * node's configuration is built by the device from the key's parameter values. Video
         * capture nodes also get a resampler when that plugin is available. Unknown keys are
         * logged and skipped.
         */
        @SuppressWarnings("unchecked")
        public void addDevicesToTemplate(Map<String, Object> devices)
        {
            // Looked up once for all devices; null when the module has no such plugin, in which
            // case video capture nodes stay unresampled.
            Plugin resamplerPlugin = _captureModule.getPlugin(_resamplerPluginId);
            
            for (String key : devices.keySet())
            {
                // Only the values of the device's map are used; its keys are ignored, and the
                // values are passed on in the map's iteration order.
                Map<String, Object> config = (Map<String, Object>) devices.get(key);
                List<Object> parameters = Lists.newArrayList();
                for (Object param : config.values())
                {
                    // Each value goes back to JSON and through the serializer; a value that
                    // doesn't yield an element is dropped without error.
                    Object parameter = SERIALIZER.elementFromString(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, jsonParser.stringify(param).getVal())).orElse(null);
                    if (parameter != null)
                        parameters.add(parameter);
                }
                // The key may match the device's pretty name, but the node is stored below under
                // getName(). For example, a key "Front Camera" whose device name is "video0" is
                // stored as "video0", and encoding device lists and stitching configs must then
                // use "video0".
                DeviceVO device = findDevice(key).orElse(null);
                if (device != null)
                {
                    if (device instanceof AudioDeviceVO)
                    {
                        AudioDeviceVO audioDevice = (AudioDeviceVO)device;
                        // Listing the same device twice replaces its map entry, so only the later
                        // capture node is used by later steps.
                        _audioCaptureNodes.put(audioDevice.getName(),
                            _graph.add(audioDevice.getPluginID())
                                    .linkParents(0)
                                    .configure(ImmutableMap.<String, Object>builder()
                                            .put(Config.DEVICE, audioDevice.createConfiguration(parameters.toArray(new Element[parameters.size()])))
                                            .build()));
                    }
                    else if (device instanceof VideoDeviceVO)
                    {
                        VideoDeviceVO vdvo = (VideoDeviceVO)device;
                        Node inputNode = _graph.add(vdvo.getPluginID())
                                .linkParents(0)
                                .configure(ImmutableMap.<String, Object>builder()
                                        .put(Config.DEVICE, vdvo.createConfiguration(parameters.toArray(new Element[parameters.size()])))
                                        .build());
                        
                        // The source frame is read from the raw capture node, because only that
                        // node carries the device Group in its config.
                        VideoFrame inputVideo = getVideoFrameForVideoSource(inputNode);
                        if (resamplerPlugin != null)
                        {
                            // The resampler keeps the source size, fps and source id and changes
                            // only the pixel format.
                            inputNode = _graph.add(resamplerPlugin.getID())
                                    .linkParents(inputNode)
                                    .configure(ImmutableMap.of("video", new VideoFrame()
                                        .setSize(inputVideo.getWidth(), inputVideo.getHeight())
                                        .setFPS(inputVideo.getFPS())
                                        .setSourceID(inputVideo.getSourceID())
                                        .setPixelFormat(ASSUMED_DEFAULT_PIXEL_FORMAT.name())));
                        }
                        
                        // When a resampler was added, it is stored in place of the raw capture
                        // node, so every later step builds on the resampled stream.
                        _videoCaptureNodes.put(vdvo.getName(), inputNode);
                    }
                }
                else
                    LOGGER.info("No such device as " + key);
            }
        }
        
        /**
         * Builds one chain per encoding output, in this order: choose devices, mix or pick audio,
         * build the writer config, stitch or pick video, throttle, resample, add pre-processing,
         * add a writer, and add post-processing. Each result is recorded under the output id,
         * under "all", and for source outputs under "sources", where addPlatformsToTemplate finds
         * it.
         */
        @SuppressWarnings("unchecked")
        public void addEncodingToTemplate(Map<String, Object> encodingTemplate)
        {
            for (Map.Entry<String, Object> entry : encodingTemplate.entrySet())
            {
                String outputId = entry.getKey();
                Map<String, Object> outputConfiguration = (Map<String, Object>) entry.getValue();
                
                // "primary" gets all captured devices and a "primary:"-prefixed writer id;
                // "source:<device>" gets that one device.
                boolean isPrimary = outputId.equals(Post.Publishing.Ingest.PRIMARY);
                boolean isSource = outputId.startsWith(Post.Publishing.Ingest.SOURCE);
                
                // An explicit devices list always wins. Otherwise primary takes every captured
                // video name and then every audio name; a "source:cam1" output takes ["cam1"]; any
                // other output selects nothing.
                List<String> deviceIds = Collections.emptyList();
                
                if (outputConfiguration.containsKey(Post.Encoding.DEVICES))
                    deviceIds = (List<String>)outputConfiguration.get(Post.Encoding.DEVICES);
                else if (isPrimary)
                    deviceIds = ImmutableList.<String>builder().addAll(_videoCaptureNodes.keySet()).addAll(_audioCaptureNodes.keySet()).build();
                else if (isSource)
                    deviceIds = Arrays.asList(SOURCE_ID_SPLITTER.splitToList(outputId).get(1));
                
                // Keeps the order of deviceIds and silently drops ids that aren't captured; one
                // list can name both audio and video devices.
                Map<String, Node> videoCaptureNodes = Maps.newLinkedHashMap();
                for (String id : deviceIds)
                {
                    if (_videoCaptureNodes.containsKey(id))
                        videoCaptureNodes.put(id, _videoCaptureNodes.get(id));
                }
                Map<String, Node> audioCaptureNodes = Maps.newLinkedHashMap();
                for (String id : deviceIds)
                {
                    if (_audioCaptureNodes.containsKey(id))
                        audioCaptureNodes.put(id, _audioCaptureNodes.get(id));
                }
                
                Node videoOut = null, audioOut = null;
                // Stays a literal placeholder string in this code, as do the ${...} parts of the
                // id and filename below.
                String title = "${mediaPackage.title}";
                if (!audioCaptureNodes.isEmpty())
                {
                    // With the mixer available, every selected audio node becomes one of its
                    // parents; without it, only the first selected node, in deviceIds order, is
                    // used.
                    Plugin audioMixingPlugin = _captureModule.getPlugin(_audioMixerPluginId);
                    if (audioMixingPlugin != null)
                    {
                        audioOut = _graph.add(audioMixingPlugin.getID())
                                .linkParents(audioCaptureNodes.values())
                                .configure(Collections.emptyMap());
                    }
                    else
                    {
                        LOGGER.log(Level.INFO, "Audio Mixing Plugin is not available! Only one audio source can be used.");
                        
                        // just pick the first one...
                        audioOut = audioCaptureNodes.values().iterator().next();
                        if (audioCaptureNodes.size() > 1)
                        {
                            LOGGER.log(Level.WARNING, "Multiple audio sources are specified but Audio Mixing Plugin is not available! {0}/{1} has been selected as the sole audio input.", 
                                    new Object[]{audioOut.pluginID(), audioOut.id()});
                        }
                    }
                    
                    // HashMultimap collapses a node already stored under a key, so outputs that
                    // share one audio node add it once to "all".
                    _audioOuts.put(Post.Publishing.Ingest.ALL, audioOut);
                    _audioOuts.put(outputId, audioOut);
                    if (isSource)
                        _audioOuts.put(Post.Publishing.Ingest.SOURCES, audioOut);
                }
                
                String writerPluginId = _writerPluginId;
                Map<String, Object> writerConfig = null;
                // Writer settings exist only when the encoding value is a Map. Defaults go in
                // first and the template's encoding map overrides them. For example, an encoding
                // map with "id": "hd" replaces the computed id, and a pluginID entry there picks a
                // different writer while also staying in the writer's config.
                if (outputConfiguration.get(Post.Encoding.ENCODING) instanceof Map)
                {
                    writerConfig = Maps.newLinkedHashMap();
                    // The media type is audio-only when no video device was selected, and audio
                    // with video otherwise. The filename joins the shortened title placeholder, a
                    // creation-time placeholder and a safe form of the output id.
                    writerConfig.putAll(ImmutableMap.of("mediaType", videoCaptureNodes.isEmpty()
                            ? MediaTypes.Encoder.AUDIO
                            : MediaTypes.Encoder.AUDIO_VIDEO,
                            Post.ID, isPrimary ? "primary:${mediaPackage.id}" : outputId,
                            Post.NAME, title, "filename", "${shorten(createSafeID(mediaPackage.title), MAX_FILENAME_SIZE - 70)}_${createSafeID(captureRequest.creationTime.toString())}_" + StringUtilities.createSafeID(outputId)));
                    
                    writerConfig.putAll((Map<String, Object>) outputConfiguration.get(Post.Encoding.ENCODING));
                    writerPluginId = (String) writerConfig.getOrDefault(Post.Node.PLUGIN_ID, _writerPluginId);
                }
                
                if (!videoCaptureNodes.isEmpty())
                {
                    Plugin fpsPlugin = _captureModule.getPlugin(_fpsThrottlePluginId);
                    
                    // -1 means not given, both when the key is absent and when its value is null.
                    // A present value is cast to int, so it must be an Integer or the cast throws.
                    int fps = outputConfiguration.containsKey(Post.Devices.Video.FPS)
                            ? (int)MoreObjects.firstNonNull(outputConfiguration.get(Post.Devices.Video.FPS), -1)
                            : -1,

                        width = outputConfiguration.containsKey(Post.Encoding.WIDTH)
                                ? (int)MoreObjects.firstNonNull(outputConfiguration.get(Post.Encoding.WIDTH), -1)
                                : -1,

                        height = outputConfiguration.containsKey(Post.Encoding.HEIGHT)
                                ? (int)MoreObjects.firstNonNull(outputConfiguration.get(Post.Encoding.HEIGHT), -1)
                                : -1;

                    Plugin stitcherPlugin = _captureModule.getPlugin(_stitcherPluginId);
                    
                    Map<String, Object> stitching = null;
                    // Stitching is used only when the stitcher plugin exists and a config is given
                    // as a Map or JSON string. Without the plugin, several video inputs fall back
                    // to the first one with a warning instead of an error.
                    if (stitcherPlugin != null)
                    {
                        if (outputConfiguration.containsKey(Post.Encoding.STITCHING))
                        {
                            Object stitchingValue = outputConfiguration.get(Post.Encoding.STITCHING);
                            if (stitchingValue instanceof Map)
                                stitching = (Map<String, Object>)stitchingValue;
                            else if (stitchingValue instanceof String)
                                stitching = (Map<String, Object>)jsonParser.parse((String)stitchingValue, Map.class).getOrRethrow();
                            else if (stitchingValue != null)
                                throw new IllegalArgumentException("Invalid compositor configuration found!");
                        }
                        else if (videoCaptureNodes.size() > 1)
                            throw new IllegalArgumentException("Multiple video inputs selected but no compositor configuration found!");
                    }
                    else
                        LOGGER.log(Level.INFO, "Video Stitcher Plugin is not available! Only one video source can be used.");
                    
                    // if stitcher available, add stitcher node and set videoOut
                    // if no stitcher and only one input, use that input as videoOut and set width, height, and fps
                    if (stitching != null)
                    {
                        // On the stitched path the output width and height from the template are
                        // not applied; the stitching config carries its own size.
                        videoOut = createStitcherForOutput(stitching, videoCaptureNodes);
                        if (fpsPlugin != null)
                        {
                            videoOut = _graph.add(fpsPlugin.getID())
                                           .linkParents(videoOut)
                                           .configure(ImmutableMap.<String, Object>builder()
                                                   .put("fps", new Primitive(fps == -1 ? DEFAULT_FPS : fps))
                                                   .build());
                        }
                    }
                    else
                    {
                        // just pick the first one...
                        videoOut = videoCaptureNodes.values().iterator().next();
                        if (videoCaptureNodes.size() > 1)
                        {
                            LOGGER.log(Level.WARNING, "Multiple video sources are specified but we are not using stitcher! {0}/{1} has been selected as the sole video input.", 
                                    new Object[]{videoOut.pluginID(), videoOut.id()});
                        }
                        // Output size and fps default to the chosen source's frame. For example, a
                        // 1920x1080 at 25 fps source with only width 1280 requested gives
                        // 1280x1080 at 25 fps.
                        VideoFrame frame = getVideoFrameForVideoSource(videoOut);
                        
                        width = width > -1 ? width : frame.getWidth();
                        height = height > -1 ? height : frame.getHeight();
                        fps = fps > -1 ? fps : frame.getFPS();
                        if (isSource)
                            title = MoreObjects.firstNonNull(frame.getName(), title);
                        
                        Plugin resamplerPlugin = _captureModule.getPlugin(_resamplerPluginId);                    
                        // The throttle is inserted before the resampler decision, so the check
                        // below looks at the throttle node's plugin when one was added.
                        if (fpsPlugin != null)
                        {
                            videoOut = _graph.add(fpsPlugin.getID())
                                           .linkParents(videoOut)
                                           .configure(ImmutableMap.<String, Object>builder()
                                                   .put("fps", new Primitive(fps == -1 ? DEFAULT_FPS : fps))
                                                   .build());
                        }
                        // Adds a resampler with the target bounds when the current node's plugin
                        // lists the audio-format element among its output interests, or when the
                        // target size differs from the source. For example, 1920x1080 to 1280x720
                        // adds one; an unchanged size without that interest adds none.
                        if (resamplerPlugin != null)
                        {
                            // figure out if we need it: do we want to scale res down or do we accept pixel format change?
                            Plugin videoOutPlugin = _captureModule.getPlugin(videoOut.pluginID());
                            if (videoOutPlugin.getOutputInterests().contains(Element.TYPE.AUDIO_FORMAT.name())
                                    || frame.getWidth() != width || frame.getHeight() != height)
                            {
                                videoOut = _graph.add(resamplerPlugin.getID())
                                            .linkParents(videoOut)
                                            .configure(ImmutableMap.<String, Object>builder()
                                                    .put("bounds", new Rectangle().setWidth(width).setHeight(height))
                                                    .build());
                            }
                        }
                        else
                            LOGGER.log(Level.INFO, "Resampler Plugin is not available! Will not resample video input.");
                    }
                    
                    // Referenced pre-processing nodes are chained after videoOut in list order; if
                    // no reference resolves, videoOut is kept.
                    videoOut = attachProcessingNodeReferenceStack(outputConfiguration.get(Post.Encoding.PRE_PROCESSING), videoOut)
                            .orElse(videoOut);
                    
                    // Recorded after pre-processing, so publishers that take raw video receive the
                    // processed stream.
                    _videoOuts.put(Post.Publishing.Ingest.ALL, videoOut);
                    _videoOuts.put(outputId, videoOut);
                    if (isSource)
                        _videoOuts.put(Post.Publishing.Ingest.SOURCES, videoOut);
                    
                    // The writer is linked to video and, when present, audio before it is
                    // configured; video outputs with no Map encoding get no writer, but their raw
                    // video and audio are still published.
                    if (writerConfig != null)
                    {
                        Node writer = _graph.add(writerPluginId)
                                .linkParents(videoOut);
                        
                        if (audioOut != null)
                            writer.linkParents(audioOut);
                        
                        writer.configure(writerConfig);
                        _writerNodes.add(writer);

                        // we created an encoded output
                        Node encodedOut = writer;

                        // post-processing
                        encodedOut = attachProcessingNodeReferenceStack(outputConfiguration.get(Post.Encoding.POST_PROCESSING), encodedOut)
                                .orElse(encodedOut);
                        
                        // Records the end of the post-processing chain rather than the writer
                        // itself, so publishers receive post-processed assets.
                        _publishingSourceNodes.put(outputId, encodedOut);
                        _publishingSourceNodes.put(Post.Publishing.Ingest.ALL, encodedOut);
                        if (isSource)
                            _publishingSourceNodes.put(Post.Publishing.Ingest.SOURCES, encodedOut);
                    }
                }
                else
                {
                    // Outputs without video get a writer fed only from audioOut. This path applies
                    // no pre- or post-processing and registers nothing under "sources".
                    if (outputConfiguration.get(Post.Encoding.ENCODING) instanceof Map)
                    {
                        Node writer = _graph.add(writerPluginId)
                                .linkParents(audioOut)
                                .configure(writerConfig);
                        
                        _writerNodes.add(writer);
                        _publishingSourceNodes.put(outputId, writer);
                        _publishingSourceNodes.put(Post.Publishing.Ingest.ALL, writer);
                    }
                }
            }
        }
        
        /**
         * Adds one publisher node per key and links it to the sources named by its ingests. The
         * parent kind depends on the plugin's input interests: assets come from writers, metadata
         * and enrichment nodes; audio from the recorded audio outputs; video from the recorded
         * video outputs. Ingests default to ["all"].
         */
        @SuppressWarnings("unchecked")
        public void addPlatformsToTemplate(Map<String, Object> publishers)
        {
            for (String key : publishers.keySet())
            {
                Map<String, Object> publishingOptions = (Map<String, Object>) publishers.get(key);
                Map<String, Object> props = (Map<String, Object>)publishingOptions.get(Post.Publishing.CONFIG);
                Collection<String> ingests = publishingOptions.containsKey(Post.Publishing.INGESTS)
                        ? (Collection<String>)publishingOptions.get(Post.Publishing.INGESTS)
                        : Arrays.asList(Post.Publishing.Ingest.ALL);

                // The platform entry names the publisher to use, and without one the map key is
                // the publisher id. An unknown publisher throws, unlike unknown devices, which are
                // only logged.
                String platformName = publishingOptions.containsKey(Post.Publishing.PLATFORM)
                        ? publishingOptions.get(Post.Publishing.PLATFORM).toString()
                        : key;
                Plugin platform = findPublisher(platformName).orElse(null);
                if (platform == null)
                    throw new IllegalArgumentException("No such publisher as " + platformName);
                
                Plugin publisherPlugin = _captureModule.getPlugin(platform.getID());                
                Map<String, Object> options;
                // Blocks until the plugin's options future completes; an interrupt or failure is
                // rethrown unchecked.
                try { options = publisherPlugin.getOptions().get(); } 
                catch (InterruptedException | ExecutionException e) { throw new RuntimeException(e); }
                
                Map<String, Object> publisherConfig = Maps.newLinkedHashMap();
                // Copies only the settings whose keys appear in the plugin's options; any other
                // key is dropped without a warning.
                for (Map.Entry<String, Object> entry : props.entrySet())
                {
                    if (options.containsKey(entry.getKey()))
                        publisherConfig.put(entry.getKey(), entry.getValue());
                }

                Node syncNode = _graph.add(platform.getID());
                // Sources are unioned over all ingests in sets, so a node named by two ingests is
                // linked once. An ingest name with nothing stored contributes nothing, because
                // Multimap.get returns an empty collection. For example, ["primary", "toc:cam1"]
                // links the primary writer plus the cam1 enrichment leaves.
                if (publisherPlugin.getInputInterests().contains(Element.TYPE.ASSET.name()))
                {
                    Set<Node> sources = Sets.newHashSet();
                    for (String ingest : ingests)
                        sources.addAll(_publishingSourceNodes.get(ingest));
                    
                    syncNode.linkParents(sources);
                }
                if (publisherPlugin.getInputInterests().contains(Element.TYPE.AUDIO_FORMAT.name()))
                {
                    Set<Node> sources = Sets.newHashSet();
                    for (String ingest : ingests)
                        sources.addAll(_audioOuts.get(ingest));
                    
                    syncNode.linkParents(sources);
                }
                if (publisherPlugin.getInputInterests().contains(Element.TYPE.VIDEO_FRAME.name()))
                {
                    Set<Node> sources = Sets.newHashSet();
                    for (String ingest : ingests)
                        sources.addAll(_videoOuts.get(ingest));
                    
                    syncNode.linkParents(sources);
                }
                
                syncNode.configure(publisherConfig);
            }
        }

        /**
         * Adds one metadata node per element value, ignoring the keys. Each is registered only
         * under "all", so it reaches publishers that use the default ingests or name "all"
         * explicitly.
         */
        public void addElementsToTemplate(Map<String, Object> elements)
        {
            elements.values().forEach(element -> 
            {
                Node node = _graph.add(Abstract.DefaultPluginNames.METADATA)
                        .linkParents(0)
                        .configure(ImmutableMap.<String, Object>builder()
                                .put("element", element)
                                .build());

                _publishingSourceNodes.put(Post.Publishing.Ingest.ALL, node);
            });
        }

        /**
         * Keys must be captured video device names; each value maps data types, whose keys are
         * ignored, to enrichment chain configs. Each leaf of a chain is registered under "all",
         * "toc:<device>" and "tocs", for example "toc:cam1".
         */
        public void addEnrichmentToLectureTemplate(Map<String, Object> enrichment)
        {
            enrichment.forEach((deviceId, deviceConfiguration) -> 
            {
                if (!_videoCaptureNodes.containsKey(deviceId))
                {
                    LOGGER.log(Level.WARNING, "Enrichment options specified for device {0} which is not being captured from; ignoring!", deviceId);
                    return;
                }
                
                ((Map)deviceConfiguration).forEach((BiConsumer<String, Object>)(dataType, typeConfig) ->
                {
                    createEnrichmentNodes(_videoCaptureNodes.get(deviceId), (Map<String, Object>)typeConfig).forEach(node ->
                    {
                        _publishingSourceNodes.put(Post.Publishing.Ingest.ALL, node);
                        _publishingSourceNodes.put(Post.Publishing.Ingest.TOC + deviceId, node);
                        _publishingSourceNodes.put(Post.Publishing.Ingest.TOCS, node);
                    });
                });
            });
        }

        /**
         * Builds an enricher fed by source, chains the filters behind it in list order, then
         * builds each addon recursively on the chain's end. It returns the leaves: the chain end
         * when there are no addons, otherwise the union of the addons' leaves. For example,
         * enricher E with filters F1 and F2 and addons A and B gives E to F1 to F2, and returns
         * the ends of A's and B's chains but not F2.
         */
        protected Set<Node> createEnrichmentNodes(Node source, Map<String, Object> configuration)
        {
            final Map<String, Object> config = (Map<String, Object>)configuration.get(Post.Node.CONFIG);
            final String pluginId = (String)configuration.get("plugin");
            
            final Plugin enricherPlugin = _captureModule.getPlugin(pluginId);
            if (enricherPlugin == null)
            {
                // A missing enricher plugin yields no nodes, so its filters and addons are not
                // built either.
                LOGGER.log(Level.WARNING, "Enrichment plugin {0} not found! Cannot create node.", pluginId);
                return Collections.emptySet();
            }

            Node enricher = _graph.add(enricherPlugin.getID())
                    .linkParents(source)
                    .configure(config);
            
            List<Map<String, Object>> filters = (List<Map<String, Object>>)configuration.get("filters");
            for (Map<String, Object> filter : filters)
            {
                Map<String, Object> filterConfig = (Map<String, Object>)filter.get(Post.Node.CONFIG);
                String filterPluginId = (String)filter.get("plugin");
                
                Plugin filterPlugin = _captureModule.getPlugin(filterPluginId);
                // Filters whose plugin is missing are skipped, and the chain continues from the
                // last node that was built.
                if (filterPlugin == null)
                    continue;
                
                enricher = _graph.add(filterPlugin.getID())
                        .linkParents(enricher)
                        .configure(filterConfig);
            }
            
            Map<String, Map<String, Object>> addonConfigs = (Map<String, Map<String, Object>>)configuration.get("addons");
            if (addonConfigs.isEmpty())
                return ImmutableSet.of(enricher);
            
            // Addons whose plugin is missing add nothing, so when every addon is missing the set
            // returned is empty.
            Set<Node> addons = Sets.newHashSet();
            for (Map<String, Object> addonConfig : addonConfigs.values())
                addons.addAll(createEnrichmentNodes(enricher, addonConfig));
            return Collections.unmodifiableSet(addons);
        }

        /**
         * Builds a stitcher node that composites devices, static images and custom node layers
         * into one frame. Each input is a Group pairing a VideoFrame, which holds the size and
         * source id, with a Rectangle, which holds the placement. Inputs are ordered by layer
         * number, and every source node is linked as a parent.
         */
        @SuppressWarnings("unchecked")
        protected Node createStitcherForOutput(Map<String, Object> stitching, Map<String, Node> videoCaptureNodes)
        {
            Map<String, Object> devices = (Map<String, Object>)stitching.get(Post.Encoding.Stitching.DEVICES);
            if (devices.isEmpty())
                throw new IllegalArgumentException("Stitching configuration contains no device.");
            // Validates against every captured device rather than only those selected for this
            // output, so a stitch may pull in devices outside the output's list.
            for (String deviceId : devices.keySet())
            {
                if (!_videoCaptureNodes.containsKey(deviceId))
                    throw new IllegalArgumentException("Stitching configuration contains invalid deviceId: " + deviceId);
            }
            
            Map<String, Object> 
                background = (Map<String, Object>)stitching.get(Post.Encoding.Stitching.BACKGROUND);
            List<Map<String, Object>>
                images = (List<Map<String, Object>>)stitching.get(Post.Encoding.Stitching.IMAGES),
                layers = (List<Map<String, Object>>)stitching.get(Post.Encoding.Stitching.LAYERS);
            // The output size must be present as numbers; any Number type is accepted through
            // intValue.
            int width = ((Number)stitching.get(Post.Encoding.Stitching.WIDTH)).intValue(), 
                height = ((Number)stitching.get(Post.Encoding.Stitching.HEIGHT)).intValue();
            
            // Pre-filled with nulls so that set(layer) works. For example, two devices and one
            // image give three slots, and an image on layer 5 grows the list to six. Empty slots
            // are filtered out at the end, so the gaps close up and layer order is kept.
            int totalInputSize = devices.size() + images.size();
            List<Group> inputs = Lists.newArrayListWithExpectedSize(totalInputSize);
            for (int i = 0; i < totalInputSize; ++i)
                inputs.add(null);

            // devices fill up the lowest layers unless specified
            int i = 0;
            Set<Node> stitcherSources = Sets.newHashSet();
            for (Map.Entry<String, Object> device : devices.entrySet())
            {
                String deviceId = device.getKey();
                Map<String, Object> deviceConfig = (Map<String, Object>)device.getValue();
                Node source = _videoCaptureNodes.get(deviceId);
                VideoFrame sourceFrame = getVideoFrameForVideoSource(source);

                stitcherSources.add(source);
                
                // A device without a layer takes its position in the devices map. If an explicit
                // layer clashes with another input, the later set replaces the earlier Group, but
                // the replaced source stays linked as a parent.
                int layer = ((Number)deviceConfig.getOrDefault(Post.Encoding.Stitching.LAYER, i)).intValue();
                if (inputs.size() <= layer)
                {
                    LOGGER.log(Level.INFO, "Unexpected layer {0} (expected {1} layers); growing inputs list to fit", new Object[]{layer, inputs.size()});
                    
                    // expand list
                    for (int j = inputs.size(); j <= layer; ++j)
                        inputs.add(null);
                }
                // The source id is taken from the device's capture frame, whereas images use the
                // file name and custom layers use their sourceID value.
                inputs.set(layer, Group.of(new VideoFrame()
                        .setFPS(0) // FPS doesn't matter in stitching...
                        .setWidth(((Number)deviceConfig.get(Post.Encoding.Stitching.WIDTH)).intValue())
                        .setHeight(((Number)deviceConfig.get(Post.Encoding.Stitching.HEIGHT)).intValue())
                        .setSourceID(sourceFrame.getSourceID())
                    , new Rectangle()
                        .setWidth(((Number)deviceConfig.get(Post.Encoding.Stitching.WIDTH)).intValue())
                        .setHeight(((Number)deviceConfig.get(Post.Encoding.Stitching.HEIGHT)).intValue())
                        .setX(((Number)deviceConfig.get(Post.Encoding.Stitching.X)).intValue())
                        .setY(((Number)deviceConfig.get(Post.Encoding.Stitching.Y)).intValue())
                        .isBoundary(false)
                    ));
                
                ++i;
            }
            
            // add image layers
            Plugin staticFramePlugin = _captureModule.getPlugin(_staticFramePluginId);
            
            // Without the static frame plugin every image is skipped, and the slots reserved for
            // images stay null and are filtered out.
            if (staticFramePlugin != null)
            {
                for (Map<String, Object> image : images)
                {
                    int layer = ((Number)image.get(Post.Encoding.Stitching.LAYER)).intValue();
                    if (inputs.size() <= layer)
                    {
                        LOGGER.log(Level.INFO, "Unexpected layer {0} (expected {1} layers); growing inputs list to fit", new Object[]{layer, inputs.size()});

                        // expand list
                        for (int j = inputs.size(); j <= layer; ++j)
                            inputs.add(null);
                    }
                    
                    // The file path is taken as given; File.getAbsolutePath resolves a relative
                    // path against the process working directory.
                    File file = new File(image.get(Post.Encoding.Stitching.FILE).toString());
                    // Each image becomes its own source node holding an asset config, with the
                    // MIME type fixed to image/png.
                    stitcherSources.add(_graph.add(staticFramePlugin.getID())
                            .linkParents(0)
                            .configure(ImmutableMap.<String, Object>builder()
                                    .put("asset", ImmutableMap.builder()
                                            .put("@class", Asset.NAME)
                                            .put("mimeType", "image/png")
                                            .put("path", file.getAbsolutePath())
                                            .put("fileAlias", file.getName())
                                            .put("description", file.getAbsolutePath())
                                            .build())
                                    .build())
                            );

                    inputs.set(layer, Group.of(new VideoFrame()
                            .setFPS(0) // FPS doesn't matter in stitching...
                            .setWidth(((Number)image.get(Post.Encoding.Stitching.WIDTH)).intValue())
                            .setHeight(((Number)image.get(Post.Encoding.Stitching.HEIGHT)).intValue())
                            .setSourceID(file.getName())
                        , new Rectangle()
                            .setWidth(((Number)image.get(Post.Encoding.Stitching.WIDTH)).intValue())
                            .setHeight(((Number)image.get(Post.Encoding.Stitching.HEIGHT)).intValue())
                            .setX(((Number)image.get(Post.Encoding.Stitching.X)).intValue())
                            .setY(((Number)image.get(Post.Encoding.Stitching.Y)).intValue())
                            .isBoundary(false)
                        ));
                }
            }
            else
                LOGGER.log(Level.INFO, "Static Frame Plugin is not available! Cannot attach images to video output.");
            
            // Layers reference custom nodes by id or by an inline definition, and an inline one
            // creates and registers a new node. An unresolvable reference throws with the layer
            // number.
            for (Map<String, Object> layer : layers)
            {
                int layerNumber = ((Number)layer.get(Post.Encoding.Stitching.LAYER)).intValue();
                if (inputs.size() <= layerNumber)
                {
                    LOGGER.log(Level.INFO, "Unexpected layer {0} (expected {1} layers); growing inputs list to fit", new Object[]{layerNumber, inputs.size()});

                    // expand list
                    for (int j = inputs.size(); j <= layerNumber; ++j)
                        inputs.add(null);
                }
                
                Object input = layer.get(Post.Encoding.Stitching.INPUT);
                stitcherSources.add(resolveNodeReference(input)
                        .orElseThrow(() -> new IllegalArgumentException("Invalid node reference for Stitcher input layer " + layerNumber)));
                
                inputs.set(layerNumber, Group.of(new VideoFrame()
                        .setFPS(0) // FPS doesn't matter in stitching...
                        .setWidth(((Number)layer.get(Post.Encoding.Stitching.WIDTH)).intValue())
                        .setHeight(((Number)layer.get(Post.Encoding.Stitching.HEIGHT)).intValue())
                        .setSourceID(String.valueOf(layer.get(Post.Encoding.Stitching.SOURCE_ID)))
                    , new Rectangle()
                        .setWidth(((Number)layer.get(Post.Encoding.Stitching.WIDTH)).intValue())
                        .setHeight(((Number)layer.get(Post.Encoding.Stitching.HEIGHT)).intValue())
                        .setX(((Number)layer.get(Post.Encoding.Stitching.X)).intValue())
                        .setY(((Number)layer.get(Post.Encoding.Stitching.Y)).intValue())
                        .isBoundary(false)
                    ));
            }
            
            // The color defaults to black, and a missing "#" is added, so "ff0000" becomes
            // "#ff0000".
            String color = (String)background.getOrDefault(Post.Encoding.Stitching.COLOR, "#000000");
            if (!color.startsWith("#"))
                color = "#" + color;

            // Resolved again here; the caller only builds a stitch config when this plugin exists.
            Plugin stitcherPlugin = _captureModule.getPlugin(_stitcherPluginId);
            
            return _graph.add(stitcherPlugin.getID())
                    .linkParents(stitcherSources)
                    .configure(ImmutableMap.<String, Object>builder()
                            .put("backgroundColor", new Color(color))
                            .put("bounds", new Rectangle().setWidth(width).setHeight(height))
                            .put("inputs", new ElementList(
                                    "Compositor inputs", 
                                    ElementList.MODE.MULTI, 
                                    inputs.stream()
                                            .filter(group -> group != null)
                                            .toArray(Group[]::new)
                            ))
                            .build());
        }

        /**
         * Finds the source video format for a node. An adapting node is traced back to a reading
         * ancestor; any other node must carry a device Group with a VideoFrame in its config.
         * Otherwise the result is null, and null input gives null too.
         */
        private VideoFrame getVideoFrameForVideoSource(Node node)
        {
            if (node == null)
                return null;
            
            if (node.type() == Processor.TYPE.ADAPT)
            {
                // With several reading ancestors, whichever one the set yields first is used.
                Set<Node> ancestorReaders = node.ancestors(GraphBuilder.Predicates.filterByNodeType(Processor.TYPE.READ));
                if (ancestorReaders.isEmpty())
                    return null;
                
                return getVideoFrameForVideoSource(ancestorReaders.iterator().next());
            }
            
            Map<String, Object> config = node.config();
            if (config.containsKey(Config.DEVICE) && config.get(Config.DEVICE) instanceof Group)
            {
                Group group = (Group)config.get(Config.DEVICE);
                VideoFrame video = group.getElementOfType(VideoFrame.class).orElse(null);
                Metadata metadata = group.getElementOfType(Metadata.class).orElse(null);
                if (video != null)
                {
                    // Returns a copy, so setting the friendly name, which defaults to "?", doesn't
                    // change the element held in the node's config.
                    VideoFrame retval = new VideoFrame();
                    retval.populate(video.to(""));
                    if (metadata != null)
                        retval.setName(metadata.get("Friendly Name", "?"));
                    
                    return retval;
                }
            }
            
            return null;
        }
        
        /**
         * Splices referenced nodes, given as one reference or a list, after input in list order.
         * For example, ["a", "b"] gives input to a to b and returns b. Unresolvable entries are
         * skipped, and when none resolve the result is empty, so callers keep input.
         */
        protected Optional<Node> attachProcessingNodeReferenceStack(Object config, Node input)
        {
            if (config == null)
                return Optional.empty();

            List<Object> configs = config instanceof List ? (List) config : ImmutableList.of(config);
            if (configs.isEmpty())
                return Optional.empty();
            
            Node output = null;
            for (Object entry : configs)
            {
                Node newOutput = resolveNodeReference(entry).orElse(null);
                if (newOutput != null)
                {
                    Node topAncestor = newOutput;
                    // Undoes the linkParents(0) that addNodeToTemplate applies to nodes declared
                    // without connectedTo, then links the node to the previous step. Only the
                    // referenced node itself is relinked.
                    topAncestor.unlinkFrom(0).linkParents(MoreObjects.firstNonNull(output, input));
                    output = newOutput;
                }
            }
            
            return Optional.ofNullable(output);
        }
        
        /**
         * A string or number looks up a registered node, so 7 finds "7". A Map creates and
         * registers a new node as a side effect and can throw on a duplicate id. Any other value
         * resolves to empty.
         */
        protected Optional<Node> resolveNodeReference(Object reference)
        {
            if (reference instanceof String || reference instanceof Number)
                return Optional.ofNullable(_miscNodes.get(String.valueOf(reference)));
            else if (reference instanceof Map)
                return Optional.of(addNodeToTemplate((Map<String, Object>)reference).second());
            return Optional.empty();
        }
        
        /**
         * Config key under which capture nodes hold their device Group;
         * getVideoFrameForVideoSource reads it back.
         */
        private static final class Config
        {
            public static final String DEVICE = "device";
        }
        
        /**
         * Key names expected in the template maps, grouped by template section in nested classes.
         */
        private static final class Post
        {
            public static final String
                ID = "id",
                DESCRIPTION = "description",
                NAME = "name",
                OPTIONS = "options",
                DEVICES = "devices",
                ENCODING = "encoding",
                PLATFORMS = "publish-platforms",
                ENRICHMENT = "enrichment",
                METADATA = "metadata",
                TITLE = "title",
                GRAPH = "graph",
                GRAPH_PATH = "graphPath";
            
            /**
             * Keys of a custom node definition; ID and PLUGIN_ID differ from the publishing keys
             * "id" and "pluginID" in case and name.
             */
            private static final class Node
            {
                public static final String 
                        ID = "nodeID", 
                        CONNECTED_TO = "connectedTo", 
                        CONFIG = "config", 
                        PLUGIN_ID = "pluginID";
            }
            
            private static final class Devices
            {
                public static final String
                        INPUT = "inputs";
                
                private static final class Input
                {
                    public static final String
                            AUDIO = "audio",
                            VIDEO = "video",
                            FORMAT = "format";
                }
                private static final class Audio
                {
                    public static final String
                            FORMAT = "audioFormat";
                }
                /**
                 * The encoding step reads its fps through FPS here, so an output's fps key is
                 * "fps".
                 */
                private static final class Video
                {
                    public static final String
                        FPS = "fps",
                        WIDTH = "width",
                        HEIGHT = "height";
                }
            }

            private static final class Encoding
            {
                public static final String
                        STITCHING = "stitching",
                        ENCODING = "encoding",
                        DEVICES = "devices",
                        WIDTH = "width",
                        HEIGHT = "height",
                        PRE_PROCESSING = "preProcessing",
                        POST_PROCESSING = "postProcessing";
                
                private static final class Stitching
                {
                    public static final String
                            DEVICES = "devices",
                            IMAGES = "images",
                            LAYERS = "layers",
                            INPUT = "input",
                            WIDTH = "width",
                            HEIGHT = "height",
                            SOURCE_ID = "sourceID",
                            BACKGROUND = "background",
                            COLOR = "color",
                            X = "x",
                            Y = "y",
                            LAYER = "layer",
                            FILE = "file";
                }
            }
            
            private static final class Publishing
            {
                public static final String
                        CONFIG = "config",
                        INGESTS = "ingests",
                        PLATFORM = "platform";
                /**
                 * Multimap bucket names shared by producers and publishers; SOURCE and TOC are
                 * prefixes joined to a device name, as in "source:cam1" or "toc:cam1".
                 */
                private static final class Ingest
                {
                    public static final String 
                            ALL = "all", 
                            PRIMARY = "primary",
                            SOURCE = "source:",
                            SOURCES = "sources",
                            TOC = "toc:",
                            TOCS = "tocs";
                }
            }
        }
        
        
        /**
         * JSON parser used for node configs, device parameters and stitching strings.
         */
        private final JSON jsonParser = new JSON.Default();
        private final ConfigSerializer SERIALIZER = new ConfigSerializer.Default();
        
        private Graph _graph;
        
        /**
         * Capture nodes keyed by device getName() in insertion order, which sets the device order
         * that primary outputs use. Video entries may be resamplers rather than raw capture nodes.
         */
        private Map<String, Node> _videoCaptureNodes = Maps.newLinkedHashMap();
        private Map<String, Node> _audioCaptureNodes = Maps.newLinkedHashMap();
        /**
         * Collects every writer node created by addEncodingToTemplate.
         */
        private Set<Node> _writerNodes = Sets.newHashSet();
        /**
         * Nodes publishers can take assets from, keyed by ingest name; HashMultimap drops repeated
         * key-node pairs and has no set iteration order.
         */
        private Multimap<String, Node> _publishingSourceNodes = HashMultimap.create();
        /**
         * Final video and audio node of each output, keyed like the publishing sources, and read
         * when a publisher takes raw video or audio.
         */
        private Multimap<String, Node> _videoOuts = HashMultimap.create();
        private Multimap<String, Node> _audioOuts = HashMultimap.create();
        /**
         * Custom nodes keyed by id, in insertion order; this is the only map that node references
         * are resolved against, and duplicate ids are rejected.
         */
        private Map<String, Node> _miscNodes = Maps.newLinkedHashMap();

    }
}
