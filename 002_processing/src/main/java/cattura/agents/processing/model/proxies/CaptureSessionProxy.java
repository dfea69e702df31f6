/*
 * Keeps a lock-guarded list of running capture sessions and drives them from notifications passed
 * to setData. A start notification carries a Graph, while stop, pause and resume carry a root
 * path, a map of paths with a block flag, or no target at all, which means every session. Each
 * CaptureSession attaches processors to the graph's nodes and builds a Session with per-node
 * loggers, thread factories and uncaught-exception handlers. It hands that Session to a Watcher
 * whose callbacks fire on state, status, termination and timeout. Replies and progress go out
 * through the IPCProxy, and errors are raised as REPORT_EXCEPTION notifications. Per-node state is
 * persisted to state.json and uncaught errors to error.json; pause, resume and stop act only after
 * startCapture has set the capturing flag.
 */
package cattura.agents.processing.model.proxies;

import cattura.agents.processing.controller.commands.user_commands.FindPlugins;
import cattura.agents.processing.controller.facade.ApplicationFacade;
import cattura.agents.processing.model.helpers.GraphBuilderGraphWrapper;
import cattura.processor.engine.components.Graph;
import cattura.processor.engine.components.Session;
import cattura.processor.engine.components.Watcher;
import cattura.utils.exception.ExceptionUtils;
import cattura.utils.io.wrappers.FileWrapper;
import cattura.utils.logging.LoggingUtils;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;
import cattura.utils.time.Time;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.obmevan.share.processor.data_provider.parsing.GraphSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.io.Files;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.observer.Notification;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Creates and manages {@link com.obmevan.share.processor.Processor processor}
 * capture sessions.
 *
 * @see Session
 */
public final class CaptureSessionProxy extends Proxy {

    /**
     * Default name of the proxy (the fully qualified class name).
     */
    public static final String NAME
            = CaptureSessionProxy.class.getName();
    /**
     * A reference to the logger object.
     */
    public static final Logger LOGGER = Logger.getLogger(NAME);
    /**
     * Keys used in the messages sent by the class.
     */
    public static final class RESERVED_KEY {

        /**
         * Value: "status"
         */
        public static final String STATUS = "status";
        /**
         * Value: "reason"
         */
        public static final String REASON = "reason";
        /**
         * Value: "output_path"
         */
        public static final String OUTPUT_PATH = "output_path";
    }
    /**
     * Guards _sessions. Every read or change of the list in this class happens while holding it,
     * including the per-session dispatch in setData, so a blocking stop keeps other commands and
     * getSession waiting until it finishes.
     */
    private final Object SESSIONS_LOCK = new Object();
    /**
     * Container of currently running capture sessions.
     */
    private final List<CaptureSession> _sessions = new ArrayList<>();
    /**
     * Turns the proxy-level failure maps into the JSON text sent over IPC; each CaptureSession
     * keeps its own instance for its replies.
     */
    private final JSON _json = new JSON.Default();

    /**
     * Creates a new instance of this class with default settings.
     */
    public CaptureSessionProxy() {
        // PureMVC proxies are looked up by name, so this instance is retrieved from the facade
        // under NAME.
        super(NAME);
    }

