/*
 * Records one stored file by name, MD5 content hash, creation time and tags, and persists it
 * through ORMLite. The file constructors hash the source and copy it into the shared storage
 * directory unless something already sits at the resolved path. getFile maps the hash and name to
 * a path, and the type, image and metadata methods all read that path. Metadata is cached in a
 * static map keyed by hash.
 */
package cattura.agents.configuration.model.vos;

import cattura.agents.configuration.model.proxies.ORMProxy;
import cattura.agents.configuration.model.utilities.FileStorageUtilities;
import cattura.utils.media.vos.image.ImageUtilities;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.simplemagic.ContentInfoUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jodd.io.FileNameUtil;
import jodd.io.FileUtil;
import jodd.net.MimeTypes;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.codec.digest.DigestUtils;

@DatabaseTable(tableName = "FileStorageEntry")
@ToString
@EqualsAndHashCode
public final class FileStorageEntry {
  
  /**
   * Shared magic-byte detector used by getType.
   */
  private static final ContentInfoUtil MAGIC = new ContentInfoUtil();

  @DatabaseField(generatedId = true, columnName = "id") private int _id;
  @DatabaseField(columnName = "hash") private String _hash;
  @DatabaseField(columnName = "name") private String _name;
  @DatabaseField(columnName = "dateCreated") private long _dateCreated;
  /**
   * Stored as JSON through ORMProxy's persister, defaulting to an empty array.
   */
  @DatabaseField(columnName = "tags", persisterClass = ORMProxy.JSONPersister.class, defaultValue = "[]")
  private List<String> _tags = new ArrayList<>();
  
  // Cache of computed metadata, keyed by file hash
  private static Map<String, Map<String, Object>> _fileMetadata = new LinkedHashMap<>();
  
  public FileStorageEntry() { }
  
  /**
   * Reads and copies nothing, so getFile only finds content already stored under this hash.
   */
  public FileStorageEntry(String name, String hash) {
    _hash = hash;
    _name = name;
    _dateCreated = System.currentTimeMillis();
  }
  
  public FileStorageEntry(File file) {
    this(file.getName(), file);
  }
  
  /**
   * Reads the whole file into memory to hash it; read or copy failures become
   * IllegalStateException.
   */
  public FileStorageEntry(String name, File file) {
    _name = name;
    try {
      _hash = DigestUtils.md5Hex(FileUtil.readBytes(file));
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
    _dateCreated = System.currentTimeMillis();
    File parent = FileStorageUtilities.getFileStorageDirectory();
    
    if (!parent.exists())
      parent.mkdirs();
    
    if (!getFile().exists()) {
      try {
        FileUtil.copy(file, getFile());
      } catch (IOException ex) {
        throw new IllegalStateException(ex);
      }
    }
  }
  
  /**
   * Prefers "<dir>/<hash>/<name>", then a plain file "<dir>/<hash>", else "<dir>/<hash>.<ext>".
   * For example, "talk.mp4" with hash h gives "h.mp4", while a name with no extension gives just
   * "h". The last path is returned even if no file is there.
   */
  public File getFile() {
    File parent = FileStorageUtilities.getFileStorageDirectory();
    String extension = FileNameUtil.getExtension(_name);
    File hashWithExtensionStorageMethod = new File(parent.getAbsolutePath() + File.separator + _hash + (!extension.isEmpty() ? "." + FileNameUtil.getExtension(_name) : ""));
    File subdirectoryStorageMethod = new File(parent.getAbsolutePath() + File.separator + _hash + File.separator + _name);
    File oldStorageMethod = new File(parent.getAbsolutePath() + File.separator + _hash);
    
    if (subdirectoryStorageMethod.exists())
      return subdirectoryStorageMethod;
    // A directory named by the hash is skipped here.
    if (oldStorageMethod.exists() && oldStorageMethod.isFile())
      return oldStorageMethod;
    
    return hashWithExtensionStorageMethod;
  }
  
  public String getName() {
    return _name;
  }
  
  public String getHash() {
    return _hash;
  }

  public String getExtension() {
    return FileNameUtil.getExtension(_name);
  }
  
  public Date getDateCreated() {
    return new Date(_dateCreated);
  }
  
  public void setTags(List<String> tags) {
    _tags = ImmutableList.copyOf(tags);
  }
  
  public List<String> getTags() {
    return Collections.unmodifiableList(_tags);
  }
  
  /**
   * When no signature matches, the lookup yields null, and the caught NullPointerException turns
   * that into a null type.
   */
  public String getType() {
    try {
      return MAGIC.findMatch(getFile()).getMessage();
    } catch (NullPointerException e) {
      return null;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
  
  public String getMimeType() {
    return MimeTypes.lookupMimeType(getExtension());
  }
  
  /**
   * Matches the description text, so a null type counts as not an image.
   */
  public boolean isImage() {
    return Strings.nullToEmpty(getType()).contains("image");
  }
  
  public void setDateCreated(Date date) {
    _dateCreated = date.getTime();
  }
  
  public int getId() {
    return _id;
  }
  
  /**
   * Computed once per hash and shared with every entry that has that hash. Images get an "image"
   * map, whose width and height appear only when a size is found.
   */
  public Map<String, Object> getMetadata() {
    if (!_fileMetadata.containsKey(getHash())) {
      Map<String, Object> metadata = new LinkedHashMap<>();
      
      if (isImage()) {
        Map<String, Object> imageMetadata = new LinkedHashMap<>();
        ImageUtilities.getImageSize(getFile()).ifPresent(imageSize -> {
          imageMetadata.put("width", imageSize.getWidth());
          imageMetadata.put("height", imageSize.getHeight());
        });
        metadata.put("image", imageMetadata);
      }
      
      _fileMetadata.put(getHash(), metadata);
    }
    
    return Collections.unmodifiableMap(_fileMetadata.get(getHash()));
  }
  
}
