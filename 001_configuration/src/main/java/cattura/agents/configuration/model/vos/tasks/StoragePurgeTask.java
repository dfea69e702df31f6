/*
 * Shared purge rules read from settings: an on/off switch, a retention cutoff built from day, week
 * and month counts, and a free-space threshold given as a percentage. Subclasses carry out the
 * purge and call these checks.
 */
package cattura.agents.configuration.model.vos.tasks;

import cattura.utils.settings.Settings;

import com.google.common.base.MoreObjects;

import java.io.File;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Optional;

/**
 * Base for tasks that purge storage based on the retention period or low disk space configured in settings.
 */
public abstract class StoragePurgeTask implements Runnable {
    private final Settings _settings;

    public StoragePurgeTask(Settings settings) {
        _settings = settings;
    }

    public int getPriority() {
        return 0;
    }

    protected boolean isPurgeEnabled() {
        // A missing setting means purging is off.
        return _settings.getBoolean("retention-purge").orElse(false);
    }

    protected Optional<Date> getPurgeSinceDate() {
        int days = _settings.getInteger("retention-days").orElse(0);
        int weeks = _settings.getInteger("retention-weeks").orElse(0);
        int months = _settings.getInteger("retention-months").orElse(0);

        // All three counts unset or zero means there is no age-based purge.
        if (days == 0 && weeks == 0 && months == 0) {
            return Optional.empty();
        }

        // Example: 3 days, 1 week and 2 months are all subtracted from now, giving a cutoff two
        // months and ten days back.
        return Optional.of(Date.from(ZonedDateTime.now().minus(days, ChronoUnit.DAYS).minus(weeks, ChronoUnit.WEEKS).minus(months, ChronoUnit.MONTHS).toInstant()));
    }

    protected boolean isLowDiskSpace() {
        return isLowDiskSpace(null);
    }

    protected boolean isLowDiskSpace(File file) {
        // The percentage is capped at 100 and turned into a fraction; an unset value or 0 turns
        // the check off.
        final double lowDiskSpacePercent = Math.min(100, _settings.getInteger("purge-disk-space-percentage").orElse(0)) / 100.0D;
        if (lowDiskSpacePercent == 0) {
            return false;
        }

        // A null file checks the volume of the current working directory.
        final File location = MoreObjects.firstNonNull(file, new File("."));
        final long usableSpace = location.getUsableSpace();
        final long totalSpace = location.getTotalSpace();
        // Low when usable space is at most that fraction of the total. For example, 10 with 500 GB
        // total is low at 50 GB usable or less. A path that does not exist reports 0 for both, so
        // it counts as low.
        return totalSpace * lowDiskSpacePercent >= usableSpace;
    }
}
