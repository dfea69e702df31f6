/*
 * Runs a separate Java process from a jar, exchanges named messages with it over a socket or its
 * standard streams, and turns its replies into plugin descriptions, capture sessions and per-node
 * states. Outgoing messages pass through one sender thread into a queue that waits until an IPC
 * client is set. Incoming messages first complete the reply future stored under their message ID,
 * then fan out to callbacks that each run on their own executor thread. Handlers installed at
 * construction fill the plugin list, start and update Session objects and record initialization.
 * The death handler cancels pending replies, fails unfinished sessions and shuts down executors.
 * Callers set the file, ports and directories, then call launch(), find plugins, create sessions
 * from graphs and start them.
 */
package com.obmevan.agents.bridge.model;

import cattura.processor.engine.service.ServiceInspector;
import cattura.utils.concurrent.vos.FrameBuffer;
import cattura.utils.concurrent.vos.Runner;
import cattura.utils.data_structures.Cached;
import cattura.utils.exception.ExceptionUtils;
import cattura.utils.io.ProcessHelper;
import cattura.utils.io.wrappers.FileWrapper;
import cattura.utils.ipc.IPC;
import cattura.utils.ipc.impl.SocketsIPC;
import cattura.utils.ipc.impl.StdInOutIPC;
import cattura.utils.logging.ExternalProcessLogRecord;
import cattura.utils.logging.LoggingUtils;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;
import cattura.utils.string.StringUtilities;
import cattura.utils.time.Clock;
import cattura.utils.time.Time;

import com.obmevan.agents.bridge.helpers.FileSystemWatcher;
import com.obmevan.agents.bridge.model.exceptions.StatusException;
import com.obmevan.cattura_agent_commons.vos.JSONLogSerializer;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ForwardingList;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Runs at most one child process. launch() does nothing once _hasLaunched is done, and the
 * executors are shut down after the process dies, so running again needs a new instance. Callback
 * lists, sessions and reply futures belong to each instance; only the socket server cache is
 * static.
 */
public final class MediaProcessingModule {

