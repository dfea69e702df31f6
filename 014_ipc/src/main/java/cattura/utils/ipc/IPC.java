/*
 * Base of the IPC transports. Subclasses supply transmit and pass incoming messages to the
 * protected onMessage, which hands each one to every registered Handler in registration order.
 * Registering with a type wraps the handler in a new Handler that forwards only messages whose
 * type equals that type exactly, case included.
 */
package cattura.utils.ipc;

import cattura.utils.interfaces.IClearClosable;
import cattura.utils.validators.Validate;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public abstract class IPC implements IClearClosable
{
    private static final Logger LOGGER = Logger.getLogger(IPC.class.getSimpleName());
    /**
     * The copy-on-write list makes onMessage iterate a snapshot, so a handler registered during
     * dispatch starts with the next message.
     */
    private final List<Handler> _handlers = Lists.newCopyOnWriteArrayList();

    public abstract void transmit(String type, Object body);
    public abstract void transmit(String type, Object body, String id);

    public void register(Handler handler)
    {
        // Duplicates are found with equals, so registering the same instance twice keeps a single
        // entry.
        if ((handler == null) || _handlers.contains(handler))
        {
            LOGGER.warning("Can't register handler b/c it is null or already in listing.");
            return;
        }
        else
        {
            _handlers.add(handler);
        }
    }

    public void register(Handler handler, String... types)
    {
        register(handler, Arrays.<String>asList(types));
    }

    public void register(Handler handler, List<String> types)
    {
        if (handler == null)
        {
            LOGGER.warning("Can't register handler b/c isn't valid.");
            return;
        }

        for (String type : types)
        {
            // Each type gets its own wrapper; for example, a handler registered for "a" and "b" is
            // stored as two list entries.
            register(type, handler);
        }
    }

    public void register(final String handlerType, final Handler handler)
    {
        if (!Validate.isValid(handlerType) || (handler == null))
        {
            LOGGER.warning("Can't register handler b/c the handlerType &/o handler isn't valid.");
            return;
        }
        // The wrapper is a fresh object on every call, so repeating the same type and handler
        // passes the duplicate check and delivers each matching message twice.
        register(
            new Handler() {
                @Override
                public void onMessage(String messageType, Object body, String id) {
                    if (messageType.equals(handlerType)) {
                        handler.onMessage(messageType, body, id);
                    }
                }
            }
        );
    }

    public void close()
    {

    }

    @Override
    public void clear()
    {
        // close runs before the handlers are dropped; the base close does nothing, and subclasses
        // override it.
        this.close();
        _handlers.clear();
    }

    protected void onMessage(String type, Object body, String id)
    {
        for (Handler handler : _handlers)
        {
            handler.onMessage(type, body, id);
        }
    }

    public static interface Handler
    {
        public void onMessage(String type, Object body, String id);
    }
}
