package cattura.agents.configuration.model.vos.watchers;

import com.google.common.collect.Sets;

import java.io.File;
import java.util.Set;
import java.util.function.LongConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the space of the volume that holds a path each time it runs, then calls its update
 * callbacks, and its low disk space callbacks while the usable space is under LOW_DISK_SPACE.
 */
public class DiskSpaceWatcher implements Runnable {
    private static final Logger LOGGER = Logger.getLogger(DiskSpaceWatcher.class.getName());

    /**
     * Usable bytes under which the disk counts as low: 1 GiB.
     */
    private static final long LOW_DISK_SPACE = 1L << 30;

    private final String _path;

    private volatile long _freeSpace;
    private volatile long _totalSpace;
    private volatile long _usableSpace;
    private volatile boolean _diskSpaceLow;

    private final Set<Runnable> _updateCallbacks = Sets.newCopyOnWriteArraySet();
    private final Set<LongConsumer> _lowDiskSpaceCallbacks = Sets.newCopyOnWriteArraySet();

    public DiskSpaceWatcher(String path) {
        _path = path;
    }

    @Override
    public void run() {
        // A path that does not exist yet is measured on its nearest existing parent, since File
        // reports no space at all for a missing path.
        File location = new File(_path).getAbsoluteFile();
        while (!location.exists() && location.getParentFile() != null) {
            location = location.getParentFile();
        }
        _freeSpace = location.getFreeSpace();
        _totalSpace = location.getTotalSpace();
        _usableSpace = location.getUsableSpace();
        _diskSpaceLow = _usableSpace < LOW_DISK_SPACE;
        _updateCallbacks.forEach(Runnable::run);
        if (isDiskSpaceLow()) {
            LOGGER.log(Level.WARNING, "Low disk space on {0}: {1} bytes usable", new Object[]{location, _usableSpace});
            _lowDiskSpaceCallbacks.forEach(callback -> callback.accept(_usableSpace));
        }
    }

    public void onUpdate(Runnable callback) {
        _updateCallbacks.add(callback);
    }

    public void onLowDiskSpace(LongConsumer callback) {
        _lowDiskSpaceCallbacks.add(callback);
    }

    public long getFreeSpace() {
        return _freeSpace;
    }

    public long getTotalSpace() {
        return _totalSpace;
    }

    public long getUsedSpace() {
        return _totalSpace - _freeSpace;
    }

    public long getUsableSpace() {
        return _usableSpace;
    }

    /**
     * False until the first run.
     */
    public boolean isDiskSpaceLow() {
        return _diskSpaceLow;
    }
}
