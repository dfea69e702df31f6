package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;

import java.util.LinkedHashMap;
import java.util.Map;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.observer.Notification;

/**
 * A PureMVC notification from the managed capture module
 *
 */
@Internal
public class CaptureModuleMessageEvent extends Event {

  /**
   * Holds the notification once it is built or rebuilt. When it is null, getNotification rebuilds
   * it from the "notification" entry in the event data.
   */
  private INotification _notification;

    /** The direction a {@link CaptureModuleMessageEvent} was sent */
    public enum Direction { IN, OUT };

    /**
     * Starts as OUT. The constructor's direction argument only picks the description text, so this
     * field and the "direction" data entry change only through setDirection.
     */
    private Direction _direction = Direction.OUT;

    public CaptureModuleMessageEvent() {
      this(new Notification(null, null), null);
    }

    /**
     * @param notification The {@link INotification} received from the module
     */
    public CaptureModuleMessageEvent(INotification notification, Direction direction) {
      // The notification must be non-null here, because its name goes into the description before
      // setNotification runs.
      super(EventType.CAPTURE_MODULE_MESSAGE, ((direction == Direction.IN) ? "Sent " : "Recieved ")
              + notification.getName());
      this.setNotification(notification);
    }

    /**
     * @param notification The {@link INotification} to set
     */
    public void setNotification(INotification notification) {
      this._notification = notification;

      // Prepare data
      final Map<String, Object> data = new LinkedHashMap<String, Object>(this.getData());
      // Stores the name and body as a plain nested map so the data can be serialized without the
      // INotification type.
      final Map<String, Object> noteData = new LinkedHashMap<String, Object>();
      noteData.put("name", notification.getName());
      noteData.put("body", notification.getBody());

      data.put("notification", noteData);

      this.setData(data);
    }

    /**
     * @param direction The {@link Direction} the message was {@link Direction#IN} or {@link Direction#OUT}
     */
    public void setDirection(Direction direction) {
        this._direction = direction;

        // Prepare data
        final Map<String, Object> data = new LinkedHashMap<String, Object>(this.getData());
        data.put("direction", direction.name());

        this.setData(data);
    }

    /**
     * @return The {@link INotification} in this event
     */
    public INotification getNotification() {
        if (this._notification == null) {
            // Operation was deserialized
            // Get notification from data
            final Map<String, Object> noteData = (Map<String, Object>) this.getData().get("notification");
            final String name = noteData.get("name").toString();
            final Object body = noteData.get("body");

            this._notification = new Notification(name, body);
        }
        return this._notification;
    }

    /**
     * @return The {@link Direction} the message was {@link Direction#IN} or {@link Direction#OUT}
     */
    public Direction getDirection() {
        if (this._direction == null) {
            // Operation was deserialized
            // Get direction from data
            this._direction = Direction.valueOf(this.getData().get("direction").toString());
        }
        return this._direction;
    }
}
