/*
 * Checks that a session drives each processor in its graph through its lifecycle and passes a
 * parent's state changes to its child. A recording processor stores lifecycle event names in a
 * list and stores parent states, as pluginID:TYPE, in a blocking queue. The test starts and stops
 * a session over a two-node graph, then checks the order of each processor's recorded events.
 */
package cattura.processor.engine.components;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.event.Event;
import com.google.common.util.concurrent.SettableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SessionTest {

    /**
     * Both collections are concurrent because the test thread reads them while the session
     * delivers events through the Subscribe methods.
     */
    public static class Recorder extends Processor.Default<Object, Object> {
        final List<String> _events = new CopyOnWriteArrayList<>();
        final BlockingQueue<String> _states = new LinkedBlockingQueue<>();

        public Recorder(String $pluginID) {
            super($pluginID, Processor.TYPE.ADAPT);
        }

        @Processor.Subscribe(events = {"register", "start", "stop"})
        public void onLifecycle(Event $event) {
            _events.add($event.getType());
        }

        /**
         * The setup event carries a SettableFuture, and the handler answers it by completing that
         * future with this processor.
         */
        @Processor.Subscribe(event = "setup", type = SettableFuture.class)
        public void onSetup(Event $event) {
            _events.add("setup");
            ((SettableFuture) $event.getBody()).set(this);
        }

        @Processor.Subscribe(event = "state", type = Processor.STATE.class)
        public void onState(Event $event) {
            _states.add($event.getOrigin().getPluginID() + ":" + ((Processor.STATE) $event.getBody()).getType());
        }
    }

    @Test
    void drivesProcessorsAndHandsParentStateToChildren(@TempDir File $root) throws Exception {
        Recorder parent = new Recorder("parent");
        Recorder child = new Recorder("child");
        Graph graph = new Graph($root);
        graph.connectProcessors(parent, child);
        Session session = new Session(graph);

        assertTrue(session.start().get(5, SECONDS));
        assertEquals(Session.STATE.RUNNING, session.state());
        // The child is expected to receive the parent's NEW state on start, and then each later
        // setState call on the parent.
        assertEquals("parent:NEW", child._states.poll(5, SECONDS));
        parent.setState(Processor.STATE.TYPE.RUNNING);
        assertEquals("parent:RUNNING", child._states.poll(5, SECONDS));

        assertTrue(session.stop());
        assertEquals(Session.STATE.IDLE, session.state());
        // Stop events may arrive after stop returns, so each recorder is checked up to 50 times at
        // 100 ms intervals, about five seconds, before its order is asserted.
        for (Recorder recorder : List.of(parent, child)) {
            for (int i = 0; i < 50 && !recorder._events.contains("stop"); i++)
                Thread.sleep(100);
            List<String> events = recorder._events;
            int setup = events.indexOf("setup"), start = events.indexOf("start"), stop = events.indexOf("stop");
            // Each processor must have registered, seen setup before start and seen start before
            // stop; a missing event gives index -1 and fails the check.
            assertTrue(events.contains("register") && 0 <= setup && setup < start && start < stop, events::toString);
        }
        parent.setState(Processor.STATE.TYPE.TERMINATED);
        child.setState(Processor.STATE.TYPE.TERMINATED);
    }
}
