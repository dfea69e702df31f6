package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.agents.configuration.model.vos.events.annotations.Synchronous;

/**
 * Event indicating that a user is about to issue a restart
 *
 *
 */
@Internal
@Synchronous
public class ImminentUserRestartEvent extends Event {

  /**
   * Carries no data. It only lets synchronous listeners react before the restart.
   */
  public ImminentUserRestartEvent() {
    super(EventType.OTHER_INTERNAL, "User initiated a restart");
  }
}
