/*
 * Builds a short MP4 and a flattened image and is also run by its test. encode creates a writer
 * whose listener counts packets, adds one video and one audio stream, sets the video frame rate
 * and opens the coders, then encodes and writes one picture and one tone chunk per frame before
 * closing the writer. resampleToHalf makes a red YUV420P picture and resamples it to RGB24 at half
 * size. saveFlattened turns a picture into a PNG and lets ImageMagick flatten it. main runs the
 * three in that order in one directory.
 */
package cattura.utils.media.xuggler;

import cattura.utils.data_structures.Tuple;
import cattura.utils.media.vos.image.ImageUtilities;
import cattura.utils.media.xuggler.helpers.Resampler;
import cattura.utils.media.xuggler.properties.XugglerConfiguration;
import cattura.utils.media.xuggler.utilities.EncodingUtils;
import cattura.utils.media.xuggler.utilities.XugglerFactory;
import cattura.utils.media.xuggler.utilities.XugglerImageUtilities;
import cattura.utils.media.xuggler.vos.CodecConfig;
import cattura.utils.media.xuggler.vos.StreamCoderConfig;

import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.event.IWritePacketEvent;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Encoding example: encodes generated pictures and a tone into an MP4 (H.264 and AAC) with 016's
 * factory, configs and EncodingUtils; then resamples a picture with Resampler, turns it into an
 * image with XugglerImageUtilities and has ImageMagick flatten the saved file through 015's
 * ImageUtilities. Run: mvn -q -pl 016_xuggler -am test-compile exec:java ... (see README).
 */
public final class XugglerExample {

    /**
     * The test derives its expected audio packet count from these two constants.
     */
    static final int FRAME_RATE = 25;
    static final int SAMPLE_RATE = 44100;

    private XugglerExample() {
    }

    /**
     * Writes $frames pictures of $width x $height, one every 1/25 s, and as long a 440 Hz mono tone.
     *
     * @return the number of packets written.
     */
    public static int encode(Path file, int width, int height, int frames) {
        String url = file.toString();
        // The listener is an anonymous class, so the count lives in a mutable holder the callback
        // can update.
        AtomicInteger written = new AtomicInteger();
        IMediaWriter writer = XugglerFactory.Writer.makeMediaWriter(url, new XugglerFactory.MediaListener.Adapter() {
            @Override
            public void onWritePacket(IWritePacketEvent event) {
                written.incrementAndGet();
            }
        }).orElseThrow();

        CodecConfig.Video video = new CodecConfig.Video(XugglerConfiguration.DEFAULT_VIDEO_CODEC_ID, writer, url, width, height);
        CodecConfig.Audio audio = new CodecConfig.Audio(XugglerConfiguration.DEFAULT_AUDIO_CODEC_ID, writer, url, 1, SAMPLE_RATE);
        // Both codec configs must be valid and their streams added before the coders are read from
        // the container; otherwise encoding stops here.
        if (!video.isValid() || !video.isStreamAdded(writer, XugglerConfiguration.DEFAULT_VIDEO_STREAM_ID)
                || !audio.isValid() || !audio.isStreamAdded(writer, XugglerConfiguration.DEFAULT_AUDIO_STREAM_ID)) {
            throw new IllegalStateException("Can't add the streams to " + url);
        }
        StreamCoderConfig coders = XugglerFactory.Decoder.returnStreamCoderConfigurationVO(writer.getContainer());
        // The frame rate is set before the coders are opened.
        coders.getVideoStreamCoder().setFrameRate(IRational.make(FRAME_RATE, 1));
        coders.openStreamCoders();

        // 44100 / 25 = 1764 samples of tone go with each picture, with no remainder.
        int samplesPerFrame = SAMPLE_RATE / FRAME_RATE;
        for (int i = 0; i < frames; i++) {
            // Multiplying before dividing keeps the stamp exact: picture 3 gets 3,000,000 / 25 =
            // 120000 µs.
            long timestampUs = TimeUnit.SECONDS.toMicros(i) / FRAME_RATE;
            // The hue runs from 0 up to just below 1 over the run, so each picture gets its own
            // colour.
            IVideoPicture picture = MediaDataUtils.VideoPicture.Factory.makeAndFill(IPixelFormat.Type.YUV420P, width, height,
                    Color.getHSBColor(i / (float)frames, 1f, 1f)).orElseThrow();
            picture.setTimeStamp(timestampUs);
            Tuple.Maybe<IPacket> packet = EncodingUtils.Video.encode(picture, coders.getVideoStreamCoder(), true);
            // Any result other than TRUE aborts the run, with the encoder's message.
            if (packet.getType() != Tuple.Maybe.TYPE.TRUE) {
                throw new IllegalStateException("Can't encode picture " + i + ": " + packet.getMessage());
            }
            writer.getContainer().writePacket(packet.getVal());

            short[] tone = new short[samplesPerFrame];
            for (int s = 0; s < tone.length; s++) {
                // The sample index keeps counting across pictures, so the 440 Hz sine runs on
                // without a jump between chunks; 8000 keeps it well inside the 16-bit range.
                tone[s] = (short)(8000 * Math.sin(2 * Math.PI * 440 * (i * samplesPerFrame + s) / SAMPLE_RATE));
            }
            // The audio chunk gets the same stamp as its picture, so both streams stay aligned.
            Tuple.Maybe<List<IPacket>> packets = EncodingUtils.Audio.encode(tone, coders.getAudioStreamCoder(), timestampUs, TimeUnit.MICROSECONDS);
            if (packets.getType() != Tuple.Maybe.TYPE.TRUE) {
                throw new IllegalStateException("Can't encode the samples of picture " + i);
            }
            // One chunk of samples can give several audio packets, and each is written.
            packets.getVal().forEach(writer.getContainer()::writePacket);
        }
        // The writer is closed only after every packet is written; the count is read after that.
        writer.close();
        return written.get();
    }

