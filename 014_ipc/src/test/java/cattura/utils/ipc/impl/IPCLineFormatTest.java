/*
 * Checks the line-based JSON message format over three transports. A loopback server reads lines
 * from a plain client and is expected to ignore any line that is not a JSON object with a
 * notification string. It answers the rest with a _RESPONSE notification carrying the same
 * messageID. A client wrapped for responses pairs replies with requests by id and routes
 * notifications to annotated methods. A stdin/stdout IPC exchanges a message with a cat child
 * process, which echoes it back.
 */
package cattura.utils.ipc.impl;

import cattura.utils.ipc.AnnotatedHandler;
import cattura.utils.ipc.IPC;

import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class IPCLineFormatTest {

    /** A client such as the UI: one JSON object a line, replies as {@code <notification>_RESPONSE}. */
    @Test
    void serverAnswersOneJsonObjectPerLineWithTheSameId() throws Exception {
        BlockingQueue<SocketsIPC.IPCServer.IPCClientMessage> received = new LinkedBlockingQueue<>();
        ServerSocket socket = new ServerSocket();
        // Binding to port 0 lets the system choose a free port, which getLocalPort reads back
        // later.
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        // The handler receives the client message as its body and echoes that message's body back
        // under the type plus _RESPONSE, with the same id.
        SocketsIPC.IPCServer server = SocketsIPC.createServer(socket, (type, body, id) -> {
            SocketsIPC.IPCServer.IPCClientMessage message = (SocketsIPC.IPCServer.IPCClientMessage) body;
            received.add(message);
            message.getClient().transmit(type + "_RESPONSE", message.getBody(), id);
        });
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), socket.getLocalPort())) {
            PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));

            // The first four lines are expected to be dropped: plain text, invalid JSON, a null
            // notification and a missing notification.
            out.println("starting up");
            out.println("{not json}");
            out.println("{\"notification\":null}");
            out.println("{\"body\": {}, \"messageID\": \"no-type\"}");
            out.println("{\"notification\":\"SAVE_SETTINGS\",\"body\":{\"loglevel\":\"FINE\"},\"messageID\":\"m1\"}");
            // This line has no messageID, so it is expected to arrive with an empty id, which the
            // reply then carries back.
            out.println("{\"notification\":\"DETECT_DEVICES\",\"body\":null}");

            SocketsIPC.IPCServer.IPCClientMessage first = received.poll(5, SECONDS);
            assertEquals("SAVE_SETTINGS", first.getType());
            assertEquals(Map.of("loglevel", "FINE"), first.getBody());
            assertEquals("m1", first.getId());
            assertEquals("", received.poll(5, SECONDS).getId());
            // No third message should arrive, which confirms that the four malformed lines were
            // dropped.
            assertNull(received.poll(100, MILLISECONDS));

            // Replies are single-line JSON with the keys in the order notification, body,
            // messageID.
            assertEquals("{\"notification\":\"SAVE_SETTINGS_RESPONSE\",\"body\":{\"loglevel\":\"FINE\"},\"messageID\":\"m1\"}", nextLine(in));
            assertEquals("{\"notification\":\"DETECT_DEVICES_RESPONSE\",\"body\":null,\"messageID\":\"\"}", nextLine(in));
        } finally {
            server.close();
        }
    }

    /**
     * Skips blank lines between replies and returns null at the end of the stream.
     */
    private static String nextLine(BufferedReader $in) throws Exception {
        String line = $in.readLine();
        while (line != null && line.isEmpty()) {
            line = $in.readLine();
        }
        return line;
    }

    /**
     * Handlers are bound by notification name: one takes the body and id, the other takes no
     * parameters.
     */
    public static class Target {
        final BlockingQueue<List<Object>> _calls = new LinkedBlockingQueue<>();

        @AnnotatedHandler.Handles("FIND_PLUGINS")
        public void find(Object $body, String $id) { _calls.add(List.of("find", $body, $id)); }

        /**
         * The server sends this notification as lower-case initialized, yet this handler is
         * expected to be called.
         */
        @AnnotatedHandler.Handles("INITIALIZED")
        public void initialized() { _calls.add(List.of("initialized")); }
    }

    /** The processing agent's side: a client socket whose replies are paired with requests by id. */
    @Test
    void clientPairsResponsesByIdAndRoutesAnnotatedHandlers() throws Exception {
        ServerSocket socket = new ServerSocket();
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        SocketsIPC.IPCServer server = SocketsIPC.createServer(socket, (type, body, id) -> {
            SocketsIPC.IPCServer.IPCClientMessage message = (SocketsIPC.IPCServer.IPCClientMessage) body;
            // Sends an unsolicited initialized notification first, then the reply that carries the
            // request's id.
            message.getClient().transmit("initialized", null);
            message.getClient().transmit(type, List.of(message.getBody(), "done"), id);
        });
        Target target = new Target();
        try {
            IPCWithResponses client = new IPCWithResponses(SocketsIPC.createClient(
                new Socket(InetAddress.getLoopbackAddress(), socket.getLocalPort()), AnnotatedHandler.forTarget(target)));

            // The response future resolves with the reply body, matched to the request by id.
            Object response = client.transmitGetResponse("FIND_PLUGINS", "/plugins").get(5, SECONDS);

            assertEquals(List.of("/plugins", "done"), response);
            assertEquals(List.of("initialized"), target._calls.poll(5, SECONDS));
            List<Object> find = target._calls.poll(5, SECONDS);
            // The reply also reaches the FIND_PLUGINS handler, with the id generated by the client
            // as its third element.
            assertEquals(List.of("find", List.of("/plugins", "done")), find.subList(0, 2));
            // The id the client generated for the request is expected to be 64 characters long.
            assertEquals(64, ((String) find.get(2)).length());
        } finally {
            server.close();
        }
    }

    /** The configuration agent's side of a child process: the child's stdout lines, its stdin. */
    @Test
    void childProcessStreamsCarryTheSameLines() throws Exception {
        BlockingQueue<List<Object>> received = new LinkedBlockingQueue<>();
        StdInOutIPC ipc = new StdInOutIPC(false);
        ipc.register((IPC.Handler) (type, body, id) -> received.add(List.of(type, body, id)));
        Process echo = new ProcessBuilder("cat").start();
        try {
            // Lines on cat's stdout are read as messages, and cat writes back each line sent to
            // its stdin, so the transmitted message should return with the same type, body and id.
            ipc.readMessagesFrom(echo);

            ipc.transmit("GET_PLUGIN_OPTIONS", Map.of("pluginID", "device"), "7", echo);

            assertEquals(List.of("GET_PLUGIN_OPTIONS", Map.of("pluginID", "device"), "7"), received.poll(5, SECONDS));
        } finally {
            // Destroying the child in finally ends cat whether or not the assertion passes.
            echo.destroy();
        }
    }
}
