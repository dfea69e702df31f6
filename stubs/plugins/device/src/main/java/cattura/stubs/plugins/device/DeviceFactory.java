/*
 * Stand-in for a capture device plugin (a READ processor plugin of the media processing agent).
 * No camera or sound card is driven: the devices are the virtual signal sources listed in the
 * plugin directory's devices.json, and a capture writes the generated signal into the node's
 * working directory (see DeviceProcessor). Offers the services the configuration agent calls on
 * device plugins: redetectDevices, getRedetectionProgress and setVolume.
 */
package cattura.stubs.plugins.device;

import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.data_provider.forms.ElementList;
import com.obmevan.share.processor.event.Dispatcher;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

@Processor.Factory.Info(title = "Stand-in capture device", description = "Virtual signal sources listed in devices.json")
public class DeviceFactory extends Processor.Factory.Default {

    public static final String ID = "standin-device";
    public static final String DEVICES_FILE = "devices.json";
    private static final Logger LOGGER = Logger.getLogger(DeviceFactory.class.getName());
    public static final String REDETECT_PROGRESS = "REDETECT_PROGRESS";

    /** Set by the agent; its events reach the agent's client as PLUGIN_EVENT. */
    @Processor.Inject.Dispatcher
    private Dispatcher _dispatcher;

    /** Volume set through setVolume, by device id; wins over the volume in devices.json. */
    private final Map<String, Integer> _volumes = new ConcurrentHashMap<>();
    private volatile List<Map<String, Object>> _devices = Collections.emptyList();
    private volatile double _progress = 1;

    public DeviceFactory() {
        super(ID, Processor.TYPE.READ);
    }

    @Override
    public void onLoad(final File loadedFromDir) {
        super.onLoad(loadedFromDir);
        readDevices();
    }

    /**
     * A config is valid when it is a JSON object naming a listed device and, if given, a positive
     * "fps" and a non-negative "duration" (seconds).
     */
    @Override
    public boolean verify(final StringMimeType config) {
        final Map<String, Object> parsed = parse(config);
        if (parsed == null) {
            return false;
        }
        final Object device = parsed.get("device");
        if (device != null && findDevice(device.toString()) == null) {
            return false;
        }
        final Object fps = parsed.get("fps");
        final Object duration = parsed.get("duration");
        return (fps == null || (fps instanceof Number && ((Number) fps).doubleValue() > 0))
                && (duration == null || (duration instanceof Number && ((Number) duration).doubleValue() >= 0));
    }

    @Override
    public <K, V> Processor<K, V> make(final StringMimeType config, final String... props) {
        if (!verify(config)) {
            return new Processor.Option<>(ID, getType());
        }
        final Map<String, Object> parsed = parse(config);
        final Object deviceID = parsed.get("device");
        final Map<String, Object> device = deviceID != null ? findDevice(deviceID.toString())
                : _devices.isEmpty() ? null : _devices.get(0);
        return (Processor<K, V>) new DeviceProcessor(device, parsed, this);
    }

    @Override
    public ListenableFuture<StringMimeType> getOptions(final StringMimeType... parentOutputs) {
        return Futures.immediateFuture(StringMimeType.ofJSON(JSON.JSON.stringify(options()).getOrRethrow()));
    }

    @Override
    public List<Element.TYPE> getInputInterests() {
        return ImmutableList.of();
    }

    @Override
    public List<Element.TYPE> getOutputInterests() {
        return ImmutableList.of(Element.TYPE.ASSET, Element.TYPE.METADATA);
    }

    /**
     * Reads devices.json again and returns the device options built from it.
     */
    @Processor.Factory.Service(description = "Detects the devices again and returns them as options")
    public Map<String, Object> redetectDevices() {
        return redetectDevicesWithProgress(progress -> {});
    }

    /**
     * Progress (0-1) goes to the callback and out as REDETECT_PROGRESS events, one a device.
     */
    @Processor.Factory.Service(description = "Detects the devices again, reporting progress, and returns them as options")
    public Map<String, Object> redetectDevicesWithProgress(@Processor.Factory.Service.Parameter(name = "onProgress") final Consumer<Object> onProgress) {
        _progress = 0;
        readDevices();
        final List<Map<String, Object>> devices = _devices;
        for (int i = 1; i <= devices.size(); i++) {
            final double progress = (double) i / devices.size();
            _progress = progress;
            onProgress.accept(progress);
            if (_dispatcher != null) {
                _dispatcher.send(REDETECT_PROGRESS, progress);
            }
        }
        _progress = 1;
        return options();
    }

