/*
 * Part of the stand-in processor plugins (publisher, writer) that act once their parents have
 * ended: on "start", on each state change of a parent and on "stop" it checks whether every parent
 * processor that is not an option has terminated (or, with no such parent, whether "stop" was
 * asked), then runs the plugin's work once and ends the node with the work's status.
 */
package cattura.stubs.plugins.common;

import com.obmevan.share.processor.Processor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ParentsEndedProcessor extends Processor.Default<Object, Object> {

    @Processor.Inject.Logger
    protected Logger _logger = Logger.getLogger(getClass().getName());

    private boolean _stopRequested;

    protected ParentsEndedProcessor(final String id, final Processor.TYPE type) {
        super(id, type);
    }

    @Processor.Subscribe(event = "start")
    public void onStart() {
        if (getState().getType() == Processor.STATE.TYPE.NEW) {
            setState(Processor.STATE.TYPE.RUNNING);
        }
        runIfReady();
    }

    /** State changes of the parents, sent on their dispatchers. */
    @Processor.Subscribe(event = "state")
    public void onParentState() {
        runIfReady();
    }

    @Processor.Subscribe(event = "stop")
    public void onStop() {
        _stopRequested = true;
        runIfReady();
    }

    /** The plugin's work over the parents that have ended, in their order. */
    protected abstract void onParentsEnded(List<Processor> parents) throws IOException;

    private synchronized void runIfReady() {
        if (getState().isAtLevel(Processor.STATE.TYPE.STOPPING)) {
            return;
        }
        final List<Processor> parents = new ArrayList<>();
        for (final Processor parent : getParents()) {
            if (!(parent instanceof Processor.Option)) {
                parents.add(parent);
            }
        }
        boolean parentsDone = true;
        for (final Processor parent : parents) {
            parentsDone &= parent.getState().isAtLevel(Processor.STATE.TYPE.TERMINATED);
        }
        if (!parentsDone || (parents.isEmpty() && !_stopRequested)) {
            return;
        }
        setState(Processor.STATE.TYPE.STOPPING);
        Throwable failure = null;
        try {
            onParentsEnded(parents);
        } catch (IOException | RuntimeException exception) {
            failure = exception;
            _logger.log(Level.WARNING, getClass().getSimpleName() + " failed", exception);
        }
        getStatus().update(failure == null ? Processor.STATUS.TYPE.SUCCEEDED : Processor.STATUS.TYPE.FAILED, failure);
        setState(Processor.STATE.TYPE.UNLOCKED);
        setState(Processor.STATE.TYPE.TERMINATED);
    }
}
