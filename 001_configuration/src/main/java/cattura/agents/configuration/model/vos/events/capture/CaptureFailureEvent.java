/*
 * Capture-fail event built from either a media package or a capture request, with an optional
 * reason added to its description. The request path stores no package, so getMediaPackageID checks
 * the package first, then the request, and ends at the INVALID ID.
 */
package cattura.agents.configuration.model.vos.events.capture;

import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.MediaPackageEvent;

import com.google.common.base.MoreObjects;

public class CaptureFailureEvent extends MediaPackageEvent {

    private CaptureRequest _captureRequest;

    String _reason;

    public CaptureFailureEvent(MediaPackage mediaPackage) {
        this(mediaPackage, null);
    }

    public CaptureFailureEvent(MediaPackage mediaPackage, String reason) {
        super(EventType.CAPTURE_FAIL, null, mediaPackage);
        this._reason = reason;

        // A null or Option package leaves the description null, since the super call passed null.
        if ((mediaPackage != null) && !(mediaPackage instanceof MediaPackage.Option)) {
            if (this._reason != null) {
                setDescription(mediaPackage.getTitle() + " could not start capture: " + this._reason + "!");
            } else {
                setDescription(mediaPackage.getTitle() + " could not start capture!");
            }
        }
    }

    public CaptureFailureEvent(CaptureRequest captureRequest) {
        this(captureRequest, null);
    }

    public CaptureFailureEvent(CaptureRequest captureRequest, String reason) {
        // The cast selects the MediaPackage overload, which a bare null would leave ambiguous;
        // that path stores no package and sets no description, so both come from the request.
        this((MediaPackage) null, reason);
        this._captureRequest = captureRequest;
        if (this._reason != null) {
            // Example: the title Lecture with the reason no input gives Lecture could not start
            // capture: no input!; a null request throws NullPointerException here.
            setDescription(this._captureRequest.getTitle() + " could not start capture: " + this._reason + "!");
        } else {
            setDescription(this._captureRequest.getTitle() + " could not start capture!");
        }
    }

    public CaptureRequest getCaptureRequest() {
        return this._captureRequest;
    }

    @Override
    public String getMediaPackageID() {
        String invalidMediaPackageId = MediaPackage.Option.INVALID.getID();
        String mediaPackageId = super.getMediaPackageID();
        // Example: when the event is built from a request, super yields the INVALID ID, so the
        // request's ID is used, or the INVALID ID if that is null.
        if (mediaPackageId != null && !mediaPackageId.equals(invalidMediaPackageId)) {
            return mediaPackageId;
        }
        if (this._captureRequest != null) {
            mediaPackageId = this._captureRequest.getMediaPackageID();
        }
        return MoreObjects.firstNonNull(mediaPackageId, invalidMediaPackageId);
    }

    public String getReason() {
        return this._reason;
    }
}
