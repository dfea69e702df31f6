package cattura.utils.media.xuggler.vos;

import cattura.utils.interfaces.IClearClosable;

import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IStreamCoder;

import lombok.Data;

import java.util.logging.Logger;

/**
 * VO to hold {@link IStreamCoder} objects taking part in a container convert process
 *
 */
@Data
public class StreamCoderConfig {

    /**
     * Inside StreamCoder, this logger is hidden by StreamCoder's own LOGGER, which is named by the
     * full class name.
     */
    private static final Logger LOGGER = Logger.getLogger(StreamCoderConfig.class.getSimpleName());

    /**
     * Class representing a {@link IStreamCoder} and its stream index
     *
     */
    public static class StreamCoder implements IClearClosable {

        public StreamCoder() {
            // With no index and no coder, hasStreamCoder is false.
            this(NO_STREAM_INDEX, null);
        }

        public StreamCoder(final int streamIndex) {
            this(streamIndex, null);
        }

        public StreamCoder(final IStreamCoder streamCoder) {
            this(NO_STREAM_INDEX, streamCoder);
        }

        public StreamCoder(final int streamIndex, final IStreamCoder streamCoder) {
            // This calls an overridable method from the constructor. For Option, update does
            // nothing, so INVALID keeps the field defaults of -1, null and false.
            update(streamIndex, streamCoder);
        }

        /**
         * Open the wrapped {@link IStreamCoder} if it is not null
         */
        public void open() {
            // There is no isOpen check here, so open is passed straight to the wrapped coder each
            // time it is called.
            if (_streamCoder == null) {
                LOGGER.warning("Can't open StreamCoder because StreamCoder is null.");
                return;
            }

            if (_streamCoder.open() < 0) {
                throw new IllegalStateException("Could not open StreamCoder.");
            }
        }

        /**
         * Close the wrapped {@link IStreamCoder} if it is not null and open
         */
        public void close() {
            // This is guarded, so closing twice, or closing a coder that was never opened, only
            // logs a warning.
            if (_streamCoder == null || !_streamCoder.isOpen()) {
                LOGGER.warning("Can't close StreamCoder because StreamCoder is null or not open.");
                return;
            }

            _streamCoder.close();
        }

        @Override
        public void clear() {
            // The coder is closed before its reference is dropped, so it is not left open with no
            // holder.
            close();

            _hasStreamCoder = false;
            _streamIndex = NO_STREAM_INDEX;
            _streamCoder = null;
        }

        public boolean hasStreamCoder() {
            return _hasStreamCoder;
        }

        public int getStreamIndex() {
            return _streamIndex;
        }

        public IStreamCoder getStreamCoder() {
            return _streamCoder;
        }

        public void update(final int streamIndex, final IStreamCoder streamCoder) {
            _streamIndex = streamIndex;
            _streamCoder = streamCoder;
            // Both a non-negative index and a non-null coder are needed. For example, index 2 with
            // a null coder, or a coder with index -1, reports no stream.
            _hasStreamCoder = streamIndex > -1 && _streamCoder != null;
        }

        /**
         * Every mutator is a no-op, so the shared INVALID instance can be handed to any holder and
         * never changes state. Its getters return -1, null and false.
         */
        public static final class Option extends StreamCoder {

            public static final Option INVALID = new Option();

            @Override
            public void open() {}

            @Override
            public void close() {}

            @Override
            public void clear() {}

            @Override
            public void update(final int streamIndex, final IStreamCoder streamCoder) {}

        }

        public static final String NAME = StreamCoder.class.getName();
        /**
         * This hides the outer class's LOGGER for all code inside StreamCoder.
         */
        public static final Logger LOGGER = Logger.getLogger(NAME);

        /**
         * marks the stream coder as invalid
         */
        private static final int NO_STREAM_INDEX = -1;

        /**
         * the index of the {@link IStreamCoder}
         */
        private int _streamIndex = NO_STREAM_INDEX;

        /**
         * the valid {@link IStreamCoder} if available
         */
        private IStreamCoder _streamCoder = null;

        /**
         * flag to signal whether the {@link StreamCoder} has a valid {@link IStreamCoder}
         */
        private boolean _hasStreamCoder = false;

    }

    /**
     * Default constructor
     */
    public StreamCoderConfig() {}

    /**
     * @param container        the {@link IContainer} that will be wrapped
     * @param audioStreamIndex the index of the audio {@link IStreamCoder}
     * @param audioStreamCoder the {@link IStreamCoder} of the audio stream if available
     * @param videoStreamIndex the index of the video {@link IStreamCoder}
     * @param videoStreamCoder the {@link IStreamCoder} of the video stream if available
     */
    public StreamCoderConfig(final IContainer container,
                             final int audioStreamIndex,
                             final IStreamCoder audioStreamCoder,
                             final int videoStreamIndex,
                             final IStreamCoder videoStreamCoder) {
        // Each pair is wrapped as given, and update decides whether a usable stream is present.
        this(container, new StreamCoder(audioStreamIndex, audioStreamCoder),
                new StreamCoder(videoStreamIndex, videoStreamCoder));
    }

