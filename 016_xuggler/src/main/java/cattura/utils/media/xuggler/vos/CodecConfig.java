package cattura.utils.media.xuggler.vos;

import cattura.utils.data_structures.ModifyIf;
import cattura.utils.media.vos.audio.BaseAudioFormatVO;
import cattura.utils.media.xuggler.utilities.XugglerFactory;
import cattura.utils.validators.Validate;

import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.xuggler.ICodec;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.awt.Dimension;
import java.util.Objects;
import java.util.Optional;

/**
 * Configuration of codecs to be used in a video format
 *
 */
public class CodecConfig {

    /**
     * This class is only a holder for the nested Audio, Video and Codec types and is never
     * instantiated.
     */
    private CodecConfig() {}

    /**
     * The configuration of an {@link Audio} codec to use in an output video format
     */
    @ToString
    @EqualsAndHashCode
    public static final class Audio {

        /**
         * Default constructor
         */
        public Audio() {
            // With a null codec ID, Codec falls back to guessing from the path, which is null
            // here. If nothing is guessed, no ID is stored and isValid stays false until
            // updateCodecID succeeds. The defaults are 1 channel at 44100 Hz.
            this(null, null, null, 1, 44100);
        }

        /**
         * @param codecID                    The ID of the currently used audio {@link ICodec} to be used
         * @param mediaWriter                The {@link IMediaWriter} where the {@link ICodec.ID} exists
         * @param outputMediaWellFormedPath  The well formed path in which the {@link IMediaWriter} writes,
         *                                   used in case codecID is not supported by the writer
         * @param numberOfChannels           The number of channels of the {@link ICodec} to allocate
         * @param sampleRate                 The sample rate of the {@link ICodec} to allocate
         *
         * @see #updateCodecID(ICodec.ID, IMediaWriter, String)
         */
        public Audio(final ICodec.ID codecID,
                     final IMediaWriter mediaWriter,
                     final String outputMediaWellFormedPath,
                     final int numberOfChannels,
                     final int sampleRate) {
            // Codec stores codecID only when it is non-null and, if a writer is given, the writer
            // knows it. Otherwise it tries to guess an audio ID from the output path.
            _codec = new Codec(ICodec.Type.CODEC_TYPE_AUDIO, codecID, mediaWriter, outputMediaWellFormedPath);
            // BaseAudioFormatVO takes the sample rate first and the channels second, the reverse
            // of this constructor's parameter order. The last two arguments are the same for every
            // Audio.
            _audioDeviceInfoVO = new BaseAudioFormatVO(sampleRate,
                                                       numberOfChannels,
                                                       16,
                                                       true);
        }

        /**
         * @return The ID of the currently used audio {@link ICodec}
         */
        public ICodec.ID getCodecID() {
            return _codec.getID();
        }

        /**
         * Update the currently used audio {@link ICodec} to be used
         *
         * @param codecID                    The ID of the currently used audio {@link ICodec} to be used
         * @param mediaWriter                The {@link IMediaWriter} where the {@link ICodec.ID} exists
         * @param outputMediaWellFormedPath  The well formed path in which the {@link IMediaWriter} writes,
         *                                   used in case codecID is not supported by the writer
         * @return a flag signaling if the input values were valid
         */
        public boolean updateCodecID(final ICodec.ID codecID,
                                     final IMediaWriter mediaWriter,
                                     final String outputMediaWellFormedPath) {
            // False means no ID could be resolved, and the previous ID is kept. Otherwise the
            // result is whatever ModifyIf.set reports under its NOT_NULL and DIFFERENT conditions.
            return _codec.updateID(codecID, mediaWriter, outputMediaWellFormedPath);
        }

        /**
         * @return The number of audio channels
         */
        @EqualsAndHashCode.Include
        public int getNumberOfChannels() {
            return _audioDeviceInfoVO.getChannels();
        }

        /**
         * @return The sample rate
         */
        @EqualsAndHashCode.Include
        public int getSampleRate() {
            return _audioDeviceInfoVO.getSampleRate();
        }

        /**
         * Updates the audio format properties of the input {@link Audio}.
         * Please note that this method will always perform the update and will ALWAYS return true.
         *
         * @param numberOfChannels The number of audio channels
         * @param sampleRate       The sample rate
         * @return always true
         */
        public boolean updateAudioFormatProperties(final int numberOfChannels, final int sampleRate) {
            // Nothing is checked here, so zero or negative values are stored and only rejected
            // later by isValid.
            _audioDeviceInfoVO.setChannels(numberOfChannels);
            _audioDeviceInfoVO.setSampleRate(sampleRate);

            // Always return true
            return true;
        }

