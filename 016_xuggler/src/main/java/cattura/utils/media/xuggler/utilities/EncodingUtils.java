package cattura.utils.media.xuggler.utilities;

import cattura.utils.data_structures.Tuple;
import cattura.utils.media.xuggler.MediaDataUtils;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.xuggle.xuggler.Global;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IStreamCoder;
import com.xuggle.xuggler.IVideoPicture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/*
 * The most commonly used utilities for encoding media with Xuggler.
 */
public class EncodingUtils
{
	public static final String NAME = EncodingUtils.class.getSimpleName();

	public static final Logger LOGGER = Logger.getLogger(EncodingUtils.NAME);

	/**
	 * Assures that the <code>IPacket</code> is complete.
	 *
	 * @param $packet the <code>IPacket</code> to complete.
	 *
	 * @return <code>true</code>, if a complete <code>IPacket</code> was produced succesfully, or <code>false</code> if the
	 *         <code>IPacket</code> could not be completed.
	 */
	public static boolean assurePacketIsComplete(IPacket $packet)
	{
		if (null == $packet)
		{
			return false;
		}

		if ($packet.isComplete())
		{
			return true;
		}

		// Marks the packet complete at its current size. The result is whatever isComplete reports
		// afterwards.
		$packet.setComplete(true, $packet.getSize());

		return $packet.isComplete();
	}

	/**
	 * Audio Encoding Utilities.
	 * <p/>
	 * The most commonly used utilities for encoding audio with Xuggler.
	 *
	 */
	public static final class Audio
	{
		private Audio() { }

		/**
		 * Encodes the given set of <code>samples</code> with the provided <code>coder</code> using the system's nanotime as the
		 * <code>IAudioSamples</code> data instance's timestamp.
		 *
		 * @param $samples the current sampes to encode.
		 * @param $coder   the audio <code>IStreamCoder</code> instance to encode the given samples.
		 *
		 * @return a <code>Maybe&lt;List&lt;IPacket&gt;&gt;</code> that holds the encoded packets; its type tells whether
		 *         the encoding succeeded.
		 */
		public static Tuple.Maybe<List<IPacket>> encode(short[] $samples, IStreamCoder $coder)
		{
			// System.nanoTime has an arbitrary origin, so these timestamps are comparable only to
			// others taken the same way in this JVM.
			return encode($samples, $coder, System.nanoTime(), TimeUnit.NANOSECONDS);
		}

		/**
		 * Encodes the given set of <code>samples</code> with the provided <code>coder</code> using <code>timestamp</code> as
		 * the initial sample's PTS. <b>Keep in mind:</b> that this method will automatically convert the given time unit
		 * to microseconds.
		 *
		 * @param $samples   the current sampes to encode.
		 * @param $coder     the audio <code>IStreamCoder</code> instance to encode the given samples.
		 * @param $timestamp the initial timestamp of the first sample added to the <code>IAudioSamples</code> data instance.
		 * @param $timeUnit  the time unit.
		 *
		 * @return a <code>Maybe&lt;List&lt;IPacket&gt;&gt;</code> that holds the encoded packets; its type tells whether
		 *         the encoding succeeded.
		 */
		public static Tuple.Maybe<List<IPacket>> encode(short[] $samples, IStreamCoder $coder, long $timestamp, TimeUnit $timeUnit)
		{
			// Null or empty input returns FALSE with an empty list and never touches the coder.
			if ((null == $samples) || ($samples.length <= 0))
			{
				Tuple.Maybe<List<IPacket>> retVal = Tuple.Maybe.TYPE.FALSE.asMaybe();

				retVal.setVal(new ArrayList<IPacket>());

				return retVal;
			}

			// Set the # of samples = # of shorts / # of channels
			long sampleCount = ($samples.length / $coder.getChannels());

			// For example, 2048 shorts with 2 channels give 1024 samples. Integer division leaves
			// an odd leftover short out of the count. A coder reporting 0 channels throws
			// ArithmeticException in the division above.
			IAudioSamples audioFrame = IAudioSamples.make(sampleCount, $coder.getChannels());

			audioFrame.put($samples, 0, 0, $samples.length);

			// The timestamp is converted to microseconds; for example, 2,000,000,000 ns becomes
			// 2,000,000 µs. A negative timestamp or a null unit gives Global.NO_PTS instead.
			audioFrame.setComplete(true, sampleCount, $coder.getSampleRate(), $coder.getChannels(), $coder.getSampleFormat(),
								   (($timestamp >= 0) && (null != $timeUnit)) ? TimeUnit.MICROSECONDS.convert($timestamp, $timeUnit) : Global.NO_PTS);

			// Passing true hands the frame built here to the next call. That call deletes it
			// after every sample has been consumed, and also when the encoder reports an error.
			return encode(audioFrame, $coder, true);
		}

