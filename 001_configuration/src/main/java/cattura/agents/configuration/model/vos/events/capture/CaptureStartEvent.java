/*
 * Capture-start event whose description names the request title when a request is given, and
 * otherwise the package title.
 */
package cattura.agents.configuration.model.vos.events.capture;

import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.MediaPackageEvent;

public class CaptureStartEvent extends MediaPackageEvent {

    public CaptureStartEvent(MediaPackage mediaPackage) {
        this(null, mediaPackage);
    }

    public CaptureStartEvent(CaptureRequest request, MediaPackage mediaPackage) {
        super(EventType.CAPTURE_START, null, mediaPackage);
        // An Option package is not stored by super, but its title can still set the description;
        // if both arguments are null, the description stays null.
        if (request != null) {
            super.setDescription(request.getTitle() + " has started capturing");
        } else if (mediaPackage != null) {
            super.setDescription(mediaPackage.getTitle() + " has started capturing");
        }
    }
}
