/*
 * Checks XugglerExample's results with an independent FFmpeg decoder and with Xugglers own
 * readers. decode opens a file, picks the best stream of one media type, decodes every packet and
 * the flushed tail, and returns the frame count and the decoder's size and sample rate. The encode
 * test compares those numbers with what encode was asked for and with the listener's packet count,
 * then reopens the file through XugglerFactory. The other tests check the resampled picture,
 * conversion between images and pictures both ways, and the ImageMagick output.
 */
package cattura.utils.media.xuggler;

import cattura.utils.media.vos.image.ImageUtilities;
import cattura.utils.media.xuggler.utilities.XugglerFactory;
import cattura.utils.media.xuggler.utilities.XugglerImageUtilities;
import cattura.utils.media.xuggler.vos.StreamCoderConfig;

import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.PointerPointer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XugglerExampleTest {

    /** Decodes every packet of the file's stream of $mediaType; returns {frames, width, height, sample rate}. */
    private static int[] decode(Path file, int mediaType) {
        // The context starts empty and is filled by avformat_open_input.
        AVFormatContext format = new AVFormatContext(null);
        assertEquals(0, avformat_open_input(format, file.toString(), null, null));
        avformat_find_stream_info(format, (PointerPointer)null);
        // A negative index means the file has no stream of that type.
        int index = av_find_best_stream(format, mediaType, -1, -1, (PointerPointer)null, 0);
        assertTrue(index >= 0, "no stream of type " + mediaType);
        AVCodecContext decoder = avcodec_alloc_context3(null);
        // Copying the stream parameters gives the decoder the codec id, size and sample rate
        // before it is opened.
        avcodec_parameters_to_context(decoder, format.streams(index).codecpar());
        assertEquals(0, avcodec_open2(decoder, avcodec_find_decoder(decoder.codec_id()), (PointerPointer)null));
        AVPacket packet = av_packet_alloc();
        AVFrame frame = av_frame_alloc();
        int frames = 0;
        // Only packets of the chosen stream are decoded; the inner loop drains every frame that
        // one packet makes ready.
        while (av_read_frame(format, packet) >= 0) {
            if (packet.stream_index() == index) {
                avcodec_send_packet(decoder, packet);
                while (avcodec_receive_frame(decoder, frame) >= 0) frames++;
            }
            // Each packet is unreferenced after use so the same packet object can be read into
            // again.
            av_packet_unref(packet);
        }
        // Sending null puts the decoder into draining, which returns frames it still buffers;
        // without it the count would fall short.
        avcodec_send_packet(decoder, null);
        while (avcodec_receive_frame(decoder, frame) >= 0) frames++;
        // Callers read only the fields that fit the media type.
        int[] result = {frames, decoder.width(), decoder.height(), decoder.sample_rate()};
        // Frame, packet, decoder and input are released in reverse order of creation.
        av_frame_free(frame);
        av_packet_free(packet);
        avcodec_free_context(decoder);
        avformat_close_input(format);
        return result;
    }

    @Test
    void encodesPicturesAndSamplesThatDecodeBack(@TempDir Path dir) {
        Path file = dir.resolve("out.mp4");

        int written = XugglerExample.encode(file, 64, 48, 10);

        int[] video = decode(file, AVMEDIA_TYPE_VIDEO);
        assertEquals(10, video[0]);
        assertEquals(64, video[1]);
        assertEquals(48, video[2]);
        int[] audio = decode(file, AVMEDIA_TYPE_AUDIO);
        assertEquals(XugglerExample.SAMPLE_RATE, audio[3]);
        // 10 pictures carry 10 * 1764 = 17640 samples, so at 1024 samples per frame at least 17
        // audio frames must decode.
        assertTrue(audio[0] >= 10 * XugglerExample.SAMPLE_RATE / XugglerExample.FRAME_RATE / 1024);
        // The listener heard every written packet, video and audio alike.
        assertTrue(written >= 10 + audio[0], "listener heard " + written + " packets");

        IContainer container = IContainer.make();
        assertTrue(XugglerFactory.openContainer(file.toString(), container, IContainer.Type.READ, null));
        StreamCoderConfig coders = XugglerFactory.Decoder.returnStreamCoderConfigurationVO(container);
        // The stream indices follow the order in which encode added video and then audio.
        assertEquals(0, coders.getVideoStreamIndex());
        assertEquals(1, coders.getAudioStreamIndex());
        assertEquals(ICodec.ID.CODEC_ID_H264, coders.getVideoStreamCoder().getCodecID());
        assertEquals(64, coders.getVideoStreamCoder().getWidth());
        assertEquals(1, coders.getAudioStreamCoder().getChannels());
        container.close();
        // A file that doesn't exist makes openContainer return false.
        assertFalse(XugglerFactory.openContainer(dir.resolve("missing.mp4").toString(), IContainer.make(), IContainer.Type.READ, null));
    }

    @Test
    void resamplesToAnotherSizeAndPixelFormat() {
        // 64x48 halves to 32x24.
        IVideoPicture half = XugglerExample.resampleToHalf(64, 48);

        assertTrue(half.isComplete());
        assertEquals(IPixelFormat.Type.RGB24, half.getPixelType());
        // 32 * 24 pixels at 3 bytes each give 2304 bytes.
        assertEquals(32 * 24 * 3, half.getSize());
        byte[] rgb = new byte[3];
        // 3 * (12 * 32 + 16) is the first byte of the centre pixel, row 12 and column 16.
        half.get(3 * (12 * 32 + 16), rgb, 0, 3);
        // A tolerance of 2 absorbs rounding in the colour conversion.
        assertEquals(255, rgb[0] & 0xff, 2);
        assertEquals(0, rgb[1] & 0xff, 2);
        assertEquals(0, rgb[2] & 0xff, 2);
    }

    @Test
    void convertsImagesToPicturesAndBack() {
        Color color = new Color(30, 160, 220);
        BufferedImage image = ImageUtilities.make(16, 8, BufferedImage.TYPE_INT_RGB, color);

        IVideoPicture picture = XugglerImageUtilities.getIVideoPictureFromBufferedImage(image, IPixelFormat.Type.YUV420P).getOrRethrow();
        // This overload also scales, here to 8x4.
        IVideoPicture smaller = XugglerImageUtilities.getIVideoPictureFromBufferedImage(image, IPixelFormat.Type.YUV420P, 8, 4).getOrRethrow();
        BufferedImage back = XugglerImageUtilities.getBufferedImageFromIVideoPicture(picture).getOrRethrow();

        assertEquals(IPixelFormat.Type.YUV420P, picture.getPixelType());
        assertEquals(16, picture.getWidth());
        assertEquals(8, smaller.getWidth());
        assertEquals(4, smaller.getHeight());
        assertTrue(smaller.isComplete());
        assertEquals(16, back.getWidth());
        // An inner pixel is checked; the YUV round trip may shift each channel by up to 4.
        Color pixel = new Color(back.getRGB(5, 5));
        assertEquals(color.getRed(), pixel.getRed(), 4);
        assertEquals(color.getGreen(), pixel.getGreen(), 4);
        assertEquals(color.getBlue(), pixel.getBlue(), 4);
    }

    @Test
    void imageMagickFlattensTheSavedPicture(@TempDir Path dir) throws Exception {
        File flattened = XugglerExample.saveFlattened(XugglerExample.resampleToHalf(64, 48), dir, "#000000");

        // The flattened file keeps the 32x24 size of the resampled picture.
        assertEquals(new Dimension(32, 24), ImageUtilities.getImageSize(flattened).getOrRethrow());
        BufferedImage image = ImageIO.read(flattened);
        // Flattening onto the background removes the alpha channel.
        assertFalse(image.getColorModel().hasAlpha());
        assertEquals(255, new Color(image.getRGB(16, 12)).getRed(), 2);
    }
}
