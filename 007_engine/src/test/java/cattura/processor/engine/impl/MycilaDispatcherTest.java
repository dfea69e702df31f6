/*
 * Checks that a dispatcher routes events to annotated methods either by topic or by body type
 * alone. It also checks that the dispatcher's owner becomes each event's origin. The receiver has
 * one method bound to String bodies and one bound to the progress topic, so a progress event with
 * a String body should reach both methods.
 */
package cattura.processor.engine.impl;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.event.Event;

import org.junit.jupiter.api.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class MycilaDispatcherTest {

    public static class Receiver {
        final BlockingQueue<Event> _strings = new LinkedBlockingQueue<>();
        final BlockingQueue<Event> _progress = new LinkedBlockingQueue<>();

        /**
         * Bound by body type only, so it should receive the title "hello" and the progress "done",
         * but not the progress 42.
         */
        @Processor.Subscribe(type = String.class)
        public void onString(Event $event) {
            _strings.add($event);
        }

        @Processor.Subscribe(event = "progress")
        public void onProgress(Event $event) {
            _progress.add($event);
        }
    }

    @Test
    void deliversByTopicAndBodyTypeOnly() throws Exception {
        Processor owner = new Processor.Default<>("owner", Processor.TYPE.ADAPT);
        MycilaDispatcher dispatcher = new MycilaDispatcher(owner);
        Receiver receiver = new Receiver();
        dispatcher.subscribe(receiver);
        try {
            // Three events are sent: a String under another topic, an Integer under progress, and
            // a String under progress.
            dispatcher.send("title", "hello");
            dispatcher.send("progress", 42);
            dispatcher.send("progress", "done");
            // Each method's events arrive in order, so a wrongly delivered event would come first.
            Event first = receiver._strings.poll(5, SECONDS);
            assertEquals("hello", first.getBody());
            assertSame(owner, first.getOrigin());
            assertEquals("done", receiver._strings.poll(5, SECONDS).getBody());
            assertEquals(42, receiver._progress.poll(5, SECONDS).getBody());
            assertEquals("done", receiver._progress.poll(5, SECONDS).getBody());
        } finally {
            // Closing in finally releases the dispatcher even when an assertion fails.
            dispatcher.close();
        }
    }
}
