/*
 * Runs background work on three named queues for networking, processing and maintenance tasks, and
 * reports task states as "EMIT_EVENT" notifications. Callers submit through one method per queue,
 * and each settings update recomputes the hours of day each queue may run and the maintenance
 * frequency. The maintenance queue stays idle until its window opens on a due day, every other
 * queue is empty and no capture session is busy. It then sends a postponable imminent-restart
 * event, puts the application in read-only mode and drains its tasks, with the OS maintenance task
 * last. When nothing is left queued it lifts read-only mode and resets its day flags.
 */
package cattura.agents.configuration.model.proxies;

import cattura.agents.configuration.model.proxies.capture.CaptureSessionProxy;
import cattura.agents.configuration.model.utilities.TimeUtilities;
import cattura.agents.configuration.model.vos.events.internal.ImminentRestartEvent;
import cattura.agents.configuration.model.vos.events.internal.SettingsUpdatedEvent;
import cattura.agents.configuration.model.vos.events.task_queue.TaskCanceledEvent;
import cattura.agents.configuration.model.vos.events.task_queue.TaskFinishedEvent;
import cattura.agents.configuration.model.vos.events.task_queue.TaskProgressEvent;
import cattura.agents.configuration.model.vos.events.task_queue.TaskQueuedEvent;
import cattura.agents.configuration.model.vos.events.task_queue.TaskStartedEvent;
import cattura.agents.configuration.model.vos.tasks.OSMaintenanceTask;
import cattura.task_queue.model.Queues;
import cattura.task_queue.model.TimeRestrictedTaskQueue;
import cattura.task_queue.vos.Task;
import cattura.utils.settings.Settings;
import cattura.utils.time.Time;

