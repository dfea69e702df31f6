package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.FileStorageEntry;
import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;

/**
 * Represents the {@link FileStorageEntry} of an uploaded
 * file
 *
 *
 */
@Internal
public class FileUploadedEvent extends Event {

  private FileStorageEntry _entry;

  /**
   * Create a default instance
   */
  public FileUploadedEvent() {
    // Leaves the entry null and sets no description.
    super(EventType.FILE_UPLOADED, null);
  }

  /**
   * Default constructor
   *
   * @param entry The {@link FileStorageEntry} of the
   * uploaded file
   */
  public FileUploadedEvent(FileStorageEntry entry) {
    this();
    this._entry = entry;
    // The entry must be non-null, because its name forms the description.
    this.setDescription(entry.getName() + " was uploaded");
  }

  /**
   * @return The uploaded {@link FileStorageEntry}
   */
  public FileStorageEntry getEntry() {
    return _entry;
  }
}
