package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.proxies.ORMProxy;
import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.agents.configuration.model.vos.events.annotations.Synchronous;

/**
 * An event indicating that the database was successfully connected to. Delivered in the sender's
 * thread, so the tables are set up before the start-up steps after CONNECT_DATABASE (IPC, plugins).
 */
@Internal
@Synchronous
public class DatabaseConnectedEvent extends Event {

  /**
   * The ORM handle is shared with listeners, not copied. It is set once, at construction.
   */
  private final ORMProxy.ORM _orm;

  /**
   * @param orm The active {@link ORMProxy.ORM}
   */
  public DatabaseConnectedEvent(ORMProxy.ORM orm) {
    super(EventType.OTHER_INTERNAL, "Database connection event");
    _orm = orm;
  }

  /**
   * @return The active {@link ORMProxy.ORM}
   */
  public ORMProxy.ORM getORM() {
    return _orm;
  }

}
