/*
 * Stand-in for a capture device processor: captures a virtual signal source. From "start" to
 * "stop" (or until the configured "duration" in seconds has run), each tick of the configured
 * "fps" writes one generated sample line to "file" (default capture.csv) in the node's working
 * directory; "pause" holds the ticks back and "resume" goes on. The file is registered as the
 * node's ASSET output (a media asset of the device's kind) when the capture ends.
 */
package cattura.stubs.plugins.device;

import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.output.ProcessorOutput;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceProcessor extends Processor.Default<Object, Object> {

    @Processor.Inject.Output
    private ProcessorOutput _output;
    @Processor.Inject.Logger
    private Logger _logger = Logger.getLogger(DeviceProcessor.class.getName());

    private final Map<String, Object> _device;
    private final Map<String, Object> _config;
    private final DeviceFactory _factory;
    private final AtomicLong _samples = new AtomicLong();
    private volatile Thread _thread;

    DeviceProcessor(final Map<String, Object> device, final Map<String, Object> config, final DeviceFactory factory) {
        super(DeviceFactory.ID, Processor.TYPE.READ);
        _device = device;
        _config = config;
        _factory = factory;
    }

    @Processor.Subscribe(event = "start")
    public synchronized void onStart() {
        if (_thread != null) {
            return;
        }
        setState(Processor.STATE.TYPE.RUNNING);
        _thread = new Thread(this::capture, "standin-device capture");
        _thread.start();
    }

    @Processor.Subscribe(event = "pause")
    public void onPause() {
        if (getState().getType() == Processor.STATE.TYPE.RUNNING) {
            setState(Processor.STATE.TYPE.PAUSED);
        }
    }

    @Processor.Subscribe(event = "resume")
    public void onResume() {
        if (getState().getType() == Processor.STATE.TYPE.PAUSED) {
            setState(Processor.STATE.TYPE.RUNNING);
        }
    }

    @Processor.Subscribe(event = "stop")
    public synchronized void onStop() {
        if (_thread == null) {
            finish(null);
        } else if (!getState().isAtLevel(Processor.STATE.TYPE.STOPPING)) {
            setState(Processor.STATE.TYPE.STOPPING);
        }
    }

    @Override
    public StringMimeType getOutput(final Element.TYPE type) {
        if (Element.TYPE.ASSET.equals(type)) {
            return asset().to("");
        }
        if (Element.TYPE.METADATA.equals(type)) {
            return new Metadata("device", deviceID()).put("samples", _samples.get()).to("");
        }
        return super.getOutput(type);
    }

    /** The capture as a media asset of the device's kind, so that publishers take it from the media package. */
    private Asset asset() {
        return new MediaAsset((_device != null && "audio".equals(_device.get("kind")) ? "audio" : "video") + "/x-standin-signal", getFile());
    }

    File getFile() {
        final String name = _config.getOrDefault("file", "capture.csv").toString();
        return getWorkingDir().map(dir -> new File(dir, name)).orElse(new File(name));
    }

    private String deviceID() {
        return _device == null ? "" : _device.get("id").toString();
    }

    private void capture() {
        final double fps = ((Number) _config.getOrDefault("fps", _device == null ? 5 : _device.getOrDefault("fps", 5))).doubleValue();
        final Object duration = _config.get("duration");
        final long durationMs = duration == null ? -1 : (long) (((Number) duration).doubleValue() * 1000);
        final long tickMs = Math.max(1, (long) (1000 / fps));
        final boolean audio = _device != null && "audio".equals(_device.get("kind"));
        final File file = getFile();
        file.getParentFile().mkdirs();
        Throwable failure = null;
        try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
            out.println(audio ? "sample,elapsed_ms,level" : "frame,elapsed_ms,luma");
            long elapsedMs = 0;
            while (getState().getType() != Processor.STATE.TYPE.STOPPING && (durationMs < 0 || elapsedMs < durationMs)) {
                Thread.sleep(tickMs);
                if (getState().getType() != Processor.STATE.TYPE.RUNNING) {
                    continue;
                }
                elapsedMs += tickMs;
                final long n = _samples.getAndIncrement();
                // A 1 Hz sine for a tone (scaled by the volume), a ramp for a test pattern.
                final double value = audio
                        ? Math.sin(2 * Math.PI * elapsedMs / 1000.0) * _factory.getVolume(_device) / 100.0
                        : (n * 16) % 256;
                out.println(n + "," + getSystemClock().getElapsed(TimeUnit.MILLISECONDS) + "," + value);
                out.flush();
                // In tenths, so a status update goes out every 10%.
                getState().setProgress(durationMs > 0 ? Math.min(10, elapsedMs * 10 / durationMs) / 10.0 : 0);
            }
        } catch (IOException | InterruptedException exception) {
            failure = exception;
            _logger.log(Level.WARNING, "Capture failed", exception);
        }
        finish(failure);
    }

    private synchronized void finish(final Throwable failure) {
        if (getState().isAtLevel(Processor.STATE.TYPE.UNLOCKED)) {
            return;
        }
        setState(Processor.STATE.TYPE.STOPPING);
        if (_output != null && getFile().isFile()) {
            _output.register(getFile().getAbsolutePath(), asset());
        }
        getStatus().update(failure == null ? Processor.STATUS.TYPE.SUCCEEDED : Processor.STATUS.TYPE.FAILED, failure);
        setState(Processor.STATE.TYPE.UNLOCKED);
        setState(Processor.STATE.TYPE.TERMINATED);
    }
}
