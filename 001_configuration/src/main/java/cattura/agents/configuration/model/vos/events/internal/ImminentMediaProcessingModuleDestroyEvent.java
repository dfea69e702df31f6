package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.agents.configuration.model.vos.events.annotations.Synchronous;

import com.obmevan.agents.bridge.model.MediaProcessingModule;

/**
 * Event indicating that a MediaProcessingModule destroy was requested
 *
 *
 */
@Internal
@Synchronous
public class ImminentMediaProcessingModuleDestroyEvent extends Event {

  /**
   * A postpone cannot be undone. Any listener can set it during synchronous dispatch, and the
   * caller reads it afterwards.
   */
  private boolean _wasPostponed;
  private MediaProcessingModule _module;

  /**
   * Leaves the module null, so getModule returns null for instances built this way.
   */
  public ImminentMediaProcessingModuleDestroyEvent() {
    super(EventType.OTHER_INTERNAL, "System is preparing to restart");
  }

  public ImminentMediaProcessingModuleDestroyEvent(MediaProcessingModule module) {
    super(EventType.OTHER_INTERNAL, "System is preparing to restart");
    this._module = module;
  }

  /**
   * Postpone the destroy
   */
  public void postpone() {
    _wasPostponed = true;
  }

  /**
   * @return True if the destroy was postponed
   */
  public boolean isPostponed() {
    return _wasPostponed;
  }

  /**
   * @return The {@link MediaProcessingModule} whose destroy was requested
   */
  public MediaProcessingModule getModule() {
    return this._module;
  }
}
