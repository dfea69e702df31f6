package cattura.agents.configuration.model.proxies.capture;

import cattura.agents.configuration.model.proxies.SettingsProxy;
import cattura.agents.configuration.model.vos.IncidentReport;
import cattura.agents.configuration.model.vos.capture.legacy.AudioDeviceVO;
import cattura.agents.configuration.model.vos.capture.legacy.DeviceVO;
import cattura.agents.configuration.model.vos.capture.legacy.VideoDeviceVO;
import cattura.agents.configuration.model.vos.events.internal.AudioDevicesDetectedEvent;
import cattura.agents.configuration.model.vos.events.internal.DetectionBeginEvent;
import cattura.agents.configuration.model.vos.events.internal.DetectionFailureEvent;
import cattura.agents.configuration.model.vos.events.internal.DetectionProgressEvent;
import cattura.agents.configuration.model.vos.events.internal.MediaProcessingModuleDeathEvent;
import cattura.agents.configuration.model.vos.events.internal.ProcessorPluginEvent;
import cattura.agents.configuration.model.vos.events.internal.ProcessorPluginsFoundEvent;
import cattura.agents.configuration.model.vos.events.internal.SettingsUpdatedEvent;
import cattura.agents.configuration.model.vos.events.internal.VideoDevicesDetectedEvent;
import cattura.utils.data_structures.Cached;
import cattura.utils.media.properties.MediaTypes;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;
import cattura.utils.time.Time;
import cattura.utils.validators.Validate;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.bridge.model.MediaProcessingModule.Plugin;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.Processor.Subscribe;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.data_provider.forms.ElementList;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.awt.Dimension;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

// TODO: This class entirely is still WAY too complicated. The design needs to be reworked.
public class DeviceProxy extends Proxy {

    /**
     * Holds detected devices per plugin and a merged view keyed by device name. Drives initial
     * detection and redetection, and keeps audio device volumes in step with user settings.
     */
    private static final Logger LOGGER = Logger.getLogger(DeviceProxy.class.getName());

    public static final String NAME = DeviceProxy.class.getSimpleName();

    public static final Dimension THUMBNAIL_SIZE = new Dimension(251, 142);

    /**
     * Each module death during an unfinished redetection triggers a retry, up to this many times.
     * The next death emits a DetectionFailureEvent instead.
     */
    private static final int NUM_TRIES_TO_TRY_REDETECT = 3;

    /**
     * Order matters: the first key present in a device's metadata becomes its ID, so "name" wins
     * over "id" when both are set.
     */
    private static final List<String> DEVICE_ID_KEYS = ImmutableList.of("name", "id", "path", "deviceName", "deviceId", "devicePath", "Device Name", "Device ID", "Device Path");
    /**
     * Tried in order as well; when none is present the device ID doubles as the friendly name.
     */
    private static final List<String> DEVICE_FRIENDLY_NAME_KEYS = ImmutableList.of("friendlyName", "label", "Friendly Name", "Label");

    /** Cache of video devices (composition of `_videoDevices` taking each device only from its most preferred plugin). */
    private final Cached<Map<String, VideoDeviceVO>> _videoDevicesCache;

    /** Cache of audio devices (composition of `_audioDevices` taking each device only from its most preferred plugin). */
    private final Cached<Map<String, AudioDeviceVO>> _audioDevicesCache;

    /**
     * Map of plugin identifiers to their video devices (keyed by device name).
     */
    private final Map<String, Map<String, VideoDeviceVO>> _videoDevices = Collections.synchronizedMap(Maps.newLinkedHashMap());

    /**
     * Map of plugin identifiers to their audio devices (keyed by device name).
     */
    private final Map<String, Map<String, AudioDeviceVO>> _audioDevices = Collections.synchronizedMap(Maps.newLinkedHashMap());

    public static final class Keys {

        public static final String DEVICE = "device";

        private Keys() {
            // Enforce singularity.
        }
    }

    public static final class Services {

        public static final String REDETECT_DEVICES = "redetectDevices";
        public static final String GET_REDETECTION_PROGRESS = "getRedetectionProgress";
        public static final String SET_VOLUME = "setVolume";

        private Services() {
            // Enforce singularity.
        }
    }

    /** Set of plugin identifiers registered for video capture. */
    private final Set<String> _videoPluginIDs = Sets.newConcurrentHashSet();

    /** Set of plugin identifiers registered for audio capture. */
    private final Set<String> _audioPluginIDs = Sets.newConcurrentHashSet();