    /**
     * For this object, the data must be a Notification that starts, stops,
     * pauses or resumes capture sessions - everything else is ignored.
     *
     * @param data the notification to handle
     */
    @Override
    public void setData(Object data) {
        // Null and non-Notification data are dropped without any IPC reply, since there is no
        // request to answer.
        if (data == null) {
            return;
        }

        if (!(data instanceof Notification)) {
            return;
        }

        Notification notification = (Notification) data;
        String notificationName = notification.getName();
        // Names are compared ignoring case. Every path inside this branch returns, so a start
        // request never reaches the stop, pause and resume handling below.
        if (notificationName.equalsIgnoreCase("START_CAPTURE_SESSION")) {
            // A start whose body is not a Graph is ignored without any reply to the caller.
            if (notification.getBody() == null || !(notification.getBody() instanceof Graph)) {
                return;
            }

            Graph graph = (Graph) notification.getBody();
            // Computes the root directory, the root nodes and the validity once, so the checks
            // below and the session share the same values.
            GraphInfo graphInfo = new GraphInfo(graph);

            File rootFile = graphInfo.getRootFile();

            // Invalid means no graph, no root nodes or no root directory. The failure reply still
            // names the output path when one is known, so the caller can tell which request
            // failed.
            if (!graphInfo.isValid()) {
                String justification = "Can't determine graph info.";

                ImmutableMap.Builder<String, String> msg = ImmutableMap.builder();
                msg.put(RESERVED_KEY.STATUS, "failure").put(RESERVED_KEY.REASON, justification);
                // ImmutableMap rejects null values, so output_path is put only when a root
                // directory exists.
                if (rootFile == null) {
                    rootFile = graph.getRoot();
                }
                if (rootFile != null) {
                    msg.put(RESERVED_KEY.OUTPUT_PATH, rootFile.getAbsolutePath());
                }
                reportStartCapSessionError(notification, msg.build(), justification);
                return;
            }

            // The duplicate check and the add happen under one hold of the lock, so two concurrent
            // starts for the same root cannot both be added.
            synchronized (SESSIONS_LOCK) {
                for (CaptureSession session : _sessions) {
                    // Matching uses File.equals, which compares abstract pathnames as written, so
                    // a differently spelled path to the same directory is not detected as a
                    // duplicate.
                    if (session.getRootFile().equals(rootFile)) {
                        String justification = "CaptureSession already in " + rootFile.getAbsolutePath() + ".";
                        reportStartCapSessionError(notification, ImmutableMap.of(RESERVED_KEY.STATUS, "failure", RESERVED_KEY.REASON, justification, RESERVED_KEY.OUTPUT_PATH, session.getRootFile().getAbsolutePath()), justification);
                        return;
                    }
                }

                // The constructor already opens the root's processor.log, creates the processors
                // and sets up the Session, before startCapture decides whether the capture goes
                // ahead.
                CaptureSession session = new CaptureSession(graphInfo);
                boolean started = false;
                // The session joins the list only when startCapture returns true. On false, or
                // when it throws, the session logger's file handlers are closed so processor.log
                // is released, and any exception still propagates to the caller.
                try {
                    started = session.startCapture(notification);
                } finally {
                    if (started) {
                        _sessions.add(session);
                    } else {
                        closeFileHandlers(session._logger);
                    }
                }
                return;
            }
        }

        // Every non-start name lands here, including unrelated ones. For those, the targets are
        // still resolved and an unknown path still gets a failure reply, but the loop below acts
        // on no session.
        synchronized (SESSIONS_LOCK) {
            List<CaptureSession> targetSessions = new ArrayList<>();
            boolean hasNotificationStringBody = notification.getBody() != null
                    && notification.getBody() instanceof String;
            boolean hasNotificationMapBody = notification.getBody() != null
                    && notification.getBody() instanceof Map;

            // Body shapes: a String is one root path. A Map may hold sessions, a list of paths,
            // and block, a Boolean. Any other body leaves the list empty, which below means every
            // running session.
            List<String> targetSessionNames = Collections.EMPTY_LIST;
            boolean block = false;

            if (hasNotificationStringBody) {
                targetSessionNames = ImmutableList.of((String) notification.getBody());
            } else if (hasNotificationMapBody) {
                Map<String, Object> body = (Map) notification.getBody();
                // These casts are unchecked. A sessions value that is not a list of strings, or a
                // block value that is not a Boolean, fails at run time with a ClassCastException.
                targetSessionNames = (List) body.getOrDefault("sessions", Collections.EMPTY_LIST);
                block = (Boolean) body.getOrDefault("block", false);
            }

            // A path matches a session whose root, or the root's parent, has exactly that absolute
            // path. Naming the directory that holds a session root therefore selects it, and with
            // several sessions under one parent findAny picks only one of them.
            for (String rootPath : targetSessionNames) {
                CaptureSession targetCapSession = _sessions.stream()
                        .filter(session -> session.getRootFile().getAbsolutePath().equals(rootPath) || session.getRootFile().getParentFile().getAbsolutePath().equals(rootPath))
                        .findAny().orElse(null);
                // One unknown path aborts the whole command before any session is acted on. The
                // error goes out as the response to the command.
                if (targetCapSession == null) {
                    String justification = "No valid capture session at path: " + rootPath + ".";
                    reportStartCapSessionError(notification, ImmutableMap.of(RESERVED_KEY.STATUS, "failure", RESERVED_KEY.REASON, justification, RESERVED_KEY.OUTPUT_PATH, rootPath), justification);
                    return;
                }

                targetSessions.add(targetCapSession);
            }

            // An empty target list means the command applies to all running sessions. This covers
            // no body, an empty sessions list, and a map without sessions; a bare
            // STOP_CAPTURE_SESSION, for example, stops every session.
            if (targetSessions.isEmpty()) {
                targetSessions.addAll(_sessions);
            }

            // A separate list is iterated because stopping removes sessions from _sessions during
            // the loop. The contains check skips a session named twice: for sessions ["/a", "/a"],
            // the first pass stops and removes it, and the second is skipped.
            for (CaptureSession session : targetSessions) {
                if (session == null) {
                    continue;
                }
                if (!_sessions.contains(session)) {
                    continue;
                }

                if (notificationName.equalsIgnoreCase("STOP_CAPTURE_SESSION")) {
                    // The session is removed even when stopCapture returns false because it was
                    // not capturing; in that case the caller has already received a "Not currently
                    // capturing." reply.
                    session.stopCapture(notification);
                    _sessions.remove(session);

                    // With block set, this thread polls every 500 ms until the watcher's
                    // termination callback clears the capturing flag. SESSIONS_LOCK stays held the
                    // whole time.
                    if (block) {
                        while (session.isCapturing()) {
                            Time.safeSleep(Duration.of(500, ChronoUnit.MILLIS).toMillis());
                        }
                    }
                } else if (notificationName.equalsIgnoreCase("PAUSE_CAPTURE_SESSION")) {
                    // Pause and resume each answer the request themselves, with success or
                    // failure, through reply.
                    session.pauseCapture(notification);
                } else if (notificationName.equalsIgnoreCase("RESUME_CAPTURE_SESSION")) {
                    session.resumeCapture(notification);
                }
            }
        }
    }

    /**
     * Reports an error when attempting to start a capture session.
     *
     * @param request the request that failed, answered with msg
     * @param msg Message with failure information to be relayed over IPC.
     * @param justification text explaining the error in more detail (used for
     * an exception thrown for external consumption)
     */
    private void reportStartCapSessionError(INotification request, Map msg, String justification) {
        // Replies over IPC as the response to the request, then raises the same reason as a
        // REPORT_EXCEPTION. getOrRethrow throws if msg cannot be serialized.
        getFacade()
                .retrieveProxy(IPCProxy.NAME)
                .setData(IPCProxy.responseFor(
                                request,
                                _json.stringify(msg)
                                .getOrRethrow()
                        )
                );
        // The RuntimeException only carries the reason text. It is sent as a notification body,
        // not thrown.
        sendNotification(
                "REPORT_EXCEPTION",
                new RuntimeException(justification)
        );
    }

