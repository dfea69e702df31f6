/*
 * Reports a deleted media package as an internal event that the user interface also receives,
 * carrying the package itself.
 */
package cattura.agents.configuration.model.vos.events.media_package;

import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.MediaPackageEvent;
import cattura.agents.configuration.model.vos.events.annotations.Internal;

@Internal(userInterfaceEvent = true)
public class MediaPackageDeletedEvent extends MediaPackageEvent {

    public MediaPackageDeletedEvent(MediaPackage mediaPackage) {
        // The package must not be null, because its title builds the description: a package titled
        // "Lecture" gives "Lecture was deleted".
        super(EventType.OTHER_INTERNAL, mediaPackage.getTitle() + " was deleted", mediaPackage);
    }
}
