/*
 * Wraps an IncidentReport as an EXCEPTION event: the constructor picks a description from the
 * report, getData builds a map view of the report, and equals, hashCode and toString depend on the
 * report alone.
 */
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.IncidentReport;
import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.utils.exception.ExceptionUtils;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

/**
 * An incident that occurred during the normal course of the Agent's operations
 *
 *
 */
public class IncidentEvent extends Event {
    
    private final IncidentReport _incident;
            
    public IncidentEvent(IncidentReport incident) {
        // Description is the report's message if non-null, else the exception's localized message,
        // else "No message"; e.g. a null message with an exception whose localized message is
        // "disk full" gives "disk full". A null incident throws here.
        super(EventType.EXCEPTION, MoreObjects.firstNonNull(
                incident.getMessage(), 
                incident.getException() != null &&
                    incident.getException().getLocalizedMessage() != null ?
                incident.getException().getLocalizedMessage() : "No message"
        ));
        
        this._incident = incident;
    }
    
    @Override
    public Map<String, Object> getData() {
        // Rebuilt on every call from the report, so it reflects later changes to it; "exception"
        // is null when the report has none, and the returned map is read-only.
        final Map<String, Object> data = Maps.newLinkedHashMap();
        data.put("message", this._incident.getMessage());
        data.put("exception", this._incident.getException() != null ? 
                    ExceptionUtils.convertToMap(this._incident.getException()) : null);
        data.put("metadata", this._incident.getMetadata());
        data.put("internal", this._incident.isInternal());
        
        return Collections.unmodifiableMap(data);
    }

    public IncidentReport getIncident() {
        return this._incident;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof IncidentEvent)) {
            return false;
        }
        final IncidentEvent other = (IncidentEvent) o;
        // canEqual lets a subclass that overrides it refuse equality with plain IncidentEvents, so
        // equals stays symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        final Object thisIncident = this.getIncident();
        final Object otherIncident = other.getIncident();
        if (thisIncident == null ? otherIncident != null : !thisIncident.equals(otherIncident)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof IncidentEvent;
    }

    @Override
    public int hashCode() {
        // With a null incident the hash is 1 * 59 + 43 = 102; otherwise it is 59 plus the report's
        // own hash.
        final int PRIME = 59;
        int result = 1;
        final Object incident = this.getIncident();
        result = result * PRIME + (incident == null ? 43 : incident.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "IncidentEvent(_incident=" + this.getIncident() + ")";
    }
    
}
