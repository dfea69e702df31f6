/*
 * Answers classification questions about one event: whether it is internal, whether it is an
 * internal user-interface event, and whether it matches a type name. The reflective lookup of the
 * Internal annotation runs at most once per helper and is shared by both internal checks.
 */
package cattura.agents.configuration.model.utilities;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.utils.reflection.ReflectWrapper;

import com.google.common.base.Suppliers;

import java.util.Optional;
import java.util.function.Supplier;

public class EventHelper {

  private final Event _event;
  private final Supplier<Optional<Internal>> _internalAnnotation;

  public EventHelper(Event event) {
    _event = event;
    // memoize defers the reflective search until it is first needed and caches its result,
    // including an empty Optional.
    _internalAnnotation = Suppliers.memoize(() -> ReflectWrapper.forInstance(_event)
        .searchSuper(true)
        .annotation(Internal.class));
  }

  public boolean isInternalEvent() {
    if (_event.getEventType().getCategory() == EventType.Category.INTERNAL) {
      return true;
    }
    return _internalAnnotation.get().isPresent();
  }

  public boolean isUserInterfaceEvent() {
    if (!isInternalEvent()) {
      return false;
    }
    // An event that is internal only through its category, with no annotation, yields false here.
    final Internal annotation = _internalAnnotation.get().orElse(null);
    return annotation != null && annotation.userInterfaceEvent();
  }

  public boolean eventIsOfType(String type) {
    return _event.getType().equals(type) || _event.getClass().getSimpleName().equals(type);
  }
}
