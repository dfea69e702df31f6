/*
 * Base for queue tasks bound to a single media package, which is fixed at construction and read
 * back by subclasses through getMediaPackage.
 */
package cattura.agents.configuration.model.vos.tasks;

import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.task_queue.vos.Task;

/**
 * Associates this task with a specific media package.
 */
public abstract class MediaPackageTask<TYPE> extends Task<TYPE> {
    private final MediaPackage _mediaPackage;

    protected MediaPackageTask(MediaPackage mediaPackage) {
        super();
        _mediaPackage = mediaPackage;
    }

    public MediaPackage getMediaPackage() {
        return _mediaPackage;
    }
}
