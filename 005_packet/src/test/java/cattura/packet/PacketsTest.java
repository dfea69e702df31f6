/*
 * Tests the reference counting and copying of packets that wrap Xuggler media. A shared helper
 * builds a small, complete 4x4 YUV420P picture that holds three known bytes. One test puts that
 * picture and some audio samples in a group and counts references up and down. The other test
 * deep-copies a single packet and then deletes the original.
 */
package cattura.packet;

import cattura.packet.xuggler.XugglerPacket;

import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PacketsTest {

    /**
     * Builds a complete 4x4 YUV420P picture whose first three bytes are 9, 8 and 7, stamped
     * 1500000, which the first test expects to read back as 1500 milliseconds.
     */
    private static IVideoPicture picture() {
        IVideoPicture picture = IVideoPicture.make(IPixelFormat.Type.YUV420P, 4, 4);
        picture.put(new byte[] {9, 8, 7}, 0, 0, 3);
        picture.setComplete(true, IPixelFormat.Type.YUV420P, 4, 4, 1500000);
        return picture;
    }

    @Test
    void deletesTheMediaWhenTheLastReferenceGoes() {
        IVideoPicture picture = picture();
        IAudioSamples samples = IAudioSamples.make(8, 2);
        samples.setComplete(true, 8, 44100, 2, IAudioSamples.Format.FMT_S16, 40000);
        Packets packets = Packets.of(XugglerPacket.of(picture), XugglerPacket.of(samples));
        assertTrue(packets.has(Packet.Type.VIDEO));
        assertEquals(1500, packets.getPacket(IVideoPicture.class).orElseThrow().getTimestamp().toMillis());

        // The group is expected to start at one reference: increment gives 2, and the decrement
        // after it returns to 1 with both media still complete.
        assertEquals(2, packets.increment());
        assertEquals(1, packets.decrement());
        assertTrue(picture.isComplete());
        assertTrue(samples.isComplete());

        // The last decrement, down to zero, is expected to delete both media, emptying the
        // picture's buffer and the group's packet list.
        assertEquals(0, packets.decrement());
        assertFalse(picture.isComplete());
        assertFalse(samples.isComplete());
        assertEquals(0, picture.getSize());
        assertTrue(packets.getPackets().isEmpty());
    }

    @Test
    void aDeepCopyOutlivesTheOriginal() {
        IVideoPicture picture = picture();
        Packet<IVideoPicture> packet = XugglerPacket.of(picture);

        // A deep copy (true) is expected to own separate media, so deleting the original leaves
        // the copy complete and holding the same bytes.
        Packet<IVideoPicture> copy = packet.copy(true);
        packet.delete();

        assertEquals(Packet.Type.VIDEO, copy.getType());
        assertTrue(copy.getContent().isComplete());
        byte[] data = new byte[3];
        copy.getContent().get(0, data, 0, 3);
        // Index 1 is the middle of the 9, 8, 7 written by the helper.
        assertEquals(8, data[1]);
        assertFalse(picture.isComplete());
    }
}
