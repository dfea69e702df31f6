package cattura.packet.xuggler;

import cattura.packet.Packet;

import com.google.common.collect.ImmutableSet;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IMediaData;
import com.xuggle.xuggler.IVideoPicture;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Set;

/**
 * Represents a packet extending the basic
 * {@link cattura.packet.Packet} type. This class
 * provides different ways of creating a XugglerPacket from the
 * {@link IVideoPicture} and {@link IAudioSamples} types basic types
 *
 */
public class XugglerPacket<T> extends Packet<T> {

  private final IMediaData _mediaData;

  /**
   * Creates a new internal packet with the submitted characteristics
   * @warning This method is <i>not</i> for public use
   * @param content The wrapped content
   * @param timestamp The timestamp associated to the packet
   * @param sourceIds The source IDs assigned to the packet
   */
  protected XugglerPacket(T content, Duration timestamp, Set<String> sourceIds) {
    super(content, findPacketType(content), timestamp, sourceIds);
    // Content must implement IMediaData, or this cast throws after the superclass is built. The
    // public factories pass only IVideoPicture or IAudioSamples.
    _mediaData = (IMediaData) content;
  }

  @Override
  public Packet<T> copy(boolean isDeep) {
    if (!isDeep) {
      // A shallow copy is a plain Packet, not a XugglerPacket, and it shares the same media data.
      return super.copy(isDeep);
    }
    // The copy gets its type again from the new content and keeps this packet's timestamp and
    // source IDs.
    return new XugglerPacket<>((T) makeDeepCopy(), super.getTimestamp(), super.getSourceIds());
  }

  @Override
  public void delete() {
    // Always frees the media data, including data shared with shallow copies.
    _mediaData.delete();
  }

  /**
   * Creates a new video packet with the specified characteristics.<br>
   * <i>Notice that, by default, the packet's timestamp is the same as the
   * {@link IVideoPicture}'s one</i>
   *
   * @param content The video picture to be contained in the newly created packet
   * @return The created video packet wrapping the submitted video picture
   */
  public static Packet<IVideoPicture> of(IVideoPicture content) {
    // The pts is read as microseconds: a pts of 1500000 gives a timestamp of 1.5 seconds.
    return new XugglerPacket<IVideoPicture>(content, Duration.of(content.getPts(), ChronoUnit.MICROS), ImmutableSet.of());
  }

  /**
   * Creates a new video packet with the specified characteristics
   *
   * @param content The video picture to be contained in the newly created packet
   * @param timestamp The timestamp associated to the packet
   * @return The created video packet.
   */
  public static Packet<IVideoPicture> of(IVideoPicture content, Duration timestamp) {
    return new XugglerPacket<IVideoPicture>(content, timestamp, ImmutableSet.of());
  }

  /**
   * Creates a new video packet with the specified characteristics
   *
   * @param content The video picture to be contained in the newly created packet
   * @param timestamp The timestamp associated to the packet
   * @param sourceIds The source IDs assigned to the packet
   * @return The created video packet.
   */
  public static Packet<IVideoPicture> of(IVideoPicture content, Duration timestamp,
      Iterable<String> sourceIds) {
    return new XugglerPacket<IVideoPicture>(content, timestamp, ImmutableSet.copyOf(sourceIds));
  }

  /**
   * Creates a new audio packet with the specified characteristics.<br>
   * <i>Notice that, by default, the packet's timestamp is the same as the
   * {@link IAudioSamples}'s one</i>
   *
   * @param content The audio samples to be contained in the newly created packet
   * @return The created audio packet wrapping the submitted audio frame
   */
  public static Packet<IAudioSamples> of(IAudioSamples content) {
    // The pts is read as microseconds, as for video: a pts of 40000 gives 40 ms.
    return new XugglerPacket<IAudioSamples>(content, Duration.of(content.getPts(), ChronoUnit.MICROS), ImmutableSet.of());
  }

  /**
   * Creates a new audio packet with the specified characteristics.<br>
   *
   * @param content The audio samples to be contained in the newly created packet
   * @param timestamp The timestamp associated to the packet
   * @return The created audio packet wrapping the submitted audio frame
   */
  public static Packet<IAudioSamples> of(IAudioSamples content, Duration timestamp) {
    return new XugglerPacket<IAudioSamples>(content, timestamp, ImmutableSet.of());
  }

  /**
   * Creates a new audio packet with the specified characteristics.<br>
   *
   * @param content The audio samples to be contained in the newly created packet
   * @param timestamp The timestamp associated to the packet
   * @param sourceIds The source IDs assigned to the packet
   * @return The created audio packet wrapping the submitted audio frame
   */
  public static Packet<IAudioSamples> of(IAudioSamples content, Duration timestamp,
      Iterable<String> sourceIds) {
    return new XugglerPacket<IAudioSamples>(content, timestamp, ImmutableSet.copyOf(sourceIds));
  }

  /**
   * Finds the {@link Packet}'s packet type according to the class of the
   * submitted object: {@link IVideoPicture} gives a video packet,
   * {@link IAudioSamples} an audio packet, anything else a generic one.
   *
   * @param data The inner data of the packet
   * @return The packet type associated to the object's class
   */
  protected static Packet.Type findPacketType(Object data) {
    // Only VIDEO, AUDIO or OTHER can come out of this method, never METADATA.
    if (data instanceof IVideoPicture) {
      return Type.VIDEO;
    } else if (data instanceof IAudioSamples) {
      return Type.AUDIO;
    }
    return Type.OTHER;
  }

  /**
   * Makes a deep copy of the media data wrapped by this packet. So, a new
   * reference is created and the data is literally duplicated
   * @return A deep copy of the IMediaData wrapped by this packets
   */
  private IMediaData makeDeepCopy() {
    // Only video and audio content can be deep-copied. Any other content ends at the exception
    // below.
    if (getType() == Type.VIDEO) {
      return IVideoPicture.make((IVideoPicture) _mediaData);
    } else if (getType() == Type.AUDIO) {
      IAudioSamples source = (IAudioSamples) _mediaData;
      // The copy gets its own buffer holding the same bytes, with the source's sample count,
      // sample rate, channel count, sample format, pts and completeness.
      IAudioSamples copy = IAudioSamples.make(source.getNumSamples(), source.getChannels(), source.getFormat());
      byte[] bytes = new byte[source.getSize()];
      source.get(0, bytes, 0, bytes.length);
      copy.put(bytes, 0, 0, bytes.length);
      copy.setComplete(source.isComplete(), source.getNumSamples(), source.getSampleRate(),
          source.getChannels(), source.getFormat(), source.getPts());
      return copy;
    }
    throw new IllegalArgumentException("Unsupported media type, cannot copy");
  }

}
