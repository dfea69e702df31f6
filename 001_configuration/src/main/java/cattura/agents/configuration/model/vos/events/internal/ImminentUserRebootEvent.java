package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.agents.configuration.model.vos.events.annotations.Synchronous;

/**
 * Event indicating that a user is about to issue a reboot
 *
 *
 */
@Internal
@Synchronous
public class ImminentUserRebootEvent extends Event {

  /**
   * Carries no data. It only lets synchronous listeners react before the reboot.
   */
  public ImminentUserRebootEvent() {
    super(EventType.OTHER_INTERNAL, "User initiated a reboot");
  }
}
