package cattura.agents.configuration.model.vos.events;

/**
 * Denotes an event that should not be queued, but get passed through synchronously.
 */
@Deprecated
public interface SynchronousEvent {
}
