/*
 * Manages the lifecycle of an external media processing module process as a PureMVC proxy. It
 * finds the module's jar under the root path and launches one primary module on demand through
 * getCaptureModule. The callbacks it wires in respawn the module after an unintended death,
 * forward plugin discovery, option and plugin events, and emit launch and death events.
 * START_MPA_MODULE_LOCK guards _module and _modules, which getCaptureModule, the death callback,
 * restartMediaProcessingModule and spawnMediaProcessingModule all share. runCleanupAfterSession
 * hooks session stop and termination so that, unless persistence is enabled, a fresh module is
 * spawned and the old one is killed once no other live session uses it.
 */
package cattura.agents.configuration.model.proxies.capture;

import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.agents.configuration.model.proxies.PluginProxy;
import cattura.agents.configuration.model.proxies.SettingsProxy;
import cattura.agents.configuration.model.vos.IncidentReport;
import cattura.agents.configuration.model.vos.events.internal.ImminentMediaProcessingModuleDestroyEvent;
import cattura.agents.configuration.model.vos.events.internal.ImminentProcessingAgentRestartEvent;
import cattura.agents.configuration.model.vos.events.internal.MediaProcessingModuleDeathEvent;
import cattura.agents.configuration.model.vos.events.internal.MediaProcessingModuleLaunchEvent;
import cattura.agents.configuration.model.vos.events.internal.ProcessorPluginEvent;
import cattura.agents.configuration.model.vos.events.internal.ProcessorPluginsFoundEvent;
import cattura.agents.configuration.model.vos.events.internal.ProcessorPluginsOptionsReceivedEvent;
import cattura.agents.configuration.model.vos.events.internal.SettingsUpdatedEvent;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.agents.configuration.model.vos.watchers.FutureStatusWatcher;
import cattura.utils.io.network.NetworkUtils;
import cattura.utils.settings.Settings;
import cattura.utils.time.Time;

import com.obmevan.agents.bridge.model.GraphBuilder;
import com.obmevan.agents.bridge.model.GraphBuilderDelegate;
import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.share.processor.Processor;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Registered with the facade under NAME, its simple class name, which is how other proxies and
 * commands retrieve it; getData exposes the current primary module without launching one.
 */
public class MediaProcessingProxy extends Proxy {

    private static final Logger LOGGER = Logger.getLogger(MediaProcessingProxy.class.getName());
    public static final String NAME = MediaProcessingProxy.class.getSimpleName();
    /**
     * The manifest Main-Class value that marks the module jar; any jar whose manifest names a
     * different main class is passed over.
     */
    private static final String MEDIA_PROCESSING_MODULE_MAIN_CLASS = "cattura.agents.processing.Main";

    /**
     * Memoized, so the root path is scanned once on the first get and every later call reuses that
     * result; a null result (no matching jar) is memoized as well.
     */
    private final Supplier<File> _mpaModuleFile;

    {
        // The scan is deferred to the first get because it needs getFacade(), which cannot be used
        // while the instance initializer runs; the first matching entry in listFiles order wins.
        _mpaModuleFile = Suppliers.memoize(() -> {
            EnvironmentProxy environment = (EnvironmentProxy) getFacade().retrieveProxy(EnvironmentProxy.NAME);
            for (File file : environment.getRootPath().listFiles()) {
                // Every directory entry is tried as a jar; directories and non-jar files throw
                // IOException, which is swallowed so the scan moves on, and try-with-resources
                // closes each jar.
                try (JarFile jar = new JarFile(file)) {
                    Manifest manifest = jar.getManifest();
                    if (manifest == null) {
                        continue;
                    }
                    if (!MEDIA_PROCESSING_MODULE_MAIN_CLASS.equals(manifest.getMainAttributes().get(Attributes.Name.MAIN_CLASS))) {
                        continue;
                    }
                    LOGGER.log(Level.INFO, "Located Media Processing module at {0}", file);
                    return file;
                } catch (IOException ex) {
                }
            }
            return null;
        });
    }

