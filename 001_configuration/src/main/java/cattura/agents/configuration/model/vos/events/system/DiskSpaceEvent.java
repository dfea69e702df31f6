/*
 * Event of type HARD_DISK_SPACE whose description is a fixed low-disk-space message returned by
 * getDescription.
 */
package cattura.agents.configuration.model.vos.events.system;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;

public class DiskSpaceEvent extends Event {
  private EventType _type;

  private String _description;

  public DiskSpaceEvent() {
    // The base gets no description; the overriding getter supplies the text instead.
    super(EventType.HARD_DISK_SPACE, null);
  }

  @Override
  public String getDescription() {
    return "Your capture unit is running very low on hard disk space.";
  }
}
