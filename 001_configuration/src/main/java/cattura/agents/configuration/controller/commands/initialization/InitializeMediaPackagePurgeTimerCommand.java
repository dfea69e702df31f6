/*
 * Schedules a media package purge task and wires two extra triggers that re-run every registered
 * storage purge task. The scheduled task is built from the user settings and the media package
 * proxy and repeats hourly. A settings listener re-runs the purge tasks when an update touches any
 * retention or purge key. A low-disk-space callback does the same, but only if a DiskSpaceWatcher
 * is already registered with the maintenance task proxy.
 */
package cattura.agents.configuration.controller.commands.initialization;

import cattura.agents.configuration.model.proxies.MaintenanceTaskProxy;
import cattura.agents.configuration.model.proxies.SettingsProxy;
import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.proxies.events.EventMonitoringProxy;
import cattura.agents.configuration.model.vos.events.internal.SettingsUpdatedEvent;
import cattura.agents.configuration.model.vos.tasks.MediaPackagePurgeTask;
import cattura.agents.configuration.model.vos.tasks.StoragePurgeTask;
import cattura.agents.configuration.model.vos.watchers.DiskSpaceWatcher;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class InitializeMediaPackagePurgeTimerCommand extends SimpleCommand {
    public static final String NAME = InitializeMediaPackagePurgeTimerCommand.class.getSimpleName();

    /**
     * Interval between scheduled purge runs: one hour.
     */
    private static final Duration TIMEOUT = Duration.of(1, ChronoUnit.HOURS);

    @Override
    public void execute(INotification note) {
        SettingsProxy cattura = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");
        MediaPackageProxy mediaPackages = (MediaPackageProxy) getFacade().retrieveProxy(MediaPackageProxy.NAME);
        MaintenanceTaskProxy tasks = (MaintenanceTaskProxy) getFacade().retrieveProxy(MaintenanceTaskProxy.NAME);
        // Launch a recurring task to purge old media packages according to the user settings
        tasks.builder()
                .withRunnable(new MediaPackagePurgeTask(cattura.getUserSettings(), mediaPackages))
                .withInterval(TIMEOUT)
                .submit();
        EventMonitoringProxy events = (EventMonitoringProxy) getFacade().retrieveProxy(EventMonitoringProxy.NAME);
        // When settings are updated, we need to re-run all purge tasks to get rid of the media packages that no longer meet the updated criteria
        events.addListener(event -> {
            if (event instanceof SettingsUpdatedEvent) {
                SettingsUpdatedEvent settings = (SettingsUpdatedEvent) event;
                // Only updates that change a purge-related key trigger a run. For example, an
                // update with keys {"timezone"} intersects to an empty set and is ignored, while
                // {"timezone", "retention-days"} triggers all purge tasks.
                if (!Sets.intersection(settings.getSettings().keySet(), ImmutableSet.of("retention-purge", "purge-disk-space-percentage", "retention-weeks", "retention-months", "retention-days")).isEmpty()) {
                    runAllPurgeTasks();
                }
            }
        });
        // When available disk space gets too low, we should purge some old media
        tasks.get(DiskSpaceWatcher.class).ifPresent(task -> {
            task.onLowDiskSpace(diskSpace -> runAllPurgeTasks());
        });
    }
    /**
     * Runs all StoragePurgeTask instances synchronously on the calling thread, which is the event
     * listener's or the watcher's thread. The comparator sorts by ascending getPriority, so tasks
     * with priorities 2, 0 and 1 run in the order 0, 1, 2.
     */
    private void runAllPurgeTasks() {
        MaintenanceTaskProxy tasks = (MaintenanceTaskProxy) getFacade().retrieveProxy(MaintenanceTaskProxy.NAME);
        tasks.getAll(StoragePurgeTask.class).stream()
                .sorted((first, second) -> Integer.compare(first.getPriority(), second.getPriority()))
                .forEach(Runnable::run);
    }
}
