package cattura.agents.configuration.model.proxies.capture;

import cattura.agents.configuration.model.proxies.ApplicationStatusProxy;
import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.agents.configuration.model.proxies.FileStorageProxy;
import cattura.agents.configuration.model.proxies.MaintenanceTaskProxy;
import cattura.agents.configuration.model.proxies.SettingsProxy;
import cattura.agents.configuration.model.vos.IncidentReport;
import cattura.agents.configuration.model.vos.PublishRequest;
import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.capture.TemplateGraph;
import cattura.agents.configuration.model.vos.capture.builders.CaptureSessionBuilder;
import cattura.agents.configuration.model.vos.events.capture.CaptureCrashEvent;
import cattura.agents.configuration.model.vos.events.capture.CaptureFailureEvent;
import cattura.agents.configuration.model.vos.events.internal.CaptureSessionConstructionEvent;
import cattura.agents.configuration.model.vos.events.internal.CaptureStartingEvent;
import cattura.agents.configuration.model.vos.events.internal.MediaProcessingModuleDeathEvent;
import cattura.agents.configuration.model.vos.events.internal.PublishRequestConstructionEvent;
import cattura.agents.configuration.model.vos.events.system.DiskSpaceEvent;
import cattura.agents.configuration.model.vos.publish.PublishPlatformConfiguration;
import cattura.agents.configuration.model.vos.tasks.MediaPackagePurgeTask;
import cattura.agents.configuration.model.vos.watchers.DiskSpaceWatcher;
import cattura.agents.configuration.model.vos.watchers.FutureStatusWatcher;
import cattura.utils.exception.ExceptionUtils;
import cattura.utils.io.wrappers.FileWrapper;
import cattura.utils.parsing.JSON;
import cattura.utils.settings.Settings;
import cattura.utils.time.Time;

import com.obmevan.agents.bridge.model.GraphBuilder;
import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicates;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jodd.io.FileUtil;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Generates a single capture session using the given template and metadata,
 * basically, all the information CaptureCast needs in order to create a manual-capture session
 *
 */
public class CaptureSessionProxy extends Proxy {

    private static final Logger LOGGER = Logger.getLogger(CaptureSessionProxy.class.getName());

    public static final String NAME = CaptureSessionProxy.class.getSimpleName();

    /**
     * The default size of the thumbnail. Can be overriden via Settings.
     */
    private static final Dimension DEFAULT_THUMBNAIL_SIZE = new Dimension(251, 142);

    /**
     * True if the capture session proxy can start a capture. This is set to false once stop is called on a session
     * and back to true when the cleanup after that session has finished.
     */
    private volatile boolean _canStartCapture = true;

    /**
     * Marker for CaptureCast "internal use only" metadata.
     */
    public static final String INTERNAL_USE_METADATA_MARKER = "For internal use only";

    /**
     * We use a JSON serializer for certain operations during startCapture operations
     */
    private final JSON _json = new JSON.Default();

    /**
     * The executor the session proxy uses to create capture sessions asynchronously and to run listeners and
     * watchers of those sessions
     */
    private ListeningExecutorService _executor = MoreExecutors.listeningDecorator(
            Executors.newCachedThreadPool(
                    new ThreadFactoryBuilder().setNameFormat("CaptureSessionProxy thread %d").setDaemon(true).build()
            ));


    /**
     * Default value for number of attempts to start capturing a template.
     */
    private static final int NUM_TRIES = 3;

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy H:mm:ss");
    private static final String UNNAMED_UNIT = "Unnamed Unit";
    private static final String DEFAULT_TITLE_FORMAT = "Manual capture for %s at %s";

    private final CaptureSessionBuilder.Default _sessionGenerator = new CaptureSessionBuilder.Default();
    private final BiMap<CaptureRequest, MediaProcessingModule.Session> _userCaptureSessions = Maps.synchronizedBiMap(
            HashBiMap.create());

    /**
     * Constructor.
     */
    public CaptureSessionProxy() {

        super(NAME);
    }

    // ! Attempting a single capture session through proxy ! //
    /**
     * Attempt to generate a basic capture session and start recording according to that capture session. Note that this
     * method is not synchronized.
     *
     * @param template
     *            The template we are capturing with.
     * @return A ListenableFuture that will contain the new capture session or exception if one could not be generated.
     */
    public ListenableFuture<MediaProcessingModule.Session> start(TemplateGraph template) {

        return start(template, Collections.EMPTY_MAP);
    }

    /**
     * Attempt to generate a basic capture session and start recording according to that capture session. Note that this
     * method is not synchronized.
     *
     * @param template
     *            The template we are capturing with.
     * @param metadata
     *            The metadata map to submit with the media package
     * @return A ListenableFuture that will contain the new capture session or exception if one could not be generated.
     */
    public ListenableFuture<MediaProcessingModule.Session> start(TemplateGraph template,
            Map<String, Object> metadata) {

        // The title is built from the current time when the request is created. Metadata entries
        // are copied one by one, and an empty map adds none.
        CaptureRequest captureRequest = new CaptureRequest(getDefaultCaptureTitle(),
                template);

        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            captureRequest.setMetadata(entry.getKey(), entry.getValue());
        }