    /**
     * Resolved against this JVM's working directory when the class loads; setFile replaces it
     * before launch().
     */
    private static final File DEFAULT_MEDIA_PROCESSING_MODULE_FILE = new File("media-processing-agent-1.0.0.jar").getAbsoluteFile();
    private static final Logger LOGGER = Logger.getLogger(MediaProcessingModule.class.getName());
    private FutureIPCClientWithQueue _ipc;
    /**
     * Every inbound message reaches these callbacks. Each entry is a CallbackWithExecutor, so each
     * callback receives messages on its own thread.
     */
    private ListOfCallbacks<Notification> _messageCallbacks = new ListOfCallbacks<>();
    private ListOfCallbacks<List<Plugin>> _pluginsFoundCallbacks = new ListOfCallbacks<>();
    /**
     * Called on the sending thread for each outgoing message as soon as its transmission is
     * queued, not after it is delivered.
     */
    private ListOfCallbacks<MediaProcessingModule.Notification> _outboundMessageCallbacks = new ListOfCallbacks<>();
    private ListOfCallbacks<Session> _startCaptureCallbacks = new ListOfCallbacks<>();
    private ListOfCallbacks<Process> _launchCallbacks = new ListOfCallbacks<>();
    private ListOfCallbacks<Process> _deathCallbacks = new ListOfCallbacks<>();
    private ListOfCallbacks<Throwable> _exceptionCallbacks = new ListOfCallbacks<>();
    /**
     * Run from a session's termination callback when no session is left that has started and not
     * terminated.
     */
    private ListOfCallbacks<MediaProcessingModule> _allSessionsCompleteCallbacks = new ListOfCallbacks<>();
    /**
     * Copy-on-write, so the message handlers can iterate it while other threads add or remove
     * sessions.
     */
    private List<Session> _sessions = Lists.newCopyOnWriteArrayList();
    private Logger _logger = LOGGER;
    private JSONLogSerializer _logSerializer = new JSONLogSerializer();
    /**
     * Completed in the process start callback; launch() blocks on it and isLaunched() reads it.
     */
    private SettableFuture<Boolean> _hasLaunched = SettableFuture.create();
    /**
     * Completed by the INITIALIZED message; a wait queued on the sender thread blocks on it.
     */
    private SettableFuture<Boolean> _hasInitialized = SettableFuture.create();
    private Process _process;
    /**
     * Stays -1 until the process starts. sendNotification treats -1 as not yet launched and lets
     * messages queue.
     */
    private int _pid = -1;
    /**
     * The first successful FIND_PLUGINS_RESPONSE completes it; later responses cannot replace the
     * list.
     */
    private SettableFuture<List<Plugin>> _plugins = SettableFuture.create();
    private File _file = DEFAULT_MEDIA_PROCESSING_MODULE_FILE;
    private File _workingDirectory;
    private File _logDir = null;
    /**
     * At -1, IPC uses the child's standard streams. Any value above -1 makes launch() use the
     * shared socket server on that port and pass the port to the child as --ipc-port.
     */
    private int _ipcPort = -1;
    private String _label;
    private String _jmxHost;
    private int _jmxPort;
    /**
     * One socket server per port, shared by every instance in this JVM. Each launch() registers
     * its own handler on it and adopts only the connection whose reported PID matches its child.
     */
    private static final LoadingCache<Integer, SocketsIPC.IPCServer> _ipcServers = CacheBuilder.newBuilder().build(new CacheLoader<Integer, SocketsIPC.IPCServer>() {
        @Override
        public SocketsIPC.IPCServer load(Integer $port) throws Exception {
            return SocketsIPC.createServer($port, ($type, $body, $id) -> {
                //no-op - we'll register proper IPC handler later
            });
        }
    });
    /**
     * Holds every single-thread executor made for callbacks, so the death handler can shut them
     * all down.
     */
    private Set<ExecutorService> _ipcCallbackExecutors = Sets.newConcurrentHashSet();
    /**
     * Reply futures keyed by message ID. The inbound handler and sendNotification both use
     * getUnchecked, so whichever side comes first creates the future and the other finds it.
     * Entries not accessed for five minutes are evicted.
     */
    private LoadingCache<String, SettableFuture<Notification>> _responses = CacheBuilder.newBuilder().expireAfterAccess(5, TimeUnit.MINUTES).build(new CacheLoader<String, SettableFuture<MediaProcessingModule.Notification>>() {
        @Override
        public SettableFuture<Notification> load(String $key) throws Exception {
            return SettableFuture.create();
        }
    });
    private Runner _fileMonitor;
    private GraphBuilder _builder;
    /**
     * Set to true when the process starts and to false when it dies; together with _pid it decides
     * whether a send is refused.
     */
    private boolean _running = false;
    private boolean _wasKillCalled = false;
    private final Object SENT_MESSAGES_LOCK = new Object();
    /**
     * Caller futures still waiting for a reply. Guarded by SENT_MESSAGES_LOCK and cancelled when
     * the process dies.
     */
    private Set<ListenableFuture> _sentMessages = Sets.newHashSet();
    private ConfigSerializer _serializer = new ConfigSerializer.Default();
    private JSON _json = new JSON.Default();
    private static final int NUM_THREADS = 40;
    /**
     * Runs the listeners that turn raw replies into caller futures; the death handler stops it
     * with shutdownNow.
     */
    private ListeningExecutorService _executor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(NUM_THREADS, new ThreadFactoryBuilder().setNameFormat("MediaProcessingModule response handler thread %d").setDaemon(true).build()));
    /**
     * Has one thread, so transmissions run in the order they were submitted.
     */
    private ListeningExecutorService _ipcSenderThread = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("MediaProcessingModule IPC sender %d").setDaemon(true).build()));
    /**
     * May be null. Then getPluginCacheEntry returns empty and plugin options are never reused
     * between responses.
     */
    private Cache<String, Plugin> _pluginInfoCache;

    public MediaProcessingModule() {
        this(null);
    }

    /**
     * The caller's callback is registered before the default handlers. After that come the IPC
     * wrapper and the graph builder, both bound to this instance.
     */
    public MediaProcessingModule(Consumer<Notification> $onMessage) {
        if ($onMessage != null) {
            this.onMessage($onMessage);
        }
        this.createDefaultCallbacks();
        // One dispatcher thread hands every inbound notification to the callback list in arrival
        // order; each callback then runs on its own executor.
        ExecutorService ipcDispatcher = Executors.newSingleThreadExecutor((new ThreadFactoryBuilder()).setNameFormat("Media Processing Module IPC -> Callbacks dispatcher thread %d").setDaemon(true).build());
        this._ipcCallbackExecutors.add(ipcDispatcher);
        IPC.Handler ipcHandler = ($type, $body, $messageID) -> {
            // An exception is attached only when the body parses as a JSON object with an
            // exception key.
            Notification notification = new Notification($type, $body, this.getExceptionFromMessageBody($body).orElse(null));
            // A message ID marks a reply. Its future is completed before dispatch, so a waiting
            // sender gets the reply even when no callback handles that message type.
            if ($messageID != null) {
                ((SettableFuture) this._responses.getUnchecked($messageID)).set(notification);
            }

            ipcDispatcher.execute(() -> {
                this._messageCallbacks.accept(notification);
            });
        };
        // Sends wait in this wrapper until launch() sets a real client.
        this._ipc = new FutureIPCClientWithQueue(ipcHandler);
        this._builder = new GraphBuilder(this);
    }

    /**
     * Only the name and body are sent; an exception carried by the given notification is not
     * transmitted.
     */
    public SendNotificationResult sendNotification(Notification $notification) {
        return this.sendNotification($notification.getName(), $notification.getBody());
    }

    /**
     * Queues the message and returns at once with a future for its reply. The message gets a
     * random 64-character ID. A listener on the shared reply future copies the reply into the
     * caller's future, or fails it with CaptureModuleResponseException when the reply carries an
     * exception, and drops the ID from both tracking sets.
     */
    public SendNotificationResult sendNotification(String $name, Object $body) {
        // A send is refused only after the child has run and died. Before launch _pid is -1, so
        // messages are accepted and queued.
        if (!this._running && this._pid > -1) {
            throw new MediaProcessingModule.CaptureModuleIllegalStateException("Cannot send a message to Media Processing Module PID " + this._pid + " because it is not running.");
        }
        final String messageID = StringUtilities.createRandomString(64);
        // Goes through the single sender thread, so it waits behind any pending initialization
        // wait and keeps its place in send order.
        this._ipcSenderThread.submit(() -> {
            this._ipc.transmit($name, $body, messageID);
        });
        Notification notification = new Notification($name, $body);
        this._outboundMessageCallbacks.accept(notification);
        // Kept apart from the shared reply future so it can carry an exception built from the
        // reply and be cancelled by the death handler.
        final SettableFuture<Notification> future = SettableFuture.create();
        ((SettableFuture) this._responses.getUnchecked(messageID)).addListener(() -> {
            try {
                Notification result = (Notification) ((SettableFuture) this._responses.getUnchecked(messageID)).get();
                synchronized (this.SENT_MESSAGES_LOCK) {
                    this._sentMessages.remove(future);
                }

                this._responses.invalidate(messageID);
                if (result.getException().isPresent()) {
                    future.setException(new MediaProcessingModule.CaptureModuleResponseException(result, result.getException().get()));
                }

                future.set(result);
            } catch (InterruptedException $ex) {
                ;
            } catch (CancellationException $ex) {
                // Reached when the death handler cancels the shared reply future; that handler
                // cancels the caller's future separately.
                this._logger.log(Level.FINE, "The wait for message {0} was cancelled.", messageID);
            } catch (ExecutionException $ex) {
                throw new RuntimeException($ex.getLocalizedMessage(), $ex);
            }

        }, this._executor);
        // Tracked so the death handler can cancel it if the process exits before a reply arrives.
        synchronized (this.SENT_MESSAGES_LOCK) {
            this._sentMessages.add(future);
        }

        return new SendNotificationResult(notification, messageID, future);
    }

    public Notification sendNotificationRecieveResponse(String $name, Object $body) {
        return this.sendNotificationRecieveResponse($name, $body, null);
    }

    /**
     * Blocks until the reply arrives; a null timeout means no limit. A reply that carries an
     * exception is rethrown as its CaptureModuleResponseException. Any other failure, timeout or
     * cancellation becomes a RuntimeException that names the message, its body and its ID.
     */
    public Notification sendNotificationRecieveResponse(String $name, Object $body, Duration $timeout) {
        // Built only so error text can name the message.
        Notification notification = new Notification($name, $body);
        SendNotificationResult future = this.sendNotification($name, $body);

        try {
            return $timeout != null ? future.get($timeout.toMillis(), TimeUnit.MILLISECONDS) : future.get();
        } catch (ExecutionException ex) {
            if (ex.getCause() instanceof MediaProcessingModule.CaptureModuleResponseException) {
                throw (MediaProcessingModule.CaptureModuleResponseException) ex.getCause();
            } else {
                throw new RuntimeException(ex + " (message was: " + notification.getName() + "; message body: " + notification.getBody() + "; message ID: " + future.getMessageID() + ")");
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex + " (message was: " + notification.getName() + "; message body: " + notification.getBody() + "; message ID: " + future.getMessageID() + ")");
        }
    }

    public int getPID() {
        return this._pid;
    }

    public boolean isRunning() {
        return this._running;
    }

    public boolean isKilledIntentionally() {
        return this._wasKillCalled;
    }

    /**
     * True once a FIND_PLUGINS_RESPONSE has completed _plugins, even if the death handler has
     * since emptied the list.
     */
    public boolean hasFoundPlugins() {
        return this._plugins.isDone();
    }

    public boolean isLaunched() {
        return this._hasLaunched.isDone();
    }

    /**
     * True after a start followed by death. It is false before launch, because _hasLaunched is
     * still pending.
     */
    public boolean isDead() {
        return this.isLaunched() && !this.isRunning();
    }

    public void setPluginOptionsCache(Cache<String, Plugin> $pluginOptionsCache) {
        this._pluginInfoCache = $pluginOptionsCache;
    }

    public GraphBuilder getGraphBuilder() {
        return this._builder;
    }

    public ListenableFuture<List<Plugin>> findPlugins(Iterable<String> $pluginLocations, Iterable<String> $excludePluginIds) {
        return this.findPlugins($pluginLocations, $excludePluginIds, Collections.EMPTY_MAP);
    }

    public ListenableFuture<List<Plugin>> findPlugins(Iterable<String> $pluginLocations, Iterable<String> $excludePluginIds, Map<String, ?> $configOverrides) {
        return this.findPlugins($pluginLocations, $excludePluginIds, $configOverrides, Collections.EMPTY_MAP);
    }

    /**
     * Sends FIND_PLUGINS and returns the shared plugin future, which only the first response
     * completes. The shorter overloads pass empty maps for the overrides and settings they omit.
     */
    public ListenableFuture<List<Plugin>> findPlugins(Iterable<String> $pluginLocations, Iterable<String> $excludePluginIds, Map<String, ?> $configOverrides, Map<String, ?> $userSettings) {
        this.sendNotification("FIND_PLUGINS", ImmutableMap.builder().put("pathsToLoadPlugins", $pluginLocations).put("excludes", $excludePluginIds).put("configOverrides", $configOverrides).put("userSettings", $userSettings).build());
        return this._plugins;
    }

    /**
     * The countdown block resends FIND_PLUGINS every $retryEvery until hasFoundPlugins() is true.
     * The returned future is the one the first send produced.
     */
    public ListenableFuture<List<Plugin>> findPlugins(final Iterable<String> $pluginLocations, final Iterable<String> $excludePluginIds, final Duration $retryEvery) {
        ListenableFuture<List<Plugin>> plugins = this.findPlugins($pluginLocations, $excludePluginIds);
        Time.VO.Timeout.countdown($retryEvery, () -> {
            while (!this.hasFoundPlugins()) {
                this._logger.log(Level.FINE, "MPA Module still has not found plugins, so sending FIND_PLUGINS message again");
                this.findPlugins($pluginLocations, $excludePluginIds);
                Time.safeSleep($retryEvery);
            }

        });
        return plugins;
    }

    /**
     * Requests options only for plugins whose options future is not yet done, filled either from
     * the cache or by an earlier response. Throws if FIND_PLUGINS has not completed.
     */
    public SendNotificationResult getPluginOptions() {
        if (!this._plugins.isDone()) {
            throw new IllegalStateException("getPluginOptions() called before plugins have loaded");
        } else {
            try {
                List<String> pluginIds = this._plugins.get().stream().filter(($plugin) -> {
                    return !$plugin.getOptions().isDone();
                }).map(Plugin::getID).collect(Collectors.toList());
                return this.sendNotification("GET_PLUGIN_OPTIONS", pluginIds);
            } catch (InterruptedException | ExecutionException $exception) {
                throw new RuntimeException($exception);
            }
        }
    }

    public SendNotificationResult getPluginOptions(List<String> $pluginIds) {
        return this.sendNotification("GET_PLUGIN_OPTIONS", $pluginIds);
    }

    public SendNotificationResult setUserSettings(Map<String, ?> $userSettings) {
        return this.sendNotification("SET_USER_SETTINGS", $userSettings);
    }

    /**
     * Skips a callback whose hash code matches one already registered. Otherwise it wraps the
     * callback with its own single-thread executor, so a slow callback does not hold up the
     * others.
     */
    public void onMessage(final Consumer<Notification> $callback) {
        if (isValidCallback($callback)) {
            if (this._messageCallbacks.contains($callback)) {
                return;
            }

            // The thread name takes _pid as it is now, which is -1 for callbacks registered before
            // launch.
            this._messageCallbacks.add(new MediaProcessingModule.CallbackWithExecutor($callback, this.createExecutorForIPCCallback("Callback #" + System.identityHashCode($callback))));
        }

    }

    /**
     * Filters by message name, ignoring case. The wrapper forwards equals and hashCode to the
     * original consumer, so unregister and the duplicate check find it. As a result, one consumer
     * registered for two names is kept only for the first.
     */
    public void onMessage(final String $type, final Consumer<Notification> $callback) {
        if (isValidCallback($callback)) {
            this.onMessage(new Consumer<Notification>() {
                public void accept(MediaProcessingModule.Notification $message) {
                    if ($message.getName().equalsIgnoreCase($type)) {
                        $callback.accept($message);
                    }

                }

                public boolean equals(Object $other) {
                    return $callback.equals($other);
                }

                public int hashCode() {
                    return $callback.hashCode();
                }
            });
        }

    }

    /**
     * Unlike the other registrations, onSend, onException and onCaptureStart accept the same
     * callback more than once.
     */
    public void onSend(Consumer<Notification> $callback) {
        if (isValidCallback($callback)) {
            this._outboundMessageCallbacks.add($callback);
        }

    }

    public void onException(Consumer<Throwable> $callback) {
        if (isValidCallback($callback)) {
            this._exceptionCallbacks.add($callback);
        }

    }

    public void onCaptureStart(Consumer<Session> $callback) {
        if (isValidCallback($callback)) {
            this._startCaptureCallbacks.add($callback);
        }

    }

    /**
     * Death callbacks run last in the death handler, after sessions are failed and executors are
     * shut down, and are then cleared.
     */
    public void onDeath(Consumer<Process> $callback) {
        if (isValidCallback($callback)) {
            if (this._deathCallbacks.contains($callback)) {
                return;
            }

            this._deathCallbacks.add($callback);
        }

    }

    public void onLaunch(Consumer<Process> $callback) {
        if (isValidCallback($callback)) {
            if (this._launchCallbacks.contains($callback)) {
                return;
            }

            this._launchCallbacks.add($callback);
        }

    }

    public void onFindPlugins(Consumer<List<Plugin>> $callback) {
        if (isValidCallback($callback)) {
            if (this._pluginsFoundCallbacks.contains($callback)) {
                return;
            }

            this._pluginsFoundCallbacks.add($callback);
        }

    }

    public void onAllSessionsComplete(Consumer<MediaProcessingModule> $callback) {
        if (isValidCallback($callback)) {
            if (this._allSessionsCompleteCallbacks.contains($callback)) {
                return;
            }

            this._allSessionsCompleteCallbacks.add($callback);
        }

    }

    /**
     * Removes the callback from every list. Message callbacks match through the wrappers' equals;
     * the other lists use remove, looped so that repeated registrations are all taken out. Returns
     * true if anything was removed.
     */
    public boolean unregister(Consumer $callback) {
        boolean wasRemoved = false;

        wasRemoved = this._messageCallbacks.removeIf(($registered) -> $registered.equals($callback)) || wasRemoved;
        wasRemoved = this._startCaptureCallbacks.remove($callback) || wasRemoved;

        while (true) {
            while (this._outboundMessageCallbacks.contains($callback)) {
                wasRemoved = this._outboundMessageCallbacks.remove($callback) || wasRemoved;
            }

            while (this._deathCallbacks.contains($callback)) {
                wasRemoved = this._deathCallbacks.remove($callback) || wasRemoved;
            }

            while (this._exceptionCallbacks.contains($callback)) {
                wasRemoved = this._exceptionCallbacks.remove($callback) || wasRemoved;
            }

            while (this._allSessionsCompleteCallbacks.contains($callback)) {
                wasRemoved = this._allSessionsCompleteCallbacks.remove($callback) || wasRemoved;
            }

            while (this._launchCallbacks.contains($callback)) {
                wasRemoved = this._launchCallbacks.remove($callback) || wasRemoved;
            }

            return wasRemoved;
        }
    }

    /**
     * Starts the child once. It sets up the IPC connection, a crash-log watcher and the process
     * callbacks, starts the helper on its own thread, and blocks until the start callback has run.
     */
    public void launch() {
        if (!this._hasLaunched.isDone()) {
            // With a socket port, the child connects to the shared server and announces its PID in
            // IPC_CONNECTED; the handler below adopts only the connection with this instance's
            // PID.
            if (this._ipcPort > -1) {
                SocketsIPC.IPCServer server = _ipcServers.getUnchecked(this._ipcPort);
                server.register(new IPC.Handler() {
                    private static final String IPC_CONNECTED = "IPC_CONNECTED";

                    public void onMessage(String $type, Object $body, String $id) {
                        if ($type.equalsIgnoreCase("IPC_CONNECTED")) {
                            SocketsIPC.IPCServer.IPCClientMessage message = (SocketsIPC.IPCServer.IPCClientMessage) $body;
                            int remotePid = (Integer) message.getBody();
                            // _pid is read when the message arrives, so the comparison uses the
                            // PID set by the start callback.
                            if (remotePid == MediaProcessingModule.this._pid) {
                                MediaProcessingModule.this._ipc.setClient(message.getClient());
                            }
                        }

                    }
                });
            }

            try {
                // Watches the child's working directory, or the jar's directory when none is set.
                FileSystemWatcher fileObserver = new FileSystemWatcher(this._workingDirectory != null ? this._workingDirectory : this._file.getParentFile());
                // the JVM writes hs_err_pid<pid>.log when the child process crashes
                fileObserver.addCallback(FileSystemWatcher.Callbacks.onFileCreated(($file) -> {
                    // Only the crash log named with this child's PID counts, so logs of other
                    // processes in the same directory are ignored. The process is destroyed after
                    // the exception is reported.
                    if ($file.getName().equals("hs_err_pid" + this._pid + ".log")) {
                        this._exceptionCallbacks.accept(new MediaProcessingModule.CaptureModuleCrashException($file));
                        if (this._process != null) {
                            this._process.destroy();
                        }

                    }
                }));
                // The watcher runs under its own runner and is interrupted two seconds after the
                // child dies.
                this._fileMonitor = new Runner.Atomic("Processing Agent segfault watcher", true);
                this._fileMonitor.register(fileObserver);
                this._fileMonitor.requestStartup();
            } catch (Exception $exception) {
                throw new RuntimeException($exception);
            }

            final ProcessHelper helper = new ProcessHelper("java");
            // JMX options are added only when a positive port and a non-empty host are both set.
            // They turn on SSL and authentication, and the display name gets the instance label
            // appended after a dash.
            if (this._jmxPort > 0 && !Strings.isNullOrEmpty(this._jmxHost)) {
                String label = "CaptureCast-Processing";
                if (!Strings.isNullOrEmpty(this._label)) {
                    label = label + "-" + this._label;
                }

                helper.arg("-Dcom.sun.management.jmxremote").arg("-Dcom.sun.management.jmxremote.ssl=true").arg("-Dcom.sun.management.jmxremote.authenticate=true").arg("-Dcom.sun.management.jmxremote.port=" + this._jmxPort).arg("-Djava.rmi.server.hostname=" + this._jmxHost).arg("-Dvisualvm.display.name=" + label);
            }

            // Options before -jar configure the child JVM; everything after the jar path is passed
            // to the child program as its arguments.
            helper.arg("-jar").arg(this._file.getAbsolutePath());
            if (!Strings.isNullOrEmpty(this._label)) {
                helper.arg("--label").arg(this._label);
            }

            // The child starts at the effective level of this instance's logger; setLogLevel
            // changes it later by message.
            helper.arg("--loglevel").arg(LoggingUtils.getEffectiveLevel(this._logger).getName());
            if (this._ipcPort > -1) {
                helper.arg("--ipc-port").arg(String.valueOf(this._ipcPort));
            }

            if (this._logDir != null) {
                helper.arg("--logdir").arg(this._logDir.getAbsolutePath());
            }

            if (this._workingDirectory != null) {
                helper.directory(this._workingDirectory);
            }

            // JSON log format lets onErrorLine rebuild each error line as a LogRecord.
            helper.arg("-logformat").arg("json");
            // Runs when the process starts. It records the process and PID, switches to a per-PID
            // logger, marks the module running and completes _hasLaunched, which releases
            // launch().
            helper.onStart(($process) -> {
                this._process = $process;
                // Without a socket port, IPC runs over the child's standard streams, so the client
                // is set here as soon as the process exists.
                if (this._ipcPort < 0) {
                    this._ipc.setClient(new MediaProcessingModule.ProcessIPC(helper, new StdInOutIPC(false)));
                }

                this._pid = helper.pid();
                this._logger = getLoggerForModule(helper);
                this._logger.log(Level.INFO, "Processing Agent [PID {0}] started", String.valueOf(this._pid));
                this._running = true;
                this._hasLaunched.set(true);
                // The sender thread blocks here until INITIALIZED arrives, so every send queued
                // behind this task reaches the child only after it reports ready.
                this._ipcSenderThread.submit(() -> {
                    this.waitUntilInitialized(null);
                });
                // Launch callbacks run after the module is marked running and _hasLaunched is
                // complete.
                this._launchCallbacks.accept($process);
            }).onInputLine(($line) -> {
                // Output lines shaped like a JSON object are left to the IPC reader; every other
                // non-empty line is logged under the child's PID.
                $line = $line.trim();
                if (!$line.isEmpty()) {
                    // JSON lines are IPC messages, not log output
                    if ($line.startsWith("{") && $line.endsWith("}")) {
                        return;
                    }

                    ExternalProcessLogRecord record = new ExternalProcessLogRecord(String.valueOf(this._pid), Level.parse("9000"), $line);
                    record.setLoggerName(this._logger.getName());
                    this._logger.log(record);
                }

            }).onErrorLine(($line) -> {
                // Error lines that deserialize as JSON log records keep their own fields; any
                // other line is wrapped in a new record under this logger's name.
                LogRecord record = this._logSerializer.deserialize($line).asOptional().orElseGet(() -> {
                    LogRecord newRecord = new LogRecord(Level.parse("9000"), $line);
                    newRecord.setLoggerName(this._logger.getName());
                    return newRecord;
                });
                ExternalProcessLogRecord forwarding = new ExternalProcessLogRecord(String.valueOf(this._pid), record);
                this._logger.log(forwarding);
            }).onDeath(($process) -> {
                // Tears down in a fixed order: schedule the watcher's stop, cancel pending
                // replies, fail unfinished sessions, empty the plugin list, drop callbacks, shut
                // down executors, and last run the death callbacks.
                this._logger.log(Level.INFO, "Processing Agent [PID {0}] died", String.valueOf(helper.pid()));
                this._running = false;
                if (this._fileMonitor != null) {
                    // The watcher and the exception callbacks stay active two more seconds, so a
                    // crash log written while the JVM exits can still be reported.
                    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                    executor.schedule(() -> {
                        try {
                            this._fileMonitor.requestInterrupt();
                            this._exceptionCallbacks.clear();
                            executor.shutdown();
                        } catch (Exception ex) {
                            throw new RuntimeException(ex);
                        }
                    }, 2L, TimeUnit.SECONDS);
                }

                // Caller futures still waiting are cancelled, so blocked callers get a
                // CancellationException instead of waiting for a reply that cannot come.
                synchronized (this.SENT_MESSAGES_LOCK) {
                    Iterator futures = this._sentMessages.iterator();

                    while (true) {
                        if (!futures.hasNext()) {
                            this._sentMessages.clear();
                            break;
                        }

                        ListenableFuture future = (ListenableFuture) futures.next();
                        if (!future.isDone()) {
                            future.cancel(true);
                        }
                    }
                }

                // The shared reply futures are cancelled too; their listeners log the cancellation
                // at FINE.
                Iterator entries = this._responses.asMap().entrySet().iterator();

                while (entries.hasNext()) {
                    Map.Entry<String, SettableFuture<Notification>> entry = (Map.Entry) entries.next();
                    if (!((SettableFuture) entry.getValue()).isDone()) {
                        ((SettableFuture) entry.getValue()).cancel(true);
                    }
                }

                this._responses.invalidateAll();
                // Iterates a snapshot while removing from _sessions. Sessions that have started
                // and not terminated are marked failed, and every session is removed whether it
                // started or not.
                Iterator iterator = ImmutableList.copyOf(this._sessions).iterator();

                while (iterator.hasNext()) {
                    Session session = (Session) iterator.next();
                    if (session.isStarted() && !session.isTerminated()) {
                        this._logger.log(Level.FINE, "Marking session [{0}] as failed because it exited abruptly.", session.getRoot());

                        try {
                            session.markFailed(new Exception("Media Processing Module [PID " + this._pid + "] abruptly exited."));
                        } catch (Exception $exception1) {
                            this._logger.log(Level.WARNING, "Failed to mark session [" + session.getRoot() + "] as failed.", $exception1);
                        }
                    }

                    this._sessions.remove(session);
                }

                // The list is emptied in place, so the completed _plugins future now yields an
                // empty list. A ListOfPlugins built earlier holds its own list and keeps its
                // plugins.
                if (this._plugins.isDone()) {
                    try {
                        ((List) this._plugins.get()).clear();
                    } catch (InterruptedException $ex) {
                        throw new RuntimeException($ex);
                    } catch (ExecutionException $ex) {
                        throw new RuntimeException($ex);
                    }
                }

                // _exceptionCallbacks is not cleared here; the scheduled task above clears it
                // after the delay.
                this._startCaptureCallbacks.clear();
                this._messageCallbacks.clear();
                this._outboundMessageCallbacks.clear();
                this._pluginsFoundCallbacks.clear();
                this._launchCallbacks.clear();
                this._ipc.clear();
                // shutdownNow interrupts reply listeners still running. The per-callback executors
                // get a plain shutdown, so tasks already queued on them still run.
                this._executor.shutdownNow();
                iterator = this._ipcCallbackExecutors.iterator();

                while (iterator.hasNext()) {
                    ExecutorService executor = (ExecutorService) iterator.next();
                    executor.shutdown();
                }

                this._ipcCallbackExecutors.clear();
                // Death callbacks, including the ones each Session registered, see sessions that
                // are already failed and removed.
                this._deathCallbacks.accept($process);
                this._deathCallbacks.clear();
            });
            new Thread(helper, "Media Processing Module runner thread").start();
            this.waitUntilRunning();
        }

    }

    /**
     * Sets the flag before destroying, so death callbacks can tell a requested kill from a crash
     * through isKilledIntentionally(). Needs a started process, because _process stays null until
     * launch.
     */
    public void kill() {
        this._wasKillCalled = true;
        this._logger.log(Level.INFO, "Processing Agent [PID {0}] was killed", String.valueOf(this._pid));
        this._process.destroy();
    }

    public ListOfPlugins getPlugins() {
        return this.getPlugins(Predicates.alwaysTrue());
    }

    /**
     * Blocks until FIND_PLUGINS has answered, then returns a filtered copy. Any failure, including
     * interruption, is wrapped in a RuntimeException.
     */
    public ListOfPlugins getPlugins(Predicate<Plugin> $filter) {
        try {
            return new ListOfPlugins(this._plugins.get().stream().filter($filter).collect(Collectors.toList()));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Matches the ID ignoring case, or an alias exactly. Returns null when nothing matches, and
     * blocks until the plugins are known.
     */
    public Plugin getPlugin(final String $id) {
        try {
            return this._plugins.get().stream().filter(($plugin) -> {
                return $plugin.getID().equalsIgnoreCase($id) || $plugin.getAlsoKnownAs().contains($id);
            }).findAny().orElse(null);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Registers the session before it starts, so the START_CAPTURE_SESSION_RESPONSE handler finds
     * it by root instead of creating another.
     */
    public Session createSession(GraphBuilder.Graph $graph) {
        Session session = new Session($graph.getRoot(), this);
        this._sessions.add(session);
        return session;
    }

    public List<Session> getSessions() {
        return ImmutableList.copyOf(this._sessions);
    }

    /**
     * Immutable snapshot of the sessions that have started and not terminated.
     */
    public List<Session> getActiveSessions() {
        List<Session> sessions = Lists.newArrayList();
        Iterator iterator = this._sessions.iterator();

        while (iterator.hasNext()) {
            Session session = (Session) iterator.next();
            if (session.isStarted() && !session.isTerminated()) {
                sessions.add(session);
            }
        }

        return ImmutableList.copyOf(sessions);
    }

    /**
     * Sends INVOKE_SERVICE without a plugin ID and does not wait; the synchronous variant below
     * waits for the reply with no time limit.
     */
    public void callService(String $service, Map<String, Object> $args) {
        this.sendNotification("INVOKE_SERVICE", ImmutableMap.builder().put("service", $service).put("arguments", $args).build());
    }

    public MediaProcessingModule.Notification callServiceSynchronously(String $service, Map<String, Object> $args) {
        return this.sendNotificationRecieveResponse("INVOKE_SERVICE", ImmutableMap.builder().put("service", $service).put("arguments", $args).build());
    }

    /**
     * Changes only the child's level, by message; the logger on this side keeps its level.
     */
    public void setLogLevel(Level $level) {
        this.sendNotification("CONFIGURE_LOGGING", ImmutableMap.builder().put("level", $level.getName()).build());
    }

    /**
     * Installs the handlers that turn the child's message types into local state. Each runs on its
     * own executor thread, so handlers for different message types can run at the same time.
     */
    private void createDefaultCallbacks() {
        this.onMessage("FIND_PLUGINS_RESPONSE", new Consumer<MediaProcessingModule.Notification>() {
            public void accept(MediaProcessingModule.Notification $notification) {
                // A failed search answers with an exception, which fails the request's own future.
                if ($notification.getException().isPresent()) return;
                // The body maps each plugin ID to its description. Every field read below except
                // root must be present, and type must name a Processor.TYPE constant.
                List<Plugin> plugins = Lists.newArrayList();
                Map<String, Map<String, Object>> response = (Map) $notification.getBody();
                Iterator iterator = response.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry<String, Map<String, Object>> entry = (Map.Entry) iterator.next();
                    String pluginID = entry.getKey();
                    Map<String, Object> pluginInfo = (Map) entry.getValue();
                    Plugin plugin = new Plugin(pluginID, pluginInfo.get("type").toString(), MediaProcessingModule.this);
                    plugin.setMetadata(pluginInfo);
                    plugin.setTitle(pluginInfo.get("title").toString());
                    plugin.setDescription(pluginInfo.get("description").toString());
                    plugin.setCopyright(pluginInfo.get("copyright").toString());
                    plugin.setVersion(pluginInfo.get("version").toString());
                    plugin.setUrl(pluginInfo.get("url").toString());
                    plugin.setServices((Map) pluginInfo.get("services"));
                    plugin.setInputInterests((List) pluginInfo.get("input"));
                    plugin.setOutputInterests((List) pluginInfo.get("output"));
                    plugin.setAlsoKnownAs((List) pluginInfo.get("alsoKnownAs"));
                    if (pluginInfo.containsKey("root")) {
                        plugin.setRoot(new File((String) pluginInfo.get("root")));
                    }

                    // If the cache already holds options for this plugin ID, they are copied in.
                    // The options futures are then done, and getPluginOptions() skips this plugin.
                    MediaProcessingModule.this.getPluginCacheEntry(plugin).filter(($cacheEntry) -> {
                        return $cacheEntry.getOptions().isDone();
                    }).ifPresent(($cacheEntry) -> {
                        try {
                            plugin.setOptions((Map) $cacheEntry.getOptions().get());
                            plugin.setOptionsAsString($cacheEntry.getOptionsAsString().get());
                        } catch (InterruptedException | ExecutionException $ex) {
                            MediaProcessingModule.this._logger.log(Level.WARNING, "Failed to load cached plugin options for " + plugin.getID(), $ex);
                        }

                    });
                    plugins.add(plugin);
                }

                // Only the first response completes _plugins; the found-plugins callbacks still
                // receive each response's own list.
                MediaProcessingModule.this._plugins.set(plugins);
                MediaProcessingModule.this._pluginsFoundCallbacks.accept(plugins);
            }
        });
        // The body is a JSON list of entries, each with pluginID and options. An exception on the
        // reply fails each plugin's options futures; otherwise the options are parsed and stored
        // on the plugin and on its cache entry.
        this.onMessage("GET_PLUGIN_OPTIONS_RESPONSE", ($notification) -> {
            List<Map<String, String>> rawOptions = this._json.parse($notification.getBody().toString(), List.class).getOrRethrow();
            Iterator iterator = rawOptions.iterator();

            while (true) {
                while (iterator.hasNext()) {
                    Map<String, String> rawOptionSet = (Map) iterator.next();
                    String pluginID = rawOptionSet.get("pluginID");
                    Plugin plugin = this.getPlugin(pluginID);
                    Map<String, Object> options = Maps.newLinkedHashMap();
                    StringMimeType optionsString = new StringMimeType(rawOptionSet.get("options"));
                    if (optionsString.getContent().isEmpty()) {
                        this._logger.log(Level.WARNING, "Plugin {0} did not return any options! Assuming an empty object.", pluginID);
                        optionsString = new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "{}");
                    }

                    try {
                        if ($notification.getException().isPresent()) {
                            plugin.setOptionsFailure((Throwable) $notification.getException().get());
                            throw $notification.getException().get();
                        }

                        // An options string the serializer cannot read gives empty settings
                        // instead of an error.
                        Settings parsedOptions = this._serializer.mapFromString(optionsString).orElse(Settings.EMPTY);
                        options.putAll(parsedOptions.toMap());
                    } catch (Exception $exception) {
                        plugin.setOptionsFailure($exception);
                        throw new RuntimeException($exception);
                    } finally {
                        plugin.setOptionsAsString(optionsString);
                        plugin.setOptions(options);
                        // With the cache entry updated, a later FIND_PLUGINS_RESPONSE can restore
                        // these options without a new request.
                        Plugin cacheEntry = this.getPluginCacheEntry(plugin).orElse(null);
                        if (cacheEntry != null) {
                            cacheEntry.setOptions(options);
                            cacheEntry.setOptionsAsString(optionsString);
                        }

                    }
                }

                return;
            }
        });
        this.onMessage("START_CAPTURE_SESSION_RESPONSE", ($notification) -> {
            // The body must be a String holding JSON, or null, which is ignored.
            String notificationBodyAsString = (String) $notification.getBody();
            if (notificationBodyAsString != null) {
                Map<String, Object> notificationBody = this._json.parse(notificationBodyAsString, Map.class).getOrRethrow();
                // Only a successful start is a started session.
                if (notificationBody.containsKey("output_path") && "success".equals(notificationBody.get("status"))) {
                    // Takes the first registered session with this root that has not started; if
                    // there is none, a new session for that root is created and registered.
                    File outputPath = new File(notificationBody.get("output_path").toString());
                    Session session = null;
                    Iterator iterator = this._sessions.iterator();

                    while (iterator.hasNext()) {
                        Session aSession = (Session) iterator.next();
                        if (aSession.getRoot().equals(outputPath) && !aSession.isStarted()) {
                            session = aSession;
                            break;
                        }
                    }

                    if (session == null) {
                        session = new Session(outputPath, this);
                        this._sessions.add(session);
                    }

                    // A terminating session is already marked terminated and so is left out of
                    // getActiveSessions(). If it was the last active one, the all-complete
                    // callbacks fire; then it is removed from _sessions.
                    session.onSessionTerminated(($session) -> {
                        if (this.getActiveSessions().isEmpty()) {
                            this._allSessionsCompleteCallbacks.accept(this);
                        }

                        this._sessions.remove($session);
                    });
                    // The session's own start callbacks run before its start future completes,
                    // so what they set up is in place for whoever waits on that future.
                    session.handleStart();
                    // Module-level capture-start callbacks run after the session's own start
                    // callbacks have marked it started.
                    this._startCaptureCallbacks.accept(session);
                }
            }

        });
        // Each registered session with a matching root receives the update and queues it on its
        // status thread.
        this.onMessage("CAPTURE_SESSION_STATUS_UPDATE", ($notification) -> {
            String notificationBodyAsString = (String) $notification.getBody();
            if (notificationBodyAsString != null) {
                Map<String, Object> notificationBody = this._json.parse(notificationBodyAsString, Map.class).getOrRethrow();
                if (notificationBody.containsKey("output_path")) {
                    File outputPath = new File(notificationBody.get("output_path").toString());
                    Iterator iterator = this._sessions.iterator();

                    while (iterator.hasNext()) {
                        Session session = (Session) iterator.next();
                        if (session.getRoot().equals(outputPath)) {
                            session.handleStatusUpdate(notificationBody);
                        }
                    }
                }

            }
        });
        // Stop results go to each session with a matching root and are handled on this callback's
        // thread, not the session's status thread.
        this.onMessage("STOP_CAPTURE_SESSION_RESPONSE", ($notification) -> {
            String notificationBodyAsString = (String) $notification.getBody();
            if (notificationBodyAsString != null) {
                Map<String, Object> notificationBody = this._json.parse(notificationBodyAsString, Map.class).getOrRethrow();
                if (notificationBody.containsKey("output_path")) {
                    File outputPath = new File(notificationBody.get("output_path").toString());
                    Iterator iterator = this._sessions.iterator();

                    while (iterator.hasNext()) {
                        Session session = (Session) iterator.next();
                        if (session.getRoot().equals(outputPath)) {
                            session.handleStop(notificationBody);
                        }
                    }
                }

            }
        });
        // The body must be JSON with type, message and stack. The rebuilt exception goes to the
        // exception callbacks, not to any pending reply.
        this.onMessage("EXCEPTION", ($notification) -> {
            if ($notification.getBody() != null) {
                this._exceptionCallbacks.accept(MediaProcessingModule.CaptureModuleException.fromJSON($notification.getBody().toString()));
            }

        });
        // Completing the future releases the sender thread, which is blocked in
        // waitUntilInitialized.
        this.onMessage("INITIALIZED", ($notification) -> {
            this._hasInitialized.set(true);
            this._logger.log(Level.INFO, "Processing Agent [PID {0}] is Initialized", String.valueOf(this._pid));
        });
    }

    /**
     * Blocks the caller of launch() until the start callback completes _hasLaunched; failures are
     * wrapped in a RuntimeException.
     */
    private void waitUntilRunning() {
        try {
            this._hasLaunched.get();
        } catch (Exception $dontIgnore) {
            throw new RuntimeException($dontIgnore);
        }
    }

    /**
     * Waits in 15-second slices and logs a warning after each slice. A null timeout waits without
     * limit. With 40 seconds, the slices end near 15, 30 and 45 seconds; the check after the third
     * finds 45 is no longer below 40, so it returns false.
     */
    private boolean waitUntilInitialized(Duration $timeout) {
        try {
            Clock.MonotonicFromZero zero = new Clock.MonotonicFromZero();

            while ($timeout == null || $timeout.getSeconds() > zero.getElapsed(TimeUnit.SECONDS)) {
                try {
                    this._hasInitialized.get(15L, TimeUnit.SECONDS);
                    return true;
                } catch (TimeoutException $exception) {
                    this._logger.log(Level.WARNING, "Waiting {0} sec so far but Processing Agent [PID {1}] is still not initialized", new Object[]{zero.getElapsed(TimeUnit.SECONDS), String.valueOf(this._pid)});
                }
            }

            this._logger.log(Level.WARNING, "Waited {0} for \"is initialized\" message but has not received it, returning anyway", $timeout);
            return false;
        } catch (Exception $dontIgnore) {
            throw new RuntimeException($dontIgnore);
        }
    }

    /**
     * A null callback is the only kind rejected; its registration is skipped without error.
     */
    private static boolean isValidCallback(Consumer<?> $callback) {
        return $callback != null;
    }

    /**
     * Reads the body's string form as JSON. A body that does not parse as an object, or an object
     * without an exception key, gives an empty result.
     */
    private Optional<Exception> getExceptionFromMessageBody(Object $body) {
        if ($body == null) {
            return Optional.empty();
        }
        Map<String, Object> parsed = this._json.parse($body.toString(), Map.class).or(Collections.EMPTY_MAP);
        if (parsed.containsKey("exception")) {
            Map<String, Object> exceptionMap = (Map) parsed.get("exception");
            Exception exception = MediaProcessingModule.CaptureModuleException.fromMap(exceptionMap);
            return Optional.ofNullable(exception);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Each executor is recorded in _ipcCallbackExecutors so the death handler can shut it down.
     * Its daemon thread does not keep the JVM running.
     */
    private ExecutorService createExecutorForIPCCallback(String $name) {
        ExecutorService executor = Executors.newSingleThreadExecutor((new ThreadFactoryBuilder()).setDaemon(true).setNameFormat("IPC (PID " + this._pid + " -> Callbacks) Dispatcher Thread " + $name + ", %d").build());
        this._ipcCallbackExecutors.add(executor);
        return executor;
    }

    /**
     * One logger per child PID. It accepts every level itself, but a record whose source class is
     * MediaProcessingModule passes only if LOGGER would log that level; records from any other
     * source class always pass.
     */
    private static Logger getLoggerForModule(ProcessHelper $process) {
        Logger logger = Logger.getLogger("ProcessingAgent.PID-" + $process.pid());
        logger.setLevel(Level.ALL);
        logger.setFilter(($record) -> !Objects.equals($record.getSourceClassName(), MediaProcessingModule.class.getName()) || LOGGER.isLoggable($record.getLevel()));
        return logger;
    }

    /**
     * Returns the cached entry for the plugin ID. On first use the entry is created as a copy with
     * no owner and no options; only the GET_PLUGIN_OPTIONS_RESPONSE handler fills in its options.
     */
    private Optional<Plugin> getPluginCacheEntry(Plugin $plugin) {
        if (this._pluginInfoCache == null) {
            return Optional.empty();
        } else {
            try {
                return Optional.of(this._pluginInfoCache.get($plugin.getID(), () -> {
                    Plugin cacheEntry = new Plugin($plugin.getID(), $plugin.getType(), null);
                    cacheEntry.setTitle($plugin.getTitle());
                    cacheEntry.setDescription($plugin.getDescription());
                    cacheEntry.setCopyright($plugin.getCopyright());
                    cacheEntry.setVersion($plugin.getVersion());
                    cacheEntry.setUrl($plugin.getUrl());
                    cacheEntry.setServices($plugin.getServices());
                    cacheEntry.setInputInterests($plugin.getInputInterests());
                    cacheEntry.setOutputInterests($plugin.getOutputInterests());
                    cacheEntry.setAlsoKnownAs($plugin.getAlsoKnownAs());
                    cacheEntry.setMetadata($plugin.getMetadata());
                    cacheEntry.setRoot($plugin.getRoot());
                    return cacheEntry;
                }));
            } catch (ExecutionException $exception) {
                throw new RuntimeException($exception);
            }
        }
    }

    /**
     * These settings are read only by launch(); changing them afterwards has no effect on a
     * running child.
     */
    public void setFile(File _file) {
        this._file = _file;
    }

    public void setWorkingDirectory(File _workingDirectory) {
        this._workingDirectory = _workingDirectory;
    }

    public void setLogDir(File _logDir) {
        this._logDir = _logDir;
    }

    public void setIpcPort(int _ipcPort) {
        this._ipcPort = _ipcPort;
    }

    public String getLabel() {
        return this._label;
    }

    public void setLabel(String _label) {
        this._label = _label;
    }

    public String getJmxHost() {
        return this._jmxHost;
    }

    public void setJmxHost(String _jmxHost) {
        this._jmxHost = _jmxHost;
    }

    public int getJmxPort() {
        return this._jmxPort;
    }

    public void setJmxPort(int _jmxPort) {
        this._jmxPort = _jmxPort;
    }

    /**
     * Immutable message value: the name, the body as received, and an optional exception parsed
     * from the body of inbound messages.
     */
    public static class Notification {
        private final String _name;
        private final Object _body;
        private final Exception _exception;

        Notification(String $name, Object $body) {
            this($name, $body, null);
        }

        Notification(String $name, Object $body, Exception $exception) {
            this._name = $name;
            this._body = $body;
            this._exception = $exception;
        }

        public String getName() {
            return this._name;
        }

        public Object getBody() {
            return this._body;
        }

        public Optional<Exception> getException() {
            return Optional.ofNullable(this._exception);
        }

        public String toString() {
            return new String(String.format("[Notification name=%s body=%s]", this._name, this._body));
        }
    }

    /**
     * IPC wrapper that accepts sends before a connection exists. transmit pushes each message onto
     * a buffer whose reader waits on _client until setClient supplies the real IPC, then forwards
     * the message to it.
     */
    private static class FutureIPCClientWithQueue extends IPC {
        private final SettableFuture<IPC> _client = SettableFuture.create();
        private final FrameBuffer<MediaProcessingModule.FutureIPCClientWithQueue.VO> _queue = new FrameBuffer(100, 1000L, new FrameBuffer.Listener.Mixin<MediaProcessingModule.FutureIPCClientWithQueue.VO>() {
            public void onRead(MediaProcessingModule.FutureIPCClientWithQueue.VO $vo, Consumer<MediaProcessingModule.FutureIPCClientWithQueue.VO> $callback) {
                try {
                    // Blocks the buffer's reader until setClient has run; failures while waiting
                    // become RuntimeExceptions.
                    FutureIPCClientWithQueue.this._client.get().transmit($vo._type, $vo._body, $vo._id);
                } catch (InterruptedException $ex) {
                    throw new RuntimeException($ex.getLocalizedMessage(), $ex);
                } catch (ExecutionException $ex) {
                    throw new RuntimeException($ex.getLocalizedMessage(), $ex);
                }

            }
        });

        /**
         * The handler is registered on this wrapper, so messages passed to the wrapper's onMessage
         * reach the module's inbound handler.
         */
        FutureIPCClientWithQueue(IPC.Handler $handler) {
            this.register($handler);
            this._queue.logReadTimeouts(false);
            this._queue.startup("IPCClientWithQueue");
        }

        public void transmit(String $type, Object $body) {
            this._queue.push(new MediaProcessingModule.FutureIPCClientWithQueue.VO($type, $body), ($vo) -> {
            });
        }

        public void transmit(String $type, Object $body, String $id) {
            this._queue.push(new MediaProcessingModule.FutureIPCClientWithQueue.VO($type, $body, $id), ($vo) -> {
            });
        }

        /**
         * The real client's inbound messages are routed to this wrapper's onMessage. Setting the
         * future releases the sends that were waiting in the buffer.
         */
        public void setClient(IPC $ipc) {
            $ipc.register(this::onMessage);
            this._client.set($ipc);
        }

        public void close() {
            this._queue.shutdown();
        }

        /**
         * One queued message; a null _id means no reply future is linked to it.
         */
        private static class VO {
            String _type;
            Object _body;
            String _id;

            VO(String $type, Object $body) {
                this($type, $body, null);
            }

            VO(String $type, Object $body, String $id) {
                this._type = $type;
                this._body = $body;
                this._id = $id;
            }
        }
    }

    /**
     * IPC over the child's standard streams. Output lines the delegate accepts are parsed by it,
     * and sends go to the process through the delegate.
     */
    private static class ProcessIPC extends IPC {
        private ProcessHelper _processHelper;
        private Process _process;
        private StdInOutIPC _ipcDelegate;

        ProcessIPC(ProcessHelper $helper, StdInOutIPC $ipcDelegate) {
            this._processHelper = $helper;
            this._process = $helper.process();
            this._ipcDelegate = $ipcDelegate;
            // The module's own line handler skips lines shaped like JSON objects; this handler
            // hands the lines the delegate accepts to it for parsing.
            this._processHelper.onInputLine(($line) -> {
                if (this._ipcDelegate.isLineValid($line)) {
                    this._ipcDelegate.handleLine($line);
                }

            });
            this._ipcDelegate.register(this::onMessage);
        }

        public void transmit(String $type, Object $body) {
            this._ipcDelegate.transmit($type, $body, this._process);
        }

        public void transmit(String $type, Object $body, String $id) {
            this._ipcDelegate.transmit($type, $body, $id, this._process);
        }
    }

    /**
     * Built from a JVM crash log. The file name becomes the message, and the frames listed in its
     * Stack section become the stack trace, each with line number -1.
     */
    public static class CaptureModuleCrashException extends RuntimeException {
        CaptureModuleCrashException(File $file) {
            super($file.getName());
            List<StackTraceElement> stack = Lists.newArrayList();
            boolean inStack = false;
            Iterator lines = new FileWrapper($file).readLines().getVal().iterator();

            while (true) {
                while (lines.hasNext()) {
                    String line = (String) lines.next();
                    String entry;
                    String[] parts;
                    String methodName;
                    String className;
                    String fileName;
                    // The Stack section starts at the line beginning with "Stack: " and ends at
                    // the call-stub frame.
                    if (line.startsWith("Stack: ")) {
                        inStack = true;
                    } else if (line.startsWith("v  ~StubRoutines::call_stub")) {
                        inStack = false;
                    } else if (inStack && (line.startsWith("C  ") || line.startsWith("V  "))) {
                        // Native frame: after the prefix, the first word becomes the file name and
                        // the rest the method, with class "???". For example, "C  libx.so  foo"
                        // gives file libx.so and method foo.
                        entry = line.substring(2).trim();
                        parts = entry.split(" ", 2);
                        methodName = parts.length > 1 ? parts[1].trim() : "";
                        className = "???";
                        fileName = parts[0].trim();
                        stack.add(new StackTraceElement(className, methodName, fileName, -1));
                    } else if (inStack && line.startsWith("j  ")) {
                        // Java frame, split at the last dot: "j  a.b.C.run" gives class a.b.C,
                        // method run and file name C.
                        entry = line.substring(2).trim();
                        methodName = entry.substring(entry.lastIndexOf(".") + 1);
                        className = entry.substring(0, entry.lastIndexOf("."));
                        fileName = className.substring(className.lastIndexOf(".") + 1);
                        stack.add(new StackTraceElement(className, methodName, fileName, -1));
                    }
                }

                this.setStackTrace(stack.toArray(new StackTraceElement[stack.size()]));
                return;
            }
        }
    }

    public static class CaptureModuleIllegalStateException extends IllegalStateException {
        CaptureModuleIllegalStateException(String $message) {
            super($message);
        }
    }

    public static class CaptureModuleResponseException extends RuntimeException {
        CaptureModuleResponseException(MediaProcessingModule.Notification $message, Exception $error) {
            super("Exception thrown from message: " + $message.getName(), $error);
        }

        /**
         * Returns the remote type when the cause was rebuilt from the child's report, otherwise
         * the cause's Java class name.
         */
        public String getType() {
            Throwable cause = this.getCause();
            return cause instanceof CaptureModuleException ? ((MediaProcessingModule.CaptureModuleException) cause).getType() : cause.getClass().getName();
        }
    }

    /**
     * Exception rebuilt from the child's report. Its message joins type and message with a colon
     * and a space, and getType returns the remote type name.
     */
    public static class CaptureModuleException extends RuntimeException {
        private String _type;

        CaptureModuleException(String $type, String $message) {
            super($type + ": " + $message);
            this._type = $type;
        }

        public String getType() {
            return this._type;
        }

        static MediaProcessingModule.CaptureModuleException fromJSON(String $json) {
            Map<String, Object> parsedMap = JSON.JSON.parse($json, Map.class).getOrRethrow();
            return fromMap(parsedMap);
        }

        /**
         * The map needs type, message and a stack list whose entries have className, methodName,
         * fileName and a numeric lineNumber. A nested cause map is converted recursively and
         * attached.
         */
        static MediaProcessingModule.CaptureModuleException fromMap(Map<String, Object> $map) {
            MediaProcessingModule.CaptureModuleException exception = new MediaProcessingModule.CaptureModuleException($map.get("type").toString(), $map.get("message").toString());
            List<StackTraceElement> stack = Lists.newArrayList();
            Iterator stackEntries = ((List) $map.get("stack")).iterator();

            while (stackEntries.hasNext()) {
                Map<String, Object> stackEntry = (Map) stackEntries.next();
                stack.add(new StackTraceElement(stackEntry.get("className").toString(), stackEntry.get("methodName").toString(), stackEntry.get("fileName").toString(), ((Number) stackEntry.get("lineNumber")).intValue()));
            }

            exception.setStackTrace(stack.toArray(new StackTraceElement[stack.size()]));
            if ($map.containsKey("cause")) {
                exception.initCause(fromMap((Map) $map.get("cause")));
            }

            return exception;
        }
    }

    /**
     * A callback list that is itself a consumer. accept calls each callback in order on the
     * caller's thread, over a copy-on-write snapshot, so callbacks added or removed during
     * dispatch do not change that pass. An exception from one callback stops the ones after it.
     */
    public static class ListOfCallbacks<V> extends CopyOnWriteArrayList<Consumer<V>> implements Consumer<V> {
        public void accept(V $v) {
            Iterator iterator = this.iterator();

            while (iterator.hasNext()) {
                Consumer<V> callback = (Consumer) iterator.next();
                callback.accept($v);
            }

        }

        /**
         * Also returns true when any registered callback has the same hash code as the argument;
         * this is how a wrapper that forwards hashCode is matched to the callback it wraps.
         */
        public boolean contains(Object $object) {
            Iterator iterator = this.iterator();

            while (iterator.hasNext()) {
                Consumer<V> callback = (Consumer) iterator.next();
                if (callback.hashCode() == $object.hashCode()) {
                    return true;
                }
            }

            return super.contains($object);
        }
    }

    /**
     * Runs the wrapped callback on the given executor, so accept returns at once. Equality and
     * hash code follow the wrapped callback, so lists can find the wrapper by the original.
     */
    public static class CallbackWithExecutor<V> implements Consumer<V> {
        private final Executor _executor;
        private final Consumer<V> _callback;

        public CallbackWithExecutor(final Consumer<V> $callback, Executor $executor) {
            this._executor = $executor;
            this._callback = $callback;
        }

        public void accept(V $v) {
            this._executor.execute(() -> {
                this._callback.accept($v);
            });
        }

        public boolean equals(Object $other) {
            return this == $other || this._callback.equals($other);
        }

        public int hashCode() {
            return this._callback.hashCode();
        }
    }

    /**
     * Filtered view of the plugin list that can invoke one service on all listed plugins at once.
     */
    public class ListOfPlugins extends ForwardingList<Plugin> {
        private List<Plugin> _list = Collections.EMPTY_LIST;

        ListOfPlugins(List<Plugin> $list) {
            this._list = $list;
        }

        protected List<Plugin> delegate() {
            return this._list;
        }

        /**
         * Sends the service request with a pluginIDs list and waits for the single reply with no
         * time limit.
         */
        public MediaProcessingModule.Notification callService(String $service, Map<String, Object> $args) {
            return MediaProcessingModule.this.sendNotificationRecieveResponse("INVOKE_SERVICE", ImmutableMap.builder().put("pluginIDs", this.delegate().stream().map(Plugin::getID).collect(Collectors.toList())).put("service", $service).put("arguments", $args).build());
        }
    }

    /**
     * Description of one plugin reported by the child. Options arrive later, through futures that
     * either complete once with a value or fail.
     */
    public static class Plugin {
        private final String _id;
        private String _title;
        private String _description;
        private String _url;
        private String _version;
        private String _copyright;
        private Processor.TYPE _type;
        private SettableFuture<Map<String, Object>> _options = SettableFuture.create();
        private SettableFuture<StringMimeType> _stringOptions = SettableFuture.create();
        private List<MediaProcessingModule.Plugin.Service> _services = Lists.newArrayList();
        private List<String> _inputInterests = Lists.newArrayList();
        private List<String> _outputInterests = Lists.newArrayList();
        private List<String> _alsoKnownAs = Lists.newArrayList();
        /**
         * setMetadata replaces it with an unmodifiable copy that keeps insertion order.
         */
        private Map<String, Object> _metadata = Collections.EMPTY_MAP;
        private File _root;
        /**
         * Weak, so a plugin kept in a cache does not keep its module alive; cache copies are
         * created with a null owner.
         */
        private Reference<MediaProcessingModule> _module;

        /**
         * type must be the exact name of a Processor.TYPE constant, or valueOf throws
         * IllegalArgumentException.
         */
        Plugin(String $id, String $type, MediaProcessingModule $owner) {
            this($id, Processor.TYPE.valueOf($type), $owner);
        }

        Plugin(String $id, Processor.TYPE $type, MediaProcessingModule $owner) {
            this._id = $id;
            this._type = $type;
            this._module = new WeakReference($owner);
        }

        public String getID() {
            return this._id;
        }

        public Processor.TYPE getType() {
            return this._type;
        }

        void setTitle(String $title) {
            this._title = $title;
        }

        public String getTitle() {
            return this._title;
        }

        void setDescription(String $description) {
            this._description = $description;
        }

        public String getDescription() {
            return this._description;
        }

        void setCopyright(String $copyright) {
            this._copyright = $copyright;
        }

        public String getCopyright() {
            return this._copyright;
        }

        void setVersion(String $version) {
            this._version = $version;
        }

        public String getVersion() {
            return this._version;
        }

        void setUrl(String $url) {
            this._url = $url;
        }

        public String getUrl() {
            return this._url;
        }

        void setMetadata(Map<String, Object> $metadata) {
            this._metadata = Collections.unmodifiableMap(Maps.newLinkedHashMap($metadata));
        }

        public Map<String, Object> getMetadata() {
            return this._metadata;
        }

        void setRoot(File $root) {
            this._root = $root;
        }

        public File getRoot() {
            return this._root;
        }

        /**
         * Fails both options futures; a settable future completes only once, so later set calls on
         * them have no effect.
         */
        void setOptionsFailure(Throwable $exception) {
            this._options.setException($exception);
            this._stringOptions.setException($exception);
        }

        /**
         * Stores an immutable copy; has no effect if the future is already complete.
         */
        void setOptions(Map<String, Object> $options) {
            this._options.set(ImmutableMap.copyOf($options));
        }

        public ListenableFuture<Map<String, Object>> getOptions() {
            return this._options;
        }

        void setOptionsAsString(StringMimeType $stringVO) {
            this._stringOptions.set($stringVO);
        }

        public ListenableFuture<StringMimeType> getOptionsAsString() {
            return this._stringOptions;
        }

        /**
         * Copies the list; getAlsoKnownAs returns another immutable copy on each call.
         */
        void setAlsoKnownAs(List<String> $alsoKnownAs) {
            this._alsoKnownAs = Lists.newArrayList($alsoKnownAs);
        }

        public List<String> getAlsoKnownAs() {
            return ImmutableList.copyOf(this._alsoKnownAs);
        }

        void setInputInterests(List<String> $interests) {
            this._inputInterests = ImmutableList.copyOf($interests);
        }

        public List<String> getInputInterests() {
            return this._inputInterests;
        }

        void setOutputInterests(List<String> $interests) {
            this._outputInterests = ImmutableList.copyOf($interests);
        }

        public List<String> getOutputInterests() {
            return this._outputInterests;
        }

        void setServices(List<MediaProcessingModule.Plugin.Service> $services) {
            this._services = $services;
        }

        /**
         * The map keys are ignored; each value describes one service.
         */
        void setServices(Map<String, Map<String, Object>> $services) {
            this._services = Lists.newArrayList();
            Iterator iterator = $services.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, Map<String, Object>> entry = (Map.Entry) iterator.next();
                this._services.add(new MediaProcessingModule.Plugin.Service((Map) entry.getValue(), this));
            }

        }

        public List<MediaProcessingModule.Plugin.Service> getServices() {
            return ImmutableList.copyOf(this._services);
        }

        /**
         * The ID comes first, followed by the aliases in stored order.
         */
        public List<String> getNames() {
            return ImmutableList.<String>builder().add(this._id).addAll(this._alsoKnownAs).build();
        }

        /**
         * Exact, case-sensitive name match. Throws NoSuchElementException when nothing matches,
         * which hasService relies on.
         */
        public MediaProcessingModule.Plugin.Service getService(final String $name) {
            return this.getServices().stream().filter(($service) -> {
                return $service.getName().equals($name);
            }).findAny().get();
        }

        public boolean hasService(String $service) {
            try {
                this.getService($service);
                return true;
            } catch (NoSuchElementException $ex) {
                return false;
            }
        }

        /**
         * Returns the service's future for its result value; throws if the plugin has no service
         * by that name.
         */
        public ListenableFuture callService(String $service, Map<String, Object> $args) {
            return this.getService($service).invokeAsynchronously($args);
        }

        public Object callServiceSynchronously(String $service, Map<String, Object> $args) {
            return this.getService($service).invoke($args);
        }

        public String toString() {
            return "<Media processor plugin `" + this._id + "`: " + this._title + "; type " + this._type + ">";
        }

        MediaProcessingModule getOwner() {
            return this._module.get();
        }

        /**
         * Proxy for one plugin service. Invoking it sends INVOKE_SERVICE for its plugin and
         * resolves to the reply's result field.
         */
        public static class Service extends ServiceInspector.Service.Abstract {
            /**
             * Each service instance has its own cached pool of daemon threads for running reply
             * listeners.
             */
            private final ExecutorService POOL;
            private final JSON _json;
            private Reference<Plugin> _plugin;

            /**
             * The description needs a name, a description and a parameters map whose values carry
             * name, description and type. Parameter order follows that map's iteration order,
             * which invoke(List) depends on.
             */
            Service(Map<String, Object> $description, Plugin $owner) {
                this.POOL = Executors.newCachedThreadPool((new ThreadFactoryBuilder()).setNameFormat("MediaProcessingModule Service Invoker thread %d").setDaemon(true).build());
                this._json = new JSON.Default();
                this._plugin = new WeakReference($owner);
                this.setName((String) $description.get("name"));
                this.setDescription((String) $description.get("description"));
                Map<String, Map<String, Object>> parameterDescriptions = (Map) $description.get("parameters");
                List<ServiceInspector.Service.Parameter> parameters = Lists.newArrayList();
                Iterator iterator = parameterDescriptions.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry<String, Map<String, Object>> parameterEntry = (Map.Entry) iterator.next();
                    String name = (String) ((Map) parameterEntry.getValue()).get("name");
                    String description = (String) ((Map) parameterEntry.getValue()).get("description");
                    String type = (String) ((Map) parameterEntry.getValue()).get("type");
                    parameters.add(new ServiceInspector.Service.Parameter(name, description, type));
                }

                this.setParameters(parameters);
            }

            public ListenableFuture invokeAsynchronously() {
                return this.invokeAsynchronously(Collections.EMPTY_MAP);
            }

            /**
             * Converts arguments before sending: consumers and runnables become callback names,
             * Elements become JSON maps, and other values pass through unchanged. The result
             * future gets the reply's result field, or null when the body is not JSON; a cancelled
             * or failed reply fails it.
             */
            public ListenableFuture invokeAsynchronously(Map<String, Object> $args) {
                Map<String, Object> arguments = Maps.newLinkedHashMap();
                Iterator iterator = $args.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = (Map.Entry) iterator.next();
                    if (entry.getValue() instanceof Consumer) {
                        arguments.put(entry.getKey(), this.wrapConsumer((Consumer) entry.getValue()));
                    } else if (entry.getValue() instanceof Runnable) {
                        arguments.put(entry.getKey(), this.wrapRunnable((Runnable) entry.getValue()));
                    } else if (entry.getValue() instanceof Element) {
                        arguments.put(entry.getKey(), JSON.JSON.parse(((Element) entry.getValue()).to("").getContent(), Map.class).getOrRethrow());
                    } else {
                        arguments.put(entry.getKey(), entry.getValue());
                    }
                }

                // The plugin and its module are reached through weak references, so both must
                // still be reachable when this runs.
                ListenableFuture<MediaProcessingModule.Notification> rawResponse = this._plugin.get().getOwner().sendNotification("INVOKE_SERVICE", ImmutableMap.builder().put("pluginID", this._plugin.get().getID()).put("service", this.getName()).put("arguments", arguments).build());
                final SettableFuture<Object> result = SettableFuture.create();
                rawResponse.addListener(() -> {
                    try {
                        Map<String, Object> parsedResponse = this._json.parse((String) rawResponse.get().getBody(), Map.class).or(Collections.EMPTY_MAP);
                        result.set(parsedResponse.get("result"));
                    } catch (CancellationException $ex) {
                        result.setException($ex);
                    } catch (InterruptedException $ex) {
                        result.setException($ex);
                    } catch (ExecutionException $ex) {
                        result.setException($ex);
                    }

                }, this.POOL);
                return result;
            }

            public Object invoke() {
                return this.invoke(Collections.EMPTY_MAP);
            }

            /**
             * Blocks until the result arrives; interruption and failure are wrapped in a
             * RuntimeException.
             */
            public Object invoke(Map<String, Object> $args) {
                try {
                    return this.invokeAsynchronously($args).get();
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                } catch (ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }

            public Object invoke(StringMimeType $arguments) {
                return this.invoke(this.argumentListFromJSON($arguments));
            }

            /**
             * Maps values onto parameter names by position, in declaration order. The list needs
             * at least as many values as there are parameters, and extra values are ignored: for
             * parameters a and b with values 1, 2 and 3, it sends a=1 and b=2.
             */
            public Object invoke(List<Object> $arguments) {
                Map<String, Object> arguments = Maps.newLinkedHashMap();
                int i = 0;

                for (Iterator iterator = this.getParameters().iterator(); iterator.hasNext(); ++i) {
                    ServiceInspector.Service.Parameter parameter = (ServiceInspector.Service.Parameter) iterator.next();
                    arguments.put(parameter.getName(), $arguments.get(i));
                }

                return this.invoke(arguments);
            }

            /**
             * Registers an INVOKE_SERVICE_CALLBACK listener that calls the consumer with the
             * result field whenever the message's callback field equals the generated name. The
             * name joins the current milliseconds and a random number from 0 to 999: 12345 and
             * 0.42 give callback:12345420.
             */
            private String wrapConsumer(final Consumer $consumer) {
                final String callbackName = "callback:" + System.currentTimeMillis() + (int) (Math.random() * 1000.0D);
                this._plugin.get().getOwner().onMessage("INVOKE_SERVICE_CALLBACK", new Consumer<MediaProcessingModule.Notification>() {
                    private Consumer _inner = $consumer;

                    public void accept(MediaProcessingModule.Notification $notification) {
                        Map<String, Object> parsedResponse = Service.this._json.parse((String) $notification.getBody(), Map.class).or(Collections.EMPTY_MAP);
                        if (callbackName.equals(parsedResponse.get("callback"))) {
                            this._inner.accept(parsedResponse.get("result"));
                        }

                    }
                });
                return callbackName;
            }

            /**
             * The callback value is discarded; the runnable runs on every matching callback
             * message.
             */
            private String wrapRunnable(final Runnable $runnable) {
                return this.wrapConsumer(($value) -> {
                    $runnable.run();
                });
            }
        }
    }

    /**
     * Tracks one capture session of the child, identified by its root directory. Status updates
     * run on a dedicated thread and node states are cached. Termination, caused by a session-level
     * TERMINATED update or by module death, happens once and clears all callbacks.
     */
    public static class Session {
        private final Object LOCK = new Object();
        /**
         * A single thread from the module, so status updates apply in arrival order; it is shut
         * down when the session terminates.
         */
        private final ExecutorService _statusUpdateThread;
        private File _root;

        public enum STATE {
            IDLE,
            CAPTURE_STARTING,
            CAPTURING,
            PAUSED,
            CAPTURE_STOPPING,
            PROCESSING,
            PUBLISHING
        }

        private ListOfCallbacks<NodeState> _statusCallbacks = new ListOfCallbacks<>();
        private ListOfCallbacks<Session> _startCallbacks = new ListOfCallbacks<>();
        private ListOfCallbacks<NodeState> _stopCallbacks = new ListOfCallbacks<>();
        private ListOfCallbacks<Session> _stopCalledCallbacks = new ListOfCallbacks<>();
        private ListOfCallbacks<Session> _terminatedCallbacks = new ListOfCallbacks<>();
        private long _startMs;
        private long _stopMs;
        private long _pauseAtMs;
        private boolean _isStarted = false;
        private boolean _isStopped = false;
        /**
         * Atomic, so only the first stop() sends STOP_CAPTURE_SESSION.
         */
        private AtomicBoolean _isStopCalled = new AtomicBoolean(false);
        private boolean _isPaused = false;
        /**
         * Atomic, so termination callbacks run once, whether the status update or module death
         * comes first.
         */
        private final AtomicBoolean _isTerminated = new AtomicBoolean(false);
        private long _pauseDurMs;
        private Reference<MediaProcessingModule> _module;
        /**
         * Resolved lazily from the module's graph builder by root. It is null once the module is
         * gone, and invalidated when callbacks are cleared.
         */
        private final Cached<GraphBuilder.Graph> _graph = Cached.Default.make(() -> {
            if (this._module != null && this._module.get() != null) {
                try {
                    return this._module.get().getGraphBuilder().get(this._root);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            } else {
                return null;
            }
        });
        /**
         * Creates a NEW, UNDETERMINED state for a node ID on first lookup; the ID must name a node
         * in the graph.
         */
        private LoadingCache<Integer, NodeState> _states;

        /**
         * Registers default callbacks, including a death callback on the module, so the module
         * passed in must still be reachable.
         */
        private Session(File $root, MediaProcessingModule $spawner) {
            this._states = CacheBuilder.newBuilder().build(new CacheLoader<Integer, NodeState>() {
                public NodeState load(Integer $nodeId) throws Exception {
                    GraphBuilder.Graph.Node node = Session.this.getGraph().node($nodeId).orElse(null);
                    return new Session.NodeState($nodeId, node.pluginID(), new Processor.STATE(Processor.STATE.TYPE.NEW), new Processor.STATUS(Processor.STATUS.TYPE.UNDETERMINED), Session.this);
                }
            });
            this._root = $root;
            this._module = new WeakReference($spawner);
            // The executor comes from the module, so the module's death handler shuts it down as
            // well.
            this._statusUpdateThread = $spawner.createExecutorForIPCCallback("Status Update Dispatcher " + this.getRoot().getName());
            this.createDefaultCallbacks();
        }

        public GraphBuilder.Graph getGraph() {
            return this._graph.get();
        }

        /**
         * Starts capture through the graph. The session counts as started only once the
         * START_CAPTURE_SESSION_RESPONSE handler calls handleStart.
         */
        public ListenableFuture<Session> start() {
            return this.getGraph().startCapture();
        }

        /**
         * The returned future completes when the session terminates, at once if it already has.
         * Only the first call sends STOP_CAPTURE_SESSION and runs the stop-called callbacks; later
         * calls just add another waiter.
         */
        public ListenableFuture<Session> stop() {
            if (this._isTerminated.get()) {
                return Futures.immediateFuture(this);
            } else {
                final SettableFuture<Session> retval = SettableFuture.create();
                // The waiter is added before the stop message is sent, so a termination right
                // after sending still completes it.
                this._terminatedCallbacks.add((Consumer<Session>) (($session) -> {
                    retval.set($session);
                }));
                if (this._isStopCalled.compareAndSet(false, true)) {
                    this.getCaptureModule().sendNotification("STOP_CAPTURE_SESSION", this._root.getAbsolutePath());
                    this._stopCalledCallbacks.accept(this);
                    this._stopCalledCallbacks.clear();
                }

                return retval;
            }
        }

        /**
         * Pause and resume name the session to the child by its absolute root path. The paused
         * flag changes only when a READ node reports the new state.
         */
        public ListenableFuture pause() {
            return this.getCaptureModule().sendNotification("PAUSE_CAPTURE_SESSION", this._root.getAbsolutePath());
        }

        public ListenableFuture resume() {
            return this.getCaptureModule().sendNotification("RESUME_CAPTURE_SESSION", this._root.getAbsolutePath());
        }

        public File getRoot() {
            return this._root;
        }

        public MediaProcessingModule getCaptureModule() {
            return this._module.get();
        }

        /**
         * Snapshot taken under LOCK; it contains only nodes that have been looked up or updated so
         * far.
         */
        public Map<Integer, NodeState> getNodeStates() {
            ImmutableMap map;
            synchronized (this.LOCK) {
                map = ImmutableMap.copyOf(this._states.asMap());
            }

            return map;
        }

        public void onSessionStart(Consumer<Session> $callback) {
            this._startCallbacks.add($callback);
        }

        public void onStatusUpdate(Consumer<NodeState> $callback) {
            this._statusCallbacks.add($callback);
        }

        public void onSessionStop(Consumer<NodeState> $callback) {
            this._stopCallbacks.add($callback);
        }

        public void onStopCalled(Consumer<Session> $callback) {
            this._stopCalledCallbacks.add($callback);
        }

        public void onSessionTerminated(Consumer<Session> $callback) {
            this._terminatedCallbacks.add($callback);
        }

        public Date getStartTime() {
            return new Date(this._startMs);
        }

        public Date getStopTime() {
            return new Date(this._stopMs);
        }

        public Date getPausedTime() {
            return new Date(this._pauseAtMs);
        }

        /**
         * Capture time minus paused time. While paused, the count stops at the pause: start 1000,
         * pause at 5000 and 500 paused earlier give 3500. After a stop, the stop time ends it:
         * stop at 9000 with 1500 paused gives 6500.
         */
        public long getElapsedTimeMillis() {
            if (this._isPaused) {
                return this._pauseAtMs - this._startMs - this._pauseDurMs;
            } else {
                long now = this._isStopped ? this._stopMs : System.currentTimeMillis();
                return now - this._startMs - this._pauseDurMs;
            }
        }

        public boolean isStarted() {
            return this._isStarted;
        }

        public boolean isStopped() {
            return this._isStopped;
        }

        public boolean isStopCalled() {
            return this._isStopCalled.get();
        }

        public boolean isPaused() {
            return this._isPaused;
        }

        public boolean isTerminated() {
            return this._isTerminated.get();
        }

        public String toString() {
            return "[Session@" + this._root + "; isStarted=" + this._isStarted + ", startTime=" + new Date(this._startMs) + ", isStopCalled=" + this._isStopCalled.get() + ", isStopped=" + this._isStopped + ", stopTime=" + new Date(this._stopMs) + ", isPaused=" + this._isPaused + ", pauseTime=" + new Date(this._pauseAtMs) + ", isTerminated=" + this._isTerminated.get() + "]";
        }

        /**
         * Checks in order: module gone or not running, not started, terminated, paused. Otherwise
         * the valid nodes that have not terminated decide, with capturing ahead of processing and
         * processing ahead of publishing. For example, a live READ node after stop() gives
         * CAPTURE_STOPPING.
         */
        public MediaProcessingModule.Session.STATE getState() {
            MediaProcessingModule module = this._module.get();
            if (module == null) {
                return MediaProcessingModule.Session.STATE.IDLE;
            } else if (!module.isRunning()) {
                return MediaProcessingModule.Session.STATE.IDLE;
            } else if (!this.isStarted()) {
                return MediaProcessingModule.Session.STATE.CAPTURE_STARTING;
            } else if (this.isTerminated()) {
                return MediaProcessingModule.Session.STATE.IDLE;
            } else if (this.isPaused()) {
                return MediaProcessingModule.Session.STATE.PAUSED;
            } else {
                boolean isCapturing = false;
                boolean isPublishing = false;
                boolean isProcessing = false;
                Iterator nodes = this.getGraph().nodes().iterator();

                while (nodes.hasNext()) {
                    GraphBuilder.Graph.Node node = (GraphBuilder.Graph.Node) nodes.next();
                    if (node.valid()) {
                        MediaProcessingModule.Session.NodeState state = this._states.getUnchecked(node.id());
                        if (!state.getState().isAtLevel(Processor.STATE.TYPE.TERMINATED)) {
                            // ADAPT and WRITE nodes count as processing, READ as capturing and
                            // INTEGRATION as publishing.
                            if (node.type() == Processor.TYPE.ADAPT || node.type() == Processor.TYPE.WRITE) {
                                isProcessing = true;
                            }

                            if (node.type() == Processor.TYPE.READ) {
                                isCapturing = true;
                            }

                            if (node.type() == Processor.TYPE.INTEGRATION) {
                                isPublishing = true;
                            }
                        }
                    }
                }

                if (isCapturing) {
                    return !this.isStopCalled() ? MediaProcessingModule.Session.STATE.CAPTURING : MediaProcessingModule.Session.STATE.CAPTURE_STOPPING;
                } else if (isProcessing) {
                    return MediaProcessingModule.Session.STATE.PROCESSING;
                } else if (isPublishing) {
                    return MediaProcessingModule.Session.STATE.PUBLISHING;
                } else {
                    return MediaProcessingModule.Session.STATE.IDLE;
                }
            }
        }

        /**
         * Start callbacks run once; clearing them means a repeated start response does not run
         * them again.
         */
        void handleStart() {
            this._startCallbacks.accept(this);
            this._startCallbacks.clear();
        }

        void handleStatusUpdate(Map<String, Object> $notificationBody) {
            this.handleStatusUpdate($notificationBody, this._statusCallbacks);
        }

        /**
         * Runs the stop callbacks on the calling thread; the parsed state is not stored in
         * _states.
         */
        void handleStop(Map<String, Object> $notificationBody) {
            this.getNodeStateFromNotificationBody($notificationBody).ifPresent(this._stopCallbacks::accept);
        }

        /**
         * Queued on the status thread. After termination that executor is shut down and later
         * updates are dropped. Each update replaces the node's cached state before the callback
         * runs.
         */
        private void handleStatusUpdate(final Map<String, Object> $notificationBody, final Consumer<NodeState> $callback) {
            if (!this._statusUpdateThread.isShutdown()) {
                this._statusUpdateThread.submit(() -> {
                    this.getNodeStateFromNotificationBody($notificationBody).ifPresent(($nodeState) -> {
                        this._states.put($nodeState.getNodeID(), $nodeState);
                        $callback.accept($nodeState);
                        // node ID -1 stands for the session as a whole
                        if ($nodeState.getState().getType() == Processor.STATE.TYPE.TERMINATED && $nodeState.getNodeID() == -1 && this._isTerminated.compareAndSet(false, true)) {
                            this._terminatedCallbacks.accept(this);
                            this.clearCallbacks();
                        }

                    });
                });
            }

        }

        /**
         * Each node not yet terminated gets a TERMINATED, FAILED state with the given cause,
         * applied through setState.
         */
        void markFailed(Throwable $ex) {
            Iterator nodes = this._graph.get().nodes().iterator();

            while (nodes.hasNext()) {
                GraphBuilder.Graph.Node node = (GraphBuilder.Graph.Node) nodes.next();
                NodeState existingState = this._states.getUnchecked(node.id());
                if (existingState == null || !existingState.getState().isAtLevel(Processor.STATE.TYPE.TERMINATED)) {
                    this.setState(node, new NodeState(node.id(), node.pluginID(), new Processor.STATE(Processor.STATE.TYPE.TERMINATED), new Processor.STATUS(Processor.STATUS.TYPE.FAILED, $ex), this));
                }
            }

        }

        /**
         * Writes the state, the status and any exception as JSON to state.json in the node's
         * working directory, using writeAtomic. It then caches the state and runs the status
         * callbacks.
         */
        void setState(GraphBuilder.Graph.Node $node, NodeState $state) {
            Map<String, Object> fileContents = Maps.newLinkedHashMap();
            if ($state.getState() != null) {
                fileContents.put("state", $state.getState().getType().name());
            }

            if ($state.getStatus() != null) {
                fileContents.put("status", $state.getStatus().getType().name());
                if ($state.getStatus().hasException()) {
                    fileContents.put("exception", ExceptionUtils.convertToMap($state.getStatus().getException()));
                }
            }

            FileWrapper file = new FileWrapper(new File($node.workingDir(), "state.json"));
            file.writeAtomic(JSON.JSON.stringify(fileContents).getOrRethrow());
            this._states.put($node.id(), $state);
            this._statusCallbacks.accept($state);
        }

        /**
         * Registered first, so these callbacks update the session's flags and times before any
         * user callback added later.
         */
        private void createDefaultCallbacks() {
            this.onSessionStart(($this) -> {
                this._isStarted = true;
                this._startMs = System.currentTimeMillis();
            });
            this.onStatusUpdate(new Consumer<MediaProcessingModule.Session.NodeState>() {
                // Plugin ID of the READ node whose PAUSED state began the current pause; only that
                // plugin leaving PAUSED ends it.
                private String _writerPluginID = "";

                public void accept(MediaProcessingModule.Session.NodeState $nodeState) {
                    if ($nodeState.getPluginID() != null) {
                        Plugin plugin = MediaProcessingModule.Session.this.getCaptureModule().getPlugin($nodeState.getPluginID());
                        if (plugin != null) {
                            if (plugin.getType() == Processor.TYPE.READ) {
                                // For example, a pause from 10000 to 12500 adds 2500 to
                                // _pauseDurMs and resets _pauseAtMs to 0.
                                if ($nodeState.getState().getType() == Processor.STATE.TYPE.PAUSED && !MediaProcessingModule.Session.this._isPaused) {
                                    this._writerPluginID = $nodeState.getPluginID();
                                    MediaProcessingModule.Session.this._isPaused = true;
                                    MediaProcessingModule.Session.this._pauseAtMs = System.currentTimeMillis();
                                } else if ($nodeState.getState().getType() != Processor.STATE.TYPE.PAUSED && $nodeState.getPluginID().equals(this._writerPluginID) && MediaProcessingModule.Session.this._isPaused) {
                                    MediaProcessingModule.Session.this._isPaused = false;
                                    MediaProcessingModule.Session.this._pauseDurMs = MediaProcessingModule.Session.this._pauseDurMs + (System.currentTimeMillis() - MediaProcessingModule.Session.this._pauseAtMs);
                                    MediaProcessingModule.Session.this._pauseAtMs = 0L;
                                }
                            }

                        }
                    }
                }
            });
            // Only the first stop result records the stop time. It also clears the paused flag, so
            // elapsed time runs up to the stop.
            this.onSessionStop(($nodeState) -> {
                if (!this._isStopped) {
                    this._stopMs = System.currentTimeMillis();
                    this._isStopped = true;
                    this._isPaused = false;
                }
            });
            this.onSessionTerminated(($session) -> {
                this._statusUpdateThread.shutdown();
            });
            // Terminates the session if the module dies first; the compare-and-set keeps
            // termination from running twice.
            final Consumer<Process> onModuleDeath = ($process) -> {
                if (this._isTerminated.compareAndSet(false, true)) {
                    this._terminatedCallbacks.accept(this);
                    this.clearCallbacks();
                }

            };
            this._module.get().onDeath(onModuleDeath);
            // After termination the death callback is unregistered, so the module's death list no
            // longer refers to a finished session.
            this.onSessionTerminated(($session) -> {
                MediaProcessingModule module = this._module.get();
                if (module != null) {
                    module.unregister(onModuleDeath);
                }
            });
        }

        /**
         * Needs status and state. Status success and failure map to SUCCEEDED and FAILED; any
         * other name maps to its upper-cased constant. A missing nodeID gives -1, the session
         * itself: status failure, state terminated and no nodeID yield a session-level TERMINATED,
         * FAILED state.
         */
        private Optional<NodeState> getNodeStateFromNotificationBody(Map<String, Object> $notificationBody) {
            int nodeID;
            if (!$notificationBody.containsKey("status") || !$notificationBody.containsKey("state")) {
                return Optional.empty();
            } else {
                String statusName = (String) $notificationBody.get("status");
                Processor.STATUS status;
                if ("success".equalsIgnoreCase(statusName)) {
                    status = Processor.STATUS.TYPE.SUCCEEDED.asStatus();
                } else if ("failure".equalsIgnoreCase(statusName)) {
                    status = Processor.STATUS.TYPE.FAILED.asStatus();
                } else {
                    status = Processor.STATUS.TYPE.valueOf(statusName.toUpperCase()).asStatus();
                }

                if ($notificationBody.containsKey("exception")) {
                    StatusException ex = ExceptionUtils.convertFromMap((Map) $notificationBody.get("exception"), StatusException.class);
                    status.setException(ex);
                }

                nodeID = $notificationBody.containsKey("nodeID") ? ((Number) $notificationBody.get("nodeID")).intValue() : -1;
                Processor.STATE state = Processor.STATE.TYPE.valueOf(((String) $notificationBody.get("state")).toUpperCase()).asState();
                if ($notificationBody.containsKey("stateMessage")) {
                    state.setMessage((String) $notificationBody.get("stateMessage"));
                }

                if ($notificationBody.containsKey("progress")) {
                    // progress must arrive as a Double; an integer value fails the cast.
                    state.setProgress(((Double) $notificationBody.get("progress")).doubleValue());
                }

                String pluginID = (String) $notificationBody.get("pluginID");
                return Optional.of(new NodeState(nodeID, pluginID, state, status, this));
            }
        }

        /**
         * Also invalidates the cached graph, so a later getGraph() resolves it again from the
         * module.
         */
        private void clearCallbacks() {
            this._startCallbacks.clear();
            this._statusCallbacks.clear();
            this._stopCalledCallbacks.clear();
            this._stopCallbacks.clear();
            this._terminatedCallbacks.clear();
            this._graph.invalidate();
        }

        /**
         * Immutable state of one node, or of the whole session when the node ID is -1.
         */
        public static class NodeState {
            private final String _pluginID;
            private final int _nodeID;
            private final Processor.STATE _state;
            private final Processor.STATUS _status;
            private final Session _session;

            public NodeState(int $nodeID, String $pluginID, Processor.STATE $state, Processor.STATUS $status, Session $session) {
                this._nodeID = $nodeID;
                this._pluginID = $pluginID;
                this._state = $state;
                this._status = $status;
                this._session = $session;
            }

            public int getNodeID() {
                return this._nodeID;
            }

            public String getPluginID() {
                return this._pluginID;
            }

            public Processor.STATE getState() {
                return this._state;
            }

            public Processor.STATUS getStatus() {
                return this._status;
            }

            public Session getSession() {
                return this._session;
            }

            public String toString() {
                return "NodeState(nodeID=" + this._nodeID + ",pluginID=" + this._pluginID + ",state=" + this._state + ",status=" + this._status + ")";
            }
        }
    }
}
