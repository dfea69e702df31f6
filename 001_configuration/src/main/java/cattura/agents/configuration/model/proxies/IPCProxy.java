package cattura.agents.configuration.model.proxies;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.proxies.events.EventMonitoringProxy;
import cattura.agents.configuration.model.vos.Request;
import cattura.agents.configuration.model.utilities.JSON;
import cattura.utils.exception.ExceptionUtils;
import cattura.utils.ipc.IPC;
import cattura.utils.ipc.impl.SocketsIPC;
import cattura.utils.validators.Validate;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.newsclub.net.unix.AFUNIXServerSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.observer.Notification;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * This proxy is responsible for IPC.
 */
public class IPCProxy extends Proxy implements IPC.Handler {

  /** Logger for the class. */
  private static final Logger LOGGER = Logger.getLogger(IPCProxy.class.getName());

  /** Default name for the proxy. */
  public static final String NAME = IPCProxy.class.getName();

  /** List of message types that can be handled. */
  public static final List<String> MESSAGE_TYPES =
      ImmutableList.<String>builder()
          .addAll(getNotificationTypesFor(ApplicationFacade.class))
          .build();

  /**
   * Prefix for requests.
   * @see INotification#getType()
   */
  private static final String REQUEST_PREFIX = "ipc-request:";

  /**
   * Prefix for responses.
   * @see INotification#getType()
   */
  private static final String RESPONSE_PREFIX = "ipc-response:";

  /**
   * Suffix appended to a request name to form the name of its response.
   * @see INotification#getName()
   */
  private static final String RESPONSE_SUFFIX = "_RESPONSE";

  /**
   * If set (set to any value in system environment), will debug IPC communication.
   * @see DebugIPC
   */
  private static final String DEBUG_IPC_OPTION = "CATTURA_DEBUG_IPC";

  /** Writes replies. */
  private static final JSON AGENT_JSON = new JSON();
  /** The IPC instance this class utilizes. */
  private IPC _ipc;

  /** If IPC is enabled. */
  private boolean _ipcEnabled = true;

  /** Debug IPC activity (for instance, output all incoming/outcoming messages). */
  private final boolean _debugIpc;

  /** Executor for IPC messages. */
  private final Executor _ipcExecutor =
      Executors.newSingleThreadExecutor(
              new ThreadFactoryBuilder().setDaemon(true).setNameFormat("IPC thread %d").build());

  /**
   * Creates an instance of proxy.
   */
  public IPCProxy() {
    // Any non-empty value of the variable turns debugging on. It is read once, so changing the
    // environment later has no effect.
    super(NAME);

    _debugIpc = !Strings.isNullOrEmpty(System.getenv(DEBUG_IPC_OPTION));
  }

  /**
   * Creates a response for the provided notification.
   * @param request A notification for which a response needs to be crafted.
   * @param body Response body.
   * @return A notification with the type that is related to the provided notification.
   */
  public static INotification responseFor(final INotification request, final Object body) {
    // The response name is the request name plus the suffix, so a request named "SAVE" is answered
    // as "SAVE_RESPONSE".
    final Notification note = new Notification(request.getName() + RESPONSE_SUFFIX, body);

    // A type of "ipc-request:42" gives a response type of "ipc-response:42". A notification
    // without the request prefix leaves the response type unset.
    final String messageId = getMessageId(request).orElse(null);
    if (messageId != null) {
      note.setType(RESPONSE_PREFIX + messageId);
    }

    return note;
  }

  /**
   * Returns true if IPC is enabled.
   * @return Returns true if IPC is enabled.
   */
  public boolean isIPCEnabled() {
    return _ipcEnabled;
  }

  /**
   * Sets IPC enabled state.
   * @param ipcEnabled New enabled state.
   */
  public void setIPCEnabled(final boolean ipcEnabled) {
    _ipcEnabled = ipcEnabled;
  }

