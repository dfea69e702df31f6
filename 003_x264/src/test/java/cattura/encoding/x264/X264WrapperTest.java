/*
 * Checks X264Wrapper against outside readers and its own header output. One test encodes a short
 * stream through X264Example and has ffprobe report codec, size and decoded frame count. Another
 * captures the NAL unit types that H264Util prints for the header buffers, with and without SEI. A
 * third checks that an unknown preset is refused at construction.
 */
package cattura.encoding.x264;

import cattura.utils.h264.H264Util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class X264WrapperTest {

    @Test
    void encodesAStreamFfprobeReads(@TempDir Path dir) throws Exception {
        Path stream = dir.resolve("out.h264");
        // Twelve frames at 160x120, so the expected ffprobe line is h264,160,120,12; the count
        // only matches if the frames drained after the last input were written too.
        X264Example.encode(stream, new Dimension(160, 120), 12);

        // ffprobe must be on the PATH; -count_frames decodes the stream to count frames, and
        // csv=p=0 prints just the four values, comma separated.
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=codec_name,width,height,nb_read_frames", "-of", "csv=p=0", stream.toString())
                .redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The output is read to its end before waitFor, so a full pipe cannot stall the child
        // process.
        ffprobe.getInputStream().transferTo(output);
        assertEquals(0, ffprobe.waitFor());
        assertEquals("h264,160,120,12", output.toString(StandardCharsets.UTF_8).trim());
    }

    @Test
    void countsTheNalUnitsOfTheHeaders() {
        List<String> nalUnits = new ArrayList<>();
        Logger logger = Logger.getLogger("X264WrapperTest.nals");
        // A private logger whose handler captures the printed NAL unit lines instead of sending
        // them to the console.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                // The two leading spaces split into two empty fields, so index 4 is the second
                // word after NALU, taken here as the unit type.
                if (record.getMessage().startsWith("  NALU")) nalUnits.add(record.getMessage().split(" ")[4]);
            }
            @Override public void flush() {}
            @Override public void close() {}
        });

        try (X264Wrapper wrapper = new X264Wrapper(new Dimension(64, 48), 25, new X264Config(), new X264Params(), null)) {
            // With false the SEI unit is kept, giving three units; the no-argument call below is
            // expected to drop it, leaving SPS and PPS, whose total length must equal
            // getHeaders().
            long all = wrapper.getHeaderAddress(false);
            H264Util.pprint_NALUS(all, logger);
            assertEquals(List.of("SPS", "PPS", "SEI"), nalUnits);
            // Each native header list is freed after use, inside the try so the wrapper is still
            // open.
            H264Util.free_NALUS(all);

            nalUnits.clear();
            long stripped = wrapper.getHeaderAddress();
            H264Util.pprint_NALUS(stripped, logger);
            assertEquals(List.of("SPS", "PPS"), nalUnits);
            assertEquals(wrapper.getHeaders().length, H264Util.nalus_total_length(stripped, logger));
            H264Util.free_NALUS(stripped);
        }
    }

    @Test
    void refusesAnUnknownPreset() {
        X264Config config = new X264Config();
        // A preset label the encoder does not know must make the constructor throw rather than
        // fall back to a default.
        config.setPresetLabel("instant");
        assertThrows(RuntimeException.class,
                () -> new X264Wrapper(new Dimension(64, 48), 25, config, new X264Params(), null));
    }
}
