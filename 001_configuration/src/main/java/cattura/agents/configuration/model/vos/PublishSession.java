/*
 * Wraps a capture session so callers can follow the publishing done by its integration nodes. The
 * constructor registers wrapper listeners on the wrapped session, then hands its stop method to a
 * countdown of STOP_TIMEOUT_MS. Status updates from integration nodes that reach a terminal state
 * become Result objects, which are stored per node in _results and passed to each publish-complete
 * callback. When the session terminates, an immutable snapshot of all results goes to the
 * all-publishes callbacks, and then the publish callbacks and results are cleared. Most other
 * public methods delegate straight to the wrapped session.
 */
package cattura.agents.configuration.model.vos;

import cattura.utils.io.wrappers.FileWrapper;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;
import cattura.utils.time.Time;

import com.obmevan.agents.bridge.model.GraphBuilder.Graph;
import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.bridge.model.exceptions.StatusException;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

/**
 * Represents a publishing PublishSession initiated by Cattura
 *
 */
public class PublishSession {

    /**
     * The wrapped session; state queries, pause, resume and stop all go to it.
     */
    private final MediaProcessingModule.Session _session;

    /**
     * Service name invoked on each integration node by stop().
     */
    private static final String CANCEL_SERVICE = "cancel";

    /**
     * Delay passed together with _session::stop to the countdown started in the constructor.
     */
    private static final int STOP_TIMEOUT_MS = 5000;


    /**
     * Copy-on-write sets let callbacks be added from other threads while a notification loop
     * iterates; an equal callback added twice is kept only once.
     */
    private Set<Consumer<PublishSession>> _startCallbacks = Sets.newCopyOnWriteArraySet();

    private Set<Consumer<Result>> _publishCallbacks = Sets.newCopyOnWriteArraySet();
    private Set<Consumer<Map<Graph.Node, Result>>> _allPublishCallbacks = Sets.newCopyOnWriteArraySet();

    /**
     * Results keyed by node, written under the status wrapper's LOCK, copied on termination and
     * then emptied by clearCallbacks.
     */
    private ConcurrentMap<Graph.Node, Result> _results = Maps.newConcurrentMap();

    /**
     * Creates a new PublishSession that wraps an underlying capture PublishSession.
     * @param captureSession The capture PublishSession.
     */
    public PublishSession(MediaProcessingModule.Session captureSession) {

        _session = captureSession;
        // Registers listeners on the wrapped session that feed the three callback sets and
        // _results.
        createDefaultCallbacks();
        // Hands _session::stop to a countdown of STOP_TIMEOUT_MS.
        startShutdownTimer();

        if (_session.isStarted()) {
            _startCallbacks.forEach(callback -> callback.accept(this));
        }

    }

    /**
     * A registered callback runs when the wrapped session reports its start, after which the set
     * is cleared.
     */
    public void onSessionStart(Consumer<PublishSession> callback) {
        _startCallbacks.add(callback);
    }

    /**
     * Called for each Result built from an integration node's terminal update; a failing node can
     * report more than once if several failed updates arrive.
     */
    public void onPublishComplete(Consumer<Result> callback) {
        _publishCallbacks.add(callback);
    }

    /**
     * Receives an immutable node-to-Result map when the session terminates, after which these
     * callbacks are dropped.
     */
    public void onAllPublishesComplete(Consumer<Map<Graph.Node, Result>> callback) {
        _allPublishCallbacks.add(callback);
    }

    public MediaProcessingModule.Session getCaptureSession() {
        return _session;
    }

    /** Forcefully stops the PublishSession and issues a CANCEL service request to all the integration nodes in the session */
    public void stop() {
        // Cancel is requested on the integration nodes first, with an empty parameter map, and
        // only then is the wrapped session stopped.
        _session.getGraph().nodes().stream()
                .filter(node -> node.type() == Processor.TYPE.INTEGRATION)
                .forEach(node -> node.invokeService(CANCEL_SERVICE, Collections.EMPTY_MAP));
        _session.stop();
    }

