package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.agents.configuration.model.vos.events.annotations.Synchronous;

import com.google.common.base.MoreObjects;

/**
 * Event indicating that a capture is about to start.
 *
 *
 */
@Internal
@Synchronous
public class CaptureStartingEvent extends Event {

  private CaptureRequest _captureRequest;
  private boolean _wasVetoed;
  private String _reason;

  /**
   * Default constructor creating an invalid event
   */
  public CaptureStartingEvent() {
    this(CaptureRequest.Option.INVALID);
  }

  /**
   * Create an instance from the {@link CaptureRequest} trying to be captured
   *
   * @param request The {@link CaptureRequest} about to be captured
   */
  public CaptureStartingEvent(CaptureRequest request) {
    // The description starts as null and is only filled in for a real request.
    super(EventType.OTHER_INTERNAL, null);

    // A null request or any Option value, INVALID included, returns here. The captured request
    // then stays null and the event has no description.
    if (request == null || request instanceof CaptureRequest.Option) {
      return; // Nothing more to do
    }

    this._captureRequest = MoreObjects.firstNonNull(request, CaptureRequest.Option.INVALID);
    this.setDescription(request.getTitle() + " is about to start capture");
  }

    /**
     * Vetoes the capture without a reason
     */
    public void veto() {
        this.veto(null);
    }

  /**
   * Vetoes the capture
   *
   * @param reason An optional reason for the veto
   */
  public void veto(String reason) {
    // The veto cannot be undone. Only the first non-null reason is kept, so calling veto() with no
    // reason does not stop a later caller from supplying one.
    _wasVetoed = true;
    if (_reason == null) {  // Only update if not already set
      _reason = reason;
    }
  }

  /**
   * @return True if the capture was vetoed by a {@link Listener}
   */
  public boolean isVetoed() {
    return _wasVetoed;
  }

  /**
   * @return The capture request
   */
  public CaptureRequest getCaptureRequest() {
    return this._captureRequest;
  }

  /**
   * @return The reason for why the capture was vetoed (if known)
   */
  public String getReason() {
    return _reason;
  }

}
