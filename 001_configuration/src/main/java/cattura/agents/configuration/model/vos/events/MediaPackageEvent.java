/*
 * Base class for events tied to one media package; it exposes the package's ID and falls back to
 * the INVALID option's ID.
 */
package cattura.agents.configuration.model.vos.events;

import cattura.agents.configuration.model.vos.capture.MediaPackage;

import com.google.common.base.MoreObjects;

public abstract class MediaPackageEvent extends Event {
    private MediaPackage _mediaPackage;

    protected MediaPackageEvent(EventType type, String description, MediaPackage mediaPackage) {
        super(type, description);
        // Null and MediaPackage.Option values are not stored, so getMediaPackageID reports the
        // INVALID ID for them.
        if (mediaPackage != null && !(mediaPackage instanceof MediaPackage.Option)) {
            setMediaPackage(mediaPackage);
        }
    }

    public String getMediaPackageID() {
        return MoreObjects.firstNonNull(_mediaPackage, MediaPackage.Option.INVALID).getID();
    }

    private void setMediaPackage(MediaPackage mediaPackage) {
        this._mediaPackage = MoreObjects.firstNonNull(mediaPackage, MediaPackage.Option.INVALID);
    }
}
