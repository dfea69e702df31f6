/*
 * Announces that device detection is starting and lets any listener cancel it by calling veto;
 * isVetoed reports whether one did.
 */
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.agents.configuration.model.vos.events.annotations.Synchronous;

@Internal
@Synchronous
public class DetectionBeginEvent extends Event {

    private boolean _isVetoed;

    public DetectionBeginEvent() {
        super(EventType.OTHER_INTERNAL, "Starting detection process");
    }

    /** Veto the detection process */
    public void veto() {
        // The flag is only ever set, never reset, so one veto is final.
        _isVetoed = true;
    }

    /** Whether the detection process was vetoed */
    public boolean isVetoed() {
        return _isVetoed;
    }

}
