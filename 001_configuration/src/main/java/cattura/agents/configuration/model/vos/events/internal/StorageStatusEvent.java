/*
 * The event is an immutable disk space snapshot. Lombok's @Value adds a getter for each of the
 * five fields, @NonFinal leaves the class open to subclasses, and equality compares only these
 * fields, not the Event base.
 */
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Space of the storage volume, in bytes, as last read by the disk space watcher.
 */
@Value
@NonFinal
@Internal(userInterfaceEvent = true)
@EqualsAndHashCode(callSuper = false)
public class StorageStatusEvent extends Event
{
	private final long _freeSpace;
	private final long _totalSpace;
	private final long _usedSpace;
	private final long _usableSpace;
	private final boolean _diskSpaceLow;

	public StorageStatusEvent(long freeSpace, long totalSpace, long usedSpace, long usableSpace, boolean diskSpaceLow)
	{
		// No description text is given; the event's content is the five fields alone.
		super(EventType.OTHER_INTERNAL, null);

		_freeSpace = freeSpace;
		_totalSpace = totalSpace;
		_usedSpace = usedSpace;
		_usableSpace = usableSpace;
		_diskSpaceLow = diskSpaceLow;
	}
}
