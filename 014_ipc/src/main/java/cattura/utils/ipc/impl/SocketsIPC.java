/*
 * Carries IPC over TCP on the loopback interface, one JSON object per line. The factories create
 * an IPCServer or IPCClient, register the given handler on it, start its thread and return it. The
 * server's accept loop wraps each connection in an IPCClient and runs that client's read loop on a
 * thread pool. It passes each client message to the server's own handlers, with the body replaced
 * by an IPCClientMessage. Both sides write a message as its JSON encoding between blank lines, and
 * the reader skips every line that is not a JSON object.
 */
package cattura.utils.ipc.impl;

import cattura.utils.ipc.IPC;
import cattura.utils.ipc.VariableRecipientIPC;
import cattura.utils.parsing.JSON;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketsIPC
{
    private static final Logger LOGGER = Logger.getLogger(SocketsIPC.class.getName());

    /**
     * These key names must match on both ends, since handleLine drops any line without a non-null
     * MESSAGE_TYPE.
     */
    private static final String MESSAGE_TYPE = "notification";
    private static final String MESSAGE_ID = "messageID";
    private static final String MESSAGE_BODY = "body";

    private SocketsIPC() {}

    public static IPCServer createServer(int port, IPC.Handler handler) throws IOException
    {
        ServerSocket server = new ServerSocket();
        // Binds to the loopback address, not the wildcard address.
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return createServer(server, handler);
    }

    public static IPCServer createServer(ServerSocket server, IPC.Handler handler) throws IOException
    {
        IPCServer ipcServer = new IPCServer(server);
        // Registering before the thread starts means a message from an early client does not reach
        // an empty handler list.
        ipcServer.register(handler);
        new Thread(ipcServer, "IPC Server [" + server.getLocalPort() + "]").start();

        return ipcServer;
    }

    public static IPCClient createClient(int port, IPC.Handler handler) throws IOException
    {
        // The connection opens here, so an unreachable port throws IOException before any thread
        // is started.
        return createClient(new Socket(InetAddress.getLoopbackAddress(), port), handler);
    }

    public static IPCClient createClient(Socket socket, IPC.Handler handler) throws IOException
    {
        final IPCClient ipcClient = new IPCClient(socket);
        ipcClient.register(handler);
        new Thread(ipcClient, "IPC Client [" + socket.getRemoteSocketAddress() + "]").start();
        return ipcClient;
    }

    public static class IPCServer extends VariableRecipientIPC<Socket> implements Runnable
    {
        /**
         * Each accepted client's read loop occupies one pool thread until its connection ends.
         */
        private ExecutorService _executor = Executors.newCachedThreadPool();
        private ServerSocket _server;
        /**
         * Holds the callbacks told about each newly accepted client; copy-on-write lets next() add
         * a callback while run iterates the set.
         */
        private Set<Consumer<IPCClient>> _newClientCallbacks = Sets.newCopyOnWriteArraySet();
        /**
         * Keyed by socket so transmit(..., Socket) reaches the client created on accept. Entries
         * are removed when a client's read loop ends.
         */
        private LoadingCache<Socket, IPCClient> _clients = CacheBuilder.newBuilder()
            .build(new CacheLoader<Socket, IPCClient>() {
                @Override
                public IPCClient load(Socket socket) throws Exception {
                    return new IPCClient(socket);
                }
            });

        public IPCServer(ServerSocket socket)
        {
            _server = socket;
        }

        @Override
        public final void run()
        {
            while (true)
            {
                try
                {
                    // Get the client for the new socket:
                    final Socket socket = _server.accept();
                    // The loader builds a new IPCClient for the socket; if that fails,
                    // getUnchecked throws an unchecked exception, and the generic catch below logs
                    // it before the next accept.
                    final IPCClient client = _clients.getUnchecked(socket);

                    // Assign it a message listener:
                    client.register((type, body, id) -> onMessage(type, new IPCClientMessage(type, body, id, client), id));

                    // Execute it:
                    _executor.execute(() -> {
                        try
                        {
                            client.run();
                        }
                        finally
                        {
                            // Removing the entry whenever the read loop returns, normally or by
                            // exception, limits broadcasts and socket lookups to live clients.
                            _clients.invalidate(socket);
                        }
                    });

                    // Tell callbacks:
                    _newClientCallbacks.forEach(callback -> callback.accept(client));
                }
                catch (IOException e)
                {
                    // close() makes accept throw, and this check turns that into a normal exit
                    // instead of a logged error.
                    if (_server.isClosed())
                    {
                        return;
                    }
                    LOGGER.log(Level.SEVERE, "IPCCommunicator was called, but '_socket.accept()' does not open", e);
                }
                catch (Exception e)
                {
                    LOGGER.log(
                        Level.SEVERE,
                        "IPCCommunicator was called, but '_socket.accept()' does not return a Socket Object",
                        e
                    );
                }
            }
        }

        /**
         * Transmits to the IPC client of a socket.
         * @param type Message type
         * @param body Message body
         * @param recipient The socket
         */
        @Override
        public void transmit(String type, Object body, Socket recipient) {
            // If the socket has no entry, for instance after its read loop ended, the loader
            // creates a new IPCClient for it that has no reader thread.
            _clients.getUnchecked(recipient).transmit(type, body);
        }

        /**
         * Transmits to the IPC client of a socket.
         * @param type Message type
         * @param body Message body
         * @param id Message ID
         * @param recipient The socket
         */
        @Override
        public void transmit(String type, Object body, String id, Socket recipient) {
            _clients.getUnchecked(recipient).transmit(type, body, id);
        }

        @Override
        public void transmit(String type, Object body) {
            // The type doubles as the id; for example, transmit("ping", b) sends messageID "ping".
            this.transmit(type, body, type);
        }

        @Override
        public void transmit(String type, Object body, String id) {
            // Sends to each client in the map at this moment; a client accepted afterwards does
            // not get this message.
            for (Map.Entry<Socket, IPCClient> client : _clients.asMap().entrySet()) {
                client.getValue().transmit(type, body, id);
            }
        }

        /**
         * The future completes with the next accepted client. Its callback stays in the set, and
         * set on an already completed future has no effect.
         */
        public ListenableFuture<IPCClient> next()
        {
            SettableFuture<IPCClient> future = SettableFuture.create();
            _newClientCallbacks.add(future::set);
            return future;
        }

        /**
         * Body handed to the server's handlers: the original message fields plus the client that
         * sent them.
         */
        public static class IPCClientMessage
        {
            public String _type;
            public Object _body;
            public String _id;
            public IPCClient _client;

            public IPCClientMessage(String type, Object body, String id, IPCClient client)
            {
                _type = type;
                _body = body;
                _id = id;
                _client = client;
            }

            public String getType()
            {
                return _type;
            }

            public Object getBody()
            {
                return _body;
            }

            public String getId()
            {
                return _id;
            }

            public IPCClient getClient()
            {
                return _client;
            }
        }

        @Override
        public void close()
        {
            try
            {
                // Closing the server socket first ends the accept loop. Closing each client socket
                // then ends its read loop, which removes its entry. An IOException from one
                // client's close is rethrown by that client and stops this loop.
                _server.close();
                for (IPCClient client : _clients.asMap().values())
                {
                    client.close();
                }
            }
            catch (IOException exception)
            {
                throw new RuntimeException("Failed to close IPC server socket", exception);
            }
        }
    }

    /**
     * Talks over one socket: run reads lines until end of stream and turns them into messages for
     * the registered handlers, while transmit may be called from any thread.
     */
    public static class IPCClient extends IPC implements Runnable
    {
        private final JSON _json = new JSON.Default();
        private Socket _client;
        /**
         * Not auto-flushing; transmit flushes after each message.
         */
        private final PrintWriter _out;
        /**
         * Volatile because the reader thread clears it while other threads read it through
         * isConnected.
         */
        private volatile boolean _isConnected = true;
        private static final String STREAM_CLOSED = "Stream closed";

        public IPCClient(Socket client)
        {
            _client = client;
            try {
                _out = new PrintWriter(_client.getOutputStream());
            } catch (IOException exception) {
                throw new RuntimeException(exception.getLocalizedMessage(), exception);
            }
        }

        @Override
        public void run()
        {
            BufferedReader in;
            try {
                in = new BufferedReader(new InputStreamReader(_client.getInputStream()));

                String line = in.readLine();
                while (line != null)
                {
                    handleLine(line);
                    line = in.readLine();
                }
            } catch (IOException ex) {
                // An exception whose message is exactly "Stream closed" is treated as a normal end
                // and not logged.
                if (!ex.getMessage().equals(STREAM_CLOSED))
                {
                    LOGGER.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
                }
            }
            finally {
                // Runs however the loop ends, so isConnected turns false and the socket is closed
                // even after an error.
                _isConnected = false;
                try
                {
                    _client.close();
                }
                catch (IOException exception)
                {
                    LOGGER.log(Level.WARNING, exception.getLocalizedMessage(), exception);
                }
            }
        }

        @Override
        public void transmit(String type, Object body) {
            this.transmit(type, body, createMessageID());
        }

        @Override
        public void transmit(String type, Object body, String id) {
            // Locking on the writer keeps the blank line, message and blank line of concurrent
            // transmits from interleaving.
            synchronized (_out) {
                _out.println();
                _out.println(encodeMessage(type, body, id));
                _out.println();
                _out.flush();
            }
        }

        private void handleLine(String line)
        {
            if (isLineValid(line))
            {
                Map<String, Object> notificationMap;
                try
                {
                    notificationMap = _json.parse(line, Map.class).getOrRethrow();
                }
                catch (RuntimeException exception)
                {
                    // A line shaped like an object that fails to parse is skipped, and the read
                    // loop goes on to the next line.
                    LOGGER.log(Level.WARNING, "Dropping malformed IPC message line", exception);
                    return;
                }
                if (notificationMap != null)
                {
                    // Lines without a non-null notification value are dropped.
                    if (notificationMap.get(MESSAGE_TYPE) != null)
                    {
                        String type = notificationMap.get(MESSAGE_TYPE).toString();
                        Object body = notificationMap.get(MESSAGE_BODY);
                        // A missing or null messageID becomes the empty string, so handlers always
                        // receive a non-null id.
                        String messageID = notificationMap.containsKey(MESSAGE_ID) &&
                            (notificationMap.get(MESSAGE_ID) != null) ?
                            notificationMap.get(MESSAGE_ID).toString() :
                            "";
                        onMessage(type, body, messageID);
                    }
                }
            }
        }

        public boolean isLineValid(String line)
        {
            // Only the first and last characters are checked; "{}" passes, while the blank
            // separator lines and plain text are skipped.
            return line.startsWith("{") && line.endsWith("}");
        }

        private String encodeMessage(String type, Object body, String id)
        {
            // LinkedHashMap keeps insertion order, so the map iterates as notification, body,
            // messageID.
            Map map = Maps.newLinkedHashMap();
            map.put(MESSAGE_TYPE, type);
            map.put(MESSAGE_BODY, body);
            map.put(MESSAGE_ID, id);
            return _json.stringify(map).getOrRethrow();
        }

        @Override
        public void close()
        {
            try
            {
                // Closing the socket makes the readLine blocked in run fail, which ends the read
                // loop.
                _client.close();
            }
            catch (IOException exception)
            {
                throw new RuntimeException("Failed to close IPC client socket", exception);
            }
        }

        public boolean isConnected()
        {
            return _isConnected;
        }
    }

    /**
     * Builds a 64-character id with each character drawn from 62 letters and digits, giving 62^64
     * possible ids; a new Random is created on every call.
     */
    private static String createMessageID()
    {
        StringBuilder builder = new StringBuilder();
        String allowedCharacters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        Random random = new Random();
        for (int i = 0; i < 64; i++)
        {
            builder.append(allowedCharacters.charAt(random.nextInt(allowedCharacters.length())));
        }
        return builder.toString();
    }
}