    /** The agent polls this while devices are detected again. */
    @Processor.Factory.Service(description = "Progress (0-1) of the current or last detection")
    public Double getRedetectionProgress() {
        return _progress;
    }

    @Processor.Factory.Service(description = "Sets the volume (0-100) of an audio device; returns the volume set")
    public int setVolume(@Processor.Factory.Service.Parameter(name = "device") final String device,
                         @Processor.Factory.Service.Parameter(name = "volume") final Integer volume) {
        final Map<String, Object> found = findDevice(device);
        if (found == null || !"audio".equals(found.get("kind"))) {
            throw new IllegalArgumentException("No audio device " + device);
        }
        final int clamped = Math.max(0, Math.min(100, volume));
        _volumes.put(found.get("id").toString(), clamped);
        return clamped;
    }

    int getVolume(final Map<String, Object> device) {
        final Object volume = device.get("volume");
        return _volumes.getOrDefault(device.get("id").toString(), volume instanceof Number ? ((Number) volume).intValue() : 100);
    }

    /**
     * {"device": list of groups, one a device: its Metadata, then a VideoFrame or a list of
     * AudioFormats}, each element in its own JSON form.
     */
    private Map<String, Object> options() {
        final ElementList<Group> groups = new ElementList<>("device", ElementList.MODE.SINGLE);
        for (final Map<String, Object> device : _devices) {
            final Metadata metadata = new Metadata("id", device.get("id"))
                    .put("friendlyName", device.getOrDefault("name", device.get("id")))
                    .put("vendor", ID);
            final Group group = Group.of(metadata);
            if ("audio".equals(device.get("kind"))) {
                metadata.put("volume", getVolume(device));
                metadata.put("isControllable", true);
                group.add(new ElementList<AudioFormat>("formats", ElementList.MODE.SINGLE,
                        new AudioFormat(number(device, "sampleRate", 48000), number(device, "channels", 2), 16, false)));
            } else {
                group.add(new VideoFrame().setSize(number(device, "width", 640), number(device, "height", 360))
                        .setFPS(number(device, "fps", 5)).setSourceID(device.get("id").toString()));
            }
            groups.add(group);
        }
        final Map<String, Object> options = new LinkedHashMap<>();
        options.put("device", JSON.JSON.parse(groups.to("").getContent(), Map.class).getOrRethrow());
        return options;
    }

    Map<String, Object> findDevice(final String idOrName) {
        for (final Map<String, Object> device : _devices) {
            if (idOrName.equals(device.get("id")) || idOrName.equals(device.get("name"))) {
                return device;
            }
        }
        return null;
    }

    private void readDevices() {
        final File file = getLoadedFromDir().map(dir -> new File(dir, DEVICES_FILE)).orElse(null);
        if (file == null || !file.isFile()) {
            _devices = Collections.emptyList();
            return;
        }
        try {
            final Map<String, Object> parsed = JSON.JSON.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Map.class).getOrRethrow();
            _devices = ImmutableList.copyOf((List<Map<String, Object>>) parsed.getOrDefault("devices", Collections.emptyList()));
        } catch (IOException | RuntimeException exception) {
            LOGGER.log(Level.WARNING, "Cannot read " + file, exception);
            _devices = Collections.emptyList();
        }
    }

    private static int number(final Map<String, Object> device, final String key, final int defaultValue) {
        final Object value = device.get(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    private static Map<String, Object> parse(final StringMimeType config) {
        if (config == null) {
            return null;
        }
        final Map<String, Object> parsed = (Map<String, Object>) JSON.JSON.parse(config.getContent(), Map.class).or(null);
        if (parsed != null && parsed.get("device") instanceof Map) {
            parsed.put("device", deviceID((Map<String, Object>) parsed.get("device")));
        }
        return parsed;
    }

    /**
     * The agent configures a device as the Group its options offer: the VideoFrame's sourceID or
     * the Metadata's id (an audio device's Group: its name) names it.
     */
    private static Object deviceID(final Map<String, Object> group) {
        for (final Object element : (List<Object>) group.getOrDefault("elements", Collections.emptyList())) {
            final Map<String, Object> map = (Map<String, Object>) element;
            final Map<String, Object> metadata = (Map<String, Object>) map.getOrDefault("map", Collections.emptyMap());
            final Object id = map.containsKey("sourceID") ? map.get("sourceID") : metadata.getOrDefault("id", metadata.get("name"));
            if (id != null) {
                return id;
            }
        }
        return "";
    }
}
