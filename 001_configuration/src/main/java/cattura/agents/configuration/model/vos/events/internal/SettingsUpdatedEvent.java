package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

/**
 * Emitted by the SettingsProxy when settings were loaded or changed; carries the keys that changed
 * with their new values.
 */
@Internal(userInterfaceEvent = true)
public class SettingsUpdatedEvent extends Event {

  private final Map<String, Object> _settings;

  /**
   * @param settings The changed settings, copied in insertion order
   */
  public SettingsUpdatedEvent(Map<String, ?> settings) {
    super(EventType.OTHER_INTERNAL, "Settings were updated");
    this._settings = Collections.unmodifiableMap(Maps.newLinkedHashMap(settings));
  }

  /**
   * @return The changed keys and their values
   */
  public Map<String, Object> getSettings() {
    return _settings;
  }
}
