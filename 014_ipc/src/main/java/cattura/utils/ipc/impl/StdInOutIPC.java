/*
 * Runs IPC over standard streams, so a process can talk with its parent. transmit writes to
 * System.out, and an optional reader thread decodes System.in. The Process overloads do the same
 * with a child: they write to its stdin through a cached PrintStream per process, and
 * readMessagesFrom decodes its stdout. Every reader feeds handleLine, which turns JSON object
 * lines into messages for the registered handlers and can echo other lines to System.out.
 */
package cattura.utils.ipc.impl;

import cattura.utils.data_structures.Cached;
import cattura.utils.ipc.IPC;
import cattura.utils.ipc.VariableRecipientIPC;
import cattura.utils.os.OSSystemState;
import cattura.utils.parsing.JSON;

import com.google.common.base.Joiner;
import com.google.common.base.Supplier;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StdInOutIPC extends VariableRecipientIPC<Process>
{
    private static final String MESSAGE_TYPE = "notification";
    private static final String MESSAGE_ID = "messageID";
    private static final String MESSAGE_BODY = "body";

    private static final Logger LOGGER = Logger.getLogger(StdInOutIPC.class.getSimpleName());
    /**
     * Set per instance by the constructor.
     */
    private boolean _printOrdinaryText = false;
    /**
     * Shared by all instances; its threads are not daemons, so a reader blocked on an open stream
     * keeps the JVM running.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(
        new ThreadFactoryBuilder().setDaemon(false).setNameFormat("StdInOutIPC reader thread %d").build()
    );

    /**
     * trace writes only when this is true; the supplier below opens ipc-<pid>.log in the working
     * directory.
     */
    private boolean _debug = false;
    private Cached<PrintStream> _debugOut = Cached.Default.make(new Supplier<PrintStream>(){
        @Override
        public PrintStream get() {
            try {
                return new PrintStream(new FileOutputStream(new File("ipc-" + OSSystemState.getPID() + ".log")));
            } catch (FileNotFoundException exception) {
                throw new RuntimeException(exception);
            }
        }
    });
    /**
     * Weak keys compare processes by identity and let an entry go once its Process is no longer
     * referenced; each PrintStream flushes on println.
     */
    private LoadingCache<Process, PrintStream> _printStreamsForProcesses = CacheBuilder.newBuilder()
        .weakKeys()
        .build(new CacheLoader<Process, PrintStream>() {
            @Override
            public PrintStream load(Process process) throws Exception {
                return new PrintStream(process.getOutputStream(), true);
            }
        });

    private JSON _json = new JSON.Default();

    public StdInOutIPC()
    {
        // Defaults: listen on System.in and do not echo ordinary text.
        this(true);
    }

    public StdInOutIPC(boolean listenForCommands)
    {
        this(listenForCommands, false);
    }

    public StdInOutIPC(boolean listenForCommands, boolean printOrdinaryText)
    {
        _printOrdinaryText = printOrdinaryText;

        // Starting the reader here means a message can arrive before any handler is registered;
        // the handler-taking constructors avoid this.
        if (listenForCommands)
        {
            EXECUTOR.execute(
                new InputStreamMessageDecoder(System.in)
            );
        }
    }

    public StdInOutIPC(final Handler... handlers)
    {
        this(true, false, handlers);
    }

    public StdInOutIPC(boolean listenForCommands, final Handler... handlers)
    {
        this(listenForCommands, false, handlers);
    }

    public StdInOutIPC(boolean listenForCommands, boolean printOrdinaryText, final Handler... handlers)
    {
        // Handlers are registered before the reader starts, so no message read arrives ahead of
        // them.
        this(false, printOrdinaryText);
        // register skips null or already registered handlers with a warning instead of throwing.
        for (Handler handler : handlers)
        {
            this.register(handler);
        }
        if (listenForCommands)
        {
            EXECUTOR.execute(
                new InputStreamMessageDecoder(System.in)
            );
        }
    }

    @Override
    public void transmit(String type, Object body)
    {
        transmit(type, body, createMessageID());
    }

    @Override
    public void transmit(String type, Object body, String id)
    {
        String encodedMessage = this.encodeMessage(type, body, id);
        // The message is written between blank lines:
        synchronized (System.out)
        {
            // Holding the System.out lock keeps the three lines of concurrent transmits together;
            // output printed elsewhere without this lock can still land between them.
            System.out.println();
            System.out.println(encodedMessage);
            trace("TRANSMIT: ", encodedMessage);
            System.out.println();
            System.out.flush();
        }
    }

    @Override
    public void transmit(String type, Object body, Process recipient) {
        transmit(type, body, createMessageID(), recipient);
    }

    @Override
    public void transmit(String type, Object body, String id, Process recipient)
    {
        // Checked first because the cache lookup below does not accept a null key.
        if (recipient == null)
        {
            throw new IllegalArgumentException("process is null!");
        }
        try
        {
            // The first call for a process creates a PrintStream over its stdin; later calls reuse
            // it.
            PrintStream out = _printStreamsForProcesses.get(recipient);
            synchronized (out)
            {
                out.println();
                out.println(encodeMessage(type, body, id));
                trace("TRANSMIT: ", encodeMessage(type, body, id));
                out.println();
                out.flush();
            }
        }
        catch (ExecutionException exception)
        {
            throw new RuntimeException("Failed to send message to process: " + exception.getLocalizedMessage(), exception);
        }
    }

    public void readMessagesFrom(Process process)
    {
        // Decodes the child's stdout on a pool thread; its messages reach this instance's
        // handlers, just as messages from System.in do.
        EXECUTOR.execute(new InputStreamMessageDecoder(process.getInputStream()));
    }

    public boolean isLineValid(String line)
    {
        return line.startsWith("{") && line.endsWith("}");
    }

    public void handleLine(String line)
    {
        // Lines that are not JSON objects count as plain output; with _printOrdinaryText they are
        // echoed, so a child's ordinary output appears on this process's stdout.
        if (isLineValid(line))
        {
            trace("HANDLE: ", line);
            Map<String, Object> notificationMap;
            try
            {
                notificationMap = _json.parse(line, Map.class).getOrRethrow();
            }
            catch (Exception exception)
            {
                LOGGER.log(Level.WARNING, exception.getLocalizedMessage(), exception);
                return;
            }
            if (notificationMap != null)
            {
                // Lines without a non-null notification value are dropped.
                if (notificationMap.get(MESSAGE_TYPE) != null)
                {
                    String type = notificationMap.get(MESSAGE_TYPE).toString();
                    Object body = notificationMap.get(MESSAGE_BODY);
                    // A missing or null messageID becomes the empty string.
                    String messageID = notificationMap.containsKey(MESSAGE_ID) &&
                        (notificationMap.get(MESSAGE_ID) != null) ?
                        notificationMap.get(MESSAGE_ID).toString() :
                        "";
                    onMessage(type, body, messageID);
                }
            }
        }
        else if (_printOrdinaryText)
        {
            System.out.println(line);
        }
    }

    private String encodeMessage(String type, Object body, String id)
    {
        Map map = Maps.newLinkedHashMap();
        map.put(MESSAGE_TYPE, type);
        map.put(MESSAGE_BODY, body);
        map.put(MESSAGE_ID, id);
        return _json.stringify(map).getOrRethrow();
    }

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

    private void trace(Object... objects)
    {
        if (_debug) {
            // Joins the objects with single spaces and ends the entry with CRLF; for example,
            // trace("HANDLE: ", "{}") writes "HANDLE:  {}" with two spaces, one from the argument
            // and one from the joiner.
            _debugOut.get().append(Joiner.on(" ").join(objects)).append("\r\n");
        }
    }

    /**
     * An inner class, so handleLine runs on the enclosing instance and reaches its handlers.
     */
    private class InputStreamMessageDecoder implements Runnable
    {
        private InputStream _in;
        private static final String STREAM_CLOSED = "Stream closed";
        public InputStreamMessageDecoder(InputStream in) {
            _in = in;
        }

        @Override
        public void run() {
            BufferedReader in;
            try {
                in = new BufferedReader(new InputStreamReader(_in));

                // Reads until end of stream; the stream itself is not closed here.
                String line = in.readLine();
                while (line != null)
                {
                    handleLine(line);
                    line = in.readLine();
                }
            } catch (IOException ex) {
                // An exception whose message is exactly "Stream closed" ends the reader quietly.
                if (!ex.getMessage().equals(STREAM_CLOSED))
                {
                    LOGGER.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
                }
            }
        }
    }
}
