package cattura.encoding.x264;

import cattura.utils.h264.H264Util;
import cattura.utils.natives.NativeUtil;

import sun.misc.Unsafe;

import java.awt.Dimension;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Example of x264 encoding through JNI: encodes generated YUV420P frames with X264Wrapper into a raw
 * H.264 (Annex B) file. Arguments: the output file (l3-example.h264), the number of frames (30).
 */
public class X264Example {
    public static final Logger LOGGER = Logger.getLogger(X264Example.class.getSimpleName());

    public static void main(String[] args) throws Exception {
        Path out = Paths.get(args.length > 0 ? args[0] : "l3-example.h264");
        int frames = args.length > 1 ? Integer.parseInt(args[1]) : 30;
        encode(out, new Dimension(320, 240), frames);
        LOGGER.info("Wrote " + frames + " frames of 320x240 to " + out.toAbsolutePath());
    }

    public static void encode(Path out, Dimension size, int frames) throws IOException, ReflectiveOperationException {
        X264Params params = new X264Params.LIVE_STREAMING_LOW();
        params.setAnnexb(true);
        int lumaSize = size.width * size.height;
        byte[] picture = new byte[lumaSize * 3 / 2];
        NativeUtil.Mem pictureMem = NativeUtil.malloc(picture.length);
        // NativeUtil has no way to write native memory from Java, so the pictures are copied in directly
        Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Unsafe unsafe = (Unsafe) unsafeField.get(null);

        try (OutputStream output = Files.newOutputStream(out);
             X264Wrapper wrapper = new X264Wrapper(size, 30, new X264Config.LIVE_STREAMING_LOW(), params, LOGGER)) {
            output.write(wrapper.getHeaders());
            for (int i = 0; i < frames; i++) {
                // A diagonal gradient moving by one pixel a frame, over a chroma plane that shifts hue
                for (int y = 0; y < size.height; y++) {
                    for (int x = 0; x < size.width; x++) {
                        picture[y * size.width + x] = (byte) (x + y + i);
                    }
                }
                Arrays.fill(picture, lumaSize, picture.length, (byte) (96 + 4 * i));
                unsafe.copyMemory(picture, Unsafe.ARRAY_BYTE_BASE_OFFSET, null, pictureMem.getAddr(), picture.length);
                write(output, wrapper.encode(pictureMem.getAddr(), i, X264Wrapper.OUTPUT_TYPE.RAW));
            }
            // Picture address 0 drains the frames the encoder still delays, one a call
            for (long frame = wrapper.encode(0, 0, X264Wrapper.OUTPUT_TYPE.RAW); frame != 0;
                 frame = wrapper.encode(0, 0, X264Wrapper.OUTPUT_TYPE.RAW)) {
                write(output, frame);
            }
        } finally {
            NativeUtil.free(pictureMem, true);
        }
    }

    private static void write(OutputStream output, long frame) throws IOException {
        if (frame == 0) return;
        byte[] bytes = new byte[H264Util.nalu_payload_length(frame, LOGGER)];
        NativeUtil.get_bytes(frame, 0, bytes.length, bytes);
        H264Util.free_NALU_payload(frame);
        output.write(bytes);
    }
}
