/*
 * Asks whether a lecture template may be deleted, as an event marked Synchronous: listeners may
 * call veto, and isVetoed and getReason then report the outcome along with the template in
 * question.
 */
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.capture.TemplateGraph;
import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.SynchronousEvent;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.agents.configuration.model.vos.events.annotations.Synchronous;

/**
 * An event indicating that a user would like to delete a lecture template.
 *
 */
@Internal
@Synchronous
public class DeleteLectureTemplateRequestEvent extends Event implements SynchronousEvent {

  /**
   * Once set it stays true; nothing here clears it, so a single veto decides the outcome.
   */
  private boolean                    _wasVetoed;
  private String                     _reason;
  private TemplateGraph              _template;

  public DeleteLectureTemplateRequestEvent(TemplateGraph template) {
    super(EventType.OTHER_INTERNAL, "Requesting to delete a template");
    this._template = template;

  }

  public void veto() {
    this.veto(null);
  }

  /**
   * Only the first non-null reason is kept: veto("a") then veto("b") leaves "a", while veto() then
   * veto("b") leaves "b", because veto() stores nothing.
   */
  public void veto(String reason) {
    this._wasVetoed = true;
    if (_reason == null) { // Only update if not already set
      this._reason = reason;
    }
  }

  public boolean isVetoed() {
    return _wasVetoed;
  }

  public String getReason() {
    return _reason;
  }

  public TemplateGraph getTemplate() {
      return _template;
  }

}
