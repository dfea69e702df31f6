package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.agents.configuration.model.vos.events.annotations.Synchronous;

/**
 * Event indicating that a restart has been requested
 *
 *
 */
@Internal
@Synchronous
public class ImminentRestartEvent extends Event {

  /**
   * Set by any listener during synchronous dispatch and never cleared.
   */
  private boolean _wasPostponed;

  public ImminentRestartEvent() {
    super(EventType.OTHER_INTERNAL, "System is preparing to restart");
  }

  /**
   * Postpone the restart
   */
  public void postpone() {
    _wasPostponed = true;
  }

  /**
   * @return True if the restart was postponed
   */
  public boolean isPostponed() {
    return _wasPostponed;
  }
}