    /**
     * Guards _module, _modules and the launch counter; the death callback, restart, spawn,
     * getCaptureModule and getAllMediaProcessingModules all synchronize on it.
     */
    private final Object START_MPA_MODULE_LOCK = new Object();
    /**
     * Lets only one spawnMediaProcessingModule run at a time; a caller that loses the
     * compareAndSet only logs and returns, so no second module is started.
     */
    private final AtomicBoolean _isSpawningMPAModule = new AtomicBoolean(false);

    /**
     * _module is the primary module, null before the first launch, after its death, or while a
     * spawn resets it; _modules holds every launched module not yet seen dead, including older
     * ones still serving sessions.
     */
    private MediaProcessingModule _module = null;
    private List<MediaProcessingModule> _modules = Lists.newArrayList();
    /**
     * A stable GraphBuilder handed to callers; every launch repoints it at the new module's
     * builder, so holders follow respawns without fetching it again.
     */
    private GraphBuilderDelegate _graphBuilderDelegate = new GraphBuilderDelegate();
    /**
     * Bumped on every launch and added to the JMX port so successive modules probe from different
     * starting ports, e.g. jmx-port 9000 on the third launch starts probing at 9004.
     */
    private int _processingAgentLaunchCounter;
    /**
     * Cached pool of daemon threads that runs the future watchers, the option listeners and the
     * termination loop, so their sleeps and waits never block the caller's thread.
     */
    private ListeningExecutorService _executor = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(
            new ThreadFactoryBuilder()
                    .setNameFormat("MediaProcessingProxy thread %d")
                    .setDaemon(true)
                    .build()));

    /**
     * Resolved once and memoized, so every respawned module gets the same IPC port. "any" starts
     * probing at a random port from 2000 to 9999 (nextInt(8000) gives 0..7999). A missing or
     * non-numeric setting gives -1. The setting is the modules' own, apart from the agent's ipc-port.
     */
    private final Supplier<Integer> _ipcPort = Suppliers.memoize(new Supplier<Integer>() {
        private static final int RANDOM_PORT_START = 2000;
        private static final int RANDOM_PORT_END = 10000;
        private static final int DEFAULT_IPC_PORT = 5320;
        private final Random _random = new Random();

        @Override
        public Integer get() {
            SettingsProxy proxy = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");
            String portSetting = proxy.getSystemSettings().getString("media-processing-module-ipc-port").orElse("-1");
            if (portSetting.equalsIgnoreCase("any")) {
                // For example, nextInt returning 1234 starts the search at port 3234.
                return NetworkUtils.findAvailablePort(RANDOM_PORT_START + _random.nextInt(RANDOM_PORT_END - RANDOM_PORT_START), 10);
            } else {
                try {
                    return Integer.parseInt(portSetting);
                } catch (NumberFormatException nfe) {
                    return -1;
                }
            }
        }
    });

    /**
     * The same unbounded cache instance is given to every launched module, so entries survive
     * respawns; getCachedPluginInfo returns a snapshot of it.
     */
    private final Cache<String, MediaProcessingModule.Plugin> _pluginInfoCache = CacheBuilder.newBuilder().build();

    public MediaProcessingProxy() {
        super(NAME);
    }

    /**
     * Blocks until the primary module reports found plugins. After one grace second it throws
     * InterruptedException if the module is no longer running. Otherwise it polls once a second
     * with no upper limit, logging on every tenth poll, about every ten seconds.
     */
    public void waitForFindPlugins() throws InterruptedException, ExecutionException {
        MediaProcessingModule module = getCaptureModule();
        LOGGER.log(Level.INFO, "Media Processing Module [" + module.getPID() + "] has found plugins? {0}",
                module.hasFoundPlugins());
        if (!module.hasFoundPlugins()) {
            // wait for a short amount of time in case plugins finish loading shortly
            Time.safeSleep(Duration.of(1, ChronoUnit.SECONDS).toMillis());
            if (!module.hasFoundPlugins()) {
                if (module.isRunning()) {
                    int counter = 0;
                    while (!module.hasFoundPlugins()) {
                        if (++counter % 10 == 0) {
                            LOGGER.log(Level.INFO,
                                    "Waiting on Media Processing Module [" + module.getPID() + "] to finish loading plugins.");
                        }
                        Time.safeSleep(Duration.of(1, ChronoUnit.SECONDS).toMillis());
                        // Re-fetching lets a module that died and was respawned during the wait
                        // replace the one being polled, so the loop follows the current primary.
                        module = getCaptureModule();
                    }
                    LOGGER.log(Level.INFO, "Plugins have successfully been loaded; can proceed with capture");
                } else {
                    // Raised only when the module is not running after the grace second; once the
                    // polling loop starts, only found plugins end it.
                    throw new InterruptedException("Module [" + module.getPID() + "] died while waiting to finish loading plugins.");
                }
            }
        }
    }

    public Optional<PluginInfo> getPluginInfo(String pluginId) {
        // getCaptureModule may launch a module here; an unknown plugin id yields an empty Optional
        // instead of null.
        MediaProcessingModule.Plugin plugin = getCaptureModule().getPlugin(pluginId);
        if (plugin == null) {
            return Optional.empty();
        }
        return Optional.of(new PluginInfo.MediaProcessing(plugin));
    }

    @Override
    public Object getData() {
        return _module;
    }

    /**
     * True whenever a primary reference is held; it does not check whether the process is still
     * alive, which getCaptureModule checks with isDead.
     */
    public boolean isRunning() {
        return _module != null;
    }

    public Map<String, MediaProcessingModule.Plugin> getCachedPluginInfo() {
        // Copied so callers hold a fixed view that later cache writes do not change.
        return ImmutableMap.copyOf(_pluginInfoCache.asMap());
    }

    public List<MediaProcessingModule> getAllMediaProcessingModules() {
        synchronized (START_MPA_MODULE_LOCK) {
            // Copied under the lock so the death callback cannot change the list while it is read.
            return ImmutableList.copyOf(_modules);
        }
    }

    public File getMediaProcessingModuleFile() {
        return _mpaModuleFile.get();
    }

    public int getIPCPort() {
        return _ipcPort.get();
    }

    /**
     * Lazily yields the primary module, launching one if none exists or the current one is dead.
     * It returns null when the agent is disabled or no module jar was found. Settings and the log
     * directory are read before taking the lock. All callbacks are registered before launch() is
     * called, and the module becomes primary only after launch returns.
     */
    public MediaProcessingModule getCaptureModule() {
        if (!isEnabled()) {
            return null;
        }
        File mpaFile = _mpaModuleFile.get();
        if (mpaFile == null) {
            return null;
        }
        SettingsProxy settingsProxy = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");
        Settings systemSettings = settingsProxy.getSystemSettings();
        Settings userSettings = settingsProxy.getUserSettings();
        File logDir = null;
        // The log directory applies only when the key is present; macros in the value are expanded
        // by EnvironmentProxy before it is turned into a File.
        if (systemSettings.keys().contains("media-processing-module-log-path")) {
            EnvironmentProxy environment = (EnvironmentProxy) getFacade().retrieveProxy(EnvironmentProxy.NAME);
            logDir = new File(environment.resolveMacros(systemSettings
                    .getString("media-processing-module-log-path").get()));
        }
        synchronized (START_MPA_MODULE_LOCK) {
            if (_module != null) {
                // A dead primary is dropped here so the next block launches a replacement; a live
                // one is returned unchanged.
                if (_module.isDead()) {
                    LOGGER.log(Level.INFO, "Primary Media Processing Module [PID {0}] is no longer running, so spawning a new one", _module.getPID());
                    _module = null;
                }
            }
            if (_module == null) {
                final MediaProcessingModule module = new MediaProcessingModule();
                // The counter rises on every launch, even when JMX is not configured, so the JMX
                // offset counts all launches.
                ++_processingAgentLaunchCounter;
                int ipcPort = _ipcPort.get();
                // -1 means the setting was missing or not numeric; it is still passed to
                // setIpcPort below.
                if (ipcPort > -1) {
                    LOGGER.log(Level.INFO, "Using port {0} for IPC.", ipcPort);
                }
                // JMX is set up only when jmx-port is positive and jmx-host is present; otherwise
                // neither value is set on the module.
                int jmxPort = systemSettings.getInteger("jmx-port").orElse(0);
                if (jmxPort > 0) {
                    systemSettings.getString("jmx-host").ifPresent((jmxHost) -> {
                        module.setJmxHost(jmxHost);
                        module.setJmxPort(NetworkUtils.findAvailablePort(jmxPort + 1 + _processingAgentLaunchCounter, 100));
                    });
                }
                module.setIpcPort(ipcPort);
                module.setFile(mpaFile);
                module.setPluginOptionsCache(_pluginInfoCache);
                module.setLabel("Recording");
                if (logDir != null) {
                    if (!logDir.exists()) {
                        logDir.mkdirs();
                    }
                    module.setLogDir(logDir);
                }
                // Added before launch so the death callback always finds it in _modules to remove.
                _modules.add(module);
                // automatically respawn the Media Processing Module if it dies for an unknown reason.
                module.onDeath((process) -> {
                    synchronized (START_MPA_MODULE_LOCK) {
                        _modules.remove(module);
                        if (_module == module) {
                            _module = null;
                        }
                        if (module.isKilledIntentionally()) {
                            LOGGER.log(Level.INFO, "Module was killed intentionally so not restarting");
                            return;
                        }
                        // copy any crash log and move any core dump file to our own directories
                        File crashLog = new File("hs_err_pid" + module.getPID() + ".log");
                        if (crashLog.exists()) {
                            File crashLogDir = getCrashLogsDirectory();
                            if (!crashLogDir.exists()) {
                                crashLogDir.mkdirs();
                            }
                            try {
                                Files.copy(crashLog, new File(crashLogDir, crashLog.getName()));
                            } catch (IOException exception) {
                                sendNotification("HANDLE_EXCEPTION", new IncidentReport("Failed to copy crash log at " + crashLog + " to crash logs directory", exception));
                            }
                        }
                        File coreFile = new File("core");
                        if (coreFile.exists()) {
                            File coreDumpDir = getCoreDumpDirectory();
                            if (!coreDumpDir.exists()) {
                                coreDumpDir.mkdirs();
                            }
                            coreFile.renameTo(new File(coreDumpDir, "core-" + module.getPID()));
                        }
                        LOGGER.log(Level.INFO, "Media Processing Module {0} died of an unknown cause!", module.getPID());
                        if (_modules.size() > 0 && _module != null) {
                            LOGGER.log(Level.INFO, "Is not spawning a new MPA Module because there are still ones running");
                        } else {
                            LOGGER.log(Level.INFO, "Spawning another Media Processing Agent module to replace dead one");
                            // Called while holding START_MPA_MODULE_LOCK;
                            // spawnMediaProcessingModule takes the same lock again, which Java
                            // monitors allow for the same thread.
                            spawnMediaProcessingModule();
                        }
                    }
                });
                module.onException(ex -> sendNotification("HANDLE_EXCEPTION", ex));
                // Holds the latest crash exception reported for this module; getAndSet(null) in
                // the death event hands it over once and clears it.
                AtomicReference<MediaProcessingModule.CaptureModuleCrashException> lastCrash = new AtomicReference<>();
                module.onException(throwable -> {
                    if (throwable instanceof MediaProcessingModule.CaptureModuleCrashException) {
                        lastCrash.set((MediaProcessingModule.CaptureModuleCrashException) throwable);
                    }
                });
                // The death event is scheduled through a 1000 countdown rather than sent at once;
                // it carries the module and any recorded crash, or null.
                module.onDeath((process) -> Time.VO.Timeout.countdown(1000, () -> {
                    sendNotification("EMIT_EVENT", new MediaProcessingModuleDeathEvent(module, lastCrash.getAndSet(null)));
                }));

                // After launch, the user settings are pushed first. Only when that future
                // completes, and after a further 1000 countdown, does plugin discovery start with
                // the resolved plugin locations, the excluded ids and the system settings. A
                // watcher raises an internal incident if discovery runs past five minutes. The
                // listener runs on directExecutor, on whatever thread completes the settings
                // future.
                module.onLaunch((process) -> {
                    module.setUserSettings(userSettings.toMap())
                            .addListener(() -> {
                                Time.VO.Timeout.countdown(1000, () -> {
                                    ListenableFuture<List<MediaProcessingModule.Plugin>> plugins = module.findPlugins(
                                            getMediaProcessingPluginLocations(),
                                            getExcludePluginIds(),
                                            systemSettings.toMap());
                                    _executor.submit(new FutureStatusWatcher(plugins, Duration.of(5, ChronoUnit.MINUTES), 5, () -> {
                                        IncidentReport report = new IncidentReport("FindPlugins for media processing module [" + module.getPID() + "] is taking longer than expected");
                                        report.setInternal(true);
                                        sendNotification("HANDLE_EXCEPTION", report);
                                    }));
                                });
                            }, MoreExecutors.directExecutor());
                });

                // Emits the found event, requests options and watches them with a thirty-minute
                // limit. It then sends two options-received events: one for non-READ plugins and
                // one for READ plugins, each once all options futures in that group complete.
                module.onFindPlugins(plugins -> {
                    sendNotification("EMIT_EVENT", new ProcessorPluginsFoundEvent(plugins));
                    module.getPluginOptions();
                    ListenableFuture options = Futures.allAsList(plugins.stream().map(MediaProcessingModule.Plugin::getOptions).collect(Collectors.toList()));
                    _executor.submit(new FutureStatusWatcher(options, Duration.of(30, ChronoUnit.MINUTES), 5, () -> {
                        IncidentReport report = new IncidentReport("GetPluginOptions for media processing module [" + module.getPID() + "] is taking longer than expected");
                        report.setInternal(true);
                        sendNotification("HANDLE_EXCEPTION", report);
                    }));
                    sendEventOnReceiveOptions(plugins.stream().filter(plugin -> plugin.getType() != Processor.TYPE.READ).collect(Collectors.toList()));
                    sendEventOnReceiveOptions(plugins.stream().filter(plugin -> plugin.getType() == Processor.TYPE.READ).collect(Collectors.toList()));
                });
                module.onMessage("PLUGIN_EVENT", (notification) -> {
                    // The PLUGIN_EVENT body is a map with pluginId, type and body keys; this cast
                    // is unchecked, and a missing key passes null into the event.
                    Map<String, Object> eventInfo = (Map<String, Object>) notification.getBody();
                    sendNotification("EMIT_EVENT", new ProcessorPluginEvent(
                            (String) eventInfo.get("pluginId"),
                            (String) eventInfo.get("type"),
                            eventInfo.get("body")));
                });
                // The order matters: launch first, then publish the module as primary, repoint the
                // shared delegate, and finally announce it, so listeners of the launch event see
                // the new primary.
                module.launch();
                _module = module;
                _graphBuilderDelegate.setDelegate(module.getGraphBuilder());
                sendNotification("EMIT_EVENT", new MediaProcessingModuleLaunchEvent(module));
            }
            return _module;
        }
    }

    public GraphBuilder getGraphBuilder() {
        // Returns the current module's own builder, tied to that module; getGraphBuilderDelegate
        // instead returns a builder that survives respawns.
        return getCaptureModule().getGraphBuilder();
    }

    public GraphBuilder getGraphBuilderDelegate() {
        // Launches a module if none is primary; null is returned only when none could be started,
        // e.g. the agent is disabled or no module jar exists.
        if (_module == null) {
            getCaptureModule();
            if (_module == null) {
                return null;
            }
        }
        return _graphBuilderDelegate;
    }

    public boolean getMediaProcessingModulePersistent() {
        SettingsProxy settings = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");
        // Defaults to false, so modules are respawned after each session unless this setting is
        // enabled.
        return settings.getSystemSettings().getBoolean("media-processing-module-persists").orElse(false);
    }

    /**
     * URLs are kept as given, absolute paths are normalized, and relative paths are resolved
     * against the root path, e.g. plugins with root /opt/app becomes /opt/app/plugins; the result
     * is an unmodifiable view of a fresh list.
     */
    public List<String> getMediaProcessingPluginLocations() {
        EnvironmentProxy environment = (EnvironmentProxy) getFacade().retrieveProxy(EnvironmentProxy.NAME);
        List<String> pluginLocations = environment.getMediaProcessingModulePluginPaths();
        List<String> loadFrom = Lists.newArrayList(); // not immutable
        // make sure all local paths are absolute, resolving relative ones against the root path
        for (Object entry : pluginLocations) {
            String path = entry.toString();
            if (path.startsWith("http://") || path.startsWith("https://")) {
                loadFrom.add(path);
            } else {
                File directory = new File(path);
                if (directory.isAbsolute()) {
                    loadFrom.add(directory.getAbsolutePath());
                } else {
                    loadFrom.add(new File(environment.getRootPath(), directory.getPath()).getAbsolutePath());
                }
            }
        }
        return Collections.unmodifiableList(loadFrom);
    }

    public List<String> getExcludePluginIds() {
        PluginProxy pluginProxy = (PluginProxy) getFacade().retrieveProxy(PluginProxy.NAME);
        return pluginProxy.getExcludePluginIds();
    }

    /**
     * Returns a future set to true once the session's stop is handled; it never fails and stays
     * pending if stop is never called. For non-persistent modules, stop spawns a replacement
     * unless other sessions share the module, and termination later kills the old module once it
     * is free.
     */
    public ListenableFuture<Boolean> runCleanupAfterSession(final MediaProcessingModule.Session session) {
        final SettableFuture<Boolean> retval = SettableFuture.create();
        if (!getMediaProcessingModulePersistent()) {
            // capture should stop: respawn Media Processing Module
            session.onStopCalled(new Consumer<MediaProcessingModule.Session>() {
                private final Object LOCK = new Object();
                // Ensures repeated stop calls spawn at most once for this registration; later
                // calls leave the future already set.
                private boolean _hasRespawned = false;

                @Override
                public void accept(MediaProcessingModule.Session session) {
                    synchronized (LOCK) {
                        // catch when the session is stopped while another session is already in-progress in the MPA (so we don't respawn)
                        MediaProcessingModule module = session.getCaptureModule();
                        // The stopping session is ignored so that it does not count itself as a
                        // user of its own module.
                        if (isBusy(module, ImmutableList.of(session))) {
                            LOGGER.log(Level.INFO, "Not cleaning up MPA module (PID {0}) for session {1} since other sessions are using it.",
                                    new Object[]{module.getPID(), session.getRoot()});
                            retval.set(true);
                            return;
                        }
                        if (!_hasRespawned) {
                            // Runs synchronously in the stop handler, including any plugin cleanup
                            // waits; if another spawn is already running it only logs, and the
                            // future is still set to true.
                            spawnMediaProcessingModule();
                            _hasRespawned = true;
                            retval.set(true);
                        }
                    }
                }
            });
            // the session is stopped: take down the MPA Module after ensuring that
            // we _can_ take it down (i.e., no other sessions are using it)
            session.onSessionTerminated(new Consumer<MediaProcessingModule.Session>() {
                private final Object LOCK = new Object();
                private final Duration DELAY = Duration.of(10, ChronoUnit.SECONDS);

                @Override
                public void accept(MediaProcessingModule.Session session) {
                    // Runs on the executor because the retry loop sleeps for ten-second intervals
                    // and must not hold the terminating thread.
                    _executor.execute(() -> {
                        // Each pass either breaks (module absent, not running or killed) or sleeps
                        // and continues (postponed or busy), so the loop ends only once the module
                        // is gone or has been killed.
                        while (true) {
                            synchronized (LOCK) {
                                MediaProcessingModule module = session.getCaptureModule();
                                if (module == null) {
                                    LOGGER.log(Level.INFO, "Media Processing Module for session {0} is null (most likely already destroyed)",
                                            new Object[]{session.getRoot()});
                                } else if (!module.isRunning()) {
                                    LOGGER.log(Level.INFO, "Media Processing Module (PID {0}) for session {1} is not running (most likely already destroyed)",
                                            new Object[]{module.getPID(), session.getRoot()});
                                } else {
                                    ImminentMediaProcessingModuleDestroyEvent event = new ImminentMediaProcessingModuleDestroyEvent(module);
                                    // PureMVC dispatches notifications synchronously, so
                                    // isPostponed reflects whatever the event's observers did
                                    // during this call.
                                    sendNotification("EMIT_EVENT", event);
                                    if (event.isPostponed()) {
                                        // some other subject thinks we shouldn't destroy it just yet; postpone
                                        LOGGER.log(Level.INFO, "Attempt to destroy Media Processing Module (PID {0}) for session {1} was postponed; will try again in {2}",
                                                new Object[]{module.getPID(), session.getRoot(), DELAY});
                                        Time.sleep(DELAY.toMillis());
                                        continue;
                                    } else if (isBusy(module, Collections.EMPTY_LIST)) {
                                        // other sessions are still using the module; don't destroy it yet
                                        LOGGER.log(Level.INFO, "Attempt to destroy Media Processing Module (PID {0}) for session {1} is delayed because the module is in use; will try again in {2}",
                                                new Object[]{module.getPID(), session.getRoot(), DELAY});
                                        Time.sleep(DELAY.toMillis());
                                        continue;
                                    } else {
                                        LOGGER.log(Level.INFO, "Media Processing Module (PID {0}) for session {1} is finished; will be destroyed.",
                                                new Object[]{module.getPID(), session.getRoot()});
                                        module.kill();
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    });
                }
            });
        } else {
            session.onStopCalled(stoppedSession -> {
                // With a persistent module nothing is respawned or killed; stopping only completes
                // the future.
                retval.set(true);
            });
        }
        return retval;
    }

    public boolean isEnabled() {
        SettingsProxy settingsProxy = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");
        // Defaults to true, so the processing agent runs unless the setting is explicitly false.
        return settingsProxy.getSystemSettings().getBoolean("enable-processing-agent").orElse(true);
    }

    @Processor.Subscribe(type = SettingsUpdatedEvent.class)
    public void onSettingsUpdatedEvent(cattura.agents.configuration.model.vos.events.internal.SettingsUpdatedEvent event) {
        // Only a running module is told; one launched later gets the user settings at launch.
        MediaProcessingModule module = _module;
        if (module == null) {
            return;
        }
        if (event.getSettings().containsKey("loglevel")) {
            // The value is upper-cased before Level.parse, e.g. fine becomes FINE; an unparseable
            // value throws IllegalArgumentException before the settings below are sent.
            module.setLogLevel(Level.parse(event.getSettings().get("loglevel").toString().toUpperCase()));
        }
        module.setUserSettings(event.getSettings());
    }

    private File getCrashLogsDirectory() {
        EnvironmentProxy environment = (EnvironmentProxy) getFacade().retrieveProxy(EnvironmentProxy.NAME);
        // Crash logs are collected under the crashes folder of the root path; the core dumps
        // folder below sits beside it.
        return new File(environment.getRootPath(), "crashes");
    }

    private File getCoreDumpDirectory() {
        EnvironmentProxy environment = (EnvironmentProxy) getFacade().retrieveProxy(EnvironmentProxy.NAME);
        return new File(environment.getRootPath(), "coredumps");
    }

    /**
     * allAsList completes once every options future in the group is done, and the listener runs
     * whether it succeeds or fails; an empty group completes at once and still sends the event.
     */
    private void sendEventOnReceiveOptions(List<MediaProcessingModule.Plugin> plugins) {
        Futures.allAsList(plugins.stream().map(MediaProcessingModule.Plugin::getOptions).collect(Collectors.toList()))
                .addListener(() -> {
                    sendNotification("EMIT_EVENT", new ProcessorPluginsOptionsReceivedEvent(plugins));
                }, _executor);
    }

    /**
     * Holds the lock for the whole restart. It announces the restart, logging any error so the
     * restart goes on. It then kills the primary and every tracked module and drops capture
     * requests whose session never started. Finally it clears the list and spawns a single new
     * module.
     */
    public void restartMediaProcessingModule() {
        synchronized (START_MPA_MODULE_LOCK) {
            LOGGER.info("Restarting the Processing Agent");
            try {
                // _module may be null here when no module is running; the event is sent
                // regardless.
                sendNotification("EMIT_EVENT", new ImminentProcessingAgentRestartEvent(_module));
            } catch (Throwable thrown) {
                LOGGER.log(Level.WARNING, "Error occurred while handling restart processing-agent event", thrown);
            }
            if (_module != null) {
                _module.kill();
            }
            for (MediaProcessingModule module : _modules) {
                module.kill();
            }

            // Destroy all pending sessions
            for (CaptureStateProxy.SessionState sessionState : getCaptureState().getAllSessions()) {
                // A state without a session is a request that never got a module session, so it is
                // removed rather than left waiting on a killed module.
                if (sessionState.getSession() == null) {
                    getCaptureState().remove(sessionState.getCaptureRequest());
                }
            }

            // Cleared after the kills so the spawn below starts from an empty list; the new module
            // is then the only tracked one.
            _modules.clear();
            spawnMediaProcessingModule();
        }
    }

    /**
     * Guarded by the spawning flag. If the old primary is running, each plugin offering a cleanup
     * service is called in turn and awaited with future.get, which has no timeout. The watcher
     * only reports after ten minutes, and failures are logged and skipped. Then, under the lock,
     * the primary is cleared and getCaptureModule launches the replacement. The old module is not
     * killed here.
     */
    private void spawnMediaProcessingModule() {
        if (_isSpawningMPAModule.compareAndSet(false, true)) {
            LOGGER.info("Spawning new MPA Module");
            MediaProcessingModule oldModule = _module;
            if (oldModule != null && oldModule.isRunning()) {
                // let any plugins that offer a cleanup service run it at this point
                for (MediaProcessingModule.Plugin plugin : oldModule.getPlugins()) {
                    if (plugin.hasService("cleanup")) {
                        try {
                            LOGGER.log(Level.INFO, "Calling cleanup service on plugin: {0}", new Object[]{plugin.getID()});
                            ListenableFuture future = plugin.callService("cleanup", Collections.EMPTY_MAP);
                            _executor.submit(new FutureStatusWatcher(future, Duration.of(10, ChronoUnit.MINUTES), 5, () -> {
                                IncidentReport report = new IncidentReport("Clean up job for media processing plugin [" + plugin.getID() + "] is taking longer than expected");
                                report.setInternal(true);
                                sendNotification("HANDLE_EXCEPTION", report);
                            }));
                            future.get();
                        } catch (Exception ex) {
                            LOGGER.log(Level.INFO, "Exception occurred while calling `cleanup` on {0}: {1} {2}",
                                    new Object[]{plugin.getID(), ex.getClass().getName(), ex.getMessage()});
                        }
                    }
                }
                LOGGER.log(Level.INFO, "Finished cleaning up old MPA module [PID {0}]", new Object[]{oldModule.getPID()});
            }
            synchronized (START_MPA_MODULE_LOCK) {
                _module = null;
                MediaProcessingModule newModule = getCaptureModule();
                if (newModule != null) {
                    LOGGER.log(Level.INFO, "New module [PID {0}] launched", newModule.getPID());
                }
                // Reset inside the lock so that the next spawn can run only after the new module
                // is published.
                _isSpawningMPAModule.set(false);
            }
        } else {
            LOGGER.info("Cannot spawn a new MPA Module because we are already doing so.");
        }
    }

    private CaptureStateProxy.CaptureState getCaptureState() {
        CaptureStateProxy proxy = (CaptureStateProxy) getFacade().retrieveProxy(CaptureStateProxy.NAME);
        // The capture state lists every session with its request, and isBusy and restart walk it
        // to find sessions bound to a module.
        return proxy.getCaptureState();
    }

    /**
     * A module is busy when it is running and some tracked, unterminated session other than those
     * ignored is bound to it; sessions are matched with contains, modules by identity, and a null
     * or stopped module is never busy.
     */
    private boolean isBusy(MediaProcessingModule module, List<MediaProcessingModule.Session> ignoreSessions) {
        if (module == null || !module.isRunning()) {
            return false;
        }
        for (CaptureStateProxy.SessionState sessionState : getCaptureState().getAllSessions()) {
            MediaProcessingModule.Session session = sessionState.getSession();
            if (session != null &&
                    !ignoreSessions.contains(session) &&
                    session.getCaptureModule() == module &&
                    !session.isTerminated()) {
                return true;
            }
        }
        return false;
    }
}
