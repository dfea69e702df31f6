/*
 * The event carries a deleted template graph, with a description built from the template's title.
 */
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.capture.TemplateGraph;
import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;

@Internal(userInterfaceEvent = true)
public class TemplateDeletedEvent extends Event {

  private TemplateGraph _template;

  public TemplateDeletedEvent(TemplateGraph template) {
    // The template must be non-null, because its title forms the description.
    super(EventType.OTHER_INTERNAL, template.getTitle() + " was deleted");
    // The template is stored as passed, with no copy. The field is never reassigned after
    // construction.
    this._template = template;
  }

  public TemplateGraph getTemplate() {
    return _template;
  }
}
