/*
 * Capture-stop event for a finished package, described like "Lecture finished capturing"; a null
 * package throws NullPointerException before super runs.
 */
package cattura.agents.configuration.model.vos.events.capture;

import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.MediaPackageEvent;

public class CaptureDoneEvent extends MediaPackageEvent {

    public CaptureDoneEvent(MediaPackage mediaPackage) {
        super(EventType.CAPTURE_STOP, mediaPackage.getTitle() + " finished capturing", mediaPackage);
    }
}
