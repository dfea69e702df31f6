package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;

import com.google.common.collect.ImmutableMap;

/**
 * Event reporting the progress of a device redetection.
 *
 *
 */
@Internal(userInterfaceEvent = true)
public class DetectionProgressEvent extends Event {

  /**
   * This is a fraction, not a percentage. For example, 0.25 becomes "Redetection is 25.0%
   * complete".
   */
  private double _progress;

  /** Create an empty instance */
  public DetectionProgressEvent() {}
  
  /**
   * Default constructor
   * @param progress The completed fraction of the redetection
   */
  public DetectionProgressEvent(double progress) {
    super(EventType.OTHER_INTERNAL, "Redetection is " + progress * 100 + "% complete");
    this._progress = progress;
    // The data holds the same fraction under "progress". The no-argument constructor sets no data.
    this.setData(ImmutableMap.<String, Object>builder()
            .put("progress", this._progress)
            .build());
  }

  /**
   * @return The completed fraction of the redetection
   */
  public double getProgress() {
    return _progress;
  }
}