    /**
     * Plugin future listeners run here. The threads are daemons, so pending listeners do not keep
     * the JVM alive.
     */
    private final Executor _executor = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("DeviceProxy thread %d").setDaemon(true).build());

    private Redetector _redetector;

    private DetectionMonitor _detectionMonitor;

    private int _failedAttempts;

    private boolean _hasCalledGetOptions = false;

    /**
     * Reads the live plugin ID set each time it is applied, so it sees plugins registered after
     * construction.
     */
    private final Predicate<Plugin> GET_VIDEO_CAPTURE_PLUGINS = new Predicate<Plugin>() {

        @Override
        public boolean apply(MediaProcessingModule.Plugin plugin) {
            return _videoPluginIDs.contains(plugin.getID());
        }
    };

    private final Predicate<Plugin> GET_AUDIO_CAPTURE_PLUGINS = new Predicate<Plugin>() {

        @Override
        public boolean apply(MediaProcessingModule.Plugin plugin) {
            return _audioPluginIDs.contains(plugin.getID());
        }
    };

    /**
     * Both caches are built by collectVideoDevices/collectAudioDevices and invalidated by
     * setVideoDevices/setAudioDevices.
     */
    public DeviceProxy() {
        super(NAME, null);

        // Map [device name -> device object] of video devices.
        _videoDevicesCache = Cached.Default.make(() -> collectVideoDevices());

        // Map [device name -> device object] of audio devices.
        _audioDevicesCache = Cached.Default.make(() -> collectAudioDevices());
    }

    public DeviceProxy(Map<String, DeviceVO> devices) {
        this();
    }

    @Subscribe(type = ProcessorPluginsFoundEvent.class)
    public void onProcessorPluginsFound(final ProcessorPluginsFoundEvent event) {
        // Create a detection monitor if this is the first time plugins are set.
        //
        // NOTE: It is a reasonable assumption that there will only be one ProcessorPluginsFound event.
        //
        if (_detectionMonitor == null) {
            // The monitor is handed every plugin, not just READ ones. ThreadBasedDetectionMonitor
            // keeps only those offering getRedetectionProgress.
            _detectionMonitor = new ThreadBasedDetectionMonitor(event.getPlugins());
        } else {
            _detectionMonitor.setPlugins(event.getPlugins());
        }

        List<Plugin> readPlugins = Lists.newArrayList();

        // Get list of all read plugins.
        for (Plugin plugin : event.getPlugins()) {
            // Only READ plugins are asked for their device options.
            if (plugin.getType() != Processor.TYPE.READ) {
                continue;
            }

            readPlugins.add(plugin);
        }

        // Counts finished READ plugins, failed ones included. The confirmed events (empty plugin
        // ID, flag true) therefore go out exactly once, from whichever listener finishes last.
        // With no READ plugins they are never sent.
        final AtomicInteger totalDetections = new AtomicInteger();

        for (final Plugin plugin : readPlugins) {
            // Request list of devices from plugin.
            final ListenableFuture<Map<java.lang.String, Object>> futureOptions = plugin.getOptions();

            // Parse the devices once the options are ready.
            futureOptions.addListener(() -> {
                try {
                    // The future has completed by now, so get() does not block; a failed request
                    // surfaces as ExecutionException.
                    Map<java.lang.String, Object> options = futureOptions.get();

                    // Audio is parsed before video and both are always tried, so one plugin can
                    // register for both media types.
                    if (parseAudioDevices(plugin.getID(), options)) {
                        _audioPluginIDs.add(plugin.getID());

                        // Per-plugin events carry the plugin ID and false, but the list is the
                        // whole merged audio view.
                        sendNotification("EMIT_EVENT", new AudioDevicesDetectedEvent(getAudioDeviceList(), plugin.getID(), false));
                    }

                    if (parseVideoDevices(plugin.getID(), options)) {
                        _videoPluginIDs.add(plugin.getID());

                        sendNotification("EMIT_EVENT", new VideoDevicesDetectedEvent(getVideoDeviceList(), plugin.getID(), false));
                    }
                } catch (InterruptedException | ExecutionException | RuntimeException e) {
                    // Alas, we failed to detect devices from the plugin.

                    // Prune both audio and video devices from the plugin.
                    setAudioDevices(plugin.getID(), Collections.<AudioDeviceVO>emptyList());
                    // Empty maps replace whatever this plugin reported before, so its old devices
                    // leave the merged view.
                    setVideoDevices(plugin.getID(), Collections.<VideoDeviceVO>emptyList());

                    // Send out appropriate notification.
                    sendNotification("HANDLE_EXCEPTION", new IncidentReport("Failed to detect devices from plugin: " + plugin.getID(), e));
                }

                // Emit detected devices now if this was the last plugin to return with its devices.
                if (totalDetections.incrementAndGet() == readPlugins.size()) {
                    // Send and confirm list of detected audio devices.
                    List<AudioDeviceVO> audioDevices = getAudioDeviceList();

                    LOGGER.log(Level.INFO, "Finished detecting audio devices: {0}", new Object[] {audioDevices});

                    sendNotification("EMIT_EVENT", new AudioDevicesDetectedEvent(audioDevices, "", true));

                    // Send and confirm list of detected video devices.
                    List<VideoDeviceVO> videoDevices = getVideoDeviceList();

                    LOGGER.log(Level.INFO, "Finished detecting video devices: {0}", new Object[] {videoDevices});

                    sendNotification("EMIT_EVENT", new VideoDevicesDetectedEvent(videoDevices, "", true));
                }
            }, _executor);
        }

        // Always assume options have been get, even if none found.
        _hasCalledGetOptions = true;
    }

    @Subscribe(type = SettingsUpdatedEvent.class)
    public void onSettingsUpdatedEvent(SettingsUpdatedEvent event) {
        final Map<String, Object> updatedSettings = event.getSettings();

        // Only devices whose volume setting key appears in this update are synced; other audio
        // devices are left alone.
        syncSettingsToVolume(getAudioDeviceList().stream()
                .filter(device -> updatedSettings.containsKey(getDeviceVolumeSettingName(device)))
                .collect(Collectors.toList()));
    }

    @Subscribe(type = ProcessorPluginEvent.class)
    public void onProcessorPluginEvent(ProcessorPluginEvent event) {
        // Progress events feed only the event-based monitor, and the event body must be a Number.
        if (event.getOriginalEventType().equals("REDETECT_PROGRESS") && _detectionMonitor instanceof EventBasedDetectionMonitor) {
            ((EventBasedDetectionMonitor) _detectionMonitor).update(event.getPluginId(), ((Number) event.getEventBody()).doubleValue());
        }
    }

    @Subscribe(type = MediaProcessingModuleDeathEvent.class)
    public void onMediaProcessingModuleDeathEvent(MediaProcessingModuleDeathEvent event) {
        boolean tryAgain = false;

        // Worked: _failedAttempts goes 0, 1, 2, 3 on the first three deaths during an unfinished
        // redetection, each followed by a retry. The fourth death finds 3, resets it to 0 and
        // emits the failure. A death with no redetection running only clears _redetector.
        if (_redetector != null && !_redetector.isFinishedDetection()) {
            // Check if we have hit the limit of number of times we will try to re-detect.
            if (_failedAttempts == NUM_TRIES_TO_TRY_REDETECT) {
                _failedAttempts = 0;

                // Let someone know that re-detection is not working out.
                sendNotification("EMIT_EVENT", new DetectionFailureEvent(event.getCrash()));
            } else {
                // Increment the number of times we have tried.
                _failedAttempts++;

                tryAgain = true;
            }
        }

        // Nullify redetector so that we don't get stuck thinking we are still processing.
        _redetector = null;

        if (tryAgain) {
            LOGGER.log(Level.INFO, "Attempt {0} out of {1} to re-try redetection.", new Object[] {_failedAttempts, NUM_TRIES_TO_TRY_REDETECT});

            // _redetector was cleared just above, so the in-progress guard in redetect() does not
            // reject this retry.
            redetect();
        }
    }

    /**
     * Re-detect devices managed by the DeviceProxy.
     */
    public void redetect() {
        redetect(MediaTypes.Device.NULL);
    }

    /**
     * Re-detect only devices of specified type.
     * 
     * @param type One of VIDEO, AUDIO or NULL (both).
     */
    public void redetect(MediaTypes.Device type) {
        // Only one redetection at a time; a finished Redetector is simply replaced.
        if (_redetector != null && !_redetector.isFinishedDetection()) {
            LOGGER.log(Level.INFO, "Cannot redetect because redetection is already in progress.");

            return;
        }

        // Handlers can veto only while sendNotification runs, because the flag is read right after
        // it returns.
        DetectionBeginEvent begin = new DetectionBeginEvent();

        sendNotification("EMIT_EVENT", begin);

        if (begin.isVetoed()) {
            LOGGER.log(Level.INFO, "Cannot redetection because redetection attempt has been vetoed.");

            return;
        }

        MediaProcessingModule captureModule = ((MediaProcessingProxy) getFacade().retrieveProxy(MediaProcessingProxy.NAME)).getCaptureModule();

        // NULL, and any other value, falls to the default branch and redetects plugins registered
        // for either media type.
        switch (type) {
            case AUDIO: {
                _redetector = new Redetector(captureModule.getPlugins(GET_AUDIO_CAPTURE_PLUGINS));
            }
                break;

            case VIDEO: {
                _redetector = new Redetector(captureModule.getPlugins(GET_VIDEO_CAPTURE_PLUGINS));
            }
                break;

            default: {
                _redetector = new Redetector(captureModule.getPlugins(Predicates.<Plugin>or(GET_VIDEO_CAPTURE_PLUGINS, GET_AUDIO_CAPTURE_PLUGINS)));
            }
                break;
        }

        LOGGER.log(Level.INFO, "Redetection beginning with plugins: {0}", _redetector._plugins);

        _redetector.redetect();
    }

    /**
     * Reports whether or not device capture is available through any of the plugins.
     * 
     * @return TRUE if some plugin is available for device capture, FALSE otherwise.
     */
    public boolean isDeviceCaptureAvailable() {
        // True once any plugin's options carried a device list, even if that list yielded no
        // usable device.
        return !_videoPluginIDs.isEmpty() || !_audioPluginIDs.isEmpty();
    }

    /**
     * Audio entries go in first; a video device with the same name replaces the audio one.
     */
    public Map<String, DeviceVO> getDevices() {
        Map<String, DeviceVO> devices = new LinkedHashMap<String, DeviceVO>(getAudioDevices());

        devices.putAll(getVideoDevices());

        return Collections.unmodifiableMap(devices);
    }

    public List<DeviceVO> getDeviceList() {
        return Collections.unmodifiableList(new ArrayList<DeviceVO>(getDevices().values()));
    }

    /**
     * Retrieve map of preferred audio devices (identified by device names).
     * 
     * @return Map of audio devices, with device names as keys.
     */
    public Map<String, AudioDeviceVO> getAudioDevices() {
        return _audioDevicesCache.get();
    }

    /**
     * Retrieve map of audio devices registered under the specified plugin identifier.
     * 
     * @param pluginId Plugin identifier.
     * 
     * @return Map of devices for given audio plugin.
     */
    public Map<String, AudioDeviceVO> getAudioDevicesForPluginId(String pluginId) {
        if (!_audioDevices.containsKey(pluginId)) {
            return Collections.emptyMap();
        }

        return ImmutableMap.copyOf(_audioDevices.get(pluginId));
    }

    public List<AudioDeviceVO> getAudioDeviceList() {
        return Collections.unmodifiableList(new ArrayList<AudioDeviceVO>(getAudioDevices().values()));
    }

    /**
     * Retrieve map of preferred video devices (identified by device names).
     * 
     * @return Map of video devices, with device names as keys.
     */
    public Map<String, VideoDeviceVO> getVideoDevices() {
        return _videoDevicesCache.get();
    }

    /**
     * Retrieve map of video devices registered under the specified plugin identifier.
     * 
     * @param pluginId Plugin identifier.
     * 
     * @return Map of devices for given video plugin.
     */
    public Map<String, VideoDeviceVO> getVideoDevicesForPluginId(String pluginId) {
        if (!_videoDevices.containsKey(pluginId)) {
            return Collections.emptyMap();
        }

        // Returns a copy, so later detections do not alter a map already handed out.
        return ImmutableMap.copyOf(_videoDevices.get(pluginId));
    }

    public List<VideoDeviceVO> getVideoDeviceList() {
        return Collections.unmodifiableList(new ArrayList<VideoDeviceVO>(getVideoDevices().values()));
    }

    /**
     * Finds a device by name or sanitized ID.
     * 
     * @param name Device name or sanitized ID.
     * 
     * @return Device object if found, NULL otherwise.
     */
    public DeviceVO getDevice(String name) {
        // If this device is known by its name, return device object.
        if (getDevices().containsKey(name)) {
            return getDevices().get(name);
        }

        // Otherwise, this could be the sanitized ID of a device.
        return getDeviceBySanitizedId(name);
    }

    /**
     * Retrieve a device by its sanitized ID (or NULL if not found).
     */
    private DeviceVO getDeviceBySanitizedId(String id) {
        // Linear scan of the merged list; the first device whose sanitized ID matches is returned.
        for (DeviceVO device : getDeviceList()) {
            if (device.getSanitizedID().equals(id)) {
                return device;
            }
        }

        return null;
    }

    public double getDetectionProgress() {
        if (_detectionMonitor == null) {
            // -1 means no plugins have been reported yet, as distinct from progress in the 0-1
            // range.
            return -1;
        }

        return _detectionMonitor.getProgress();
    }

    /**
     * Registers known video devices under a plugin identifier.
     * 
     * @param pluginId Plugin identifier.
     * @param devices List of video devices known to the plugin.
     */
    private void setVideoDevices(String pluginId, List<VideoDeviceVO> devices) {
        // Keyed by device name; if a plugin reports two devices with the same name, the later one
        // wins.
        Map<String, VideoDeviceVO> devicesForPlugin = Maps.newLinkedHashMap();

        for (VideoDeviceVO device : devices) {
            devicesForPlugin.put(device.getName(), device);
        }

        // Replaces the plugin's whole map; an empty list leaves an empty entry for the plugin.
        _videoDevices.put(pluginId, devicesForPlugin);

        // Invalidated after every change, including the empty one from a failed plugin, so the
        // merged view does not serve devices from the replaced map.
        _videoDevicesCache.invalidate();
    }

    /**
     * Registers known audio devices under a plugin identifier.
     * 
     * @param pluginId Plugin identifier.
     * @param devices List of audio devices known to the plugin.
     */
    private void setAudioDevices(String pluginId, List<AudioDeviceVO> devices) {
        Map<String, AudioDeviceVO> devicesForPlugin = Maps.newLinkedHashMap();

        for (AudioDeviceVO device : devices) {
            devicesForPlugin.put(device.getName(), device);
        }

        _audioDevices.put(pluginId, devicesForPlugin);

        _audioDevicesCache.invalidate();
    }

    /**
     * Precondition: onProcessorPluginsFound has run, since _detectionMonitor is used without a
     * null check.
     */
    public void waitUntilDetectionFinished() throws InterruptedException, ExecutionException {
        MediaProcessingModule module = ((MediaProcessingProxy) getFacade().retrieveProxy(MediaProcessingProxy.NAME)).getCaptureModule();

        // Make sure all of the plugins have returned their options first.
        for (Plugin readPlugin : module.getPlugins()) {
            if (readPlugin.getType() == Processor.TYPE.READ) {
                LOGGER.log(Level.INFO, "Waiting to finish getting options from READ plugin [{0}]", new Object[] {readPlugin.getID()});

                // Blocks until this plugin's options future completes; a failed future throws
                // ExecutionException out of this method.
                readPlugin.getOptions().get();
            }
        }

        // Polls once a second and does not return while progress stays below 1.
        while (!_detectionMonitor.isFinishedDetection()) {
            LOGGER.log(Level.INFO, "Waiting for (re)detection to finish: currently at [{0}%]", new Object[] {_detectionMonitor.getProgress() * 100.0});

            Time.safeSleep(Duration.of(1, ChronoUnit.SECONDS));
        }

        // Progress above 1 is only logged; the wait still ends.
        if (_detectionMonitor.getProgress() > 1) {
            LOGGER.log(Level.WARNING, "Detection progress is at [{0}%] which is over 100%. This is definitely not supposed to happen, but may or may not be a problem.", new Object[] {_detectionMonitor.getProgress() * 100.0});
        }
    }

    /**
     * Returns true whenever the device option holds an ElementList, even when no group qualifies.
     * Such a plugin is registered for audio and its previous audio devices are replaced by an
     * empty map.
     */
    private boolean parseAudioDevices(String pluginID, Map<String, Object> options) {
        // If plugin does not suggest any devices, then this is not an audio device plugin.
        if (!options.containsKey(Keys.DEVICE) || !(options.get(Keys.DEVICE) instanceof ElementList)) {
            return false;
        }

        MediaProcessingProxy captureProxy = (MediaProcessingProxy) getFacade().retrieveProxy(MediaProcessingProxy.NAME);

        Plugin plugin = captureProxy.getCaptureModule().getPlugin(pluginID);

        List<AudioDeviceVO> audioDevices = new ArrayList<>();

        ElementList<Group> devices = (ElementList<Group>) options.get(Keys.DEVICE);

        for (Group deviceInfo : devices) {
            Optional<Metadata> optionalMetadata = deviceInfo.getElementOfType(Metadata.class);
            Optional<ElementList> optionalFormats = deviceInfo.getElementOfType(ElementList.class);

            // A group needs both Metadata and an ElementList of formats to be considered.
            if (!optionalMetadata.isPresent() || !optionalFormats.isPresent()) {
                continue;
            }

            Metadata metadata = optionalMetadata.get();

            List<AudioFormat> formats = Lists.newArrayList();

            for (Object element : optionalFormats.get()) {
                if (!(element instanceof AudioFormat)) {
                    continue;
                }

                formats.add((AudioFormat) element);
            }

            // Groups without a single AudioFormat are not audio devices here and are skipped.
            if (formats.isEmpty()) {
                continue;
            }

            // Groups carrying none of DEVICE_ID_KEYS are dropped.
            String deviceId = findKeyInMetadata(metadata, DEVICE_ID_KEYS).orElse(null);

            if (deviceId == null) {
                continue;
            }

            // The ID serves as both name and path. The friendly name falls back to the ID, vendor
            // to the plugin ID, and controllability to whether the plugin offers setVolume.
            AudioDeviceVO device = new AudioDeviceVO(deviceId,
                                                     findKeyInMetadata(metadata, DEVICE_FRIENDLY_NAME_KEYS).orElse(deviceId),
                                                     deviceId,
                                                     metadata.get("vendor", pluginID),
                                                     metadata.get("description", ""),
                                                     metadata.get("version", ""),
                                                     "",
                                                     metadata.get("isControllable", plugin.hasService(Services.SET_VOLUME)));

            device.setPluginID(pluginID);

            // If the audio device is present in the metadata, it is by nature considered to have been tested.
            device.setTested(true);

            // By default, a device is usable unless the metadata suggests otherwise.
            device.setUsable(true);

            // Marked unusable if an error entry exists at all, whatever its value, or if valid is
            // false.
            if (metadata.has("error") || !metadata.get("valid", true)) {
                device.setUsable(false);
            }

            if (metadata.has("usbInfo") && metadata.get("usbInfo") != null) {
                device.setUSBBusInfo(metadata.get("usbInfo").toString());
            }

            // The value's string form must be an integer such as "75". Otherwise parseInt throws
            // NumberFormatException and none of this plugin's audio devices are stored.
            if (metadata.has("volume")) {
                device.setVolume(Integer.parseInt(metadata.get("volume").toString()));
            }

            audioDevices.add(device);
        }

        // Must come before syncSettingsToVolume, which reads volumes through the merged cache that
        // this call invalidates.
        setAudioDevices(pluginID, audioDevices);

        // Volumes are read from the merged entry with the same name, which may belong to a more
        // preferred plugin than this one.
        syncSettingsToVolume(audioDevices);

        LOGGER.log(Level.INFO, "Detected audio devices: {0} from plugin: {1}", new Object[] {audioDevices, pluginID});

        return true;
    }

    /**
     * Like the audio parser, returns true for any device ElementList, so such a plugin is
     * registered for video even with zero video devices.
     */
    private boolean parseVideoDevices(String pluginID, Map<String, Object> options) {
        // If plugin does not suggest any devices, then this is not a video device plugin.
        if (!options.containsKey(Keys.DEVICE)) {
            return false;
        }

        // TODO: Ideally we can simply check for the camera device group against the plugin configuration structure as opposed to this guesswork.
        if (!options.containsKey(Keys.DEVICE) || !(options.get(Keys.DEVICE) instanceof ElementList)) {
            return false;
        }

        List<VideoDeviceVO> videoDevices = new ArrayList<VideoDeviceVO>();

        // Parse out the devices from the group meta entry.
        ElementList<Group> devices = (ElementList<com.obmevan.share.processor.data_provider.elements.Group>) options.get(Keys.DEVICE);

        for (Group deviceInfo : devices) {
            Optional<Metadata> optionalMetadata = deviceInfo.getElementOfType(Metadata.class);
            Optional<VideoFrame> optionalVideoFrame = deviceInfo.getElementOfType(VideoFrame.class);
            Optional<Asset> optionalAsset = deviceInfo.getElementOfType(Asset.class);

            // Video groups need Metadata and a VideoFrame; the Asset is optional and only supplies
            // a thumbnail.
            if (!optionalMetadata.isPresent() || !optionalVideoFrame.isPresent()) {
                continue;
            }

            Metadata metadata = optionalMetadata.get();
            VideoFrame videoFrame = optionalVideoFrame.get();

            String deviceId = findKeyInMetadata(metadata, DEVICE_ID_KEYS).orElse(null);

            if (deviceId == null) {
                continue;
            }

            // Width, height and FPS come from the group's VideoFrame; the driver falls back to the
            // plugin ID.
            VideoDeviceVO device = new VideoDeviceVO(deviceId,
                                                     findKeyInMetadata(metadata, DEVICE_FRIENDLY_NAME_KEYS).orElse(deviceId),
                                                     metadata.get("Driver", pluginID),
                                                     videoFrame.getWidth(),
                                                     videoFrame.getHeight(),
                                                     videoFrame.getFPS());

            if (optionalAsset.isPresent()) {
                device.setThumbnail(optionalAsset.get().getFile());
            }

            device.setUSBBusInfo((String) metadata.get("USB Port"));
            // A device counts as USB only when its "USB Port" entry passes Validate.isValid.
            device.isUSBDevice(Validate.isValid(device.getUSBBusInfo()));
            device.setPluginID(pluginID);

            // NOTE: The structure is sometimes needed when handling default device configurations.
            device.setConfigStructure((Map<java.lang.String, Object>) Object.class.cast(JSON.JSON_2.parse(deviceInfo.to("").getContent(), Map.class).getVal()));

            // If the video device is present in the metadata, it is by nature considered to have been tested.
            device.setTested(true);

            device.setUsable(true);

            if (metadata.has("error") || !metadata.get("valid", true)) {
                device.setUsable(false);
            }

            videoDevices.add(device);
        }

        // Replaces this plugin's whole video map, so devices it no longer reports disappear.
        setVideoDevices(pluginID, videoDevices);

        LOGGER.log(Level.INFO, "Detected video devices: {0} from plugin: {1}", new Object[] {videoDevices, pluginID});

        return true;
    }

    /**
     * Goes through all the keys passed in, and finds the one that is set in the metadata object.
     * 
     * @param metadata Metadata object.
     * @param keys List of keys to check.
     * 
     * @return Optional containing the value of the first key found.
     */
    private static Optional<String> findKeyInMetadata(Metadata metadata, List<String> keys) {
        // Keys are tried in list order; the first key present decides, even if its value is empty.
        for (String key : keys) {
            if (metadata.has(key)) {
                return Optional.of(metadata.<String>get(key, ""));
            }
        }

        return Optional.empty();
    }

    /**
     * Merges the per-plugin maps into one map keyed by device name, keeping each device from its
     * most preferred plugin. A device is left out for now while any of its preferred plugins has
     * not yet answered getOptions. Output order follows the order in which plugins were added to
     * _videoDevices.
     */
    private final Map<String, VideoDeviceVO> collectVideoDevices() {
        MediaProcessingModule mpaModule = ((MediaProcessingProxy) getFacade().retrieveProxy(MediaProcessingProxy.NAME)).getCaptureModule();
        
        Map<String, VideoDeviceVO> devices = Maps.newLinkedHashMap();
        
        Map<String, Map<String, VideoDeviceVO>> videoDevicesSnapshot;

        synchronized (_videoDevices) {
            videoDevicesSnapshot = Maps.newLinkedHashMap(_videoDevices);
        }
        
        for (Entry<String, Map<String, VideoDeviceVO>> pluginEntry : videoDevicesSnapshot.entrySet()) {
            String pluginId = pluginEntry.getKey();
            
            // NOTE: A tie between two devices is broken in favor of the most preferable one.
            
            for (Entry<String, VideoDeviceVO> deviceEntry : pluginEntry.getValue().entrySet()) {
                List<String> preferredPlugins = getPreferredPluginsForDevice(deviceEntry.getKey(), MediaTypes.Device.VIDEO);
                
                boolean waitingForPluginOptions = false;
                
                // Block if any of the preferred plugins are still waiting for a response to options.
                for (String preferredPluginId : preferredPlugins) {
                    // Null-check for preferred plugins that are not loaded.
                    Plugin plugin = mpaModule.getPlugin(preferredPluginId);
                    
                    // Plugins named in settings but not loaded (null here) do not hold a device
                    // back.
                    if (plugin != null && !plugin.getOptions().isDone()) {
                        // The plugin has not returned its options. Don't finalize yet; wait until all plugins have returned their options.
                        waitingForPluginOptions = true;
                        
                        break;
                    }
                }
                
                if (waitingForPluginOptions) {
                    // Don't add device until the results of the plugins that are waiting for a response are in.
                    continue;
                }
                
                // The first plugin to offer a name claims it; a later plugin replaces it only when
                // ranked higher.
                if (!devices.containsKey(deviceEntry.getKey())) {
                    // This is a new device description that everyone has eventually agreed on, accept it as a legitimate and
                    // add to THE LIST.
                    devices.put(deviceEntry.getKey(), deviceEntry.getValue());
                } else {
                    // A higher index means more preferred. Worked: with preferred list [c, b, a],
                    // a device from a (index 2) replaces one from b (index 1). A plugin absent
                    // from the list has index -1, so any listed plugin outranks it; between two
                    // unlisted plugins the first one stays.
                    String currentDevicePluginId = devices.get(deviceEntry.getKey()).getPluginID();
                    
                    // Compare the indices of both plugins in the list of preferred plugins for the given device and use the most
                    // preferable one to extract information.
                    if (preferredPlugins.indexOf(pluginId) > preferredPlugins.indexOf(currentDevicePluginId)) {
                        // The new plugin ID is MORE preferred than the current one and should be used du jour to replace it.
                        devices.put(deviceEntry.getKey(), deviceEntry.getValue());
                    }
                }
            }
        }
        
        return ImmutableMap.copyOf(devices);
    }

    /**
     * Same merge and deferral rules as collectVideoDevices, applied to audio.
     */
    private final Map<String, AudioDeviceVO> collectAudioDevices() {
        MediaProcessingModule mpaModule = ((MediaProcessingProxy) getFacade().retrieveProxy(MediaProcessingProxy.NAME)).getCaptureModule();
        
        Map<String, AudioDeviceVO> devices = Maps.newLinkedHashMap();
        
        Map<String, Map<String, AudioDeviceVO>> audioDevicesSnapshot;

        synchronized (_audioDevices) {
            audioDevicesSnapshot = Maps.newLinkedHashMap(_audioDevices);
        }
        
        for (Entry<String, Map<String, AudioDeviceVO>> pluginEntry : audioDevicesSnapshot.entrySet()) {
            String pluginId = pluginEntry.getKey();
            
            for (Entry<String, AudioDeviceVO> deviceEntry : pluginEntry.getValue().entrySet()) {
                List<String> preferredPlugins = getPreferredPluginsForDevice(deviceEntry.getKey(), MediaTypes.Device.AUDIO);
                
                boolean waitingForPluginOptions = false;
                
                // Block if any of the preferred plugins are still waiting for a response to options.
                for (String preferredPluginId : preferredPlugins) {
                    // Null-check for preferred plugins that are not loaded.
                    Plugin plugin = mpaModule.getPlugin(preferredPluginId);
                    
                    if (plugin != null && !plugin.getOptions().isDone()) {
                        // The plugin has not returned its options. Don't finalize yet; wait for all plugins to have returned their options.
                        waitingForPluginOptions = true;
                        
                        break;
                    }
                }
                
                if (waitingForPluginOptions) {
                    // Don't add device until the results of the plugins that are waiting for a response are in.
                    continue;
                }
                
                if (!devices.containsKey(deviceEntry.getKey())) {
                    // This is a new device description that everyone has eventually agreed on, accept it as a legitimate and
                    // add to THE LIST.
                    devices.put(deviceEntry.getKey(), deviceEntry.getValue());
                } else {
                    String currentDevicePluginId = devices.get(deviceEntry.getKey()).getPluginID();
                    
                    // Compare the indices of both plugins in the list of preferred plugins for the given device and use the most
                    // preferable one to extract information.
                    if (preferredPlugins.indexOf(pluginId) > preferredPlugins.indexOf(currentDevicePluginId)) {
                        // The new plugin ID is MORE preferred than the current one and should be used du jour to replace it.
                        devices.put(deviceEntry.getKey(), deviceEntry.getValue());
                    }
                }
            }
        }
        
        return ImmutableMap.copyOf(devices);
    }

    /**
     * Builds the list of preferred plugins for a device from the user and system settings.
     * 
     * @param deviceId Device identifier.
     * @param type Device type (AUDIO or VIDEO).
     * 
     * @return Most preferred plugin is the last in the list.
     */
    private List<String> getPreferredPluginsForDevice(String deviceId, MediaTypes.Device type) {
        // Filled highest priority first (user per-device, user global, system per-device, system
        // global), then reversed so the highest priority ends up last.
        List<String> preferredPlugins = Lists.newArrayList();

        SettingsProxy settings = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");

        Settings userSettings = settings.getUserSettings();
        Settings systemSettings = settings.getSystemSettings();

        String globalPluginsSetting = type == MediaTypes.Device.AUDIO ? "preferred-audio-plugins" : "preferred-video-plugins";
        // The per-device key embeds the device ID verbatim, e.g. ID "cam0" gives
        // "cam0-preferred-video-plugins". Any type other than AUDIO uses the video keys.
        String devicePluginsSetting = String.format(type == MediaTypes.Device.AUDIO ? "%s-preferred-audio-plugins" : "%s-preferred-video-plugins", deviceId);

        // Locate preferred list of plugins for the specific device in the user's settings:
        preferredPlugins.addAll((Collection<? extends String>)userSettings.getAs(devicePluginsSetting, (Class<List<String>>)(Class)List.class).orElse(Collections.<String>emptyList()));

        // Followed by the preferred list of plugins for ALL devices in the user's settings:
        preferredPlugins.addAll((Collection<? extends String>)userSettings.getAs(globalPluginsSetting, (Class<List<String>>)(Class)List.class).orElse(Collections.<String>emptyList()));

        // Followed by the preferred list of plugins for the specific device in the SYSTEM settings:
        preferredPlugins.addAll((Collection<? extends String>)systemSettings.getAs(devicePluginsSetting, (Class<List<String>>)(Class)List.class).orElse(Collections.<String>emptyList()));

        // Followed, FINALLY, by the preferred list of plugins for ALL devices in the SYSTEM settings.
        preferredPlugins.addAll((Collection<? extends String>)systemSettings.getAs(globalPluginsSetting, (Class<List<String>>)(Class)List.class).orElse(Collections.<String>emptyList()));

        // Worked: user per-device [a], user global [b], system global [c] build [a, b, c]. The
        // reversed view [c, b, a] gives a the highest index, 2, so the user's per-device choice
        // wins.
        return Lists.reverse(preferredPlugins);
    }

    /**
     * Controls the process of re-detecting devices.
     */
    private class Redetector {

        /**
         * Only plugins offering redetectDevices are kept. If none qualify, the Redetector is
         * finished at once and sends no events.
         */
        private final List<Plugin> _plugins = Lists.newArrayList();

        private int _numFinishedDetections = 0;

        Redetector(List<Plugin> plugins) {
            LOGGER.log(Level.INFO, "Redetector created with plugins {0}", plugins);

            // Keep only the plugins that have a "redetect" service.
            for (Plugin plugin: plugins) {
                if (!plugin.hasService(DeviceProxy.Services.REDETECT_DEVICES)) {
                    continue;
                }

                _plugins.add(plugin);
            }
        }

        /**
         * Each plugin's result is handled on _executor as it arrives, in no fixed order.
         */
        void redetect() {
            for (final Plugin plugin : _plugins) {
                // All plugins elected for re-detection need to return the device list.
                final ListenableFuture future = plugin.callService(DeviceProxy.Services.REDETECT_DEVICES, Collections.<String, Object>emptyMap());

                // Parse the devices once the result is ready.
                future.addListener(new Runnable() {

                    public void run() {
                        try {
                            // The service result is read the way the plugin options are, so its
                            // "device" lists come in the element form that parseVideoDevices/parseAudioDevices take.
                            Map<String, Object> result = new LinkedHashMap<>(new ConfigSerializer.Default().mapFromString(
                                    StringMimeType.ofJSON(JSON.JSON.stringify(future.get()).getOrRethrow())).orElse(Settings.EMPTY).toMap());

                            String pluginID = plugin.getID();

                            // Counted before parsing, so the listener handling the last plugin
                            // sees isFinishedDetection() true. A complete run also clears the
                            // retry counter.
                            synchronized (Redetector.this) {
                                _numFinishedDetections++;
                            }

                            if (isFinishedDetection()) {
                                _failedAttempts = 0;
                            }

                            // NOTE: A plugin may report audio and video devices, only one or not report any of them.
                            if (_videoPluginIDs.contains(pluginID)) {
                                // Only media types the plugin registered for during initial
                                // detection are re-parsed. A plugin registered for neither is
                                // counted but its result is otherwise unused.
                                parseVideoDevices(pluginID, result);

                                // Send out list of detected video devices.
                                sendNotification("EMIT_EVENT", new VideoDevicesDetectedEvent(getVideoDeviceList(), pluginID, false));
                            }

                            // NOTE: A plugin may report audio and video devices, only one or not report any of them.
                            if (_audioPluginIDs.contains(pluginID)) {
                                parseAudioDevices(pluginID, result);

                                // Send out list of detected audio devices.
                                sendNotification("EMIT_EVENT", new AudioDevicesDetectedEvent(getAudioDeviceList(), pluginID, false));
                            }

                            // The confirmed lists (empty plugin ID, flag true) go out once, from
                            // the listener that completes the count.
                            if (isFinishedDetection()) {
                                // Send and confirm list of detected audio devices.
                                List<AudioDeviceVO> audioDevices = getAudioDeviceList();

                                LOGGER.log(Level.INFO, "Finished redetecting audio devices: {0}", new Object[] {audioDevices});

                                sendNotification("EMIT_EVENT", new AudioDevicesDetectedEvent(audioDevices, "", true));

                                // Send and confirm list of detected video devices.
                                List<VideoDeviceVO> videoDevices = getVideoDeviceList();

                                LOGGER.log(Level.INFO, "Finished redetecting video devices: {0}", new Object[] {videoDevices});

                                sendNotification("EMIT_EVENT", new VideoDevicesDetectedEvent(videoDevices, "", true));
                            }
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        } catch (ExecutionException e) {
                            // A cancellation is logged and returns without counting the plugin, so
                            // this Redetector stays unfinished.
                            if (e.getCause() instanceof CancellationException) {
                                LOGGER.log(Level.INFO, "Redetector was interrupted while trying to redetect {0}", new Object[] {plugin.getID()});

                                return;
                            } else {
                                synchronized (Redetector.this) {
                                    _numFinishedDetections++;
                                }

                                throw new RuntimeException(e);
                            }
                        }
                    }
                }, _executor);
            }
        }

        /**
         * Requires an exact match; redetect() treats an unfinished Redetector as still in
         * progress.
         */
        synchronized boolean isFinishedDetection() {
            return _numFinishedDetections == _plugins.size();
        }
    }

    /**
     * A stored user setting wins and is pushed to the device. With no setting, a known device
     * volume (above -1) is written as the new setting.
     */
    private void syncSettingsToVolume(List<AudioDeviceVO> devices) {
        final SettingsProxy settings = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");

        final Settings userSettings = settings.getUserSettings();

        devices.forEach((device) -> {
            final String settingKey = getDeviceVolumeSettingName(device);
            // Read from the merged entry with the same name; -1 when that name is not in the
            // merged view.
            final int detectedVolume = getDeviceVolume(device);

            final Integer volumeSetting = userSettings.getInteger(settingKey).orElse(null);

            if (volumeSetting != null) {
                // If setting is present, but differs from the volume currently set on the device, correct the volume.
                if (detectedVolume != volumeSetting) {
                    LOGGER.log(Level.INFO, "Correcting volume of audio device {0} to {1}", new Object[] {device.getName(), volumeSetting});

                    setDeviceVolume(device, volumeSetting);
                }
            } else {
                // FIXME: Volume readings should not write directly to user settings.
                if (detectedVolume > -1) {
                    userSettings.set(settingKey, getDeviceVolume(device));
                }
            }
        });
    }

    private String getDeviceVolumeSettingName(AudioDeviceVO device) {
        // The key is the device name lowercased plus "-volume", e.g. "USB Mic" becomes "usb
        // mic-volume".
        return device.getName().toLowerCase() + "-volume";
    }

    private int getDeviceVolume(AudioDeviceVO device) {
        AudioDeviceVO preferredDevice = getAudioDevices().get(device.getName());
        
        if (preferredDevice == null) {
            return -1;
        }

        return preferredDevice.getVolume();
    }

    /**
     * Set the volume on the specified device through the setVolume
     * service of the device's plugin.
     *
     * @param device Device on which to set volume.
     * @param volume Volume value.
     */
    private void setDeviceVolume(AudioDeviceVO device, int volume) {
        MediaProcessingProxy mediaProcessingProxy = (MediaProcessingProxy) getFacade().retrieveProxy(MediaProcessingProxy.NAME);
        
        // The volume is applied through the preferred entry's plugin, which need not be the plugin
        // of the device passed in.
        AudioDeviceVO preferredDevice = getAudioDevices().get(device.getName());

        // Ignore request to set volume of uncontrollable devices.
        if (preferredDevice == null || !preferredDevice.isControllable()) {
            return;
        }

        mediaProcessingProxy.getCaptureModule().
                getPlugin(preferredDevice.getPluginID()).
                callService(Services.SET_VOLUME, ImmutableMap.<String, Object>builder().
                        put("device", preferredDevice.getName()).
                        put("volume", volume).build());

        // Updated right after issuing the call, without waiting for the service result.
        preferredDevice.setVolume(volume);
    }

    private abstract class DetectionMonitor {

        private final List<Plugin> _plugins = Lists.newArrayList();

        private double _progress = 0;

        DetectionMonitor() {
            // Default constructor.
        }

        DetectionMonitor(List<Plugin> plugins) {
            setPlugins(plugins);
        }

        void setPlugins(List<Plugin> plugins) {
            _plugins.clear();
            _plugins.addAll(plugins);
        }

        /**
         * Progress at or above 1 counts as finished, so over-reported progress also ends waits.
         */
        boolean isFinishedDetection() {
            return _progress >= 1;
        }

        /**
         * Returns the current (re)detection progress, normalized 0-1.
         * NOTE: It is possible that progress will actually be reported more than 100%. This is definitely not expected.
         * 
         * @return Normalized progress value (0-1).
         */
        double getProgress() {
            return _progress;
        }

        protected void setProgress(double progress) {
            _progress = progress;
        }
    }

    /**
     * Monitors the progress of (re)detection.
     * 
     * NOTE: This is obviously super heavy weight, and its use should be condemned for only the most sinful. What we
     * should instead be doing is listen for an event from the capture plugins, and update the state of the monitor
     * accordingly.
     */
    @Deprecated
    private class ThreadBasedDetectionMonitor extends DetectionMonitor {

        private final Object LOCK = new Object();

        private final List<Plugin> _plugins = Lists.newArrayList();

        private boolean _isFinished = false;

        private MediaProcessingModule _module;

        /**
         * Once started it loops for the life of the process, unless it had no plugins at start.
         */
        private final Thread _watcher = new Thread(new Runnable() {

            @Override
            public void run() {
                // Checked once at thread start. The constructor sets plugins before start(), so a
                // monitor with no progress-capable plugins is finished for good.
                if (_plugins.isEmpty()) {
                    // If there are no plugins running, no detection is running.
                    setProgress(1);

                    _isFinished = true;

                    return;
                }

                while (true) {
                    try {
                        // No progress is requested while the capture module is not running.
                        while (!_module.isRunning()) {
                            // Just ponder here for a while until a module is reachable.
                            Time.safeSleep(Duration.of(1, ChronoUnit.SECONDS));
                        }

                        // calculateProgress also stores the average through setProgress, so
                        // getProgress() below sees this round's value, except when the module
                        // stopped mid-round.
                        double progress = calculateProgress();

                        // A value below 1 re-arms notifications, so a new redetection reports
                        // progress again after an earlier one finished.
                        if (getProgress() < 1) {
                            _isFinished = false;
                        }

                        // Send notification only while detection has not been reported as finished.
                        if (!_isFinished) {
                            sendNotification("EMIT_EVENT", new DetectionProgressEvent(progress));
                        }

                        // Once the detection progress has been notified as 100%, stop it from sending any more notifications.
                        if (getProgress() == 1) {
                            // Progress must equal exactly 1 here; a value above 1 keeps
                            // notifications going.
                            _isFinished = true;
                        }

                        // Sleep for 1 second.
                        Time.safeSleep(Duration.of(1, ChronoUnit.SECONDS));
                    } catch (Exception exception) {
                        sendNotification("HANDLE_EXCEPTION", exception);

                        // Harmless to let the thread run further.
                        Time.safeSleep(Duration.of(1, ChronoUnit.SECONDS));
                    }
                }
            }
        }, "DetectionMonitor");

        ThreadBasedDetectionMonitor(List<Plugin> plugins) {
            super();

            setPlugins(plugins);

            _watcher.start();
        }

        @Override
        void setPlugins(List<Plugin> plugins) {
            // LOCK keeps the plugin list from being swapped while calculateProgress is issuing
            // requests.
            synchronized(LOCK) {
                List<Plugin> filteredPlugins = Lists.newArrayList();

                // Filter out only plugins that support reporting detection progress.
                for (Plugin plugin : plugins) {
                    if (plugin.hasService(DeviceProxy.Services.GET_REDETECTION_PROGRESS)) {
                        filteredPlugins.add(plugin);
                    }
                }

                super.setPlugins(filteredPlugins);

                _plugins.clear();
                _plugins.addAll(filteredPlugins);

                LOGGER.log(Level.INFO, "DetectionMonitor is using plugins: {0}", _plugins);

                // The module reference is refreshed on every plugin change.
                _module = ((MediaProcessingProxy) getFacade().retrieveProxy(MediaProcessingProxy.NAME)).getCaptureModule();
            }
        }

        /**
         * Blocks until every plugin has answered, the module stops, or a request throws. Worked:
         * two plugins reporting 0.5 and 1.0 give 0.75.
         */
        private double calculateProgress() {
            // Also keeps the pool below from being created with size zero, which
            // newFixedThreadPool rejects.
            if (_plugins.isEmpty()) {
                return 1;
            }

            SettableFuture<Double> overallProgress = SettableFuture.create();

            final Map<Plugin, Double> progressPerPlugin = Maps.newConcurrentMap();

            // A new pool for each call, shut down in the finally below.
            final ExecutorService executor = Executors.newFixedThreadPool(_plugins.size());

            synchronized(LOCK) {
                for (final Plugin plugin : _plugins) {
                    try {
                        final ListenableFuture<Double> progress = plugin.<Double>callService(DeviceProxy.Services.GET_REDETECTION_PROGRESS, Collections.<String, Object>emptyMap());

                        progress.addListener(() -> {
                            try {
                                // A non-Double answer, or a cancelled or interrupted request,
                                // counts as 1.0 (done) for that plugin.
                                if (progress.get() instanceof Double) {
                                    progressPerPlugin.put(plugin, progress.get());
                                } else {
                                    // If plugin has no meaningful progress to report, assume done.
                                    progressPerPlugin.put(plugin, 1.0d);

                                }
                            } catch (InterruptedException exception) {
                                throw new RuntimeException(exception);
                            } catch (ExecutionException exception) {
                                if (exception.getCause() instanceof CancellationException) {
                                    progressPerPlugin.put(plugin, 1.0);

                                    LOGGER.log(Level.INFO, "Request to get detection progress of `{0}` was cancelled", plugin.getID());
                                } else if (exception.getCause() instanceof InterruptedException) {
                                    progressPerPlugin.put(plugin, 1.0);

                                    LOGGER.log(Level.INFO, "Request to get detection progress of `{0}` was interrupted", plugin.getID());
                                } else {
                                    overallProgress.setException(exception);

                                    return;
                                }
                            }

                            // If the module stopped, this round resolves to 1.0 without updating
                            // the stored progress.
                            if (!_module.isRunning()) {
                                // Bail out of this misery if plugin is no longer reachable.
                                overallProgress.set(1.0);
                            } else if (progressPerPlugin.size() == _plugins.size()) {
                                // All plugins have reported in, calculate the overall progress.
                                Double averageProgress = 0.0;

                                for (Plugin otherPlugin : _plugins) {
                                    averageProgress += MoreObjects.firstNonNull(progressPerPlugin.get(otherPlugin), 1.0);
                                }

                                // Stored before the future completes, so the caller also sees it
                                // through getProgress().
                                setProgress(averageProgress / _plugins.size());

                                overallProgress.set(getProgress());
                            }
                        }, executor);
                    } catch (Exception exception) {
                        // If there was a problem requesting the progress (probably not supported) we ignore the plugin.
                        LOGGER.log(Level.INFO, "Could not obtain progress for plugin: " + plugin.getID() + " because of exception", exception);

                        // Report no progress.
                        overallProgress.set(0.0);
                    }
                }
            }

            try {
                return overallProgress.get();
            } catch (InterruptedException exception) {
                throw new RuntimeException(exception);
            } catch (ExecutionException exception) {
                throw new RuntimeException(exception);
            } finally {
                // Shut down even when the wait throws; listeners already queued still run.
                executor.shutdown();
            }
        }
    }

    /**
     * Monitors the progress of device redetection based on events issued by the detecting plugin.
     */
    private class EventBasedDetectionMonitor extends DetectionMonitor {

        /**
         * Keyed by plugin ID and holds only plugins that have reported at least once.
         */
        private Map<String, Double> _progressPerPlugin = Maps.newConcurrentMap();

        public EventBasedDetectionMonitor(List<Plugin> plugins) {
            super(plugins);

            LOGGER.log(Level.INFO, "Using event-based detection monitor.");
        }

        /**
         * Updates current progress based on reported progress of plugin.
         */
        double update(String pluginId, double pluginProgress) {
            // A later report replaces the earlier one for the same plugin.
            _progressPerPlugin.put(pluginId, pluginProgress);

            double progress = calculateProgress();

            // Sent before setProgress, so handlers reading getProgress() during the event still
            // see the previous value.
            sendNotification("EMIT_EVENT", new DetectionProgressEvent(progress));

            setProgress(progress);

            return progress;
        }

        /**
         * Averages only the plugins that have reported: with one plugin at 0.4 and another not yet
         * heard from, progress is 0.4. No reports at all counts as finished (1).
         */
        private double calculateProgress() {
            if (_progressPerPlugin.isEmpty()) {
                return 1;
            }

            Double averageProgress = 0.0;

            for (Map.Entry<String, Double> entry : _progressPerPlugin.entrySet()) {
                averageProgress += MoreObjects.firstNonNull(entry.getValue(), 1.0);
            }

            return averageProgress / _progressPerPlugin.size();
        }
    }

}