    /**
     * Finds the session whose root directory, or its parent, is the given
     * file.
     *
     * @param root the root directory of the session or its parent
     * @return the matching session, if any
     */
    public Optional<Session> getSession(File root) {
        // Matches by File equality with the root or the root's parent, unlike setData, which
        // compares absolute path strings. If several sessions share the given parent, the earliest
        // successfully started one is returned.
        synchronized (SESSIONS_LOCK) {
            return _sessions.stream()
                    .filter(session -> session.getRootFile().equals(root) || session.getRootFile().getParentFile().equals(root))
                    .map(CaptureSession::getSession)
                    .findFirst();
        }
    }

    /**
     * Runs the callback once the session at the given root has terminated.
     *
     * @return false if no session at that root has started
     */
    public boolean onSessionTerminated(File root, Runnable callback) {
        // Only exact root matches count here, not parents. A session stopped through setData has
        // already been removed from _sessions, so registering after a stop finds nothing and
        // returns false.
        synchronized (SESSIONS_LOCK) {
            // A session that started is capturing, or finalizing once terminated.
            final Optional<CaptureSession> session = _sessions.stream()
                    .filter(candidate -> candidate.getRootFile().equals(root)
                            && (candidate.isCapturing() || candidate._isFinalizingState.get()))
                    .findFirst();
            // The callback is handed to that session's watcher, which also holds the termination
            // callback registered in startCapture.
            session.ifPresent(candidate -> candidate.onSessionTerminated(callback));
            return session.isPresent();
        }
    }

    /**
     * Wraps around the {@link Session}, {@link Watcher} classes to monitor the
     * progress of a capture session.
     */
    private final class CaptureSession {

        /**
         * Holds the graph and its root directory; the graph is the same object the Session runs on
         * and the processors are attached to.
         */
        private final GraphInfo _currGraphInfo;
        private final JSON _json = new JSON.Default();
        /**
         * A graph backed by a GraphBuilderGraphWrapper is written as its builder's toString
         * output, tagged as JSON. Every other graph uses the default serialization. This
         * serializer is used only to write graph.json in startCapture.
         */
        private final GraphSerializer _serializer = new GraphSerializer.Default() {
            @Override
            public Optional<StringMimeType> graphToString(com.obmevan.share.processor.graph.Graph graph) {
                if (graph instanceof GraphBuilderGraphWrapper) {
                    return Optional.of(
                            new StringMimeType(
                                    StringMimeType.FORMAT_TYPE.JSON, ((GraphBuilderGraphWrapper) graph).getBuilder().toString()
                            )
                    );
                }

                return super.graphToString(graph);
            }
        };
        /**
         * Set true by startCapture once at least one processor exists, and cleared by the
         * watcher's termination callback. Pause, resume and stop refuse to act while it is false.
         */
        private final AtomicBoolean _isCapturing = new AtomicBoolean(false);
        /**
         * Changed only through compareAndSet, so a repeated pause or resume is answered with a
         * failure reply instead of being applied twice.
         */
        private final AtomicBoolean _isPaused = new AtomicBoolean(false);
        /**
         * Flag to prevent writing to critical state.json file while finalizing
         * (i.e. after processors have terminated).
         */
        private final AtomicBoolean _isFinalizingState = new AtomicBoolean(false);
        private final boolean _storeCopyOnFilesystem = true;
        /**
         * Created as the last step of the constructor, over the Session it monitors.
         */
        private final Watcher _watcher;
        /**
         * Session-wide logger named after the root directory with dots replaced by underscores.
         * Logger.getLogger returns the existing logger for a name, so roots whose names differ
         * only in '.' versus '_' share one logger.
         */
        private final Logger _logger;

        /**
         * One logger per node, created lazily by getLoggerForNode. Entries are read back with
         * getIfPresent to close their file handlers when a node or the whole session terminates.
         */
        private final Cache<Graph.ProcessorNode, Logger> _nodeLoggers = CacheBuilder.newBuilder().build();
        /**
         * Keeps every uncaught throwable per node in arrival order. The synchronized multimap
         * locks on itself, which is why the reader in onProcessorStateChange copies the values
         * while holding that monitor.
         */
        private final Multimap<Graph.ProcessorNode, Throwable> _exceptions
                = Multimaps.synchronizedMultimap(LinkedListMultimap.create());
        /**
         * Daemon threads that run the start-finished listener, so they do not keep the JVM alive.
         */
        private ExecutorService _executor
                = Executors.newCachedThreadPool(
                        new ThreadFactoryBuilder()
                        .setDaemon(true)
                        .setNameFormat("CaptureSession executor thread %d")
                        .build()
                );
        private final Session _session;
        /**
         * Serializes state.json writes across all nodes of this session, since they come from
         * watcher callbacks and from the termination handler.
         */
        private final Object SAVE_STATE_LOCK = new Object();