    public Graph getGraph() {
        return _session.getGraph();
    }

    public void pause() {
        _session.pause();
    }

    public void resume() {
        _session.resume();
    }

    public File getRoot() {
        return _session.getRoot();
    }

    public MediaProcessingModule getCaptureModule() {
        return _session.getCaptureModule();
    }

    public Map<Integer, MediaProcessingModule.Session.NodeState> getNodeStates() {
        return _session.getNodeStates();
    }

    /**
     * Registers directly on the wrapped session, so these callbacks run beside the internal status
     * wrapper, not behind its filtering.
     */
    public void onStatusUpdate(Consumer<MediaProcessingModule.Session.NodeState> callback) {
        _session.onStatusUpdate(callback);
    }

    public void onSessionStop(Consumer<MediaProcessingModule.Session.NodeState> callback) {
        _session.onSessionStop(callback);
    }

    public Date getStartTime() {
        return _session.getStartTime();
    }

    public Date getStopTime() {
        return _session.getStopTime();
    }

    public Date getPausedTime() {
        return _session.getPausedTime();
    }

    public long getElapsedTimeMillis() {
        return _session.getElapsedTimeMillis();
    }

    public boolean isStopped() {
        return _session.isStopped();
    }

    public boolean isPaused() {
        return _session.isPaused();
    }

    private void createDefaultCallbacks() {

        // wrap the default callbacks
        _session.onSessionStart(session -> {

            // Each start callback runs once; clearing after the loop means a later start event
            // only reaches callbacks added since then.
            _startCallbacks.forEach(callback -> callback.accept(this));
            _startCallbacks.clear();

        });

        _session.onStatusUpdate(new Consumer<MediaProcessingModule.Session.NodeState>() { // more specific wrapper for updates

            // Guards the containsKey-then-put on _results so that two terminal updates for the
            // same node, handled at once, cannot both report success.
            private final Object LOCK = new Object();

            @Override
            public void accept(MediaProcessingModule.Session.NodeState state) {

                // match the update to a node and determine if the node's plugin was an integration plugin
                MediaProcessingModule mpaModule = state.getSession().getCaptureModule();
                MediaProcessingModule.Plugin plugin = mpaModule.getPlugin(state.getPluginID());
                // A node ID missing from the graph gives null, and the next check ignores the
                // update.
                Graph.Node node = getGraph().node(state.getNodeID()).orElse(null);

                if (node == null || plugin == null || plugin.getType() != Processor.TYPE.INTEGRATION) {
                    return;
                }

                // check if the node is in a terminal state
                if (!state.getState().isAtLevel(Processor.STATE.TYPE.TERMINATED)) {
                    return;
                }

                synchronized (LOCK) {
                    // build the result and notify the publish callbacks

                    if (state.getStatus().getType() == Processor.STATUS.TYPE.FAILED) {

                        // Failures have no containsKey check, so each failed terminal update
                        // replaces the stored result and notifies the callbacks again.
                        Result result = new Result();
                        result.setNode(node);
                        result.setSuccessful(false);
                        _results.put(node, result);

                        Throwable exception = state.getStatus().getException();
                        if (exception != null) {

                            // Network failures are recognised by an exception type ending in
                            // .PublishingNetworkException and get a fixed message; other
                            // exceptions keep their own message, which may be null.
                            if (exception instanceof StatusException &&
                                    ((StatusException) exception).getType().endsWith(".PublishingNetworkException")) {

                                StringBuilder message = new StringBuilder("Could not connect to the service.");

                                result.setErrorMessage(message.toString());

                            } else {
                                result.setErrorMessage(exception.getMessage());
                            }

                        }

                        _publishCallbacks.forEach(callback -> callback.accept(result));

                    } else if (!_results.containsKey(node) && state.getState().getType() == Processor.STATE.TYPE.TERMINATED) {

                        // Success needs the state type to be exactly TERMINATED, not just at that
                        // level, and is reported once per node; for example, a second TERMINATED
                        // update for the same node finds the key and changes nothing.
                        Result result = new Result();
                        result.setNode(node);
                        result.setSuccessful(true);
                        _results.put(node, result);

                        // extract the published information from the output.json
                        FileWrapper outputsFile = new FileWrapper(node.workingDir().getAbsolutePath(), "output.json");
                        ConfigSerializer serializer = new ConfigSerializer.Default();

                        // Without output.json the result keeps its empty output map; a parse that
                        // yields no value falls back to Settings.EMPTY.
                        if (outputsFile.exists()) {
                            result.setPublishedOutputs((Map) serializer.mapFromString(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, outputsFile.read().getVal())).orElse(Settings.EMPTY).toMap());
                        }

                        _publishCallbacks.forEach(callback -> callback.accept(result));

                    }
                }

            }

        });