  /**
   * Types outside MESSAGE_TYPES are only logged and get no reply. Each accepted message is posted
   * as a notification on its own thread, so this method returns without waiting for observers.
   */
  @Override
  public final void onMessage(final String type, final Object body, final String messageId) {

    if (!Validate.isValid(type) || !MESSAGE_TYPES.contains(type)) {
      LOGGER.warning(
          "Can't handle message of type (" + type + ") b/c not valid or within supported message "
              + "listing.");
      return;
    }

    // The IPC server is expected to deliver an IPCClientMessage here. Any other body type fails
    // with a ClassCastException.
    final SocketsIPC.IPCServer.IPCClientMessage message = (SocketsIPC.IPCServer.IPCClientMessage) body;
    final SocketsIPC.IPCClient client = message.getClient();

    final Request request = Request.fromObject(message.getBody());


    // Completion of the request is reported on the single daemon IPC thread. Replies are therefore
    // transmitted one at a time, in the order the requests complete.
    Futures.addCallback(
        request,
        new FutureCallback() {
          @Override
          public void onSuccess(Object value) {
            // The reply carries the client's message ID, so the client can match it to its
            // request.
            // The agent's own JSON form: a session without its module, elements and graphs as
            // their serializers write them.
            client.transmit(type + RESPONSE_SUFFIX, AGENT_JSON.parse(AGENT_JSON.stringify(value).getOrRethrow()).getOrRethrow(), messageId);
          }

          @Override
          public void onFailure(Throwable exception) {
            handleExceptionForMessage(type, body, messageId, client, exception);
          }
        }, _ipcExecutor);

    final Thread handler =
        new Thread(
            () -> {
              try {
                // The type carries the request prefix and the ID, which lets responseFor and
                // getMessageId recover the ID later.
                sendNotification(type, request, REQUEST_PREFIX + messageId);
              } catch (final Exception exception) {
                // An observer that throws is handled the same way as a failed request future.
                handleExceptionForMessage(type, body, messageId, client, exception);
              }
            }, "Handler for IPC message " + type);

    handler.start();
  }

  /**
   * Handles an exception for a message.
   * @param type Message type.
   * @param body Message body.
   * @param messageId Message ID.
   * @param client Client from which message has arrived.
   * @param exception Thrown exception.
   */
  public final void handleExceptionForMessage(
      final String type,
      final Object body,
      final String messageId,
      final SocketsIPC.IPCClient client,
      final Throwable exception) {
    final LogRecord record = new LogRecord(
        Level.WARNING,
        "Exception happened while handling: {0} ({1})");

    record.setParameters(new Object[] {messageId, type});
    record.setThrown(exception);
    LOGGER.log(record);

    // Only messages that carry an ID get an error reply. It goes under the response name, with the
    // exception converted to a map.
    if (messageId != null) {
      client.transmit(
          type + RESPONSE_SUFFIX,
          ImmutableMap.of("exception", ExceptionUtils.convertToMap(exception)),
          messageId);
    }

    // The exception is raised application-wide whether or not the client was answered.
    sendNotification("HANDLE_EXCEPTION", exception);
  }

  /**
   * Handles an exception for a message.
   * @param message Message.
   * @param exception Thrown exception.
   * @param client A client from which message was received.
   */
  public final void handleExceptionForMessage(
      final INotification message,
      final Throwable exception,
      final SocketsIPC.IPCClient client) {
    // The ID is parsed from the notification type. When the type lacks the request prefix it is
    // null, and the client gets no reply.
    handleExceptionForMessage(
        message.getName(),
        message.getBody(),
        getMessageId(message).orElse(null),
        client,
        exception);
  }

  @Override
  public final void onRemove() {
    // A server must already be set up by bindToPort or bindToFile, because _ipc stays null until
    // then.
    _ipc.clear();
  }

  /**
   * Binds to a specified port.
   * @param port Port to which IPC should bind.
   */
  public void bindToPort(final int port) {
    // A bind failure is not rethrown. It is reported as HANDLE_EXCEPTION, and _ipc keeps its
    // previous value.
    try {
      final ServerSocket socket = new ServerSocket(port);
      setupServer(socket);
    } catch (final IOException exception) {
      sendNotification("HANDLE_EXCEPTION", exception);
    }
  }

  /**
   * Binds to a specified file.
   * @param file Path to file to which IPC should bind.
   */
  public void bindToFile(final File file) {
    try {
      final AFUNIXServerSocket socket = AFUNIXServerSocket.newInstance();
      // This binds a Unix domain socket at the given file path.
      try {
        socket.bind(new AFUNIXSocketAddress(file));
      } catch (final IOException exception) {
        socket.close();
        throw exception;
      }

      setupServer(socket);
    } catch (final IOException exception) {
      sendNotification("HANDLE_EXCEPTION", exception);
    }
  }