		/**
		 * Encodes the given set of <code>samples</code> with the provided <code>coder</code>.
		 *
		 * @param $samples the current sampes to encode.
		 * @param $coder   the audio <code>IStreamCoder</code> instance to encode the given samples.
		 *
		 * @param $deleteAudioSamples flag indicates if the audio samples should be freed.
		 *
		 * @return a <code>Maybe&lt;List&lt;IPacket&gt;&gt;</code> that holds the encoded packets; its type tells whether
		 *         the encoding succeeded.
		 */
		public static Tuple.Maybe<List<IPacket>> encode(IAudioSamples $samples, IStreamCoder $coder, boolean $deleteAudioSamples)
		{
			List<IPacket> encodedPackets = new ArrayList<IPacket>();

			// The result starts as FALSE with the packet list already attached, so every early
			// return still hands back a non-null list.
			Tuple.Maybe<List<IPacket>> retVal = Tuple.Maybe.TYPE.FALSE.asMaybe();

			retVal.setVal(encodedPackets);

			if ((null == $samples) || ($samples.getNumSamples() <= 0))
			{
				return retVal;
			}

			long numberOfSamples = $samples.getNumSamples();

			int consumed = 0;

			// encodeAudio returns how many samples it took, and the next call resumes at that
			// offset. A single call may yield no complete packet while the coder buffers input.
			while (consumed < numberOfSamples)
			{
				// This is a new IPacket that the coder will write the data to.
				IPacket packet = IPacket.make();

				int amountProcessed = $coder.encodeAudio(packet, $samples, consumed);

				if (amountProcessed < 0)
				{
					LOGGER.severe("Failed to encode audio packet. Dropping it...");

					// Packets completed before the error stay in the list and MAYBE marks the
					// partial result. The samples are deleted on this path when the flag is set.
					if ($deleteAudioSamples)
					{
						$samples.delete();
					}

					retVal.setType(Tuple.Maybe.TYPE.MAYBE);

					return retVal;
				}

				consumed += amountProcessed;

				// Incomplete packets are dropped rather than returned.
				if (packet.isComplete())
				{
					encodedPackets.add(packet);
				}
			}

			if ($deleteAudioSamples)
			{
				$samples.delete();
			}

			retVal.setType(Tuple.Maybe.TYPE.TRUE);

			return retVal;
		}

		/**
		 * Returns an empty string for a null coder. Properties come from a lazy Guava view and are
		 * formatted as key=value when the builder appends it.
		 */
		public static String debugCoder(IStreamCoder $coder)
		{
			if (null == $coder)
			{
				return "";
			}

			return new StringBuilder("Audio Coder:\n")
					.append("Audio frame size: ")
					.append($coder.getChannels())
					.append("\n")

					.append("Bitrate: ")
					.append($coder.getBitRate())
					.append("\n")

					.append("Bitrate Tolerance: ")
					.append($coder.getBitRateTolerance())
					.append("\n")

					.append("Channels: ")
					.append($coder.getChannels())
					.append("\n")

					.append("Codec: ")
					.append($coder.getCodec())
					.append("\n")

					.append("Codec ID: ")
					.append($coder.getCodecID())
					.append("\n")

					.append("Codec Tag: ")
					.append($coder.getCodecTag())
					.append("\n")

					.append("Codec Tag[]: ")
					.append($coder.getCodecTagArray())
					.append("\n")

					.append("Codec Type: ")
					.append($coder.getCodecType())
					.append("\n")

					.append("Flags: ")
					.append($coder.getFlags())
					.append("\n")

					.append("Default audio frame size: ")
					.append($coder.getDefaultAudioFrameSize())
					.append("\n")

					.append("Sample format: ")
					.append($coder.getSampleFormat())
					.append("\n")

					.append("Sample rate: ")
					.append($coder.getSampleRate())
					.append("\n")

					.append("Next Predicted PTS: ")
					.append($coder.getNextPredictedPts())
					.append("\n")

					.append("Num Dropped Frames: ")
					.append($coder.getNumDroppedFrames())
					.append("\n")

					.append("Properties: ")
					.append(Collections2.transform(
							$coder.getPropertyNames(),
							new Function<String, String>()
							{
								@Override
								public String apply(String $key)
								{
									return $key + "=" + $coder.getPropertyAsString($key);
								}
							}))
					.toString();
		}
	}