        return start(captureRequest);
    }

    /**
     * Attempt to generate a basic capture session and start recording according to that capture session. Note that this
     * method is not synchronized.
     *
     * @param captureRequest
     *            The capture request we are to start.
     * @return A ListenableFuture that will contain the new capture session or exception if one could not be generated.
     */
    public ListenableFuture<MediaProcessingModule.Session> start(final CaptureRequest captureRequest) {

        TemplateGraph template;

        try {
            ApplicationStatusProxy statusProxy = (ApplicationStatusProxy) getFacade().retrieveProxy(
                    ApplicationStatusProxy.NAME);

            if (statusProxy.isReadonlyMode()) {
                throw new StartCaptureException("Cannot start because CaptureCast is in readonly mode: " +
                        statusProxy.getReadonlyMessage()
                                .orElse(""));
            }

            // send out capture starting event so that listeners can veto this capture
            final CaptureStartingEvent event = new CaptureStartingEvent(captureRequest);

            // Exceptions thrown by listeners are reported but do not stop the start. Only an
            // explicit veto, checked next, does.
            try {

                sendNotification("EMIT_EVENT", event);

            } catch (
                    Exception exception) {

                sendNotification("HANDLE_EXCEPTION",
                        new IncidentReport("An exception occured while handling CaptureStartingEvent", exception));
            }

            if (event.isVetoed()) {
                // A veto with no reason still fails, with "Unknown reason" as the message.
                throw new StartCaptureException(MoreObjects.firstNonNull(event.getReason(), "Unknown reason"));
            }

            if (captureRequest.getTemplateID() == null) {
                throw new StartCaptureException("No template specified for this capture!");
            }

            final MaintenanceTaskProxy taskProxy = (MaintenanceTaskProxy) getFacade().retrieveProxy(
                    MaintenanceTaskProxy.NAME);

            // Low disk space blocks the start only when a purge task exists and the disk is still
            // low after a purge followed by a re-check. With no watcher, or no purge task, the
            // start goes ahead.
            taskProxy.get(DiskSpaceWatcher.class)
                    .ifPresent(watcher -> {

                        if (watcher.isDiskSpaceLow()) {

                            LOGGER.log(Level.WARNING, "Disk space is too low to capture, attempting to free up space by running media package purger");

                            taskProxy.get(MediaPackagePurgeTask.class)
                                    .ifPresent(purger -> {

                                        // The watcher is run again after purging so that
                                        // isDiskSpaceLow reflects the space that was freed.
                                        purger.run();

                                        watcher.run();

                                        if (watcher.isDiskSpaceLow()) {
                                            throw new StartCaptureException("Disk space is too low.");
                                        }
                                    });
                        }
                    });

            final MediaProcessingProxy mediaProcessingProxy = (MediaProcessingProxy) getFacade().retrieveProxy(
                    MediaProcessingProxy.NAME);

            final CaptureTemplateProxy templateProxy = (CaptureTemplateProxy) getFacade().retrieveProxy(
                    CaptureTemplateProxy.NAME);

            // The template ID is first looked up among the known templates. If not found, it is
            // used as a file path. A missing file gives null, which is rejected just below.
            template = templateProxy.findTemplate(captureRequest.getTemplateID())
                    .orElseGet(() -> {

                        File templatePath = new File(captureRequest.getTemplateID());

                        if (!templatePath.exists()) {

                            return null;
                        }

                        return TemplateGraph.Util.fromGraph(mediaProcessingProxy.getGraphBuilder()
                                .get(templatePath));
                    });

            if (template == null) {
                throw new StartCaptureException(String.format("Template [%s] is an invalid template.",
                        captureRequest.getTemplateID()));
            }

            final boolean allowConcurrentCapture = canCaptureConcurrently();

            if (!allowConcurrentCapture && isCapturing()) {

                throw new StartCaptureException("CaptureCast is already capturing and concurrent captures are not allowed");
            }

            // The concurrency check is split in two. isCapturing is read outside the lock, but the
            // "already starting" check and the add share one lock on the capture state object.
            // That way two concurrent start calls cannot both pass when concurrent capture is off.
            // Once added, this request itself counts as starting, so it must be removed on every
            // failure path below.
            synchronized (getCaptureState()) {

                if (isStartingCapture() && !allowConcurrentCapture) {
                    throw new StartCaptureException("CaptureCast is processing a start capture request and concurrent captures are not allowed");
                }

                getCaptureState().add(captureRequest);
            }

            // wait for previous stop to finish
            while (!canStartCapture()) {
                Time.safeSleep(Duration.of(1, ChronoUnit.SECONDS));
            }

            final DeviceProxy deviceProxy = (DeviceProxy) getFacade().retrieveProxy(DeviceProxy.NAME);

            // Graph building needs the plugin list and the device list, so both must be complete
            // before the first attempt.
            try {
                mediaProcessingProxy.waitForFindPlugins();
                deviceProxy.waitUntilDetectionFinished();

            } catch (InterruptedException ex) {

                throw new StartCaptureException("CaptureSessionGenerator was interrupted while generating CaptureSession", ex);

            } catch (ExecutionException ex) {

                throw new StartCaptureException("CaptureSessionGenerator could not finish generating CaptureSession", ex);
            }

        }

        catch (
                Exception ex) {

            // there was an exception thrown while preparing for the capture, thus we can realistically
            // call it a failure and no capture process exists for this capture.
            getCaptureState().remove(captureRequest);
            captureRequest.fail(ex);

            LOGGER.log(Level.WARNING, "Failed to start capture: {0}", ex.getLocalizedMessage());

            sendNotification("EMIT_EVENT", new CaptureFailureEvent(captureRequest,
                    ex.getLocalizedMessage()));

            return Futures.immediateFailedFuture(ex);
        }

        LOGGER.log(Level.INFO, "Starting capture. Using template {0}", captureRequest.getTemplateID());

        GraphBuilder.Graph graph = null;
        StartCaptureException failure = null;

        // Up to NUM_TRIES attempts. A StartCaptureException is remembered and the loop retries,
        // and only the last one is kept. Any other exception is reported and also retried. The
        // first attempt that reaches session.start() returns at once.
        for (int i = 0; i < NUM_TRIES; i++) {

            try {

                final ListenableFuture<GraphBuilder.Graph> future = attemptToTranslateCaptureRequestVOToGraph(
                        captureRequest);

                try {

                    // The watcher runs on the same executor as the translation. It only reports an
                    // internal incident after ten minutes; the attempt itself continues while it
                    // waits on future.get().
                    _executor.submit(
                            new FutureStatusWatcher(future, Duration.of(10, ChronoUnit.MINUTES), 5, () -> {

                                IncidentReport report = new IncidentReport("Attempt to start capture for request [" +
                                        captureRequest.getID() + "] is taking longer than expected");

                                report.setInternal(true);

                                sendNotification("HANDLE_EXCEPTION",
                                        report);
                            })
                    );

                    graph = future.get();

                } catch (ExecutionException ex) {

                    // The pending translation is cancelled so that a failed or interrupted attempt
                    // does not keep running beside the next retry.
                    future.cancel(true);

                    throw new StartCaptureException("Attempt to create graph for " + captureRequest.getID() + " failed",
                            ex);

                } catch (InterruptedException ex) {

                    future.cancel(true);

                    throw new StartCaptureException("Attempt to create graph for " + captureRequest.getID() +
                            " was interrupted", ex);
                }

                try {

                    // This must run before createSession. Building the publish request removes the
                    // publishing nodes from the graph, so the session is created without them, and
                    // their outputs go out later as a separate publish request.
                    final PublishRequest publishRequest = createPublishRequestFromCaptureGraph(captureRequest, graph);

                    final MediaProcessingModule.Session session = getCaptureModule().createSession(graph);

                    // Callbacks are attached before start, so a start or a status change is never
                    // missed.
                    session.onSessionStart(captureRequest.getStartCallback());
                    session.onStatusUpdate(captureRequest.getUpdateCallback());
                    session.onSessionStop(captureRequest.getStopCallback());
                    session.onSessionTerminated(captureRequest.getTerminateCallback());

                    // Only sessions entered here are touched by stop, pause and resume, and by the
                    // crash handling. Because this is a BiMap, putting a session that is already
                    // mapped to another request throws IllegalArgumentException.
                    _userCaptureSessions.put(captureRequest, session);

                    // Binds the session to the request in the capture state. From here on
                    // getActiveSessions and the state checks see it.
                    getCaptureState().update(captureRequest, session);

                    final ListenableFuture<MediaProcessingModule.Session> futureSession = session.start();

                    // Guava runs this listener on any completion of futureSession, including
                    // failure or cancellation, not only on a successful start.
                    futureSession.addListener(() -> {

                        try {
                            futureSession.get();
                        } catch (Exception ex) {
                            return;
                        }

                        LOGGER.log(Level.INFO, "Request {0} StartCapture was successful at {1}",
                                new Object[]{captureRequest.getTemplateID(), session.getRoot()});
                        /**
                         * once the session has started, send out the publish request split off from the graph
                         */
                        sendNotification("MANUAL_PUBLISH_CAPTURE_OUTPUT", publishRequest);

                        /**
                         * when stop is called do the following:
                         */
                        session.onStopCalled((stoppedSession) -> {

                            // Blocks new starts from the moment stop is requested. The flag is set
                            // back to true only when runCleanupAfterSession completes, further
                            // down.
                            _canStartCapture = false;

                            final MediaPackageProxy mediaPackageProxy = (MediaPackageProxy) getFacade().retrieveProxy(
                                    MediaPackageProxy.NAME);

                            final MediaPackage mediaPackage = mediaPackageProxy.getMediaPackageByRoot(
                                    stoppedSession.getRoot());

                            if (mediaPackage != null) {

                                for (Map.Entry<String, com.obmevan.share.processor.data_provider.media_package.MediaPackage.Output> entry : mediaPackage.getOutputs()
                                        .entrySet()) {

                                    if (entry.getValue()
                                            .getElement() instanceof Metadata) {

                                        final Metadata metadata = (Metadata) entry.getValue()
                                                .getElement();

                                        // Only the outputs with metadata IDs "internal" and
                                        // "mediapackage" get the stop timestamp and elapsed
                                        // duration. Every other metadata output is left unchanged.
                                        if (!"internal".equals(metadata.getID()) &&
                                                !"mediapackage".equals(metadata.getID())) {
                                            continue;
                                        }

                                        metadata.put("stopTime", System.currentTimeMillis());
                                        metadata.put("durationMillis", session.getElapsedTimeMillis());

                                        mediaPackage.attach(entry.getKey(), metadata);
                                    }
                                }
                            }
                        });

                        /**
                         * Run cleanup tasks after the session is finished
                         */
                        getMediaProcessingProxy().runCleanupAfterSession(session)
                                .addListener(() -> _canStartCapture = true, _executor);

                        // A duration of zero or less means no automatic stop. Larger values are
                        // cast to int before the countdown, so values above Integer.MAX_VALUE
                        // overflow.
                        if (captureRequest.getDuration() > 0) {

                            Time.VO.Timeout.countdown((int) captureRequest.getDuration(),
                                    session::stop);
                        }

                    }, _executor);

                    return futureSession;

                }

                catch (MediaProcessingModule.CaptureModuleResponseException ex) {

                    // A module response failure is turned into a StartCaptureException, so the
                    // loop retries it and it can become the final failure.
                    throw new StartCaptureException("Template " + template.getTitle() + " is not properly configured!",
                            ex);
                }
            }

            catch (
                    StartCaptureException ex) {

                failure = ex;
            }

            catch (
                    Exception ex) {

                sendNotification("HANDLE_EXCEPTION", ex);

                failure = new StartCaptureException("Attempt to start capture for " + captureRequest.getID() +
                        " failed", ex);
            }
        }

        // Only the last StartCaptureException is reported. The graph saved with it may come from
        // an earlier attempt than the one that failed.
        if (failure != null) {

            sendNotification("HANDLE_EXCEPTION", failure);

            if (graph != null) {
                saveFailedCaptureGraph(graph, failure);
            }

            captureRequest.fail(failure);

            sendNotification("EMIT_EVENT", new CaptureFailureEvent(captureRequest,
                    failure.getLocalizedMessage()));

            getCaptureState().remove(captureRequest);

            return Futures.immediateFailedFuture(failure);
        }

        // every attempt failed without a StartCaptureException
        return Futures.immediateFuture(null);
    }

    /**
     * Stop capturing
     */
    public List<MediaProcessingModule.Session> stop() {

        // Returns only the sessions on which stop was called by this call. Sessions already
        // stopping or stopped, and sessions this proxy did not start, are skipped.
        final List<MediaProcessingModule.Session> sessions = Lists.newArrayList();

        for (MediaProcessingModule.Session session : getActiveSessions()) {

            if (_userCaptureSessions.containsValue(session) &&
                    !session.isStopCalled() &&
                    !session.isStopped()) {

                LOGGER.log(Level.INFO, "Stopping session [{0}]", session.getRoot());

                session.stop();

                sessions.add(session);
            }
        }

        return sessions;
    }

    /**
     * Pauses the current recording
     */
    public List<MediaProcessingModule.Session> pause() {

        // Sessions already paused are skipped, so calling pause twice does not pause again, and
        // the second call returns an empty list.
        final List<MediaProcessingModule.Session> sessions = Lists.newArrayList();

        for (MediaProcessingModule.Session session : getActiveSessions()) {

            if (_userCaptureSessions.containsValue(session) &&
                    !session.isStopCalled() &&
                    !session.isStopped() &&
                    !session.isPaused()) {

                LOGGER.log(Level.INFO, "Pausing session [{0}]", session.getRoot());

                session.pause();

                sessions.add(session);
            }
        }

        return sessions;
    }

    /**
     * Resumes the current recording
     */
    public List<MediaProcessingModule.Session> resume() {

        final List<MediaProcessingModule.Session> sessions = Lists.newArrayList();

        // The paused list comes from the capture state, not from getActiveSessions. It is then
        // narrowed to sessions this proxy started.
        for (CaptureStateProxy.SessionState entry : getCaptureState().getPaused()) {

            if (!_userCaptureSessions.containsValue(entry.getSession())) {
                continue;
            }

            LOGGER.log(Level.INFO, "Resuming session [{0}]", entry.getSession().getRoot());

            entry.getSession().resume();

            sessions.add(entry.getSession());
        }

        return sessions;
    }

    /**
     * Get a list of Sessions which are currently active. Any Session which is not active is not present in this list.
     * To check the state of a specific Session, use determineStateOfSession instead.
     *
     * @return The list of sessions which are currently active
     */
    public List<MediaProcessingModule.Session> getActiveSessions() {

        List<MediaProcessingModule.Session> activeSessions = Lists.newArrayList();

        for (CaptureStateProxy.SessionState entry : getCaptureState().getAllSessions()) {

            MediaProcessingModule.Session session = entry.getSession();

            // A state whose request is not yet bound to a session has a null session, so it is
            // left out here.
            if (session != null && !session.isTerminated()) {
                activeSessions.add(session);
            }
        }

        return Collections.unmodifiableList(activeSessions);
    }

    /**
     * Determines the state of a Session. A session whose module is missing or not running, or which is not active,
     * is reported as IDLE.
     *
     * @param session
     *            A session to type check
     * @return The State of the session passed in
     */
    public MediaProcessingModule.Session.STATE determineStateOfSession(MediaProcessingModule.Session session) {

        final List<MediaProcessingModule.Session> activeSessions = getActiveSessions();
        final MediaProcessingModule module = session.getCaptureModule();

        if (module == null) {
            return MediaProcessingModule.Session.STATE.IDLE;
        }

        if (!module.isRunning()) {
            return MediaProcessingModule.Session.STATE.IDLE;
        }

        // A session that is terminated or not known to the capture state reports IDLE, even if its
        // own state says otherwise.
        if (!activeSessions.contains(session)) {
            return MediaProcessingModule.Session.STATE.IDLE;
        }

        return session.getState();
    }

    @Override
    public Object getData() {
        return null;
    }

    /**
     * Determines if there is an ongoing start request. Note that the state of this method
     * may change during calls to it as multiple threads
     * may be accessing this method at the same time.
     *
     * @return Returns true if a capture is currently being started
     */
    public boolean isStartingCapture() {

        // The checks take precedence in this order: capturing, then stopping, then starting or
        // processing. At most one of these methods returns true at a time. All of them return
        // false while media processing is not running.
        if (getMediaProcessingProxy().isRunning() && !isCapturing() && !isStoppingCapture()) {

            return getCaptureState().isStartingCapture();
        }

        return false;
    }

    /**
     * Checks if the session is capturing
     *
     * @return a boolean
     */
    public boolean isCapturing() {

        if (!getMediaProcessingProxy().isRunning()) {
            return false;
        }

        return getCaptureState().isCapturing() ||
                getCaptureState().isPaused();
    }

    /**
     * Will return true if there are any active sessions that are currently stopping
     *
     * @return boolean if there are sessions that are no longer capturing, but have not stopped.
     */
    public boolean isStoppingCapture() {

        if (getMediaProcessingProxy().isRunning() && !isCapturing()) {

            return getCaptureState().isStoppingCapture();
        }

        return false;
    }

    /**
     * Will return true if there are any active sessions that are complete and are processing their output
     */
    public boolean isProcessing() {

        if (getMediaProcessingProxy().isRunning() && !isCapturing() && !isStoppingCapture()) {

            return getCaptureState().isProcessing();
        }

        return false;
    }

    /**
     * @return True if there is any session state whose session is not terminated
     */
    public boolean isBusy() {

        if (!getMediaProcessingProxy().isRunning()) {

            return false;
        }

        for (CaptureStateProxy.SessionState session : getCaptureState().getAllSessions()) {

            // A state with no session yet, meaning a request still being started, counts as busy.
            if (session.getSession() != null && session.getSession().isTerminated()) {
                // not busy but check the rest just in case
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * @return a default captureRequest title using either the "unit-name" setting or a default unit name.
     */
    public String getDefaultCaptureTitle() {

        final SettingsProxy settings = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");
        final Settings userSettings = settings.getUserSettings();
        String unitName = userSettings.getString("unit-name")
                .orElse("");

        // An empty or unset unit name falls back to UNNAMED_UNIT. The result reads "Manual capture
        // for <unit> at <time>", where the time uses the pattern MMM d, yyyy H:mm:ss.
        if (unitName.length() == 0) {

            unitName = UNNAMED_UNIT;
        }

        final String timestamp;
        synchronized (DATE_FORMAT) {
            timestamp = DATE_FORMAT.format(new Date());
        }

        return String.format(DEFAULT_TITLE_FORMAT,
                unitName,
                timestamp);
    }

    /**
     * @return The writer plugin ID to use; note that this can be overridden by the system settings.
     */
    public String getWriterPluginID() {

        final SettingsProxy settings = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");

        // The system setting takes precedence over the user setting, and the built-in writer
        // plugin ID is used only when neither is set.
        return settings.getSystemSettings()
                .getString("writer-plugin-id")
                .orElse(settings.getUserSettings()
                        .getString("writer-plugin-id")
                        .orElse("com.obmevan.xuggle_writer_plugin.XuggleWriterPlugin"));
    }

    // ! Getters and Setters ! //
    /**
     * @return Returns the thumbnailSize.
     */
    public Dimension getThumbnailSize() {

        final SettingsProxy settings = (SettingsProxy) getFacade()
                .retrieveProxy("SettingsProxy");

        final Settings systemSettings = settings.getSystemSettings();

        // Width and height fall back independently. For example, only "thumbnail-width" = 320
        // gives 320 x 142.
        return new Dimension(systemSettings.getInteger("thumbnail-width")
                .orElse((int) DEFAULT_THUMBNAIL_SIZE.getWidth()),
                systemSettings.getInteger("thumbnail-height")
                        .orElse((int) DEFAULT_THUMBNAIL_SIZE.getHeight()));
    }

    @Override
    public void onRegister() {

        final EnvironmentProxy environment = (EnvironmentProxy) getFacade().retrieveProxy(EnvironmentProxy.NAME);

        try {

            // Temporary capture sessions are deleted every time this proxy is registered, so
            // nothing in that directory survives a restart.
            final File tempCaptures = environment.getTempCaptureSessionPath();

            if (tempCaptures.exists()) {
                FileUtil.deleteDir(tempCaptures);
            }

            final File captureSessions = environment.getCaptureSessionPath();

            if (!captureSessions.exists()) {

                LOGGER.log(Level.INFO, "Creating capture session directory [{0}]", captureSessions);

                captureSessions.mkdirs();
            }

        } catch (IOException ex) {

            // An IOException here fails the proxy registration instead of being logged and
            // ignored.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reports the capture sessions of a dead {@link MediaProcessingModule} as crashed and, if configured and the
     * module was not killed intentionally, restarts the ones that were not stopped.
     *
     * @param event
     *            the event to be handled
     */
    @Processor.Subscribe(type = MediaProcessingModuleDeathEvent.class)
    public void onMediaProcessingModuleDeath(MediaProcessingModuleDeathEvent event) {

        final List<CaptureRequest> requestsToRestart = Lists.newArrayList();
        final List<CaptureRequest> requestsToRemove = Lists.newArrayList();

        // Removals are collected in a list and applied after the loop, so the synchronized map is
        // not changed while its entry set is being iterated.
        for (Map.Entry<CaptureRequest, MediaProcessingModule.Session> entry :
                snapshotUserCaptureSessions()) {

            /**
             * remove all requests belonging to the dead module
             */
            if ((entry.getValue() == null &&
                    event.getModule() == getCaptureModule()) ||
                    (entry.getValue() != null &&
                            entry.getValue()
                                    .getCaptureModule() == event.getModule())) {

                requestsToRemove.add(entry.getKey());

                // sessions that were stopped normally before the module died are not reported
                if (entry.getValue() != null && entry.getValue().isStopCalled() &&
                        entry.getValue().isStopped()) {
                    continue;
                }

                /**
                 * if the module was killed intentionally, and the request was
                 * stopped intentionally, do not report it
                 */
                if (event.getModule()
                        .isKilledIntentionally() && entry.getValue() != null && entry.getValue()
                        .isStopCalled()) {
                    continue;
                }

                sendNotification("EMIT_EVENT",
                        new CaptureCrashEvent(entry.getKey(),
                                entry.getValue()));

                /**
                 * don't restart capture sessions who were stopped intentionally
                 */
                if (entry.getValue() != null && entry.getValue()
                        .isStopCalled()) {
                    continue;
                }

                final CaptureRequest request = entry.getKey();

                requestsToRestart.add(request);
            }
        }

        // These requests are dropped from the map before any restart. This lets start(request) put
        // the same request again with its new session.
        requestsToRemove.forEach(_userCaptureSessions::remove);

        if (requestsToRestart.isEmpty()) {
            return;
        }

        LOGGER.log(Level.INFO,
                "Media Processing Module [PID {0}] exited during one or more capture sessions: {1}",
                new Object[]{
                        event.getModule().getPID(),
                        requestsToRestart.stream()
                                .map(captureRequest -> captureRequest.getMediaPackageID())
                                .collect(Collectors.toList())
                });

        /**
         * if we get an event from something that wasn't killed intentionally, and we want to restart captures
         */
        if (!event.getModule()
                .isKilledIntentionally() &&
                isRestartingCrashedCaptures()) {

            LOGGER.log(Level.INFO,
                    "Restarting capture sessions.",
                    event.getModule().getPID());

            // The same CaptureRequest objects are started again, so they keep their IDs, metadata
            // and callbacks. Each restart goes through the full checks in start, including the
            // veto, disk space and concurrency checks.
            for (CaptureRequest request : requestsToRestart) {
                start(request);
            }
        }
    }

    @Processor.Subscribe(type = DiskSpaceEvent.class)
    public void onLowDiskSpace(final DiskSpaceEvent event) {

        // Only sessions this proxy started are stopped. stop() also skips sessions that are
        // already stopping.
        if (isCapturing()) {

            LOGGER.log(Level.WARNING, "Low disk space threshold reached, stopping all running captures");

            stop();
        }
    }

    /**
     * @return A Boolean indicating whether concurrent captures are allowed.
     */
    public boolean canCaptureConcurrently() {

        final SettingsProxy settingsProxy = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");

        // Defaults to false, so concurrent captures are off unless "allow-concurrent-capture" is
        // set in user settings.
        return settingsProxy.getUserSettings()
                .getBoolean("allow-concurrent-capture")
                .orElse(false);
    }

    private boolean isRestartingCrashedCaptures() {

        final SettingsProxy settings = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");

        return settings.getSystemSettings()
                .getBoolean("restart-crashed-captures")
                .orElse(false);
    }

    private MediaProcessingProxy getMediaProcessingProxy() {
        return (MediaProcessingProxy) getFacade().retrieveProxy(MediaProcessingProxy.NAME);
    }

    private List<Map.Entry<CaptureRequest, MediaProcessingModule.Session>> snapshotUserCaptureSessions() {
        synchronized (_userCaptureSessions) {
            return Lists.newArrayList(_userCaptureSessions.entrySet());
        }
    }

    // ! Package Methods ! //
    /**
     * Will attempt to translate a CaptureRequest into a Graph asynchronously on the proxy's executor.
     *
     * @param captureRequest
     *            The request that describes the capture we are to record.
     * @return A future that has the generated graph as its result.
     */
    public ListenableFuture<GraphBuilder.Graph> attemptToTranslateCaptureRequestVOToGraph(
            final CaptureRequest captureRequest) {

        // Runs on the proxy's executor. Failures reach the caller as the RuntimeException thrown
        // by translateCaptureRequestVOToGraph, wrapped in the ExecutionException from get().
        return _executor.submit(() -> translateCaptureRequestVOToGraph(captureRequest));
    }

    /**
     * Will attempt to translate a CaptureRequest into a Graph. Any failure is rethrown as a RuntimeException.
     *
     * @param captureRequest
     *            The request that describes the capture we are to record.
     * @return The generated graph.
     */
    public GraphBuilder.Graph translateCaptureRequestVOToGraph(final CaptureRequest captureRequest) {

        try {

            final EnvironmentProxy environment = (EnvironmentProxy) getFacade().retrieveProxy(
                    EnvironmentProxy.NAME);

            final SettingsProxy settingsProxy = (SettingsProxy) getFacade()
                    .retrieveProxy("SettingsProxy");

            final FileStorageProxy storageProxy = (FileStorageProxy) getFacade().retrieveProxy(
                    FileStorageProxy.NAME);

            final DeviceProxy deviceProxy = (DeviceProxy) getFacade().retrieveProxy(
                    DeviceProxy.NAME);

            final CaptureTemplateProxy templateProxy = (CaptureTemplateProxy) getFacade().retrieveProxy(
                    CaptureTemplateProxy.NAME);

            // _sessionGenerator is one shared builder. Each call sets every input again before
            // translating.
            final GraphBuilder.Graph graph = _sessionGenerator
                    .setAudioDevices(deviceProxy.getAudioDeviceList())
                    .setVideoDevices(deviceProxy.getVideoDeviceList())
                    .setCaptureSessionPath(environment.getCaptureSessionPath())
                    .setFiles(storageProxy.getAllFiles())
                    .setMediaProcessingModule(getCaptureModule())
                    .setTemplates(templateProxy.getTemplates())
                    .setTempCaptureSessionPath(environment.getTempCaptureSessionPath())
                    .setUserSettings(settingsProxy.getUserSettings())
                    .setSystemSettings(settingsProxy.getSystemSettings())
                    .setThumbnailSize(getThumbnailSize())
                    .translateCaptureRequestToGraph(captureRequest);

            sendNotification("EMIT_EVENT",
                    new CaptureSessionConstructionEvent(captureRequest, graph));

            return graph;

        } catch (
                Exception ex) {

            // The request ID, template and media package ID are added to the message so that a
            // failed retry can be traced back to its request.
            throw new RuntimeException("Could not create graph for capture request " +
                    captureRequest.getID() + " (template " + captureRequest.getTemplateID() +
                    "; media package id " + captureRequest.getMediaPackageID() + ")",
                    ex);
        }
    }

    private PublishRequest createPublishRequestFromCaptureGraph(final CaptureRequest captureRequest,
                                                                final GraphBuilder.Graph graph) {

        PublishRequest publishRequest = new PublishRequest();

        publishRequest.setMediaPackageID(captureRequest.getMediaPackageID());

        final Set<GraphBuilder.Graph.Node> publisherNodesForPublishRequest = graph
                .selectNodesByType(Processor.TYPE.INTEGRATION)
                .stream()
                .filter(this::nodeIsPublishingNode)
                .filter(this::shouldPublishingNodeBeSplitOff)
                .collect(Collectors.toSet());

        publishRequest.setConfigs(
                publisherNodesForPublishRequest.stream()
                        .map(node -> {

                            final PublishPlatformConfiguration config = new PublishPlatformConfiguration(node.pluginID());

                            config.setConfig(Collections.unmodifiableMap(node.config()));

                            config.setIngests(
                                    ImmutableList.copyOf(
                                            node.parents()
                                                    .stream()
                                                    .flatMap(
                                                            parent -> {

                                                                List<String> outputInterests = getCaptureModule().getPlugin(parent.pluginID())
                                                                        .getOutputInterests();

                                                                // table of contents!
                                                                if (outputInterests.contains(Element.TYPE.TABLE_OF_CONTENTS_ENTRY.name()) ||
                                                                        outputInterests.contains(Element.TYPE.SCENE_CHANGE_ENTRY.name())) {

                                                                    return Stream.of("tocs");

                                                                    // asset input, so add all writer nodes that are closest
                                                                } else if (outputInterests.contains(
                                                                        Element.TYPE.ASSET.name())) {

                                                                    return findClosestWriterNodesToInputNode(
                                                                            parent).stream()
                                                                            .map(writer -> {

                                                                                String outputId = (String) writer.config()
                                                                                        .get("id");

                                                                                // Every writer output whose ID begins with
                                                                                // "primary:" collapses to the single ingest
                                                                                // "primary". For example, writers "primary:video"
                                                                                // and "audio" give {"primary", "audio"}. Null IDs
                                                                                // pass through here and are dropped by the notNull
                                                                                // filter below.
                                                                                return outputId != null && outputId.startsWith("primary:") ?
                                                                                        "primary" :
                                                                                            outputId;
                                                                            });

                                                                } else {

                                                                    // don't know what to do on unrecognized node types
                                                                    return null;
                                                                }
                                                            })
                                                    .filter(Predicates.notNull())
                                                    .collect(Collectors.toSet())));

                            return config;
                        })
                        .collect(Collectors.toList()));

        // Removes the split-off publishing nodes from the graph that is passed in. The caller then
        // creates the session from this modified graph.
        publisherNodesForPublishRequest.forEach(GraphBuilder.Graph.Node::remove);

        sendNotification("EMIT_EVENT",
                new PublishRequestConstructionEvent(
                            captureRequest,
                            graph,
                            publishRequest));

        return publishRequest;
    }

    private MediaProcessingModule getCaptureModule() {

        final MediaProcessingProxy mediaProcessingProxy = (MediaProcessingProxy) getFacade().retrieveProxy(
                MediaProcessingProxy.NAME);

        return mediaProcessingProxy.getCaptureModule();
    }

    /**
     * Writes out the graph, and the exception if there is one, into the root directory of the graph
     *
     * @param graph
     *            Incomplete graph to be saved
     * @param ex
     *            Exception caused by the graph's incomplete status
     */
    private void saveFailedCaptureGraph(GraphBuilder.Graph graph, Throwable ex) {

        final FileWrapper graphRoot = new FileWrapper(graph.getRoot());

        graphRoot.mkdirs();

        final FileWrapper failedGraph = graphRoot.getChild("graph.json");
        final String graphText = graph.asString();

        failedGraph.write(graphText);

        // error.json is written only when an exception is given. graph.json is always written.
        if (ex != null) {

            graphRoot.getChild("error.json")
                    .write(
                            _json.stringify(ExceptionUtils.convertToMap(ex))
                                    .getOrRethrow()
                    );
        }

        final MediaPackageProxy mediaPackageProxy = (MediaPackageProxy) getFacade().retrieveProxy(
                MediaPackageProxy.NAME);

        mediaPackageProxy.getMediaPackageByRoot(graphRoot);
    }

    /**
     * @return True if the session proxy can start a capture right now, false otherwise.
     */
    private boolean canStartCapture() {

        // Both must hold: no session may be stopping, and the cleanup after the last stop must
        // have finished.
        return !isStoppingCapture() && _canStartCapture;
    }

    private CaptureStateProxy.CaptureState getCaptureState() {

        CaptureStateProxy proxy = (CaptureStateProxy) getFacade().retrieveProxy(CaptureStateProxy.NAME);

        return proxy.getCaptureState();
    }

    private boolean nodeIsPublishingNode(final GraphBuilder.Graph.Node node) {

        final MediaProcessingModule.Plugin plugin = getCaptureModule().getPlugin(node.pluginID());


        // A node counts as publishing when its plugin takes ASSET input. Only INTEGRATION nodes
        // are tested for this.
        return plugin.getInputInterests().contains(Element.TYPE.ASSET.name());
    }

    private boolean shouldPublishingNodeBeSplitOff(final GraphBuilder.Graph.Node node) {

        return true;
    }

    /**
     * Recursive check upwards until we reach a writer node.
     *
     * @param node
     *            The node to check upwards
     * @return A set of writer nodes, or just the node itself if it's a writer
     */
    @SuppressWarnings("ConstantConditions")
    private Set<GraphBuilder.Graph.Node> findClosestWriterNodesToInputNode(final GraphBuilder.Graph.Node node) {

        // Each upward path stops at the first WRITE node it meets, so writers further up are not
        // included. A non-writer node with no parents yields an empty set, and a writer reached by
        // two paths appears once.
        if (node.type() == Processor.TYPE.WRITE) {
            return ImmutableSet.of(node);
        }

        return
                node.parents()
                        .stream()
                        .flatMap(parent -> findClosestWriterNodesToInputNode(parent).stream())
                        .collect(Collectors.toSet());
    }

    /**
     * The capture exception thrown by the {@link CaptureSessionProxy} when the session fails to start.
     *
     */
    public static class StartCaptureException extends RuntimeException {

        /**
         * Constructor.
         *
         * @param message
         *            The message associated with the exception.
         */
        public StartCaptureException(final String message) {

            super(message);
        }

        /**
         * Constructor.
         *
         * @param message
         *            The message associated with the exception.
         * @param throwable
         *            The cause of the exception.
         */
        public StartCaptureException(final String message, final Throwable throwable) {

            super(message, throwable);
        }
    }
}