        /**
         * Verifies if the current {@link CodecConfig.Audio} has a valid set of properties.
         * Used when adding a stream to a {@link IMediaWriter}.
         * @return true if the codec ID is not null and the channels and sample rate are positive
         * @see IMediaWriter#addAudioStream(int, int, ICodec.ID, int, int)
         */
        public boolean isValid() {
            // A stored codec ID plus positive channels and sample rate are all required. The
            // default constructor's 1 and 44100 pass the numeric part.
            return _codec.getID() != null && (Validate.isPositive(_audioDeviceInfoVO.getChannels(),
                                                                  _audioDeviceInfoVO.getSampleRate()));
        }

        /**
         * Attempts to add an audio stream to {@link IMediaWriter} with the configuration of the
         * current {@link CodecConfig.Audio}
         * @param mediaWriter The {@link IMediaWriter}
         * @param audioStreamID audio stream id of the {@link IMediaWriter}
         * @return a flag representing the result of the operation
         */
        public boolean isStreamAdded(final IMediaWriter mediaWriter,
                                     final int audioStreamID) {
            // This does not call isValid first. A non-negative result from the writer counts as
            // success, and any negative result as failure.
            return mediaWriter.addAudioStream(audioStreamID, 0, getCodecID(), getNumberOfChannels(), getSampleRate()) >= 0;
        }

        /**
         * the {@link Codec} representing the audio codec
         */
        private CodecConfig.Codec _codec;

        /**
         * the {@link BaseAudioFormatVO} to represent the audio format
         */
        @EqualsAndHashCode.Exclude
        private final BaseAudioFormatVO _audioDeviceInfoVO;

    }

    /**
     * The configuration of a {@link Video} codec to use in an output video format
     *
     */
    @ToString
    @EqualsAndHashCode
    public static final class Video {

        /**
         * Default constructor
         */
        public Video() {
            // The -1 width and height keep a default Video invalid until updateDimensions sets
            // positive values.
            this(null, null, null, -1, -1);
        }

        /**
         * @param codecID                    The ID of the currently used video {@link ICodec} to be used
         * @param mediaWriter                The {@link IMediaWriter} to verify if the {@link ICodec.ID} exists
         * @param outputMediaWellFormedPath  The well formed path in which the {@link IMediaWriter} writes,
         *                                   used in case codecID is not supported by the writer
         * @param width                      the video width
         * @param height                     the video height
         *
         * @see #updateCodecID(ICodec.ID, IMediaWriter, String)
         */
        public Video(final ICodec.ID codecID,
                     final IMediaWriter mediaWriter,
                     final String outputMediaWellFormedPath,
                     final int width,
                     final int height) {
            // The fallback is the same as for Audio, but the guess from the path asks for a video
            // codec type.
            _codec = new Codec(ICodec.Type.CODEC_TYPE_VIDEO, codecID, mediaWriter, outputMediaWellFormedPath);
            // Dimension stores ints, so the later casts from double are lossless.
            _dimension = new Dimension(width, height);
        }


        /**
         * @return The ID of the currently used video ICodec
         */
        public ICodec.ID getCodecID() {
            return _codec.getID();
        }

        /**
         * Update the currently used video {@link ICodec} to be used
         *
         * @param codecID                    The ID of the currently used video {@link ICodec} to be used
         * @param mediaWriter                The {@link IMediaWriter} to verify if the {@link ICodec.ID} exists
         * @param outputMediaWellFormedPath  The well formed path in which the {@link IMediaWriter} writes,
         *                                   used in case codecID is not supported by the writer
         * @return a flag signaling if the input values were valid
         */
        public boolean updateCodecID(final ICodec.ID codecID,
                                     final IMediaWriter mediaWriter,
                                     final String outputMediaWellFormedPath) {
            return _codec.updateID(codecID, mediaWriter, outputMediaWellFormedPath);
        }

        /**
         * @return the width of the input {@link Dimension}
         */
        public int getWidth() {
            return (int) _dimension.getWidth();
        }

        /**
         * @return the height of the input {@link Dimension}
         */
        public int getHeight() {
            return (int) _dimension.getHeight();
        }

        /**
         * Updates the dimension properties of the input {@link Video}.
         * Please note that this method will always perform the update and will ALWAYS return true.
         *
         * @param width  the width
         * @param height the height
         * @return always true
         */
        public boolean updateDimensions(final int width, final int height) {
            // No check is made here. Non-positive sizes are accepted and only rejected by isValid.
            _dimension.setSize(width, height);

            // Always return true
            return true;
        }

