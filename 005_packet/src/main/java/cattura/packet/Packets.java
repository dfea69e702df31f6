package cattura.packet;

import cattura.utils.data_structures.RefCounted;
import cattura.utils.interfaces.IDeletable;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

/**
 * A set of packets containing different informations (e.g., audio frames, video
 * frames and texts) Usually this type of structures is used to represent a
 * bunch of packets occurring at the same time
 *
 */
public class Packets implements RefCounted<Packets>, IDeletable {

  private final RefCounted<Packets> _refCounter;
  /**
   * There is at most one packet per content class. A later packet with the same class replaces the
   * earlier one, and the entry keeps the first one's insertion position.
   */
  private final Map<Class, Packet> _packets = Maps.newLinkedHashMap();

  private Packets(Iterable<Packet> packets) {
    // Sends the counter's onNoReferences callback to this set's own onNoReferences, which deletes
    // every packet.
    _refCounter = new RefCounted.Atomic<Packets>(this) {

      @Override
      public void onNoReferences(Packets data) {
        Packets.this.onNoReferences(data);
      }

    };
    // Keys are the exact runtime class of the content, so has(Class) and getPacket match only that
    // class, not a superclass or interface. Null content throws here.
    packets.forEach(packet -> _packets.put(packet.getContent().getClass(), packet));
  }

  /**
   * Create a set of packets with the specified packets
   * 
   * @param packets The packets to be contained in the packet set
   * @return The newly created set of packets
   */
  public static Packets of(Iterable<Packet> packets) {
    return new Packets(packets);
  }

  /**
   * Create a set of packets with the specified packets
   * 
   * @param packets The packets to be contained in the packet set
   * @return The newly created set of packets
   */
  public static Packets of(Packet... packets) {
    return new Packets(Arrays.asList(packets));
  }

  /**
   * Gets a packet of the specified class stored in a set of packets
   * 
   * @param type The class of the desired packet
   * @return The required packet if present, {@link Optional#empty()} otherwise
   */
  public <T> Optional<Packet<T>> getPacket(Class<T> type) {
    // The raw stored packet is returned as Packet<T> without a check. The key lookup is what
    // guarantees the content class.
    return Optional.ofNullable(_packets.get(type));
  }

  /**
   * Gets all the contained packets
   * 
   * @return The requested set of packets
   */
  public Map<Class, Packet> getPackets() {
    // This is a read-only view, not a copy, so it shows later changes such as the clear done by
    // delete.
    return Collections.unmodifiableMap(_packets);
  }

  /**
   * Gets all the contained packets of the specified type
   * 
   * @return The requested set of packets
   */
  public Map<Class, Packet> getPackets(Packet.Type type) {
    // This is a snapshot in the same insertion order. It does not change when this set changes.
    Map<Class, Packet> packets = Maps.newLinkedHashMap();
    for (Map.Entry<Class, Packet> entry : _packets.entrySet()) {
      if (entry.getValue().getType() == type) {
        packets.put(entry.getKey(), entry.getValue());
      }
    }
    return Collections.unmodifiableMap(packets);
  }

  /**
   * Returns true if a packet of the specified class is stored in this set,
   * false otherwise
   * 
   * @param type The class of the packet to be checked
   * @return True if the packet is present, false otherwise
   */
  public boolean has(Class type) {
    return _packets.containsKey(type);
  }

  /**
   * Returns true if a packet of the specified type is stored in this set, false
   * otherwise
   * 
   * @param type The type of the packet to be checked
   * @return True if the packet is present, false otherwise
   */
  public boolean has(Packet.Type type) {
    // Linear scan, because the map is keyed by class rather than by Packet.Type.
    for (Packet p : _packets.values()) {
      if (p.getType() == type) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void onNoReferences(Packets data) {
    delete();
  }

  @Override
  public void delete() {
    // Packets are deleted before the clear, otherwise nothing would be left to delete. After the
    // clear, a second delete does nothing.
    _packets.forEach((key, packet) -> packet.delete());
    _packets.clear();
  }

  @Override
  public int decrement() {
    return _refCounter.decrement();
  }

  @Override
  public int increment() {
    return _refCounter.increment();
  }

  @Override
  public Packets get() {
    return _refCounter.get();
  }

  @Override
  public int numbRefs() {
    return _refCounter.numbRefs();
  }

  @Override
  public boolean hasReferences() {
    return _refCounter.hasReferences();
  }

}
