/*
 * Reports a failed redetection as a user-interface event, keeping the causing exception both as a
 * field and, converted to a map under "crash", in the event data.
 */
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.utils.exception.ExceptionUtils;

import java.util.LinkedHashMap;
import java.util.Map;

@Internal(userInterfaceEvent = true)
public class DetectionFailureEvent extends Event {

    private Exception _cause;

    /**
     * Leaves the cause null and sets no crash data.
     */
    public DetectionFailureEvent() {}
    
    public DetectionFailureEvent(Exception cause) {
        super(EventType.OTHER_INTERNAL, "Redetection failed!");
        _cause = cause;
        // setCause runs only for a non-null cause, so a null cause leaves the event data as the
        // parent constructor left it.
        if (_cause != null) {  // Only update if not null
          this.setCause(cause);
        }
    }

    /**
     * @param cause The cause of the crash
     */
    public void setCause(Exception cause) {
        this._cause = cause;

        // Prepare data
        final Map<String, Object> data = new LinkedHashMap<String, Object>();
        if (cause != null) {
            data.put("crash", ExceptionUtils.convertToMap(cause));
        }

        this.setData(data);
    }

    /**
     * @return The cause of the crash
     */
    public Exception getCause() {
        return this._cause;
    }


}
