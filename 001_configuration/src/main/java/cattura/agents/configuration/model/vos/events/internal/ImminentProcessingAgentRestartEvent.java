/*
 * Announces that a processing agent is about to restart and carries the module whose restart was
 * requested; unlike the other restart events in this package it offers no way to postpone.
 */
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.agents.configuration.model.vos.events.annotations.Synchronous;

import com.obmevan.agents.bridge.model.MediaProcessingModule;

/**
 * Event indicating that a Processing Agents should restart
 *
 *
 */
@Internal
@Synchronous
public class ImminentProcessingAgentRestartEvent extends Event {

  private MediaProcessingModule _module;

  /**
   * Leaves the module null, so getModule returns null for instances built this way, and its
   * description differs from the one-argument constructor's.
   */
  public ImminentProcessingAgentRestartEvent() {
    super(EventType.OTHER_INTERNAL, "System is preparing to restart");
  }

  public ImminentProcessingAgentRestartEvent(MediaProcessingModule module) {
    super(EventType.OTHER_INTERNAL, "Preparing to restart Processing Agent");
    this._module = module;
  }

  /**
   * @return The {@link MediaProcessingModule} whose restart was requested
   */
  public MediaProcessingModule getModule() {
    return this._module;
  }
}
