/*
 * Exercises the picture and sample helpers of MediaDataUtils against real Xuggler objects.
 * Pictures are built with the Factory, then read back byte by byte through the bytes helper and
 * the plane offsets from Util. The compose tests check every Y byte and every chroma byte of an
 * 8x8 YUV420P canvas after a 4x4 frame is pasted at (2, 2). The copy tests check the time stamps,
 * the complete flag and the bytes of the copies. The audio tests check the stamping in
 * microseconds and the fallback of assureComplete to the samples' own values.
 */
package cattura.utils.media.xuggler;

import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MediaDataUtilsTest {

    /**
     * Reads the whole buffer of the picture, all planes in storage order, so plane offsets from
     * Util can index straight into the result.
     */
    private static byte[] bytes(IVideoPicture picture) {
        byte[] data = new byte[picture.getSize()];
        picture.get(0, data, 0, data.length);
        return data;
    }

    @Test
    void composesAFilledFrameOntoACanvasAtAnOffset() {
        IVideoPicture canvas = MediaDataUtils.VideoPicture.Factory
                .makeAndFill(IPixelFormat.Type.YUV420P, 8, 8, Color.BLACK).orElseThrow();
        IVideoPicture frame = MediaDataUtils.VideoPicture.Factory
                .makeAndFill(IPixelFormat.Type.YUV420P, 4, 4, 255, 0, 0).orElseThrow();
        // YUV420P keeps one luma byte per pixel plus a quarter-size U and V plane: 64 + 16 + 16 =
        // 96 bytes.
        assertEquals(8 * 8 * 3 / 2, canvas.getSize());
        byte frameY = bytes(frame)[0];
        byte frameU = bytes(frame)[MediaDataUtils.VideoPicture.Util.getU0ForScanLine(frame, 0)];
        byte frameV = bytes(frame)[MediaDataUtils.VideoPicture.Util.getV0ForScanLine(frame, 0)];
        // These are the Y, U and V values the fill gives for full red; the canvas checks below
        // compare against them rather than recomputing them.
        assertEquals(76, frameY);
        assertEquals(84, frameU);
        assertEquals((byte)255, frameV);

        // compose writes into the canvas it is given and returns that same object.
        assertSame(canvas, MediaDataUtils.VideoPicture.Util.compose(canvas, frame, 2, 2));

        byte[] out = bytes(canvas);
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                // The Y plane has full resolution, so the frame covers rows 2 to 5 and columns 2
                // to 5.
                boolean inside = row >= 2 && row < 6 && col >= 2 && col < 6;
                // getY0ForScanLine is used as the start offset of a row in the buffer; adding col
                // reaches each luma byte.
                assertEquals(inside ? frameY : 0, out[MediaDataUtils.VideoPicture.Util.getY0ForScanLine(canvas, row) + col],
                        "Y at " + row + "," + col);
            }
        }
        // Chroma is halved both ways, so only every second row is checked and a row has 4 chroma
        // bytes; the offset 2 becomes 1 and the 4-wide frame covers chroma columns 1 and 2.
        for (int row = 0; row < 8; row += 2) {
            for (int col = 0; col < 4; col++) {
                boolean inside = row >= 2 && row < 6 && col >= 1 && col < 3;
                // The cast is needed because 128 doesn't fit a signed byte; it is the value black
                // leaves in both chroma planes.
                assertEquals(inside ? frameU : (byte)128, out[MediaDataUtils.VideoPicture.Util.getU0ForScanLine(canvas, row) + col],
                        "U at " + row + "," + col);
                assertEquals(inside ? frameV : (byte)128, out[MediaDataUtils.VideoPicture.Util.getV0ForScanLine(canvas, row) + col],
                        "V at " + row + "," + col);
            }
        }
    }

    @Test
    void composeLeavesTheCanvasAloneForAnotherPixelFormat() {
        IVideoPicture canvas = MediaDataUtils.VideoPicture.Factory
                .makeAndFill(IPixelFormat.Type.YUV420P, 8, 8, Color.BLACK).orElseThrow();
        // 2 x 2 pixels at 3 bytes each need 12 bytes.
        IVideoPicture frame = MediaDataUtils.VideoPicture.Factory.make(IPixelFormat.Type.RGB24, 2, 2, new byte[12]);
        byte[] before = bytes(canvas);

        MediaDataUtils.VideoPicture.Util.compose(canvas, frame, 0, 0);

        // A frame whose pixel format differs from the canvas makes compose change no byte of the
        // canvas.
        assertArrayEquals(before, bytes(canvas));
    }

    @Test
    void fillGivesNothingForAPictureOfNoSize() {
        // A zero width yields an empty Optional instead of a picture.
        assertFalse(MediaDataUtils.VideoPicture.Factory.makeAndFill(IPixelFormat.Type.YUV420P, 0, 4, Color.WHITE).isPresent());
    }

    @Test
    void copiesAPictureWithItsTimeStamp() {
        IVideoPicture picture = MediaDataUtils.VideoPicture.Factory
                .makeAndFill(IPixelFormat.Type.YUV420P, 4, 2, Color.WHITE).orElseThrow();
        picture.setTimeStamp(1234);

        // The copy comes back complete, keeps the time stamp and the white luma of 255, while the
        // source stays not complete.
        IVideoPicture copy = MediaDataUtils.VideoPicture.copy(picture, true);

        assertEquals(1234, copy.getTimeStamp());
        assertTrue(copy.isComplete());
        assertEquals((byte)255, bytes(copy)[0]);
        assertFalse(picture.isComplete());
    }

    @Test
    void copiesAPictureWithTheGivenTimeStamp() {
        IVideoPicture picture = MediaDataUtils.VideoPicture.Factory
                .makeAndFill(IPixelFormat.Type.YUV420P, 4, 2, Color.WHITE).orElseThrow();
        picture.setTimeStamp(0);

        // 5 ms is stored as 5000 µs; the overload without a time keeps the source's 0.
        assertEquals(5000, MediaDataUtils.VideoPicture.copy(picture, 5, TimeUnit.MILLISECONDS).getTimeStamp());
        assertEquals(0, MediaDataUtils.VideoPicture.copy(picture).getTimeStamp());
    }

    @Test
    void makesSamplesFromBytesStampedInMicroseconds() {
        // 16-bit stereo takes 4 bytes per sample, so 8 bytes make 2 samples; the stamp 3000 is
        // kept unchanged.
        IAudioSamples samples = MediaDataUtils.AudioSamples.Factory
                .make(new byte[8], 3000, false, new javax.sound.sampled.AudioFormat(44100, 16, 2, true, false)).orElseThrow();

        assertEquals(3000, samples.getTimeStamp());
        assertEquals(2, samples.getNumSamples());
    }

    @Test
    void copiesAudioSamplesKeepingTheirTimeStamp() {
        short[] pcm = {1, -2, 300, -400, 5000, -6000, 7, 8};
        // 3 ms becomes a time stamp of 3000 µs; the 8 shorts fill 16 bytes, as checked below.
        IAudioSamples samples = MediaDataUtils.AudioSamples.Factory.make(pcm, 48000, 2, 1, 3, TimeUnit.MILLISECONDS);
        assertEquals(3000, samples.getTimeStamp());

        IAudioSamples copy = MediaDataUtils.AudioSamples.copy(samples);

        assertEquals(3000, copy.getTimeStamp());
        assertTrue(copy.isComplete());
        assertEquals(samples.getNumSamples(), copy.getNumSamples());
        assertEquals(48000, copy.getSampleRate());
        byte[] original = new byte[samples.getSize()];
        byte[] copied = new byte[copy.getSize()];
        samples.get(0, original, 0, original.length);
        copy.get(0, copied, 0, copied.length);
        assertEquals(16, original.length);
        assertArrayEquals(original, copied);
    }

    @Test
    void completingSamplesFallsBackToTheirOwnValuesAndKeepsTheirFormat() {
        IAudioSamples samples = IAudioSamples.make(4, 1, IAudioSamples.Format.FMT_S32);
        // The samples are marked complete by hand with 44100 Hz, one channel, 32-bit format and
        // time stamp 10.
        samples.setComplete(false, 4, 44100, 1, IAudioSamples.Format.FMT_S32, 10);

        // Passed -1, null, -1, 12345 and 7, assureComplete still reports success, and the asserts
        // below show the samples keep their own rate, channel count, format and stamp.
        assertTrue(MediaDataUtils.AudioSamples.Validate.assureComplete(samples, -1, null, -1, 12345, 7));

        assertEquals(44100, samples.getSampleRate());
        assertEquals(1, samples.getChannels());
        assertEquals(IAudioSamples.Format.FMT_S32, samples.getFormat());
        assertEquals(10, samples.getTimeStamp());
    }
}