	/**
	 * Video Encoding Utilities.
	 * <p/>
	 * The most commonly used utilities for encoding video with Xuggler.
	 *
	 */
	public static final class Video
	{
		private Video() { }

		/**
		 * Encodes the given picture with the given <code>IStreamCoder</code> instance into a new <code>IPacket</code>.
		 *
		 * @param $picture the <code>IVideoPicture</code> to encode.
		 * @param $coder   the video <code>IStreamCoder</code> instance to encode the given samples.
		 *
		 * @param $deletePicture flag indicates if the picture should be freed.
		 *
		 * @return a <code>Maybe&lt;IPacket&gt;</code> that holds the encoded packet; its type tells whether the encoding
		 *         succeeded.
		 */
		public static Tuple.Maybe<IPacket> encode(IVideoPicture $picture, IStreamCoder $coder, boolean $deletePicture)
		{
			// This return comes before the try block, so an invalid picture is never deleted, even
			// when $deletePicture is true.
			if (MediaDataUtils.VideoPicture.Validate.isValid($picture) == false)
			{
				return Tuple.Maybe.TYPE.FALSE.asMaybe("Picture is null. Cannot encode it. Returning...");
			}

			// Quality is reset to 0 on every picture before encoding, overriding any value set
			// earlier.
			$picture.setQuality(0);

			// This is a new IPacket that the coder will write the data to.
			IPacket packet = IPacket.make();

			Tuple.Maybe<IPacket> retVal = Tuple.Maybe.TYPE.FALSE.asMaybe();

			retVal.setVal(packet);

			try
			{
				int returnCode = $coder.encodeVideo(packet, $picture, 0);

				// A negative code returns FALSE, with the unused packet as the value.
				if (returnCode < 0)
				{
					LOGGER.fine("Failed to encode IVideoPicture into packet. Dropping it...");

					return retVal;
				}

				// A packet the encoder left incomplete is forced complete at its current size.
				// Only if that still fails is the result MAYBE.
				if (packet.isComplete() == false)
				{
					packet.setComplete(true, packet.getSize());
				}

				if (packet.isComplete() == false)
				{
					LOGGER.fine("Video packet was not complete; could not write it.");

					retVal.setType(Tuple.Maybe.TYPE.MAYBE);

					retVal.setMessage("Video packet was not complete; could not write it.");
				}
				else
				{
					retVal.setType(Tuple.Maybe.TYPE.TRUE);
				}

				return retVal;
			}
			finally
			{
				// Runs on every path after validation, including encoder errors and exceptions.
				// The returned packet is a separate object from the picture.
				if ($deletePicture)
				{
					$picture.delete();
				}
			}
		}

		public static String debugCoder(IStreamCoder $coder)
		{
			if (null == $coder)
			{
				return "";
			}

			return new StringBuilder("Video Coder:\n")
					.append("Size: ")
					.append($coder.getWidth())
					.append("x")
					.append($coder.getHeight())
					.append("\n")

					.append("Automatically Stamp Packets For Stream: ")
					.append($coder.getAutomaticallyStampPacketsForStream())
					.append("\n")

					.append("Bitrate: ")
					.append($coder.getBitRate())
					.append("\n")

					.append("Bitrate Tolerance: ")
					.append($coder.getBitRateTolerance())
					.append("\n")

					.append("Codec: ")
					.append($coder.getCodec())
					.append("\n")

					.append("Codec ID: ")
					.append($coder.getCodecID())
					.append("\n")

					.append("Codec Tag: ")
					.append($coder.getCodecTag())
					.append("\n")

					.append("Codec Type: ")
					.append($coder.getCodecType())
					.append("\n")

					.append("Direction: ")
					.append($coder.getDirection())
					.append("\n")

					.append("Flags: ")
					.append($coder.getFlags())
					.append("\n")

					.append("Framerate: ")
					.append($coder.getFrameRate())
					.append("\n")

					.append("Quality: ")
					.append($coder.getGlobalQuality())
					.append("\n")

					.append("Next Predicted PTS: ")
					.append($coder.getNextPredictedPts())
					.append("\n")

					.append("Num Dropped Frames: ")
					.append($coder.getNumDroppedFrames())
					.append("\n")

					.append("Num Pictures In GOP: ")
					.append($coder.getNumPicturesInGroupOfPictures())
					.append("\n")

					.append("Pixel Type: ")
					.append($coder.getPixelType())
					.append("\n")

					.append("Properties: ")
					.append(Collections2.transform(
							$coder.getPropertyNames(),
							new Function<String, String>()
							{
								@Override
								public String apply(String $key)
								{
									return $key + "=" + $coder.getPropertyAsString($key);
								}
							}))
					.toString();
		}

	}
}
