/*
 * Creates and schedules two periodic watcher tasks. A disk space watcher on the storage directory
 * runs every 30 seconds, emits a StorageStatusEvent on each update, and emits a DiskSpaceEvent
 * while space is low, at most once an hour. A network status watcher, chosen by operating system,
 * also runs every 30 seconds and emits a NetworkStatusEvent on each update. On an operating system
 * outside the listed cases, no network watcher is created.
 */
package cattura.agents.configuration.controller.commands.initialization;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.agents.configuration.model.proxies.MaintenanceTaskProxy;
import cattura.agents.configuration.model.vos.events.internal.NetworkStatusEvent;
import cattura.agents.configuration.model.vos.events.internal.StorageStatusEvent;
import cattura.agents.configuration.model.vos.events.system.DiskSpaceEvent;
import cattura.agents.configuration.model.vos.watchers.DiskSpaceWatcher;
import cattura.agents.configuration.model.vos.watchers.NetworkStatusWatcher;
import cattura.utils.os.OSSystemState;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.function.LongConsumer;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class StartMaintenanceTasksCommand extends SimpleCommand {
    public static final String NAME = StartMaintenanceTasksCommand.class.getSimpleName();

    @Override
    public void execute(INotification notification) {
        ApplicationFacade facade = (ApplicationFacade) getFacade();
        MaintenanceTaskProxy tasks = (MaintenanceTaskProxy) facade.retrieveProxy(MaintenanceTaskProxy.NAME);
        EnvironmentProxy environment = (EnvironmentProxy) facade.retrieveProxy(EnvironmentProxy.NAME);
        // Set up disk space watcher
        DiskSpaceWatcher diskSpaceWatcher = new DiskSpaceWatcher(environment.getStorageDirPath().getAbsolutePath());
        // Every time the watcher updates, emit an event
        diskSpaceWatcher.onUpdate(() -> sendNotification("EMIT_EVENT", new StorageStatusEvent(
                diskSpaceWatcher.getFreeSpace(),
                diskSpaceWatcher.getTotalSpace(),
                diskSpaceWatcher.getUsedSpace(),
                diskSpaceWatcher.getUsableSpace(),
                diskSpaceWatcher.isDiskSpaceLow()
        )));
        // Don't let low disk space go unnoticed
        diskSpaceWatcher.onLowDiskSpace(new LongConsumer() {
            // Minimum gap between two DiskSpaceEvent emissions.
            private Duration _warnInterval = Duration.of(1, ChronoUnit.HOURS);
            // Starts at zero, so the first low-space report always emits an event.
            private long _lastWarning;
            @Override
            public void accept(long freeSpace) {
                // The event is suppressed unless strictly more than one hour has passed since the
                // last one. With a warning at time T, reports at T+30 min and at exactly T+60 min
                // are suppressed, while one at T+61 min emits and resets the clock.
                if (System.currentTimeMillis() - _warnInterval.toMillis() > _lastWarning) {
                    // The time is recorded before the notification is sent, so a failure while
                    // emitting still starts a new one-hour gap.
                    _lastWarning = System.currentTimeMillis();
                    sendNotification("EMIT_EVENT", new DiskSpaceEvent());
                }
            }
        });
        // Check disk space watcher every 30 seconds
        tasks.builder()
                .withRunnable(diskSpaceWatcher)
                .withTitle("Disk space watcher")
                .withInterval(Duration.of(30, ChronoUnit.SECONDS))
                .submit();
        // Set up network status watcher
        NetworkStatusWatcher networkStatusWatcher;
        // Windows gets the Windows implementation, while Linux, Unix and Mac share the Linux
        // implementation; any other value leaves the watcher null.
        switch (OSSystemState.getOSEnum()) {
            case WINDOWS:
                networkStatusWatcher = new NetworkStatusWatcher.Windows();
                break;
            case LINUX_OR_UNIX:
            case MAC:
                networkStatusWatcher = new NetworkStatusWatcher.Linux();
                break;
            default:
                networkStatusWatcher = null;
                break;
        }
        // Without a watcher, no network status events are ever emitted or scheduled.
        if (networkStatusWatcher != null) {
            // Every time the watcher updates, emit an event
            networkStatusWatcher.onUpdate(() -> sendNotification("EMIT_EVENT", new NetworkStatusEvent(
                    networkStatusWatcher.hasInternet(),
                    networkStatusWatcher.getGlobalIP(),
                    networkStatusWatcher.getLocalIP(),
                    networkStatusWatcher.getNetworkType(),
                    networkStatusWatcher.getSubnet(),
                    networkStatusWatcher.getGateway(),
                    networkStatusWatcher.getMACAddress()
            )));
            // Check network status every 30 seconds
            tasks.builder()
                    .withRunnable(networkStatusWatcher)
                    .withTitle("Network status watcher")
                    .withInterval(Duration.of(30, ChronoUnit.SECONDS))
                    .submit();
        }
    }
}