        private CaptureSession(GraphInfo graphInfo) {
            _currGraphInfo = graphInfo;

            _logger = Logger.getLogger(getRootFile().getName().replace('.', '_'));
            try {
                // The handler pattern is a full path, so the log is written to processor.log
                // inside the root directory. On IOException or SecurityException the error is
                // reported and the session continues with no file handler.
                FileHandler handler
                        = new FileHandler(
                                getRootFile().getAbsolutePath() + File.separator + "processor.log"
                        );
                handler.setFormatter(LoggingUtils.FORMATTER);
                _logger.addHandler(handler);
            } catch (IOException | SecurityException exception) {
                sendNotification(
                        "REPORT_EXCEPTION",
                        exception
                );
            }

            // Processors are attached to the graph's nodes before the Session is built over that
            // same graph.
            createProcessors();

            // The Session subclass overrides three per-node hooks: the logger, the thread factory
            // and the uncaught-exception handler.
            _session = new Session(_currGraphInfo.asGraph()) {

                // One handler per node, so all threads of a node share a single OBJ_MAPPER_LOCK
                // and serialize their error.json updates.
                private final Cache<Graph.ProcessorNode, Thread.UncaughtExceptionHandler> _exceptionHandlers = CacheBuilder.newBuilder().build();

                @Override
                protected Logger getLoggerForNode(Graph.ProcessorNode node) {
                    if (node == null) {
                        // Guava caches reject null keys anyway; this check fails earlier, with a
                        // message that names the cause.
                        throw new NullPointerException("Cannot get a logger for null node");
                    }

                    try {
                        // The loader runs once per node, and later calls return the cached logger
                        // with the same handlers. A checked exception from the loader comes back
                        // as ExecutionException and is rethrown wrapped in a RuntimeException.
                        return _nodeLoggers.get(node, new Callable<Logger>() {
                            private final ConfigSerializer _serializer = new ConfigSerializer.Default();

                            @Override
                            public Logger call() throws Exception {
                                // The working directory is created here so the FileHandler below
                                // can open processor.log inside it.
                                if (node.getWorkingDir() != null && !node.getWorkingDir().exists()) {
                                    node.getWorkingDir().mkdirs();
                                }

                                // The name nests under the session logger. For example, root
                                // directory run.1 and node 3 give run_1.node3, so records also
                                // reach the session's processor.log through the parent's handlers.
                                Logger logger = Logger.getLogger(_logger.getName() + ".node" + node.getNodeID());
                                Settings config = _serializer.mapFromString(node.getConfig())
                                        .orElse(Settings.EMPTY);
                                // A loglevel in the node's config wins and is upper-cased, so
                                // "fine" parses as FINE, while an unknown name makes Level.parse
                                // throw. Without one, the node takes the level of the logger named
                                // by its plugin ID, which may be null and then defers to the
                                // parent.
                                String loggingLevel = config.getString("loglevel")
                                        .orElse(null);
                                if (loggingLevel != null) {
                                    logger.setLevel(Level.parse(loggingLevel.toUpperCase()));
                                } else {
                                    Logger pluginLogger = Logger.getLogger(node.getPluginID());
                                    logger.setLevel(pluginLogger.getLevel());
                                }

                                if (node.getWorkingDir() != null) {
                                    try {
                                        FileHandler handler
                                                = new FileHandler(
                                                        node.getWorkingDir().getAbsolutePath() + File.separator + "processor.log"
                                                );
                                        handler.setFormatter(LoggingUtils.FORMATTER);
                                        logger.addHandler(handler);
                                    } catch (IOException exception) {
                                        // Only a lock conflict on the node's log file is
                                        // tolerated: it is logged as a warning and the logger
                                        // works without a file. Any other IOException fails the
                                        // load.
                                        if (!exception.getMessage().contains("Couldn't get lock")) {
                                            throw exception;
                                        }

                                        logger.log(Level.WARNING, exception.getLocalizedMessage(), exception);
                                    }
                                }

                                return logger;
                            }
                        });
                    } catch (ExecutionException ex) {
                        throw new RuntimeException(ex);
                    }
                }

                @Override
                protected ThreadFactory getThreadFactoryForNode(Graph.ProcessorNode node) {
                    // A new factory is built on each call, and its counter starts at 1. Threads
                    // are therefore named like plugin-P-node-2-thread-1, then -thread-2, for that
                    // factory.
                    return new ThreadFactory() {
                        private ThreadFactory _delegate
                                = Executors.defaultThreadFactory();
                        private int _count = 1;

                        @Override
                        public Thread newThread(Runnable runnable) {
                            Thread thread
                                    = _delegate.newThread(runnable);
                            // Every thread of the node gets the node's cached uncaught-exception
                            // handler, so its failures are recorded under that node.
                            thread
                                    .setUncaughtExceptionHandler(getExceptionHandlerForNode(node));
                            thread
                                    .setName(
                                            "plugin-" + node.getPluginID() + "-node-" + node.getNodeID() + "-thread-" + _count
                                    );

                            ++_count;

                            return thread;
                        }
                    };
                }

                @Override
                protected Thread.UncaughtExceptionHandler getExceptionHandlerForNode(Graph.ProcessorNode node) {
                    try {
                        return _exceptionHandlers
                                .get(
                                        node,
                                        () -> new Thread.UncaughtExceptionHandler() {
                                    private final Object OBJ_MAPPER_LOCK = new Object();
                                    private final ObjectMapper _objMapper
                                    = new ObjectMapper();

                                    @Override
                                    public void uncaughtException(Thread thread, Throwable throwable) {
                                        // The throwable is recorded first, so
                                        // onProcessorStateChange can still report it when the
                                        // processor status carries no exception.
                                        _exceptions.put(node, throwable);

                                        node.getLogger().log(Level.WARNING, throwable.getLocalizedMessage(), throwable);
                                        // Marking the processor FAILED attaches the throwable to
                                        // its status, where saveNodeState and the status replies
                                        // pick it up.
                                        node.getProcessor()
                                                .getStatus()
                                                .update(Processor.STATUS.TYPE.FAILED, throwable);

                                        if (node.getWorkingDir() != null) {
                                            final FileWrapper file
                                            = new FileWrapper(
                                                    node.getWorkingDir().getAbsolutePath(),
                                                    "error.json"
                                            );

                                            // error.json holds a JSON array with one map per
                                            // throwable. It is read, extended and rewritten under
                                            // the per-node lock, so an existing [e1] becomes [e1,
                                            // e2] and a second failing thread of the node cannot
                                            // drop an entry.
                                            synchronized (OBJ_MAPPER_LOCK) {
                                                try {
                                                    if (file.exists()) {
                                                        List exceptions
                                                        = Lists.newArrayList(
                                                                _objMapper.readValue(file, List.class)
                                                        );
                                                        exceptions.add(ExceptionUtils.convertToMap(throwable));
                                                        _objMapper.writeValue(file, exceptions);
                                                    } else {
                                                        // If the working directory is missing, nothing is
                                                        // written and the failure is only logged.
                                                        if (node.getWorkingDir().exists()) {
                                                            _objMapper.writeValue(
                                                                    file,
                                                                    Lists.newArrayList(
                                                                            ExceptionUtils.convertToMap(throwable)
                                                                    )
                                                            );
                                                        } else {
                                                            node.getLogger().log(Level.WARNING, "Could not save error information for node {0} because working directory does not exist.", node.getNodeID());
                                                        }
                                                    }
                                                } catch (IOException ex) {
                                                    // A failure to read or write error.json is reported,
                                                    // not thrown, so the notification below is still
                                                    // sent.
                                                    sendNotification(
                                                            "REPORT_EXCEPTION",
                                                            new RuntimeException(
                                                                    "Couldn't save error.json for node " + node.getNodeID(),
                                                                    ex
                                                            )
                                                    );
                                                }
                                            }
                                        }

                                        // The message names the plugin and node, for example
                                        // "Exception in P (#3): boom", and keeps the throwable as
                                        // its cause.
                                        ExecutionException exception
                                        = new ExecutionException(
                                                "Exception in "
                                                + node.getProcessor()
                                                .getPluginID()
                                                + " (#" + node.getNodeID() + ")"
                                                + ": " + throwable.getMessage(),
                                                throwable
                                        );
                                        sendNotification(
                                                "REPORT_EXCEPTION",
                                                exception
                                        );
                                    }
                                }
                                );
                    } catch (ExecutionException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            };

            // Setup runs on the configured graph before the watcher is attached to the session.
            _session.setup();

            _watcher = new Watcher(_session);
        }

        /**
         * Starts the capture, reporting the result over IPC.
         *
         * @return false if no node has a valid processor, true otherwise
         */
        public boolean startCapture(INotification request) {
            _logger.log(Level.INFO, "Starting capture at [{0}]", getRootFile());

            final IPCProxy ipcProxy
                    = (IPCProxy) getFacade().retrieveProxy(IPCProxy.NAME);
            final String rootAbsPath
                    = getRootFile().getAbsolutePath();
            final Graph graph = _currGraphInfo.asGraph();

            boolean hasAtLeastOneValidProcessor = false;
            // Nodes with ID 0 are skipped. A graph whose only processors sit on node 0, or that
            // has none, fails here without setting the capturing flag.
            for (Graph.ProcessorNode node : graph.nodes()) {
                if (node.getNodeID() != 0 && node.hasProcessor()) {
                    hasAtLeastOneValidProcessor = true;
                    break;
                }
            }
            // The failure reply answers the start request; setData then closes the session's log
            // handlers and does not keep the session.
            if (!hasAtLeastOneValidProcessor) {
                ipcProxy
                        .setData(
                                IPCProxy.responseFor(
                                        request,
                                        _json
                                        .stringify(
                                                ImmutableMap.builder()
                                                .put(RESERVED_KEY.STATUS, "failure")
                                                .put(RESERVED_KEY.REASON, "All plugins failed to spawn any Processors.")
                                                .put(RESERVED_KEY.OUTPUT_PATH, rootAbsPath)
                                                .build()
                                        )
                                        .getOrRethrow()
                                )
                        );
                return false;
            }

            // The flag is set before the callbacks are registered, so pause, resume and stop are
            // accepted as soon as this method returns true.
            _isCapturing.set(true);

            try {
                // graph.json is best effort. An empty serializer result, which makes get throw, or
                // a write error is only logged as a warning.
                Files.write(
                        _serializer.graphToString(graph).get().getContent(),
                        new File(rootAbsPath + File.separator + "graph.json"),
                        Charsets.UTF_8
                );
            } catch (Exception ex) {
                _logger.warning("Failed to write graph to filesystem.");
            }

            // Every state or status change of any node is pushed as a
            // CAPTURE_SESSION_STATUS_UPDATE, and is saved to state.json until finalizing starts.
            onProcessorStateChange(vo -> onProcessorStateChange(vo.getProcessorNode(), vo.getState(), vo.getStatus()));
            // When a node reaches TERMINATED its own log file is closed. getIfPresent yields null
            // for nodes that were never logged, and closeFileHandlers ignores null.
            onProcessorStateChange(Processor.STATE.TYPE.TERMINATED,
                    vo -> {
                        Graph.ProcessorNode node = vo.getProcessorNode();
                        closeFileHandlers(_nodeLoggers.getIfPresent(node));
                    });

            // Order matters here. Clearing the capturing flag releases a blocking stop in setData.
            // Finalizing is set before the final saveNodeState calls, so late state callbacks stop
            // writing state.json and this loop writes the last state.
            _watcher.onSessionTerminated(() -> {
                _isCapturing.set(false);
                _isFinalizingState.set(true);
                closeFileHandlers(_logger);
                for (Graph.ProcessorNode node : _session.getGraph().getNodes()) {
                    closeFileHandlers(_nodeLoggers.getIfPresent(node));
                    if (node.hasProcessor()) {
                        saveNodeState(node, node.getProcessor().getState(), node.getProcessor().getStatus());
                    }
                }

                _logger.log(Level.INFO, "Session {0} is TERMINATED", getRootFile());
                ipcProxy.setData(new Notification(
                        "CAPTURE_SESSION_STATUS_UPDATE",
                        _json
                        .stringify(
                                ImmutableMap.builder()
                                .put(RESERVED_KEY.STATUS, "success")
                                .put("state", "terminated")
                                .put(RESERVED_KEY.REASON, "All Processors terminated.")
                                .put(RESERVED_KEY.OUTPUT_PATH, getRootFile().getAbsolutePath())
                                .build()
                        )
                        .getOrRethrow()
                )
                );
            });

            // Reports over IPC when the watcher signals that the critical locks are released,
            // which can happen before full termination.
            _watcher.onSessionUnlocked(() -> ipcProxy.setData(new Notification(
                            "CAPTURE_SESSION_STATUS_UPDATE",
                            _json
                            .stringify(
                                    ImmutableMap.builder()
                                    .put(RESERVED_KEY.STATUS, "success")
                                    .put("state", "unlocked")
                                    .put(RESERVED_KEY.REASON, "All critical locks released.")
                                    .put(RESERVED_KEY.OUTPUT_PATH, getRootFile().getAbsolutePath())
                                    .build()
                            )
                            .getOrRethrow()
                    )
            ));

            // Start the watcher.
            new Thread(_watcher, "Watcher for [" + rootAbsPath + "]").start();

            // start returns a future at once. The success reply is sent from _executor when that
            // future completes, whatever its value or outcome, because the listener does not
            // inspect it.
            ListenableFuture<Boolean> startStatus = _session.start();

            startStatus.addListener(
                    () -> {
                        _logger.log(
                                Level.FINE,
                                "Finished setting up capture session at [{0}]",
                                _currGraphInfo.getRootFile()
                        );

                        ipcProxy
                        .setData(
                                IPCProxy.responseFor(
                                        request,
                                        _json
                                        .stringify(
                                                ImmutableMap.builder()
                                                .put(RESERVED_KEY.STATUS, "success")
                                                .put(RESERVED_KEY.REASON, "Everything passed, beginning now!")
                                                .put(RESERVED_KEY.OUTPUT_PATH, rootAbsPath)
                                                .build()
                                        )
                                        .getOrRethrow()
                                )
                        );
                    },
                    _executor
            );

            // True means the start was launched, not that setup has finished; the caller gets the
            // success reply later from the listener.
            return true;
        }

        /**
         * Pauses the session if it is capturing and not already paused.
         *
         * @return true if the session was paused
         */
        public boolean pauseCapture(INotification request) {
            if (isCaptureValidAndRunning(request)) {
                // compareAndSet makes a second pause a no-op, which is answered with failure and
                // "Already paused."
                final boolean paused = _isPaused.compareAndSet(false, true);
                if (paused) {
                    _session.pause();
                }
                reply(request, paused, paused ? "Paused." : "Already paused.");
                return paused;
            }

            return false;
        }

        /**
         * Resumes the session if it is capturing and paused.
         *
         * @return true if the session was resumed
         */
        public boolean resumeCapture(INotification request) {
            if (isCaptureValidAndRunning(request)) {
                // Resuming a session that is not paused changes nothing and is answered with
                // failure and "Not paused."
                final boolean resumed = _isPaused.compareAndSet(true, false);
                if (resumed) {
                    _session.resume();
                }
                reply(request, resumed, resumed ? "Resumed." : "Not paused.");
                return resumed;
            }

            return false;
        }

        /**
         * Stops the session; exits the application if processors do not
         * terminate before the watcher times out.
         *
         * @return false if the session was not capturing
         */
        public boolean stopCapture(INotification request) {
            _logger.log(Level.INFO, "Stopping capture at [{0}]", getRootFile());

            // A stop of a session that is not capturing is answered with a failure and does
            // nothing else.
            if (!isCaptureValidAndRunning(request)) {
                return false;
            }

            // Pushes a status update for every node before stopping, so the caller sees each
            // node's state at the moment of the stop.
            for (Graph.ProcessorNode node : _currGraphInfo.asGraph().nodes()) {
                onProcessorStateChange(node, node.getProcessor().getState(), node.getProcessor().getStatus());
            }

            final IPCProxy ipcProxy
                    = (IPCProxy) getFacade().retrieveProxy(IPCProxy.NAME);

            // This callback sends the node's updates as a STOP_CAPTURE_SESSION response once they
            // reach UNLOCKED. The CAPTURE_SESSION_STATUS_UPDATE callback from startCapture also
            // fires, so each such change produces two messages and two state saves.
            onProcessorStateChange(vo -> {
                // Only respond once the node has reached at least UNLOCKED.
                if (!vo.getState().isAtLevel(Processor.STATE.TYPE.UNLOCKED)) {
                    return;
                }

                onProcessorStateChange(
                        ApplicationFacade.asResponse("STOP_CAPTURE_SESSION"),
                        vo.getProcessorNode(),
                        vo.getState(),
                        vo.getStatus()
                );
            });

            // If the countdown expires while a node is still running, the handler logs the node,
            // sends a BYE notification over IPC and ends the whole JVM with status 1.
            _watcher.onTimeout(vo -> {
                Graph.ProcessorNode node = vo.getProcessorNode();
                node.getLogger().log(Level.INFO, "Waited for {0} (node #{1}) to terminate, but it is still {2}. Destroying entire graph.", new Object[]{node.getPluginID(), node.getNodeID(), node.getProcessor().getState()});
                ipcProxy.setData(new Notification("BYE", _json.stringify(ImmutableMap.builder().put(RESERVED_KEY.REASON, "Failed to terminate cleanly").put(RESERVED_KEY.OUTPUT_PATH, getRootFile()).build()).getOrRethrow()));
                System.exit(1);
            });

            // The countdown starts before stop is requested, so the timeout covers the whole
            // shutdown.
            _watcher.startCountdown();

            _session.stop();

            return true;
        }

        /**
         * Registers the callback for both state and status changes of every node. Before the
         * watcher exists, the call does nothing.
         */
        public void onProcessorStateChange(Consumer<Watcher.VO> callback) {
            if (_watcher != null) {
                _watcher.onStateChange(callback);
                _watcher.onStatusChange(callback);
            }
        }

        /**
         * Same as the overload above, limited to the node with this ID.
         */
        public void onProcessorStateChange(int nodeID, Consumer<Watcher.VO> callback) {
            if (_watcher != null) {
                _watcher.onStateChange(nodeID, callback);
                _watcher.onStatusChange(nodeID, callback);
            }
        }

        /**
         * Same as the overload above, limited to the given node object.
         */
        public void onProcessorStateChange(Graph.ProcessorNode node, Consumer<Watcher.VO> callback) {
            if (_watcher != null) {
                _watcher.onStateChange(node, callback);
                _watcher.onStatusChange(node, callback);
            }
        }

        /**
         * Registers for state changes filtered by state type only; status changes are not observed
         * through this overload.
         */
        public void onProcessorStateChange(Processor.STATE.TYPE state, Consumer<Watcher.VO> callback) {
            if (_watcher != null) {
                _watcher.onStateChange(state, callback);
            }
        }

        /**
         * Forwards to the watcher, which also holds the termination callback registered in
         * startCapture.
         */
        public void onSessionTerminated(Runnable callback) {
            if (_watcher != null) {
                _watcher.onSessionTerminated(callback);
            }
        }

        /**
         * Path to the main directory where results are stored. This directory
         * will contain the following contents:
         * <ul>
         * <li>/graph.json, which is a serialized version of the graph that was
         * used to capture</li>
         * <li>/processor.log, the session's log</li>
         * </ul>
         *
         */
        public File getRootFile() {
            return _currGraphInfo.getRootFile();
        }

        /**
         * @return the session
         */
        public Session getSession() {
            return _session;
        }

        /**
         * @return whether the session is currently capturing
         */
        private boolean isCapturing() {
            return _isCapturing.get();
        }

        /**
         * @return whether the session is not currently capturing
         */
        private boolean canCapture() {
            return !isCapturing();
        }

        /**
         * Creates the Processor instances for the graph.
         *
         */
        private void createProcessors() {
            _logger.log(Level.FINE, "Configuring processors for {0}", getRootFile());

            // Configure plugins.
            final Graph graph = _currGraphInfo.asGraph();
            final List<Graph.ProcessorNode> roots
                    = graph.getRootNodes();

            // Without root nodes or a root directory, no processors are made. setData rejects such
            // graphs as invalid before constructing a session.
            if (roots.isEmpty()) {
                return;
            }

            final File rootDirectory = graph.getRoot();
            if (rootDirectory == null) {
                return;
            }

            boolean hasInvalidProcessor = false;
            final StringBuilder invalidProcessorLogEntries
                    = new StringBuilder("Invalid processor instances: [");

            for (Graph.ProcessorNode node : graph.nodes()) {
                _logger.log(
                        Level.FINE,
                        "Configuring node {0} (with plugin {1})",
                        new Object[]{
                            node.getNodeID(),
                            node.getPluginID()
                        }
                );

                // Nodes that already carry a processor keep it, and FindPlugins builds the rest
                // from each node's config. A Processor.Option result is still attached to the node
                // and is only listed in the warning.
                if (!node.hasProcessor()) {
                    Processor processor = FindPlugins.makeProcessor(node.getConfig());
                    if (processor instanceof Processor.Option) {
                        // The comma goes before every entry except the first, giving for example
                        // "Invalid processor instances: [{plugin:a, node:2}, {plugin:b, node:5}]".
                        if (hasInvalidProcessor) {
                            invalidProcessorLogEntries.append(", ");
                        } else {
                            hasInvalidProcessor = true;
                        }

                        invalidProcessorLogEntries
                                .append("{plugin:").append(processor.getPluginID())
                                .append(", node:").append(node.getNodeID())
                                .append("}");
                    }

                    node.setProcessor(processor);
                }
            }

            if (hasInvalidProcessor) {
                invalidProcessorLogEntries.append("]");
                _logger.log(Level.WARNING, invalidProcessorLogEntries.toString());
            }
        }

        /**
         * Answers the request with its status ("success" or "failure"), the reason and the
         * session's root.
         */
        private void reply(INotification request, boolean success, String reason) {
            getFacade()
                    .retrieveProxy(IPCProxy.NAME)
                    .setData(IPCProxy.responseFor(
                                    request,
                                    _json
                                    .stringify(
                                            ImmutableMap.builder()
                                            .put(RESERVED_KEY.STATUS, success ? "success" : "failure")
                                            .put(RESERVED_KEY.REASON, reason)
                                            .put(RESERVED_KEY.OUTPUT_PATH, getRootFile().getAbsolutePath())
                                            .build()
                                    )
                                    .getOrRethrow()
                            )
                    );
        }

        /**
         * Returns true if this session is capturing; otherwise reports a
         * failure over IPC and returns false.
         *
         */
        private boolean isCaptureValidAndRunning(INotification request) {
            // The failure is sent as the response to the command that called this.
            if (!isCapturing()) {
                // The failure is sent as the response to the command that called this check.
                reply(request, false, "Not currently capturing.");
                return false;
            }

            return true;
        }

        /**
         * Default channel for progress: the update is broadcast as a CAPTURE_SESSION_STATUS_UPDATE
         * notification instead of as a response.
         */
        private void onProcessorStateChange(Graph.ProcessorNode node, Processor.STATE state, Processor.STATUS status) {
            onProcessorStateChange("CAPTURE_SESSION_STATUS_UPDATE", node, state, status);
        }

        private void onProcessorStateChange(String notificationName, Graph.ProcessorNode node, Processor.STATE state, Processor.STATUS status) {
            final String rootAbsPath = getRootFile().getAbsolutePath();
            final IPCProxy ipcProxy
                    = (IPCProxy) getFacade().retrieveProxy(IPCProxy.NAME);

            // Progress is multiplied by 100 and truncated to an int for the log, so 0.756 logs as
            // 75%.
            node.getLogger().log(Level.INFO, "State of {0}/{1} is now {2}:{3} [{4}%]", new Object[]{node.getPluginID(), node.getNodeID(), state.getType(), status.getType(), (int) (state.getProgress() * 100.0)});
            if (state.getMessage() != null) {
                node.getLogger().log(Level.INFO, "{0}/{1} is now {2}", new Object[]{node.getPluginID(), node.getNodeID(), state.getMessage()});
            }

            Map<String, Object> msg
                    = Maps.newLinkedHashMap();
            msg.put("state", state.getType().name());
            msg.put("progress", state.getProgress());
            if (state.getMessage() != null) {
                msg.put("stateMessage", state.getMessage());
            }
            msg.put(RESERVED_KEY.STATUS, status.getType().name());
            msg.put("nodeID", node.getNodeID());
            msg.put("pluginID", node.getPluginID());
            // Sends the node's config content back, so the receiver can identify the node's setup
            // without the graph.
            msg.put("config", node.getConfig().getContent());
            msg.put(RESERVED_KEY.OUTPUT_PATH, rootAbsPath);

            final String defaultReasonMsg = "Node #" + node.id() + " (" + node.pluginID() + ") terminated";
            String reasonMsg = defaultReasonMsg;
            Throwable exception = null;
            // An exception on the status wins. Otherwise the most recent throwable recorded by the
            // node's uncaught-exception handler is used, so after failures e1 then e2 the message
            // carries e2.
            if (status.hasException()) {
                exception = status.getException();
            } else if (_exceptions.containsKey(node)) {
                synchronized (_exceptions) {
                    List<Throwable> throwables = Lists.newArrayList(_exceptions.get(node));
                    exception = throwables.get(throwables.size() - 1);
                }
            }

            if (exception != null) {
                msg.put("exception", ExceptionUtils.convertToMap(exception));

                // The reason becomes the exception's message only when the status is FAILED.
                // Otherwise the exception is attached, but the reason stays the default "Node #N
                // (plugin) terminated" text.
                if (status.getType() == Processor.STATUS.TYPE.FAILED) {
                    reasonMsg = exception.getLocalizedMessage();
                }
            }

            msg.put(RESERVED_KEY.REASON, reasonMsg);

            // state.json is written here only before finalizing. Once the session terminates, the
            // termination callback writes the final state.
            if (!_isFinalizingState.get()) {
                saveNodeState(node, state, status);
            }

            ipcProxy
                    .setData(
                            new Notification(
                                    notificationName,
                                    _json.stringify(msg).getOrRethrow()
                            )
                    );
        }

        private void saveNodeState(Graph.ProcessorNode node, Processor.STATE state, Processor.STATUS status) {
            Map<String, Object> structure = Maps.newLinkedHashMap();
            structure.put("state", state.getType().name());
            structure.put("progress", state.getProgress());
            if (state.getMessage() != null) {
                structure.put("stateMessage", state.getMessage());
            }
            structure.put(RESERVED_KEY.STATUS, status.getType().name());
            // Only the status's own exception is stored, not the throwables collected in
            // _exceptions.
            if (status.hasException()) {
                structure.put("exception", ExceptionUtils.convertToMap(status.getException()));
            }

            // If the working directory is missing, nothing is saved, although the map has already
            // been built.
            if (node.getWorkingDir() == null || !node.getWorkingDir().exists()) {
                return;
            }

            // Serialization errors and write errors both reach ifError and are reported as
            // REPORT_EXCEPTION instead of being thrown to the watcher callback.
            _json.stringify(structure)
                    .flatMap(
                            json -> {
                                synchronized (SAVE_STATE_LOCK) {
                                    final FileWrapper stateJSON
                                    = new FileWrapper(node.getWorkingDir(), "state.json");
                                    return stateJSON.writeAtomic(json);
                                }
                            }
                    ).ifError(
                            error -> {
                                sendNotification(
                                        "REPORT_EXCEPTION",
                                        error
                                );
                            }
                    );
        }
    }

    /**
     * A container for a graph together with its root directory and root
     * nodes.
     *
     */
    private final static class GraphInfo {

        private final Graph _graph;
        private final List<Graph.ProcessorNode> _rootNodes;
        private final File _rootFile;
        private boolean _isValid = false;

        /**
         * Creates a new instance of the class for the given graph.
         *
         * @param graph the graph to describe
         */
        public GraphInfo(Graph graph) {
            _graph = graph;
            _rootFile = graph.getRoot();
            _rootNodes = graph.getRootNodes();

            // A graph is valid only with a non-null graph, at least one root node and a root
            // directory. setData refuses to start a session otherwise.
            _isValid = _graph != null
                    && !_rootNodes.isEmpty()
                    && _rootFile != null;
        }

        /**
         * Returns the graph.
         *
         * @return the graph
         */
        public Graph asGraph() {
            return _graph;
        }

        /**
         * Returns the list of root nodes captured when this object was created.
         */
        public List<Graph.ProcessorNode> getRootNode() {
            return _rootNodes;
        }

        public File getRootFile() {
            return _rootFile;
        }

        public boolean isValid() {
            return _isValid;
        }
    }

    /**
     * Closes the logger's file handlers and removes all of its handlers.
     *
     * @param logger the logger, may be null
     */
    private static void closeFileHandlers(Logger logger) {
        if (logger == null) {
            return;
        }

        // getHandlers returns an array, so removing handlers while looping over it works. Non-file
        // handlers are removed too, without being closed, and a second call finds no handlers and
        // does nothing.
        for (Handler handler : logger.getHandlers()) {
            if (handler instanceof FileHandler) {
                handler.close();
            }
            logger.removeHandler(handler);
        }
    }
}
