/*
 * Holds one reported problem, and Lombok generates accessors for every field. A message alone
 * gives WARNING level, while any constructor given an exception gives SEVERE. Metadata starts as
 * the empty immutable map, and the timestamp is taken at construction.
 */
package cattura.agents.configuration.model.vos;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;

import lombok.Data;

@Data
public class IncidentReport {
  
  private Throwable _exception;
  private String _message;
  private Map<String, Object> _metadata = Collections.EMPTY_MAP;
  private Level _level;
  private boolean _internal;
  private long _timestamp = System.currentTimeMillis();
  
  public IncidentReport(String message) {
    _message = message;
    _level = Level.WARNING;
  }
  
  public IncidentReport(Throwable exception) {
    _exception = exception;
    _level = Level.SEVERE;
  }
  
  public IncidentReport(String message, Throwable exception) {
    _message = message;
    _exception = exception;
    _level = Level.SEVERE;
  }
  
}