    /**
     * Resamples a red $width x $height YUV420P picture to half its size in RGB24.
     */
    public static IVideoPicture resampleToHalf(int width, int height) {
        IVideoPicture source = MediaDataUtils.VideoPicture.Factory
                .makeAndFill(IPixelFormat.Type.YUV420P, width, height, Color.RED).orElseThrow();
        // Integer halving rounds odd sizes down; the target picture is made with the same size and
        // format as the resampler's output.
        Resampler resampler = new Resampler.SingleUse(width / 2, height / 2, IPixelFormat.Type.RGB24);
        IVideoPicture target = IVideoPicture.make(IPixelFormat.Type.RGB24, width / 2, height / 2);
        try {
            if (!resampler.resample(source, target)) {
                throw new IllegalStateException("Resampling failed");
            }
            return target;
        } finally {
            // The resampler is cleared in finally, so it is released on failure as well.
            resampler.clear();
        }
    }

    /**
     * Turns $picture into an image, saves it as a PNG in $dir and has ImageMagick flatten it onto
     * $background into a 24-bit file.
     */
    public static File saveFlattened(IVideoPicture picture, Path dir, String background) {
        BufferedImage image = XugglerImageUtilities.getBufferedImageFromIVideoPicture(picture).getOrRethrow();
        // The PNG is saved as picture.png in dir; the flattened copy goes next to it as
        // flattened.png.
        File png = ImageUtilities.saveImage(image, dir.toString(), "picture", "png").getOrRethrow();
        return ImageUtilities.convertToStandardCatturaImageType(png.getPath(), dir.resolve("flattened.png").toString(),
                background).getOrRethrow();
    }

    public static void main(String[] args) throws Exception {
        // Without an argument the files go to target/example.
        Path dir = Paths.get(args.length > 0 ? args[0] : "target/example");
        Files.createDirectories(dir);
        Path video = dir.resolve("example.mp4");
        // 50 pictures at 25 per second make two seconds of video.
        int packets = encode(video, 320, 240, 50);
        System.out.println("Wrote " + packets + " packets to " + video + " (check: ffprobe " + video + ")");

        // 320x240 becomes 160x120 in RGB24.
        IVideoPicture half = resampleToHalf(320, 240);
        System.out.println("Resampled to " + half.getWidth() + "x" + half.getHeight() + " " + half.getPixelType());
        File flattened = saveFlattened(half, dir, "#000000");
        System.out.println("ImageMagick wrote " + flattened + ", "
                + ImageUtilities.getImageSize(flattened).getOrRethrow().width + " pixels wide");
    }
}
