/*
 * Runs OS maintenance as a queue task. create picks an implementation for the detected OS and
 * returns empty for any OS other than Linux/Unix. The Linux task runs the maintenance shell script
 * as a privileged process and sends its output to the log.
 */
package cattura.agents.configuration.model.vos.tasks;

import cattura.agents.configuration.model.properties.DefaultPaths;
import cattura.agents.configuration.model.utilities.ProcessUtilities;
import cattura.task_queue.vos.Task;
import cattura.utils.io.ProcessHelper;
import cattura.utils.os.OSSystemState;

import java.util.Optional;
import java.util.logging.Logger;

/**
 * Performs maintenance on the OS.
 */
public abstract class OSMaintenanceTask extends Task<Void> {
    public static Optional<OSMaintenanceTask> create() {
        switch (OSSystemState.getOSEnum()) {
            case LINUX_OR_UNIX:
                return Optional.of(new Linux());
            default:
                // only Linux maintenance is implemented
                return Optional.empty();
        }
    }

    public static class Linux extends OSMaintenanceTask {
        private static final Logger LOGGER = Logger.getLogger(Linux.class.getName());
        /**
         * The privileged command is built once per task instance, when the task is constructed.
         */
        private final ProcessHelper COMMAND = ProcessUtilities.createPrivilegedProcess(new ProcessHelper(DefaultPaths.DEFAULT_SHELL_SCRIPT_MAINTENANCE));

        public Linux() {
            super();
        }

        @Override
        public Void call() throws Exception {
            // Standard output and error lines are both logged at info level, so failures in the
            // script show up only as log text unless run throws.
            COMMAND
                    .onInputLine(LOGGER::info)
                    .onErrorLine(LOGGER::info)
                    .run();
            // The result type is Void, so null is the only value to return.
            return null;
        }
    }
}