import com.obmevan.share.processor.Processor;
import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.util.concurrent.ListenableFuture;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class TaskQueueProxy extends Proxy {

    private static final Logger LOGGER = Logger.getLogger(TaskQueueProxy.class.getName());

    /**
     * Maintenance schedule read from the "nightly-reboot-frequency" setting: DAILY is due on any
     * day, WEEKLY only on REBOOT_DAY_OF_WEEK, MONTHLY only on REBOOT_DAY_OF_MONTH, and NEVER keeps
     * the maintenance window from ever opening.
     */
    public static enum Frequency {
        DAILY, WEEKLY, MONTHLY, NEVER;
    }

    public static final String NAME = TaskQueueProxy.class.getSimpleName();

    public static final String NETWORKING_TASKS = "Networking Tasks";
    public static final String PROCESSING_TASKS = "Processing Tasks";
    public static final String MAINTENANCE_TASKS = "Maintenance Tasks";

    /**
     * A single unbounded range, so every time of day lies inside it; used when a queue's delay
     * setting is off or makeTimeRanges receives no bounds.
     */
    private static final RangeSet<LocalTime> ALL_TIMES = ImmutableRangeSet.of(Range.<LocalTime>all());

    private static final DayOfWeek REBOOT_DAY_OF_WEEK = DayOfWeek.SUNDAY;
    private static final int REBOOT_DAY_OF_MONTH = 1;

    /**
     * Fallback window bounds, used only for the maintenance queue when its start or end setting is
     * missing or fails to parse.
     */
    private static final LocalTime DEFAULT_MAINTENANCE_BEGIN = LocalTime.of(0, 0); // 12 a.m.
    private static final LocalTime DEFAULT_MAINTENANCE_END = LocalTime.of(4, 0); // 4 a.m.

    /**
     * How long checkIfCanStartMaintenance blocks after emitting ImminentRestartEvent, giving
     * listeners time to postpone before the event is checked.
     */
    private static final Duration RESTART_POSTPONE_TIMEOUT = Duration.of(30, ChronoUnit.SECONDS);
    /**
     * Pause after an attempt to start maintenance inside the window is refused or postponed, so
     * the checks and the 30-second wait repeat about once an hour at most.
     */
    private static final Duration RESTART_POSTPONE_DURATION = Duration.of(1, ChronoUnit.HOURS);

    /**
     * Holds all three queues by name; the submit methods call get() on the lookup without a check,
     * relying on the constructor having added every name.
     */
    private final Queues _queues = new Queues();

    /**
     * The start and finish listeners turn reported tasks into events; queued, progress and
     * canceled events are sent instead by the submit methods and cancel.
     */
    public TaskQueueProxy() {
        super(NAME);
        _queues.addQueue(NETWORKING_TASKS, new TaskQueueImpl());
        _queues.addQueue(PROCESSING_TASKS, new TaskQueueImpl());
        _queues.addQueue(MAINTENANCE_TASKS, new MaintenanceTaskQueueImpl());        
                
        _queues.onTaskStart(task -> sendNotification("EMIT_EVENT", new TaskStartedEvent(task)));
        _queues.onTaskFinish(task -> sendNotification("EMIT_EVENT", new TaskFinishedEvent(task)));
    }

    @Override
    public void onRegister() {
        // The OS maintenance task is submitted only when OSMaintenanceTask.create() yields one,
        // before requestStartup, and directly rather than through submitMaintenanceTask, so no
        // queued or progress events are sent for it.
        _queues.getQueue(TaskQueueProxy.MAINTENANCE_TASKS).ifPresent(
                queue -> OSMaintenanceTask.create().ifPresent(queue::submit)
        );
        _queues.requestStartup();
    }

    @Processor.Subscribe(type = SettingsUpdatedEvent.class)
    public void onSettingsUpdatedEvent(SettingsUpdatedEvent event) {
        // Time ranges and frequency are applied only here, so they take effect after the first
        // settings update and are recomputed on each later one.
        updateQueueTimeRanges();
    }

    /**
     * Primary entry point for submitting tasks requiring network access.
     *
     * @param <V>  the type of result that will be produced by the task
     * @param task task to execute
     * @return a future that will complete when the task completes.
     */
    public <V> ListenableFuture<V> submitNetworkingTask(Task<V> task) {
        // The progress listener is attached before submission, so it is in place before the queue
        // can start the task; each update becomes a TaskProgressEvent.
        task.onProgressUpdate(progress
                -> sendNotification("EMIT_EVENT", new TaskProgressEvent(task, progress)));
        ListenableFuture<V> result = _queues.getQueue(NETWORKING_TASKS).get().submit(task);
        // The queued event is sent only after submit returns without throwing.
        sendNotification("EMIT_EVENT", new TaskQueuedEvent(task));
        return result;
    }

    /**
     * Primary entry point for submitting tasks requiring compute/disk access but not network access.
     *
     * @param <V>  the type of result that will be produced by the task
     * @param task task to execute
     * @return a future that will complete when the task completes.
     */
    public <V> ListenableFuture<V> submitProcessingTask(Task<V> task) {
        task.onProgressUpdate(progress
                -> sendNotification("EMIT_EVENT", new TaskProgressEvent(task, progress)));
        ListenableFuture<V> result = _queues.getQueue(PROCESSING_TASKS).get().submit(task);
        sendNotification("EMIT_EVENT", new TaskQueuedEvent(task));
        return result;
    }
    
    /**
     * Same flow as the other submit methods, for tasks the maintenance queue holds until a
     * maintenance run is under way.
     */
    public <V> ListenableFuture<V> submitMaintenanceTask(Task<V> task) {
        task.onProgressUpdate(progress
                -> sendNotification("EMIT_EVENT", new TaskProgressEvent(task, progress)));
        ListenableFuture<V> result = _queues.getQueue(MAINTENANCE_TASKS).get().submit(task);
        sendNotification("EMIT_EVENT", new TaskQueuedEvent(task));
        return result;
    }

    /**
     * @return a list of pending tasks
     */
    public List<Task> getQueuedTasks() {
        // The OS maintenance task is left out of this list, so callers never see it as pending;
        // running tasks are returned unfiltered.
        return _queues.getQueuedTasks().stream()
                .filter(task -> !(task instanceof OSMaintenanceTask))
                .collect(Collectors.toList());
    }

    /**
     * @return a list of running tasks
     */
    public List<Task> getRunningTasks() {
        return _queues.getRunningTasks();
    }

    /**
     * @param id the id of the task to search for.
     * @return a task with the given id iff one currently exists
     */
    public Optional<Task> getTaskById(String id) {
        return _queues.getTaskById(id);
    }

    /**
     * Attempt to cancel a task.
     *
     * @param task task to cancel
     * @return true if the task was successfully canceled, false otherwise
     */
    public boolean cancel(Task task) {
        // A TaskCanceledEvent is sent only when the queues report a successful cancel; a failed
        // attempt emits nothing.
        boolean canceled = _queues.cancel(task);
        if (canceled) {
            sendNotification("EMIT_EVENT", new TaskCanceledEvent(task));
        }
        return canceled;
    }

    /**
     * Starts a maintenance run at once, skipping the window, frequency, idle-queue and capture
     * checks and the postponement event; the queue's next cycle then drains its tasks.
     */
    public void runMaintenanceQueue() {
        _queues.getQueue(MAINTENANCE_TASKS)
                .map(MaintenanceTaskQueueImpl.class::cast)
                .ifPresent(MaintenanceTaskQueueImpl::forceRun);
    }

    /**
     * Reads user and system settings on each call and skips any queue that is not of the expected
     * type. For each queue the delay flag chooses between ALL_TIMES and a window built from the
     * start and end settings.
     */
    private void updateQueueTimeRanges() {
        SettingsProxy settingsProxy = (SettingsProxy) this.getFacade().retrieveProxy("SettingsProxy");

        Settings userSettings = settingsProxy.getUserSettings();
        Settings systemSettings = settingsProxy.getSystemSettings();

        _queues.getQueue(PROCESSING_TASKS)
                .filter(TimeRestrictedTaskQueue.class::isInstance)
                .map(TimeRestrictedTaskQueue.class::cast)
                .ifPresent(queue -> {
                    // Delay defaults to off, so an unset flag lets processing tasks run at any
                    // hour; an unset or unparseable bound becomes null, which makeTimeRanges
                    // treats as unbounded on that side.
                    RangeSet<LocalTime> ranges = userSettings.getBoolean("processing-task-queue-delay")
                            .orElse(false) == false
                            ? ALL_TIMES
                            : makeTimeRanges(
                            userSettings.getString("processing-task-queue-hour-range-start")
                                    .flatMap(TimeUtilities::tryParseTime).orElse(null),
                            userSettings.getString("processing-task-queue-hour-range-end")
                                    .flatMap(TimeUtilities::tryParseTime).orElse(null)
                    );
                    queue.setTimeRanges(ranges);
                    LOGGER.log(Level.INFO, "Processing tasks configured to run during time ranges {0}", ranges);
                });

        // Networking follows the same rules with its own setting keys.
        _queues.getQueue(NETWORKING_TASKS)
                .filter(TimeRestrictedTaskQueue.class::isInstance)
                .map(TimeRestrictedTaskQueue.class::cast)
                .ifPresent(queue -> {
                    RangeSet<LocalTime> ranges = userSettings.getBoolean("networking-task-queue-delay")
                            .orElse(false) == false
                            ? ALL_TIMES
                            : makeTimeRanges(
                            userSettings.getString("networking-task-queue-hour-range-start")
                                    .flatMap(TimeUtilities::tryParseTime).orElse(null),
                            userSettings.getString("networking-task-queue-hour-range-end")
                                    .flatMap(TimeUtilities::tryParseTime).orElse(null)
                    );
                    queue.setTimeRanges(ranges);
                    LOGGER.log(Level.INFO, "Networking tasks configured to run during time ranges {0}", ranges);
                });

        _queues.getQueue(NETWORKING_TASKS)
                .filter(TimeRestrictedTaskQueue.class::isInstance)
                .map(TimeRestrictedTaskQueue.class::cast)
                .ifPresent(queue -> {
                    RangeSet<LocalTime> ranges = userSettings.getBoolean("networking-task-queue-delay")
                            .orElse(false) == false
                            ? ALL_TIMES
                            : makeTimeRanges(
                            userSettings.getString("networking-task-queue-hour-range-start")
                                    .flatMap(TimeUtilities::tryParseTime).orElse(null),
                            userSettings.getString("networking-task-queue-hour-range-end")
                                    .flatMap(TimeUtilities::tryParseTime).orElse(null)
                    );
                    queue.setTimeRanges(ranges);
                    LOGGER.log(Level.INFO, "Networking tasks configured to run during time ranges {0}", ranges);
                });

        _queues.getQueue(MAINTENANCE_TASKS)
                .filter(MaintenanceTaskQueueImpl.class::isInstance)
                .map(MaintenanceTaskQueueImpl.class::cast)
                .ifPresent(queue -> {
                    // Unlike the other queues, the maintenance delay defaults to on and missing
                    // bounds fall back to the defaults, so with no settings the window runs from
                    // midnight to 4 a.m.
                    RangeSet<LocalTime> ranges = userSettings.getBoolean("maintenance-task-queue-delay")
                            .orElse(true) == false
                            ? ALL_TIMES
                            : makeTimeRanges(
                            userSettings.getString("maintenance-task-queue-hour-range-start")
                                    .flatMap(TimeUtilities::tryParseTime).orElse(DEFAULT_MAINTENANCE_BEGIN),
                            userSettings.getString("maintenance-task-queue-hour-range-end")
                                    .flatMap(TimeUtilities::tryParseTime).orElse(DEFAULT_MAINTENANCE_END)
                    );
                    // A system setting takes precedence over the user one; with neither, the
                    // schedule is WEEKLY.
                    Frequency frequency = systemSettings.getAs("nightly-reboot-frequency", Frequency.class)
                            .orElseGet(
                                    () -> userSettings.getAs("nightly-reboot-frequency", Frequency.class).orElse(Frequency.WEEKLY)
                            );
                    queue.setTimeRanges(ranges);
                    queue.setFrequency(frequency);
                    LOGGER.log(Level.INFO, "Maintenance tasks configured to run during time ranges {0} at {1} frequency", new Object[]{ranges, frequency});
                });

    }

    /**
     * Turns optional start and end times into the set of times of day a queue may run; a null
     * bound means no limit on that side.
     */
    private static RangeSet<LocalTime> makeTimeRanges(LocalTime fromTime, LocalTime toTime) {
        if (fromTime != null && toTime != null) {
            // Equal bounds give an empty set, so no time of day matches.
            if (toTime.equals(fromTime)) {
                return ImmutableRangeSet.of();
            } else if (toTime.isBefore(fromTime)) {
                return ImmutableRangeSet.<LocalTime>builder()
                        .add(Range.atLeast(fromTime))
                        .add(Range.atMost(toTime))
                        .build();
            } else {
                // Endpoints are excluded here: the default 00:00 to 04:00 window yields (00:00,
                // 04:00), so exactly midnight falls outside.
                return ImmutableRangeSet.of(Range.open(fromTime, toTime));
            }
        } else if (fromTime != null) {
            return ImmutableRangeSet.of(Range.atLeast(fromTime));
        } else if (toTime != null) {
            return ImmutableRangeSet.of(Range.atMost(toTime));
        }
        return ALL_TIMES;
    }

    /**
     * Time-restricted queue that pauses 500 ms after each cycle, so successive cycles are spaced
     * at least that far apart.
     */
    private class TaskQueueImpl extends TimeRestrictedTaskQueue {

        public TaskQueueImpl() {
        }

        @Override
        public void onCycle() {
            super.onCycle();
            Time.safeSleep(Duration.of(500, ChronoUnit.MILLIS).toMillis());
        }

    }

    /**
     * Queue that runs its tasks only during a maintenance run; its cycle decides when a run
     * starts, keeps the application read-only for its length and ends it once nothing is queued.
     */
    private class MaintenanceTaskQueueImpl extends TaskQueueImpl {

        private static final String MAINTENANCE_STRING = "CaptureCast is currently in maintenance mode.";

        /**
         * Frequency in effect until setFrequency is called from a settings update.
         */
        private Frequency _frequency = Frequency.WEEKLY;
        /**
         * Latched true once the window opens on a due day and cleared only when a run completes.
         * With WEEKLY and a 22:00 to 02:00 window, a run refused on Sunday at 23:00 is still
         * attempted on Monday at 01:00.
         */
        private boolean _isTodayMaintenanceDay = false;

        /**
         * True for the length of a maintenance run; changed only through setRunningMaintenance,
         * which toggles read-only mode on each transition.
         */
        private boolean _isRunningMaintenance = false;
        /**
         * Set once the queue has been seen outside its window, so a run starts only on a fresh
         * entry into the window; if the process starts inside the window, no run happens until the
         * next one.
         */
        private boolean _hasEnteredMaintenanceWindow = false;

        private MaintenanceTaskQueueImpl() {
        }

        @Override
        public void onCycle() {
            try {
                final boolean wasRunningMaintenance = _isRunningMaintenance;

                // Outside a run, each cycle first tests the window and, if it is open, tries to
                // start a run; a refused attempt falls through to the one-hour pause below.
                if (!_isRunningMaintenance) {
                    if (!checkIfWithinMaintenanceTime()) {
                        return;
                    }

                    // Starting a run may block for RESTART_POSTPONE_TIMEOUT inside
                    // checkIfCanStartMaintenance.
                    setRunningMaintenance(checkIfCanStartMaintenance());
                }

                if (_isRunningMaintenance) {
                    // This includes TaskQueueImpl's 500 ms pause, so together with the finally
                    // below each cycle during a run waits about one second.
                    super.onCycle();
                    // Once nothing remains queued the run is over: read-only mode is lifted and
                    // the day and window flags are cleared, so the next run needs a fresh entry
                    // into the window on a due day.
                    if (getQueuedTasks().isEmpty()) {
                        ApplicationStatusProxy statusProxy
                                = (ApplicationStatusProxy) TaskQueueProxy.this.getFacade()
                                .retrieveProxy(ApplicationStatusProxy.NAME);
                        statusProxy.setReadonlyMode(false, null);

                        setRunningMaintenance(false);
                        _isTodayMaintenanceDay = false;
                        _hasEnteredMaintenanceWindow = false;
                    }
                } else {
                    // Wait a bit of time before trying again.
                    Time.safeSleep(RESTART_POSTPONE_DURATION.toMillis());
                }

            } finally {
                // Runs on every exit path, including the early return outside the window, so idle
                // cycles are also spaced 500 ms apart.
                Time.safeSleep(Duration.of(500, ChronoUnit.MILLIS).toMillis());
            }
        }

        /**
         * Flips the run flag directly; because isWithinTimeRange then reports true, queued tasks
         * run regardless of the hour.
         */
        public void forceRun() {
            setRunningMaintenance(true);
        }

        @Override
        protected boolean isWithinTimeRange() {
            // During a run, tasks may execute outside the configured hours;
            // checkIfWithinMaintenanceTime calls this only while no run is active, so there it
            // reduces to the configured range.
            return _isRunningMaintenance || super.isWithinTimeRange();
        }

        @Override
        protected boolean canRun(Task task) {
            // The OS maintenance task is held back while other tasks are queued, so the remaining
            // maintenance tasks run before it; with it and two others queued, the count is 3 and
            // it waits.
            if (task instanceof OSMaintenanceTask) {
                if (getQueuedTasks().size() > 1) {
                    // Run the OS maintenance task only once it is the last queued task.
                    return false;
                }
            }

            return super.canRun(task);
        }

        /**
         * Reports read-only changes only when the flag actually changes: entering a run shows
         * MAINTENANCE_STRING, leaving clears the message, and setting the same value again leaves
         * the status alone.
         */
        private void setRunningMaintenance(boolean isRunningMaintenance) {
            ApplicationStatusProxy statusProxy
                    = (ApplicationStatusProxy) TaskQueueProxy.this.getFacade()
                    .retrieveProxy(ApplicationStatusProxy.NAME);

            if (_isRunningMaintenance == false && isRunningMaintenance == true) {
                statusProxy.setReadonlyMode(true, MAINTENANCE_STRING);
            } else if (_isRunningMaintenance == true && isRunningMaintenance == false) {
                statusProxy.setReadonlyMode(false, null);
            }

            _isRunningMaintenance = isRunningMaintenance;
        }

        /**
         * Answers whether a run may be attempted now: never under NEVER, not outside the
         * configured hours, not before the window has been freshly entered, and only on a due day.
         */
        private boolean checkIfWithinMaintenanceTime() {
            if (_frequency == Frequency.NEVER) {
                return false;
            }

            // Any cycle spent outside the hours arms the window flag for the next time they begin.
            if (!isWithinTimeRange()) {
                // We're not in the window yet
                _hasEnteredMaintenanceWindow = true;
                return false;
            }

            if (!_hasEnteredMaintenanceWindow) {
                return false;
            }

            _isTodayMaintenanceDay = _isTodayMaintenanceDay || canRunMaintenanceToday();
            return _isTodayMaintenanceDay;
        }

        /**
         * Uses the local clock at call time: WEEKLY is due only on a Sunday, MONTHLY only on the
         * 1st, and DAILY on any day.
         */
        private boolean canRunMaintenanceToday() {
            final LocalDateTime now = LocalDateTime.now();
            return (_frequency == Frequency.DAILY) || (_frequency == Frequency.WEEKLY && now.getDayOfWeek() == REBOOT_DAY_OF_WEEK) || (_frequency == Frequency.MONTHLY && now.getDayOfMonth() == REBOOT_DAY_OF_MONTH);
        }

        private boolean checkIfCanStartMaintenance() {
            // Counts every task in every queue against those queued here; one networking task
            // running and two tasks queued here gives 1 + 2 - 2 = 1, so maintenance waits.
            final int totalQueueItems
                    = _queues.getRunningTasks().size() + _queues.getQueuedTasks().size();
            final int ourQueueItems
                    = MaintenanceTaskQueueImpl.this.getQueuedTasks().size();
            // This queue starts no tasks outside a run, so the difference is every running task
            // plus all queued tasks minus those queued here.
            if (totalQueueItems - ourQueueItems > 0) {
                // Other queues are still ongoing, please wait.
                LOGGER.log(Level.INFO, "Cannot enter maintenance mode because there are pending or running queue tasks.");
                return false;
            }

            // A busy media processing module also blocks the start.
            CaptureSessionProxy _captureSessionProxy
                    = (CaptureSessionProxy) TaskQueueProxy.this.getFacade()
                    .retrieveProxy(CaptureSessionProxy.NAME);
            if (_captureSessionProxy.isBusy()) {
                LOGGER.info("Cannot enter maintenance mode because the media processing module is busy.");
                return false;
            }

            LOGGER.info("Attempting to enter maintenance mode.");

            // Listeners receive the event through "EMIT_EVENT" and can mark it postponed during
            // the following wait; the thread running this cycle blocks for the full 30 seconds
            // either way.
            ImminentRestartEvent event = new ImminentRestartEvent();
            TaskQueueProxy.this.sendNotification("EMIT_EVENT", event);

            Time.sleep(RESTART_POSTPONE_TIMEOUT.toMillis());

            if (event.isPostponed()) {
                LOGGER.info("Maintenance mode was postponed");
                return false;
            }

            // Even without postponement, an ongoing capture refuses the start, and the caller then
            // pauses an hour before retrying.
            return !_captureSessionProxy.isCapturing();
        }

        /**
         * Called on each settings update; it takes effect at the next window check, and a run
         * already under way is not interrupted.
         */
        public void setFrequency(Frequency _frequency) {
            this._frequency = _frequency;
        }

    }

}
