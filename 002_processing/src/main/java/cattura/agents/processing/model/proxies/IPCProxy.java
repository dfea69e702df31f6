/*
 * Bridges the PureMVC notification bus and an external process over IPC. Incoming messages with a
 * known IPC or graph-builder type are republished as notifications on a fresh thread, with the
 * message id carried in the notification type as ipc-request:<id>. Handlers reply through
 * responseFor, which rewrites that type to ipc-response:<id>, and send strips the prefix again and
 * transmits on a single IPC thread. The transport starts as standard in/out when the proxy is
 * registered and can be swapped to a loopback port or a Unix socket file, optionally wrapped in a
 * logging decorator. Handler failures are logged, answered with a JSON exception body when an id
 * exists, and reported as REPORT_EXCEPTION.
 */
package cattura.agents.processing.model.proxies;

import cattura.agents.processing.controller.facade.ApplicationFacade;
import cattura.utils.exception.ExceptionUtils;
import cattura.utils.ipc.IPC;
import cattura.utils.ipc.impl.SocketsIPC;
import cattura.utils.ipc.impl.StdInOutIPC;
import cattura.utils.os.OSSystemState;
import cattura.utils.parsing.JSON;
import cattura.utils.validators.Validate;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.observer.Notification;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class IPCProxy extends Proxy implements IPC.Handler {
    public static final String NAME = IPCProxy.class.getName();
    public static final Logger LOGGER = Logger.getLogger(NAME);
    /**
     * The prefix tells send whether the id came from a request or a response; in both cases it is
     * stripped to the bare id before transmitting.
     */
    private static final String REQUEST_PREFIX = "ipc-request:";
    private static final String RESPONSE_PREFIX = "ipc-response:";
    private static final String DEBUG_IPC_OPTION = "CATTURA_DEBUG_IPC";
    /**
     * Built once at class load from the constants in ApplicationFacade.IPC and its nested
     * GRAPH_BUIDLER interface; onMessage rejects any type not in this list.
     */
    public static final List<String> MESSAGE_TYPES = ImmutableList.<String>builder()
            .addAll(getNotificationTypesFor(ApplicationFacade.IPC.class))
            .addAll(getNotificationTypesFor(ApplicationFacade.IPC.GRAPH_BUIDLER.class))
            .build();
    private IPC _ipc;
    private final JSON _json = new JSON.Default();
    private boolean _ipcEnabled = true;
    private final boolean _debugIpc;
    /**
     * A single daemon thread runs every outgoing transmit. Messages therefore leave in the order
     * send was called, callers never block on the transport, and the thread does not keep the JVM
     * alive.
     */
    private final Executor _ipcExecutor = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder()
                    .setDaemon(true)
                    .setNameFormat("IPC thread %d")
                    .build()
    );

    public IPCProxy() {
        super(NAME);
        // Any non-empty value of this environment variable turns on transmit and receive logging.
        _debugIpc = !Strings.isNullOrEmpty(System.getenv(DEBUG_IPC_OPTION));
    }

    /**
     * Example: a request named FIND_PLUGINS with type ipc-request:42 yields FIND_PLUGINS_RESPONSE
     * with type ipc-response:42. A request without an id gives a response with no type, which send
     * then transmits without an id.
     */
    public static INotification responseFor(INotification request, Object body) {
        Notification note = new Notification(ApplicationFacade.asResponse(request.getName()), body);
        String messageId = getMessageId(request).orElse(null);
        if (messageId != null)
            note.setType(RESPONSE_PREFIX + messageId);
        return note;
    }

    public void send(INotification notification) {
        // The flag is checked when send is called, so a notification queued before IPC is disabled
        // is still transmitted.
        if (!_ipcEnabled) return;

        _ipcExecutor.execute(() -> {
            // A null type is treated as empty, so both prefix checks fail and the id-less transmit
            // is used. The transport is read when the task runs, so a connection made after
            // queueing still receives the message.
            String type = Optional.ofNullable(notification.getType()).orElse("");
            if (type.startsWith(REQUEST_PREFIX))
                _ipc.transmit(notification.getName(), notification.getBody(), type.substring(REQUEST_PREFIX.length()));
            else if (type.startsWith(RESPONSE_PREFIX))
                _ipc.transmit(notification.getName(), notification.getBody(), type.substring(RESPONSE_PREFIX.length()));
            else
                _ipc.transmit(notification.getName(), notification.getBody());
        });
    }

    @Override
    public void setData(Object data) {
        // Notifications set as data are sent over IPC; anything else is ignored.
        if (data instanceof INotification)
            send((INotification) data);
    }

    public boolean isIPCEnabled() {
        return _ipcEnabled;
    }

    public void setIPCEnabled(boolean ipcEnabled) {
        _ipcEnabled = ipcEnabled;
    }

    @Override
    public final void onMessage(final String type, final Object body, final String messageId) {
        // Validate message ...
        if (!Validate.isValid(type) || !MESSAGE_TYPES.contains(type)) {
            LOGGER.warning("Can't handle message of type (" + type + ") b/c not valid or within supported message listing.");
            return;
        }

        // Each message is handled on its own new thread, so a slow handler does not hold up
        // onMessage's caller. Handlers for different messages may run concurrently and finish in
        // any order.
        Thread handler = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The id is re-attached as the notification type so responseFor can recover it
                    // later; with no id, the type is null.
                    sendNotification(type, body, messageId != null ? REQUEST_PREFIX + messageId : null);
                } catch (Exception e) {
                    handleExceptionForMessage(type, body, messageId, e);
                }
            }
        }, "Handler for IPC message " + type);
        handler.start();
    }

    public final void handleExceptionForMessage(final String type, final Object body, String messageId, Throwable e) {
        LogRecord record = new LogRecord(Level.WARNING, "Exception happened while handling: {0} ({1})");
        record.setParameters(new Object[]{messageId, type});
        record.setThrown(e);
        LOGGER.log(record);

        // Only requests that carried an id get an error reply, whose body is a JSON string of the
        // form {"exception": ...}. getOrRethrow throws if stringifying fails, and that happens
        // before the report below is sent.
        if (messageId != null)
            setData(responseFor(new Notification(type, body, REQUEST_PREFIX + messageId),
                    _json.stringify(ImmutableMap.<String, Object>builder().put("exception", ExceptionUtils.convertToMap(e)).build()).getOrRethrow())
            );

        // Sent whether or not an error reply went out.
        sendNotification(ApplicationFacade.SYSTEM.REPORT_EXCEPTION, e);
    }

    public final void handleExceptionForMessage(final INotification message, Throwable e) {
        handleExceptionForMessage(message.getName(), message.getBody(), getMessageId(message).orElse(null), e);
    }

    /**
     * Standard in/out is the transport until a connect call replaces it.
     */
    public final void onRegister() {
        _ipc = new StdInOutIPC(this);
        if (_debugIpc)
            _ipc = new DebugIPC(_ipc, LOGGER);
    }

    public final void onRemove() {
        _ipc.clear();
        _ipc.close();
    }

    public void connectToPort(int port) {
        try {
            // Connects only to the loopback address; an IOException is reported as a notification
            // rather than thrown.
            connectToSocket(new Socket(InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            sendNotification(ApplicationFacade.SYSTEM.REPORT_EXCEPTION, e);
        }
    }

    public void connectToFile(File file) {
        AFUNIXSocket socket = null;
        try {
            socket = AFUNIXSocket.newInstance();
            socket.connect(new AFUNIXSocketAddress(file));
            connectToSocket(socket);
        } catch (IOException e) {
            // Closes a socket that was created but then failed to connect or be wrapped, ignoring
            // any error from the close itself.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            sendNotification(ApplicationFacade.SYSTEM.REPORT_EXCEPTION, e);
        }
    }

    private void connectToSocket(Socket socket) throws IOException {
        // The new transport is built first and the old one is closed only afterwards, so a failure
        // while creating the client leaves the previous transport in place.
        IPC previous = _ipc;
        _ipc = SocketsIPC.createClient(
                socket, this
        );
        if (_debugIpc)
            _ipc = new DebugIPC(_ipc, LOGGER);
        if (previous != null)
            previous.close();

        // Announces the connection to the peer, with this process's PID parsed to an int. It goes
        // through send, so it is dropped while IPC is disabled.
        setData(new Notification(
                "IPC_CONNECTED",
                Integer.parseInt(OSSystemState.getPID()))
        );
    }

    /**
     * Reads every declared field with get(null), which works only for static fields; a non-static
     * field would throw IllegalArgumentException, rethrown here and failing class initialisation.
     * Nested interfaces are not fields, which is why GRAPH_BUIDLER needs its own call.
     */
    private static List<String> getNotificationTypesFor(Class clazz) {
        List<String> list = Lists.newArrayList();
        for (Field field : clazz.getDeclaredFields()) {
            try {
                list.add(field.get(null).toString());
            } catch (IllegalAccessException | IllegalArgumentException e) {
                throw new RuntimeException(e);
            }
        }
        return ImmutableList.copyOf(list);
    }

    private static Optional<String> getMessageId(INotification notification) {
        // Only request ids are extracted; a notification already typed as a response yields an
        // empty result.
        if (notification.getType() == null || !notification.getType().startsWith(REQUEST_PREFIX))
            return Optional.empty();
        return Optional.of(notification.getType().substring(REQUEST_PREFIX.length()));
    }

    /**
     * A logging decorator: each call is logged, then forwarded unchanged to the delegate.
     */
    private static class DebugIPC extends IPC {
        private final IPC _delegate;
        private final Logger _logger;

        DebugIPC(IPC delegate, Logger logger) {
            _delegate = delegate;
            _logger = logger;

            // Registers a handler on the delegate that logs each received message's type, body and
            // id.
            _delegate.register((type, body, id) -> {
                _logger.log(Level.INFO, "IPC receive: {0}:{1}:{2}", new Object[]{type, body, id});
            });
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
        public void register(Handler handler) {
            _delegate.register(handler);
        }
    }
}