    /**
     * @param container        the {@link IContainer} that will be wrapped
     * @param audioStreamCoder the {@link StreamCoder} of the audio stream if available
     * @param videoStreamCoder the {@link StreamCoder} of the video stream if available
     */
    public StreamCoderConfig(final IContainer container,
                             final StreamCoder audioStreamCoder,
                             final StreamCoder videoStreamCoder) {
        // setContainer ignores null, so a null container leaves _container unset.
        setContainer(container);
        setAudioStreamCoder(audioStreamCoder);
        setVideoStreamCoder(videoStreamCoder);
    }

    /**
     * Open the {@link IStreamCoder} objects: audio and video
     */
    public final void openStreamCoders() {
        // Audio is opened before video. A missing stream is the INVALID option, whose open does
        // nothing.
        _audioStreamCoder.open();
        _videoStreamCoder.open();
    }

    /**
     * Close the {@link IStreamCoder} objects: audio and video
     */
    public final void closeStreamCoders() {
        _audioStreamCoder.close();
        _videoStreamCoder.close();
    }

    /**
     * Clear the {@link IStreamCoder} objects: audio and video
     */
    public final void clearStreamCoders() {
        // The coders are closed before being swapped for INVALID. The old wrappers are not cleared
        // and keep their index and coder.
        closeStreamCoders();

        _audioStreamCoder = StreamCoder.Option.INVALID;
        _videoStreamCoder = StreamCoder.Option.INVALID;
    }

    /**
     * Close the {@link IContainer} object
     */
    public final void closeContainer() {
        // A null or unopened container is skipped with a warning, so this can be called more than
        // once.
        if (_container == null || !_container.isOpened()) {
            LOGGER.warning("Can't close container because it is null or not opened.");
            return;
        }

        _container.close();
    }

    /**
     * Clears the {@link IContainer} object
     */
    public final void clearContainer() {
        // The container is closed before its reference is dropped.
        closeContainer();

        _container = null;
    }

    /**
     * A method to close all the pieces in the current {@link StreamCoderConfig} instance
     */
    public final void close() {
        // Stream coders are closed before the container that owns their streams.
        closeStreamCoders();
        closeContainer();
    }

    /**
     * A method to clear all the pieces in the current {@link StreamCoderConfig} instance
     */
    public final void clear() {
        // This keeps the same order as close: stream coders first, then the container.
        clearStreamCoders();
        clearContainer();
    }

    /**
     * @return the {@link IContainer} that will be wrapped
     */
    public final IContainer getContainer() {
        return _container;
    }

    /**
     * Set of the new {@link IContainer} object. The set is skipped when the input container is null
     * or equal to the current one.
     *
     * @param container the {@link IContainer} input container
     */
    public final void setContainer(final IContainer container) {
        // A null value is ignored, so this cannot unset the container; use clearContainer for
        // that. An equal container is also skipped.
        if (container == null || _container != null && _container.equals(container)) {
            return;
        }

        _container = container;
    }

    /**
     * @return if available the {@link IStreamCoder} of the audio stream
     */
    public final IStreamCoder getAudioStreamCoder() {
        // This returns null when no audio coder was set, because INVALID holds none.
        return _audioStreamCoder.getStreamCoder();
    }

    /**
     * Set of the new audio {@link IStreamCoder} wrapped in a {@link StreamCoder} object
     *
     * @param streamCoder the new {@link StreamCoder} object
     */
    public final void setAudioStreamCoder(final StreamCoder streamCoder) {
        // Null is replaced by INVALID, so open, close and the getters never dereference null.
        _audioStreamCoder = streamCoder == null ? StreamCoder.Option.INVALID : streamCoder;
    }

    /**
     * @return the {@link IStreamCoder} of the video stream
     */
    public final IStreamCoder getVideoStreamCoder() {
        return _videoStreamCoder.getStreamCoder();
    }

    /**
     * Set of the new video {@link IStreamCoder} wrapped in a {@link StreamCoder} object
     *
     * @param streamCoder the new {@link StreamCoder} object
     */
    public final void setVideoStreamCoder(final StreamCoder streamCoder) {
        // Null is replaced by INVALID, the same as for audio.
        _videoStreamCoder = streamCoder == null ? StreamCoder.Option.INVALID : streamCoder;
    }

    /**
     * @return the index of the audio stream of the media file held by current {@link StreamCoderConfig}
     */
    public final int getAudioStreamIndex() {
        // The result is -1 when no audio stream is set.
        return _audioStreamCoder.getStreamIndex();
    }

    /**
     * @return the index of the video stream of the media file held by current {@link StreamCoderConfig}
     */
    public final int getVideoStreamIndex() {
        return _videoStreamCoder.getStreamIndex();
    }

    /**
     * @return flag signaling whether the current {@link StreamCoderConfig} has an audio stream
     */
    public final boolean hasAudioStream() {
        return _audioStreamCoder.hasStreamCoder();
    }

    /**
     * @return flag signaling whether the current {@link StreamCoderConfig} has a video stream
     */
    public final boolean hasVideoStream() {
        return _videoStreamCoder.hasStreamCoder();
    }

    /**
     * the {@link IContainer} to be configured
     */
    private IContainer _container;

    /**
     * the audio {@link IStreamCoder} wrapped in a {@link StreamCoder} object if one is available
     */
    private StreamCoder _audioStreamCoder = StreamCoder.Option.INVALID;

    /**
     * the video {@link IStreamCoder} wrapped in a {@link StreamCoder} object if one is available
     */
    private StreamCoder _videoStreamCoder = StreamCoder.Option.INVALID;

}
