/*
 * Deletes media packages when purging is switched on in settings. A package is deleted if it was
 * created before the retention cutoff, or if its storage is at or below the free-space threshold
 * when it is reached, oldest first. The base class supplies the on/off flag, the cutoff date and
 * the disk-space test. This class walks the proxy's packages in creation order and deletes each
 * purgeable one through the same proxy.
 */
package cattura.agents.configuration.model.vos.tasks;

import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.utils.settings.Settings;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Removes media packages older than the retention period configured in settings, or while disk space is low.
 */
public class MediaPackagePurgeTask extends StoragePurgeTask {
    private static final Logger LOGGER = Logger.getLogger(MediaPackagePurgeTask.class.getName());

    private final Settings _settings;
    private final MediaPackageProxy _mediaPackageProxy;

    public MediaPackagePurgeTask(Settings userSettings, MediaPackageProxy mediaPackageProxy) {
        super(userSettings);
        _settings = userSettings;
        _mediaPackageProxy = mediaPackageProxy;
    }

    @Override
    public void run() {
        if (!isPurgeEnabled()) {
            return;
        }

        LOGGER.log(Level.INFO, "Running media package purge task");
        getPurgeSinceDate().ifPresent(date -> {
            LOGGER.log(Level.INFO, " --> Purging all media packages older than [{0}]", date);
        });
        // The log calls get() on the percentage setting, which is safe only because a true
        // isLowDiskSpace requires a nonzero percentage, so the setting is present here.
        if (isLowDiskSpace()) {
            LOGGER.log(Level.INFO, " --> Purging media packages in order to free up disk space above [{0}%]",
                    _settings.getInteger("purge-disk-space-percentage").get());
        }
        // Going oldest first lets low-space purging remove the oldest packages. Disk space is
        // checked again for each package, so space-driven deletion stops once usable space rises
        // above the threshold.
        for (MediaPackage mediaPackage : getMediaPackagesSorted()) {
            if (isPurgeable(mediaPackage)) {
                LOGGER.log(Level.INFO, " ----> Purging media package [{0}]", mediaPackage.getID());
                _mediaPackageProxy.deleteMediaPackage(mediaPackage, true);
            }
        }
    }

    @Override
    public int getPriority() {
        return 1000;
    }

    private boolean isPurgeable(MediaPackage mediaPackage) {
        Date purgeSinceDate = getPurgeSinceDate().orElse(null);
        // Example: with a cutoff ten days back, a package eleven days old is purged whatever the
        // disk space. A package created exactly at the cutoff falls through to the space check.
        if (purgeSinceDate != null && mediaPackage.getCreationDate().getTime() < purgeSinceDate.getTime()) {
            return true;
        }
        return isLowDiskSpace(mediaPackage);
    }

    private List<MediaPackage> getMediaPackagesSorted() {
        return _mediaPackageProxy.getMediaPackages().stream()
                .sorted((first, second) -> first.getCreationDate().compareTo(second.getCreationDate()))
                .collect(Collectors.toList());
    }

    private boolean isLowDiskSpace(MediaPackage mediaPackage) {
        // A package with no root is checked against the volume of the current working directory.
        return isLowDiskSpace(mediaPackage.getRoot().orElse(null));
    }
}
