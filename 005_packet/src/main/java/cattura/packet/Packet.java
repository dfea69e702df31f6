package cattura.packet;

import cattura.utils.interfaces.IDeletable;

import com.google.common.collect.ImmutableSet;

import lombok.Data;

import java.time.Duration;
import java.util.Set;

/**
 * Represents a (media) packet of generic informations: audio, video, metadata
 * etc.
 *
 * @param <T> The type (class) of the wrapped content
 * @see cattura.packet.xuggler.XugglerPacket
 */
@Data
public class Packet<T> implements IDeletable {

  private final T _content;
  private final Type _type;
  private final Duration _timestamp;
  private final Set<String> _sourceIds;

  /**
   * Types of packet:
   * 
   * <ul>
   * <li><b>AUDIO</b>, audio packet</li>
   * <li><b>VIDEO</b>, video packet</li>
   * <li><b>METADATA</b>, generic metadata packet</li>
   * <li><b>OTHER</b>, generic packet, which do not enter in any of the above
   * categories</li>
   * </ul>
   */
  public enum Type {
    AUDIO, VIDEO, METADATA, OTHER
  }

  /**
   * Makes a copy of this packet. This implementation always makes a shallow
   * copy: the content is simply referenced by the new packet and
   * <u><i><b>not</b></i></u> duplicated, regardless of {@code deepCopy}.
   * Subclasses may override it to duplicate the content when {@code deepCopy}
   * is set to true.
   * 
   * @param deepCopy If {@code true}, a deep copy of the content is requested.
   * @return The newly copied packet
   */
  public Packet<T> copy(boolean deepCopy) {
    // The copy shares the content, so deleting either packet deletes the content of both.
    return new Packet<T>(_content, _type, _timestamp, _sourceIds);
  }

  /**
   * Creates a new packet from the submitted parameters
   * 
   * @param type The type of the packet to be created
   * @param content The wrapped content
   * @return The newly created packet
   */
  public static <T> Packet<T> of(Type type, T content) {
    // Timestamp is zero and the set of source IDs is empty.
    return new Packet<T>(content, type, Duration.ZERO, ImmutableSet.of());
  }

  /**
   * Creates a new packet from the submitted parameters
   * 
   * @param type The type of the packet to be created
   * @param content The wrapped content
   * @param timestamp The timestamp associated to the packet
   * @param sourceIds The packet source IDs
   * @return The newly created packet
   */
  public static <T> Packet<T> of(Type type, T content, Duration timestamp,
      Iterable<String> sourceIds) {
    // Duplicate IDs collapse into one entry. Guava rejects a null iterable or a null ID.
    return new Packet<T>(content, type, timestamp, ImmutableSet.copyOf(sourceIds));
  }

  @Override
  public void delete() {
    // Content that is not IDeletable is left alone, so delete is then a no-op.
    if (_content instanceof IDeletable) {
      ((IDeletable) _content).delete();
    }
  }

}