        /**
         * Verifies if the current {@link CodecConfig.Video} has a valid set of properties.
         * Used when adding a stream to a {@link IMediaWriter}.
         * @return true if the codec ID is not null and the width and height are positive
         * @see IMediaWriter#addVideoStream(int, int, ICodec.ID, int, int)
         */
        public boolean isValid() {
            // For example, 1280x720 passes, while 0x720 or the default -1x-1 fails.
            return _codec.getID() != null && (Validate.isPositive(_dimension.getWidth(),
                                                                  _dimension.getHeight()));
        }

        /**
         * Attempts to add a video stream to {@link IMediaWriter} with the configuration of the
         * current {@link CodecConfig.Video}
         * @param mediaWriter {@link IMediaWriter} to which the stream will be added
         * @param videoStreamID video stream id of the {@link IMediaWriter}
         * @return a flag representing the result of the operation
         */
        public boolean isStreamAdded(final IMediaWriter mediaWriter,
                                     final int videoStreamID) {
            // As with audio, validity is not checked first, and a negative return counts as
            // failure.
            return mediaWriter.addVideoStream(videoStreamID, 0, getCodecID(), getWidth(), getHeight()) >= 0;
        }

        /**
         * the {@link Codec} representing the video codec
         */
        private CodecConfig.Codec _codec;

        /**
         * the {@link Dimension} to represent the video width/height dimension
         */
        private final Dimension _dimension;

    }

    /**
     * The configuration of a {@link ICodec} to use in an output video format
     *
     */
    private static final class Codec {

        /**
         * This delegates with a null writer, and the next constructor then passes a null ID. So
         * the ID is always guessed from the path.
         */
        public Codec(final ICodec.Type codecType, final String outputMediaWellFormedPath) {
            this(codecType, null, outputMediaWellFormedPath);
        }

        public Codec(final ICodec.Type codecType, final IMediaWriter mediaWriter, final String outputMediaWellFormedPath) {
            // The null codec ID forces the guess from outputMediaWellFormedPath whatever the
            // writer supports.
            this(codecType, null, mediaWriter, outputMediaWellFormedPath);
        }

        public Codec(final ICodec.Type codecType,
                     final ICodec.ID codecID,
                     final IMediaWriter mediaWriter,
                     final String outputMediaWellFormedPath) {
            // _codecType must be assigned before updateID, because the guess from the path uses
            // it.
            _codecType = codecType;
            updateID(codecID, mediaWriter, outputMediaWellFormedPath);
        }

        /**
         * @return the ID of the currently used {@link ICodec}
         */
        public ICodec.ID getID() {
            // This returns whatever ModifyIf holds. That is the initial null if no ID has ever
            // been resolved.
            return _codecID.get();
        }

        /**
         * Updates the currently used {@link ICodec.ID} to be used
         *
         * @param codecID                    The ID of the currently used {@link ICodec} to be used
         * @param mediaWriter                The {@link IMediaWriter} to verify if the {@link ICodec.ID} exists
         * @param outputMediaWellFormedPath  The well formed path in which the {@link IMediaWriter} writes,
         *                                   used in case codecID is not supported by the writer
         * @return a flag signaling whether the input values were valid
         */
        public boolean updateID(final ICodec.ID codecID, final IMediaWriter mediaWriter, final String outputMediaWellFormedPath) {
            ICodec.ID decodedCodecID = codecID;

            // Guessing happens when the ID is null, or when a writer is given and its lookup
            // returns -1. Without a writer, a non-null ID is taken as it is.
            if (codecID == null || (mediaWriter != null && XugglerFactory.Decoder.returnIndexOfCodecID(mediaWriter, codecID) == -1)) {
                final Optional<ICodec.ID> codecIDOptional = XugglerFactory.Writer.guessCodecID(outputMediaWellFormedPath, _codecType);

                // On a failed guess, the stored ID is left unchanged.
                if (!codecIDOptional.isPresent()) {
                    return false;
                }

                decodedCodecID = codecIDOptional.get();
            }

            // ModifyIf is built with NOT_NULL and DIFFERENT, so the stored ID is never replaced by
            // null.
            return _codecID.set(decodedCodecID);
        }

        @Override
        public boolean equals(final Object o) {
            if (!(o instanceof Codec)) {
                return false;
            }
            final Codec other = (Codec) o;
            return _codecType == other._codecType && getID() == other.getID();
        }

        @Override
        public int hashCode() {
            return Objects.hash(_codecType, getID());
        }

        /**
         * the type of the codec
         */
        private final ICodec.Type _codecType;

        /**
         * the ID of the codec
         */
        private ModifyIf<ICodec.ID> _codecID = new ModifyIf<>(null, ModifyIf.CONDITION.NOT_NULL,
                ModifyIf.CONDITION.DIFFERENT);

    }

}
