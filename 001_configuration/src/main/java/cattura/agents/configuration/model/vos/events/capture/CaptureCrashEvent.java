/*
 * Capture failure raised when the media processing module crashes; it keeps the crashed session
 * alongside the capture request.
 */
package cattura.agents.configuration.model.vos.events.capture;

import cattura.agents.configuration.model.vos.capture.CaptureRequest;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

public class CaptureCrashEvent extends CaptureFailureEvent {

    private MediaProcessingModule.Session _session;

    public CaptureCrashEvent(CaptureRequest captureRequest, MediaProcessingModule.Session session) {
        super(captureRequest, "Media Processing Module crashed");
        // Replaces the description built by the super constructor; for example, the title Lecture
        // gives Recording session "Lecture" crashed.
        setDescription("Recording session \"" + captureRequest.getTitle() + "\" crashed.");
        this._session = session;
    }

    @Override
    public Map<String, Object> getData() {
        // remove session from the data map
        Map<String, Object> data = Maps.newLinkedHashMap(super.getData());
        // getSession makes session a bean property that the reflective map picks up, so it is
        // removed from a copy, because the map from super is read-only.
        data.remove("session");
        return Collections.unmodifiableMap(data);
    }

    public MediaProcessingModule.Session getSession() {
        return _session;
    }
}
