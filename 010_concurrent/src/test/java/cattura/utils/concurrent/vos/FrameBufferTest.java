/*
 * Checks a two-slot frame buffer from filling to shutdown. Pushes beyond capacity are refused and
 * passed to their callback, and the reader thread hands frames to onRead in push order. A pause
 * refuses new pushes, and shutdown calls onFlush. A helper polls a condition every 10 ms for up to
 * five seconds.
 */
package cattura.utils.concurrent.vos;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FrameBufferTest {

    @Test
    void readsInOrderRejectsWhenFullAndFlushesOnShutdown() throws Exception {
        List<Integer> read = new CopyOnWriteArrayList<>();
        List<Integer> dropped = new CopyOnWriteArrayList<>();
        CountDownLatch flushed = new CountDownLatch(1);
        FrameBuffer<Integer> buffer = new FrameBuffer<>(2, 50, new FrameBuffer.Listener.Mixin<Integer>() {
            @Override
            public void onRead(Integer $val, Consumer<Integer> $callback) {
                read.add($val);
            }

            @Override
            public void onFlush() {
                flushed.countDown();
            }
        });
        buffer.logReadTimeouts(false);

        assertTrue(buffer.push(1, dropped::add));
        assertTrue(buffer.push(2, dropped::add));
        // With two frames held, the third push is refused and handed to the drop callback; a null
        // callback is accepted for the refused fourth push.
        assertFalse(buffer.push(3, dropped::add));
        assertEquals(List.of(3), dropped);
        assertFalse(buffer.push(4, null));

        buffer.startup("frames");
        // A pause requested before the thread's first cycle is overridden by its start.
        awaitTrue(() -> read.size() == 2);
        assertTrue(buffer.pauseProcessing());
        awaitTrue(buffer::isPaused);
        // While paused, a push is refused and its frame goes to the drop callback.
        assertFalse(buffer.push(4, dropped::add));
        buffer.resumeProcessing();
        assertTrue(buffer.push(5, dropped::add));
        buffer.shutdownAndJoin(5000);

        assertTrue(flushed.await(5, SECONDS));
        assertTrue(buffer.hasFlushed());
        // Frame 5, pushed after resuming, is read before the flush, and 3 and 4 are the only
        // frames dropped.
        assertEquals(List.of(1, 2, 5), read);
        assertEquals(List.of(3, 4), dropped);
    }

    /**
     * Polls every 10 ms, up to 500 times (five seconds), then asserts once, so a timeout fails on
     * the condition's last value.
     */
    private static void awaitTrue(BooleanSupplier $condition) throws InterruptedException {
        for (int i = 0; i < 500 && !$condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue($condition.getAsBoolean());
    }
}