  /**
   * Sets up a server.
   * @param socket Socket to which a server needs to be bound.
   * @throws IOException Thrown if there was an error setting up server.
   */
  private void setupServer(final ServerSocket socket) throws IOException {
    // This proxy is the handler, so incoming messages arrive in onMessage.
    _ipc = SocketsIPC.createServer(socket, this);

    if (_debugIpc) {
      // The wrapper logs every transmit and, through its constructor, every received message.
      _ipc = new DebugIPC(_ipc, LOGGER);
    }

    // Events for the user interface go to every connected client, their data written as replies
    // are. One that can't be sent is logged and stops no other.
    final IPC server = _ipc;
    ((EventMonitoringProxy) getFacade().retrieveProxy(EventMonitoringProxy.NAME)).addListener(event -> {
      if (!EventMonitoringProxy.isUserInterfaceEvent(event)) {
        return;
      }

      try {
        server.transmit(event.getType(), AGENT_JSON.parse(AGENT_JSON.stringify(event.getBody()).getOrRethrow()).getOrRethrow());
      } catch (final RuntimeException exception) {
        LOGGER.log(Level.WARNING, "Can't transmit event " + event.getType(), exception);
      }
    });
  }

  /**
   * Returns a list of notifications exposed by a class.
   * @param clazz Class.
   * @return List of notification that a class exposes.
   * @see ApplicationFacade
   */
  private static List<String> getNotificationTypesFor(final Class clazz) {
    final List<String> list = Lists.newArrayList();

    // Every public field, inherited ones included, is read as a static value. Its string form
    // becomes an accepted message type.
    for (final Field field: clazz.getFields()) {
      try {
        list.add(field.get(null).toString());
      } catch (final IllegalAccessException | IllegalArgumentException exception) {
        // Since we are iterating over listed notifications of local class,
        // any exception indicates a problem within own code.
        // These constant strings are located in ApplicationFacade class.
        throw new RuntimeException(exception);
      }
    }

    return ImmutableList.copyOf(list);
  }

  /**
   * Returns a message ID from a received notification.
   * @param notification Notification that may have a message ID value.
   * @return A parsed message ID.
   */
  private static Optional<String> getMessageId(final INotification notification) {
    // A null type, or one without the request prefix, gives an empty result. For example,
    // "ipc-request:42" gives "42".
    if (notification.getType() != null && notification.getType().startsWith(REQUEST_PREFIX)) {
      return Optional.of(notification.getType().substring(REQUEST_PREFIX.length()));
    }

    return Optional.empty();
  }

  /**
   * Class that outputs all IPC messages.
   */
  private static class DebugIPC extends IPC {
    /**
     * IPC this class is decorating.
     */
    private final IPC _delegate;

    /** Logger used for output. */
    private final Logger _logger;

    /**
     * Creates an instance of an IPC that will log all messages.
     * @param delegate IPC to which output will be directed.
     * @param logger Logger that will handle the output of messages.
     */
    DebugIPC(final IPC delegate, final Logger logger) {
      _delegate = delegate;
      _logger = logger;

      // The logging handler is registered on the delegate as soon as this wrapper is built.
      _delegate.register((type, body, id) ->
          _logger.log(Level.INFO, "IPC receive: {0}:{1}:{2}", new Object[]{type, body, id}));
    }

    @Override
    public void transmit(String type, Object body) {
      _logger.log(Level.INFO, "IPC transmit: {0}:{1}", new Object[]{type, body});
      _delegate.transmit(type, body);
    }

    @Override
    public void transmit(String type, Object body, String id) {
      _logger.log(Level.INFO, "IPC transmit: {0}:{1}:{2}", new Object[]{type, body, id});
      _delegate.transmit(type, body, id);
    }

    @Override
    public void clear() {
      _delegate.clear();
    }

    @Override
    public void close() {
      _delegate.close();
    }

    @Override
    public void register(IPC.Handler handler) {
      // Handlers registered through the wrapper go straight to the delegate, so receive logging
      // does not depend on them.
      _delegate.register(handler);
    }
  }
}