        /* Reports all collected results once the session has terminated */
        _session.onSessionTerminated(session -> {

            // Copied first because clearCallbacks below empties _results, while the listeners keep
            // the copy.
            Map<Graph.Node, Result> results = ImmutableMap.copyOf(_results);
            _allPublishCallbacks.forEach(callback -> callback.accept(results));
            clearCallbacks();

        });

    }

    private void startShutdownTimer() {
        Time.VO.Timeout.countdown(STOP_TIMEOUT_MS, _session::stop);
    }

    /**
     * Start callbacks are left in place; only the publish callbacks and the results are dropped.
     */
    private void clearCallbacks() {

        _publishCallbacks.clear();
        _allPublishCallbacks.clear();
        _results.clear();

    }


    private static String getNetworkPublishingFailure(MediaProcessingModule.CaptureModuleResponseException exception) {

        // drill down to the root failure
        MediaProcessingModule.CaptureModuleResponseException rootException = exception;
        while (rootException.getCause() != null) {
            rootException = (MediaProcessingModule.CaptureModuleResponseException) rootException.getCause();
        }

        // check if the failure's a network exception - if is one, return it
        String NETWORK_EXCEPTION_NAME = "PublishingNetworkException";
        if (rootException.getType().endsWith(".PublishingNetworkException")) {
            return rootException.getMessage();
        }

        // if not, then we don't have anything to say about it at this time
        return null;

    }

    /**
     * Outcome for one integration node: a success flag, an error message on failure, and the
     * outputs read from the node's output.json on success.
     */
    public static class Result {

        private boolean _wasSuccessful;
        private String _errMsg;

        /**
         * Empty by default, so getPublishedOutputs gives an empty map, not null, when nothing was
         * read.
         */
        private Map<String, Element> _publishedOutputs = Maps.newLinkedHashMap();

        private Graph.Node _node; // the node that this result belongs to

        /**
         * Package-private so that PublishSession can fill the fields through the setters below.
         */
        Result() {
        }

        public Result(Graph.Node node, boolean isSuccessful, String errMsg) {
            this(isSuccessful, errMsg);
            _node = node;
        }

        public Result(boolean isSuccessful, String errMsg) {
            _wasSuccessful = isSuccessful;
            _errMsg = errMsg;
        }

        /** The error message associated with this result (if unsuccessful). */
        public String getErrorMessage() {
            return _errMsg;
        }

        void setErrorMessage(String errMsg) {
            _errMsg = errMsg;
        }

        /** True if the user code successfully executed without failure */
        public boolean isSuccessful() {
            return _wasSuccessful;
        }

        void setSuccessful(boolean successful) {
            _wasSuccessful = successful;
        }

        /** The items published by the user code, if any */
        public Map<String, Element> getPublishedOutputs() {
            return _publishedOutputs;
        }

        void setPublishedOutputs(Map<String, Element> outputs) {
            // Stored as an immutable copy, so later changes to the passed map do not show and
            // callers cannot modify it; a null key or value makes the copy throw.
            _publishedOutputs = ImmutableMap.copyOf(outputs);
        }

        /** The graph node that this result belongs to */
        public Graph.Node getNode() {
            return _node;
        }

        void setNode(Graph.Node node) {
            _node = node;
        }

    }

}
