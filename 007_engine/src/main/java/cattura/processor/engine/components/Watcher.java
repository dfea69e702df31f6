/*
 * Watches the processor nodes of a session's graph and turns their state and status changes into
 * callbacks. run() collects the nodes that have a processor, pushes each node's current state into
 * a FrameBuffer, and registers observers that push every later state or status change into the
 * same buffer. The buffer's listener compares each entry with the last value seen for that node ID
 * and fires state or status callbacks only when the value differs. It also counts nodes that reach
 * UNLOCKED and TERMINATED; when a count equals the node total, it runs the one-shot session
 * callbacks, and for termination it shuts the buffer down. Meanwhile run() loops once a second,
 * firing timeout callbacks after startCountdown(), until it is interrupted or the termination flag
 * is set.
 */
package cattura.processor.engine.components;

import cattura.utils.concurrent.vos.FrameBuffer;

import com.obmevan.share.processor.Processor;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class Watcher implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(Watcher.class.getName());

    /**
     * 1000 ms: the pause between passes of the run loop, and so roughly how often timeout
     * callbacks can repeat.
     */
    private static final long WAIT_TIMEOUT_IN_MS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);
    /**
     * 600000 ms: the spacing between countdown progress log messages.
     */
    private static final long LOG_INTERVAL_IN_MS = TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES);

    private final Session _session;

    /**
     * Stays -1 until run() counts the nodes, so the size checks in the listener cannot match
     * before then, because a set's size is never negative.
     */
    private int _numbNodes = -1;
    /** Tracks which nodes have been terminated */
    final Set<Graph.ProcessorNode> _terminatedProcessors = Sets.newHashSet();
    /** Tracks which nodes have been unlocked */
    final Set<Graph.ProcessorNode> _unlockedProcessors = Sets.newHashSet();

    /**
     * Written by the queue listener inside a lock, but read without the lock by the run loop and
     * waitUntilTerminated(), hence volatile.
     */
    private volatile boolean _sessionUnlocked = false;
    private volatile boolean _sessionTerminated = false;

    /**
     * Assigned only in run(); it is null before run() starts.
     */
    private FrameBuffer<VO> _queue;
    private final FrameBuffer.Listener<VO> _queueListener = new FrameBuffer.Listener.Mixin<VO>() {

        // Last state and status delivered per node ID; a missing entry means nothing has been
        // delivered for that node yet.
        private final Map<Integer, Processor.STATE> _states = Maps.newHashMap();
        private final Map<Integer, Processor.STATUS> _statii = Maps.newHashMap();

        @Override
        public void onRead(VO vo, Consumer<VO> queueCallback) {
            // Find node the value belongs to
            Graph.ProcessorNode node = vo.getProcessorNode();
            // The maps below are keyed by this ID, so two nodes with the same ID would share
            // tracking.
            int nodeID = node.getNodeID();

            node.getLogger().log(Level.FINE, "{0} (node #{1}) status queue read [{2}]; queue size {3}",
                                 new Object[]{node.getProcessor().getPluginID(), node.getNodeID(), vo, _queue.size()});

            // Get state if any
            Processor.STATE state = vo.getState() != null ? vo.getState() : null;
            // Entries pushed by the status observer carry no state, so the last recorded state is
            // reused; on a node's first entry the processor's live state is used.
            if (state == null) {
                state = MoreObjects.firstNonNull(_states.get(nodeID), node.getProcessor().getState());
            }

            // Get status if any
            Processor.STATUS status = vo.getStatus();
            if (status == null) {
                // Same fallback for state-only entries: the last recorded status, or else a new
                // STATUS built from the processor's current status.
                status = MoreObjects.firstNonNull(_statii.get(nodeID), new Processor.STATUS(node.getProcessor().getStatus()));
            }

            // If state changed, notify listeners
            boolean stateChanged = !state.equals(_states.get(nodeID));
            // On a node's first entry the map holds null, so under the usual equals contract the
            // state counts as changed and state callbacks fire at least once per node.
            node.getLogger().log(Level.FINE, "{0} (node #{1}) state from [{2}] to [{3}]; changed? {4}",
                                 new Object[]{node.getProcessor().getPluginID(), node.getNodeID(),
                                              _states.get(nodeID), state, stateChanged});
            if (stateChanged) {
                // Update state in map
                _states.put(nodeID, state);

                // The callback value carries both the resolved state and status, so subscribers
                // always see a non-null pair.
                final VO callbackVO = new VO(node, state, status);
                _stateCallbacks.forEach(callback -> callback.accept(callbackVO));
            }

            // If status changed, notify listeners
            boolean statusChanged = !status.equals(_statii.get(nodeID));
            node.getLogger().log(Level.FINE, "{0} (node #{1}) status from [{2}] to [{3}]; changed? {4}",
                                 new Object[]{node.getProcessor().getPluginID(), node.getNodeID(),
                                              _statii.get(nodeID), status, statusChanged});
            // Example: a state-only entry reuses the stored status, which equals itself, so only
            // state callbacks fire for it.
            if (statusChanged) {
                // Update status in map
                _statii.put(nodeID, status);

                final VO callbackVO = new VO(node, state, status);
                _statusCallbacks.forEach(callback -> callback.accept(callbackVO));
            }

            // If processor terminated, add to _terminatedProcessors
            if (state.getType() == Processor.STATE.TYPE.TERMINATED) {
                node.getLogger().log(Level.FINE, "{0} (node #{1}) added to _terminatedProcessors set",
                                     new Object[]{node.getProcessor().getPluginID(), node.getNodeID()});

                // A set, so repeated TERMINATED entries for the same node do not raise the count
                // toward _numbNodes.
                _terminatedProcessors.add(node);
            }

            // If processor unlocked, add to _unlockedProcessors
            if (state.getType() == Processor.STATE.TYPE.UNLOCKED) {
                node.getLogger().log(Level.FINE, "{0} (node #{1}) added to _unlockedProcessors set",
                                     new Object[]{node.getProcessor().getPluginID(), node.getNodeID()});

                // A node stays in this set even if a later state is no longer UNLOCKED.
                _unlockedProcessors.add(node);
            }

            // If all processor unlocked, notify listeners
            if (_unlockedProcessors.size() == _numbNodes) {
                // Any later read while the count still matches repeats this block, but the
                // callback set has already been emptied, so each registered callback runs once.
                LOGGER.log(Level.FINE, "Session unlocked");
                // The flag is set under the lock that registration takes, so no callback is added
                // once the set below is run.
                synchronized (_graphUnlockedCallbacks) {
                    _sessionUnlocked = true;
                }
                // Runs outside the lock; callbacks registered after the flag was set are run
                // directly by onSessionUnlocked instead of being added here.
                _graphUnlockedCallbacks.forEach(callback -> callback.run());
                // Nothing can be added after the flag is set, so clearing only drops callbacks
                // that have already run.
                _graphUnlockedCallbacks.clear();
            }

            // If all processors terminated, notify listeners and shut down the queue
            if (_terminatedProcessors.size() == _numbNodes) {
                LOGGER.log(Level.FINE, "Session terminated");

                // Same handshake as the unlock case, paired with the lock in onSessionTerminated.
                synchronized (_graphTerminatedCallbacks) {
                    _sessionTerminated = true;
                }

                // Setting the flag first lets the run loop exit on its next pass, and callbacks
                // that waitUntilTerminated() registered are released here.
                _graphTerminatedCallbacks.forEach(callback -> callback.run());
                _graphTerminatedCallbacks.clear();

                // Shutdown queue
                _queue.shutdown();
            }
        }
    };

    /**
     * Copy-on-write sets let callers register callbacks while the listener or the run loop
     * iterates over a snapshot; the filtering wrappers are distinct lambdas, so registering the
     * same callback twice keeps both.
     */
    private Set<Consumer<VO>> _stateCallbacks = Sets.newCopyOnWriteArraySet();
    private Set<Consumer<VO>> _statusCallbacks = Sets.newCopyOnWriteArraySet();
    private Set<Consumer<VO>> _timeoutCallbacks = Sets.newCopyOnWriteArraySet();

    private Set<Runnable> _graphUnlockedCallbacks = Sets.newCopyOnWriteArraySet();
    private Set<Runnable> _graphTerminatedCallbacks = Sets.newCopyOnWriteArraySet();

    /**
     * -1 means the countdown has not started; otherwise it is the wall-clock millisecond at which
     * startCountdown() was called.
     */
    private long _stopTime = -1;

    public Watcher(Session session) {
        this._session = session;
    }

    /**
     * Blocks the calling thread until interruption or session termination, so it is meant to run
     * on its own thread; the session's graph must be available when it starts.
     */
    public void run() {
        // Set of processors
        final Set<Graph.ProcessorNode> nodes = _session.getGraph()
                                                       .getNodes()
                                                       .stream()
                                                       .filter(Graph.ProcessorNode::hasProcessor)
                                                       .collect(Collectors.toSet());

        // Count processor nodes
        _numbNodes = nodes.size();
        // The unlock and terminate thresholds compare against this count, so only nodes with a
        // processor take part.
        LOGGER.log(Level.FINE, "Watcher starting with [{0}] nodes", _numbNodes);

        // Watch queue
        _queue = new FrameBuffer<>(10 * _numbNodes, 1000, _queueListener);
        _queue.logReadTimeouts(false);

        for (Graph.ProcessorNode node : nodes) {
            // Add initial values to kick off state tracking (so ensures everyone gets called at least initially)
            final Processor.STATE nodeState = node.getProcessor().getState();
            // The status is left null, so the listener fills it in from the processor's current
            // status.
            _queue.push(new VO(node, new Processor.STATE(nodeState), null),
                        (v) -> node.getLogger().log(Level.FINE, "{0} (node #{1}) failed to push node state [{2}] to watcher queue",
                                                    new Object[]{node.getProcessor().getPluginID(), node.getNodeID(),
                                                                 nodeState.getType()}));

            // Observers are registered before startup() is called, so changes that arrive from
            // this point on are also pushed to the buffer.
            nodeState.observe((state) -> {
                node.getLogger().log(Level.FINE, "{0} (node #{1}) nodeState callback [{2}]",
                                     new Object[]{node.getProcessor().getPluginID(), node.getNodeID(), state.getType()});

                // Add state change to waiting queue (so can handle it properly...)
                _queue.push(new VO(node, new Processor.STATE(state), null),
                            (v) -> node.getLogger().log(Level.FINE,
                                                        "{0} (node #{1}) failed to push node state [{2}] to watcher queue",
                                                        new Object[]{node.getProcessor().getPluginID(),
                                                                     node.getNodeID(), state.getType()}));
            });
            // Status changes are pushed with a null state; the listener pairs them with the last
            // known state.
            node.getProcessor().getStatus().observe((status) -> {
                node.getLogger().log(Level.FINE, "{0} (node #{1}) node status callback [{2}]",
                                     new Object[]{node.getProcessor().getPluginID(), node.getNodeID(), status.getType()});

                // Add status change to waiting queue (so can handle it properly...)
                _queue.push(new VO(node, null, new Processor.STATUS(status)),
                            (v) -> node.getLogger().log(Level.FINE,
                                                        "{0} (node #{1}) failed to push node status [{2}] to watcher queue",
                                                        new Object[]{node.getProcessor().getPluginID(),
                                                                     node.getNodeID(), status.getType()}));
            });
        }

        // Lastly, start queue
        _queue.startup("Watcher queue for [" + _session.getGraph().getRoot() + "]");

        // Counts progress log rounds: a round logs when elapsed reaches loggedMessages times
        // 600000 ms, that is at 0, then at 600000, then at 1200000, and so on.
        int loggedMessages = 0;
        while (true) {
            // Thread.interrupted() also clears the interrupt flag before returning.
            if (Thread.interrupted()) {
                LOGGER.log(Level.FINE, "Watcher thread interrupted");
                return;
            }

            // Exit if session has been terminated
            if (_sessionTerminated) {
                // The listener sets this flag once every node has reached TERMINATED.
                LOGGER.log(Level.FINE, "Exiting watcher thread because session terminated");
                return;
            }

            // If countdown is active, then process it
            if (_stopTime > -1) {
                // Measured from the latest startCountdown() call; calling it again restarts the
                // countdown but does not reset loggedMessages.
                long elapsed = System.currentTimeMillis() - _stopTime;

                // Only log messages once elapsed time passes the next threshold (loggedMessages * interval)
                boolean isLoggingMessages = loggedMessages * LOG_INTERVAL_IN_MS <= elapsed;
                if (isLoggingMessages) {
                    loggedMessages++;
                }

                // Check each processor's finish timeout
                for (Graph.ProcessorNode node : nodes) {
                    Processor processor = node.getProcessor();
                    // Compared directly with elapsed milliseconds, so it is read as milliseconds.
                    long finishTimeout = processor.getFinishTimeout();

                    // Check if processor has no finish timeout (in which case it is not counted down)
                    if (finishTimeout <= 0) {
                        if (isLoggingMessages) {
                            node.getLogger().log(Level.FINE,
                                                 "{0} (node #{1}) node has no finish timeout so not going to count down",
                                                 new Object[]{node.getProcessor().getPluginID(), node.getNodeID()});
                        }
                        continue;
                    }

                    // Check if processor is terminated, in which case no point in counting down either
                    Processor.STATE currState = processor.getState();
                    if (currState.isAtLevel(Processor.STATE.TYPE.TERMINATED)) {
                        if (isLoggingMessages) {
                            node.getLogger().log(Level.FINE,
                                                 "{0} (node #{1}) node is already terminated so not going to count down",
                                                 new Object[]{node.getProcessor().getPluginID(), node.getNodeID()});
                        }
                        continue;
                    }
                    // Example: with a finishTimeout of 30000 and 31000 ms elapsed, the countdown
                    // is -1000, so the timeout callbacks run, and they run again on every pass for
                    // as long as the node stays unterminated.
                    long countdown = finishTimeout - elapsed;

                    // if timeout is zero or lower, then processor considered to have timed out
                    if (countdown <= 0) {
                        // Notify timeout observers
                        final VO callbackVO = new VO(node, currState, processor.getStatus());
                        _timeoutCallbacks.forEach(callback -> callback.accept(callbackVO));

                    } else if (isLoggingMessages) {
                        node.getLogger().log(Level.INFO,
                                             "Waiting for {0} (node #{1}) to terminate... (currently {2}). Will wait for {3} milliseconds longer.",
                                             new Object[]{processor.getPluginID(), node.getNodeID(), currState.getType(),
                                                          countdown});
                    }
                }
            }

            // Sleep a bit...
            try {
                // An interrupt during the sleep arrives as an exception rather than through the
                // check at the top of the loop.
                Thread.sleep(WAIT_TIMEOUT_IN_MS);

            } catch (InterruptedException ex) {
                LOGGER.log(Level.FINE, "Watcher thread interrupted", ex);
                return;
            }
        }
    }

    /**
     * Each filtering overload below wraps its callback and registers it here, so every state
     * callback sees each change for every node.
     */
    public void onStateChange(Consumer<VO> callback) {
        this._stateCallbacks.add(callback);
    }

    /**
     * Matches on node ID only.
     */
    public void onStateChange(final int nodeID, Consumer<VO> callback) {
        onStateChange((VO vo) -> {
            if (vo.getProcessorNode().getNodeID() == nodeID) {
                callback.accept(vo);
            }
        });
    }

    /**
     * Matches by the node's equals().
     */
    public void onStateChange(Graph.ProcessorNode node, Consumer<VO> callback) {
        onStateChange((VO vo) -> {
            if (vo.getProcessorNode().equals(node)) {
                callback.accept(vo);
            }
        });
    }

    /**
     * vo.getState() is never null here, because the listener always resolves a state before
     * calling state callbacks.
     */
    public void onStateChange(final Processor.STATE.TYPE targetState, Consumer<VO> callback) {
        onStateChange((VO vo) -> {
            if (vo.getState().isAtLevel(targetState)) {
                callback.accept(vo);
            }
        });
    }

    /**
     * Called only when the resolved status for a node differs from the last one seen.
     */
    public void onStatusChange(Consumer<VO> callback) {
        this._statusCallbacks.add(callback);
    }

    public void onStatusChange(final int nodeID, Consumer<VO> callback) {
        onStatusChange((VO vo) -> {
            if (vo.getProcessorNode().getNodeID() == nodeID) {
                callback.accept(vo);
            }
        });
    }

    public void onStatusChange(Graph.ProcessorNode node, Consumer<VO> callback) {
        onStatusChange((VO vo) -> {
            if (vo.getProcessorNode().equals(node)) {
                callback.accept(vo);
            }
        });
    }

    /**
     * Compares types by identity, so it fires only on an exact type match.
     */
    public void onStatusChange(final Processor.STATUS.TYPE targetStatus, Consumer<VO> callback) {
        onStatusChange((VO vo) -> {
            if (vo.getStatus().getType() == targetStatus) {
                callback.accept(vo);
            }
        });
    }

    /**
     * Timeout values are built in the run loop from the processor's live state and status, not
     * from the tracked maps.
     */
    public void onTimeout(Consumer<VO> callback) {
        this._timeoutCallbacks.add(callback);
    }

    /**
     * Checking and adding under the same lock that guards the flag means a callback is either
     * queued before the flag is set and run by the listener, or run here on the caller's thread.
     */
    public void onSessionUnlocked(Runnable callback) {
        synchronized (_graphUnlockedCallbacks) {
            if (!_sessionUnlocked) {
                this._graphUnlockedCallbacks.add(callback);
                return;
            }
        }
        callback.run();
    }

    public void onSessionTerminated(Runnable callback) {
        synchronized (_graphTerminatedCallbacks) {
            if (!_sessionTerminated) {
                this._graphTerminatedCallbacks.add(callback);
                return;
            }
        }
        callback.run();
    }

    /**
     * The countdown begins on the run loop's next pass; until this is called, no timeouts are
     * checked.
     */
    public void startCountdown() {
        this._stopTime = System.currentTimeMillis();
    }

    /**
     * Returns at once if already terminated; otherwise, if termination happens after this check,
     * onSessionTerminated runs the callback immediately, so the future is still completed.
     */
    public void waitUntilTerminated() throws InterruptedException, ExecutionException {
        if (_sessionTerminated) {
            return;
        }

        final SettableFuture future = SettableFuture.create();
        // future.get() blocks with no time limit until the termination callbacks run.
        onSessionTerminated(() -> future.set(true));

        // Block until terminated
        future.get();
    }

    /**
     * Immutable carrier pairing a node with a state and a status; entries in the buffer may hold
     * null for one of them, but values passed to callbacks come with both filled in.
     */
    public static class VO {

        private final Graph.ProcessorNode _processorNode;
        private final Processor.STATE _state;
        private final Processor.STATUS _status;

        VO(Graph.ProcessorNode node, Processor.STATE state, Processor.STATUS status) {
            this._processorNode = node;
            this._state = state;
            this._status = status;
        }

        public Graph.ProcessorNode getProcessorNode() {
            return _processorNode;
        }

        public Processor.STATE getState() {
            return _state;
        }

        public Processor.STATUS getStatus() {
            return _status;
        }

        @Override
        public String toString() {
            // Used in the listener's FINE log of each entry it reads.
            return "Watcher.VO(_processorNode=" + getProcessorNode() + ", _state=" + getState() + ", _status="
                    + getStatus() + ")";
        }
    }

}
