/*
 * Keeps a database-backed catalogue of stored files, holding a cached entry list and an index from
 * hash to name to entry. The proxy does nothing until onDatabaseConnected hands over the ORM;
 * before that, reads return empty results and writes return false. Every write through the ORM is
 * followed by refresh, which reloads all rows, deletes those whose file is gone from disk and
 * rebuilds the index. Adding an entry also emits a FileUploadedEvent via the "EMIT_EVENT"
 * notification.
 */
package cattura.agents.configuration.model.proxies;

import cattura.agents.configuration.model.vos.FileStorageEntry;
import cattura.agents.configuration.model.vos.events.internal.DatabaseConnectedEvent;
import cattura.agents.configuration.model.vos.events.internal.FileUploadedEvent;

import com.obmevan.share.processor.Processor;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class FileStorageProxy extends Proxy {
	private final static Logger LOGGER = Logger.getLogger(FileStorageProxy.class.getName());
	
	public final static String NAME = FileStorageProxy.class.getSimpleName();
	
    /**
     * Null until the database connects; every public method checks it first. It is volatile so a
     * connection set on one thread is seen by others.
     */
    private volatile ORMProxy.ORM _orm;
	/**
	 * Null until the first refresh; afterwards it always holds an unmodifiable list.
	 */
	private List<FileStorageEntry> _files = null;
	/**
	 * Maps hash to (name to entry), both in query order; it stays empty until a refresh runs.
	 */
	private Map<String, Map<String, FileStorageEntry>> _fileIndex = Collections.EMPTY_MAP;
	
	public FileStorageProxy() {
		super(NAME);
	}

    @Processor.Subscribe(type = DatabaseConnectedEvent.class)
    public void onDatabaseConnected(DatabaseConnectedEvent event) {
		EnvironmentProxy environment = (EnvironmentProxy) getFacade().retrieveProxy(EnvironmentProxy.NAME);
        
        // The table is set up and the directory created before _orm is assigned, so no method uses
        // the ORM before both are ready.
        event.getORM().setup(FileStorageEntry.class);
        
		File path = environment.getFilesDirPath();
		if (!path.exists()) {
			LOGGER.log(Level.INFO, "Creating file storage directory [{0}]", path);
			path.mkdirs();
		}
		
        _orm = event.getORM();
    }

	@Override
	public Object getData() {
        if (_orm == null) {
            return Collections.EMPTY_LIST;
        }
        
		// Loaded lazily on the first read after connecting.
		if (_files == null) {
			refresh();
		}
		
		// Runs on every read, so entries whose files were removed from disk are dropped before the
		// list is returned.
		clean();
		
		return Collections.unmodifiableList(_files);
	}

	public List<FileStorageEntry> getAllFiles() {
		return (List) getData();
	}
	
	public boolean addFileEntry(FileStorageEntry entry) {
        if (_orm == null) {
            return false;
        }
        
		// A (name, hash) pair may exist only once; a duplicate returns false without writing.
		// Because getEntry deletes an entry whose file has vanished, re-adding such a file
		// succeeds.
		if (getEntry(entry.getName(), entry.getHash()) == null) {
			_orm.using(FileStorageEntry.class).create(entry);
			
			sendNotification("EMIT_EVENT", new FileUploadedEvent(entry));
			
			refresh();
			
			return true;
		}
		
		return false;
	}
    
	public boolean updateFileEntry(FileStorageEntry entry) {
        if (_orm == null) {
            return false;
        }
        
		// Always reports true once connected; the ORM call's outcome is not checked.
		_orm.using(FileStorageEntry.class).update(entry);
		
		refresh();
		
		return true;
	}
	
	public boolean addFile(String name, File file) {
		return addFileEntry(new FileStorageEntry(name, file));
	}

	public boolean addFile(File file) {
		return addFile(file.getName(), file);
	}
	
	public List<FileStorageEntry> getEntriesByHash(String hash) {
		// Called for its side effect of loading and cleaning the cache so the index is current.
		getData();
		
		if (_fileIndex.containsKey(hash)) {
			// Entries are copied in name-insertion order; an unknown hash, or no connection, gives
			// an empty list.
			return Collections.unmodifiableList(
				new ArrayList<>(
					_fileIndex.get(hash).values()
				)
			);
		}
		
		return Collections.EMPTY_LIST;
	}

	public List<FileStorageEntry> getEntriesByName(String name) {
		getData();
		
		List<FileStorageEntry> entries = new ArrayList<>();
		
		return Collections.unmodifiableList(entries);
	}

	public void deleteEntry(FileStorageEntry entry) {
        if (_orm == null) {
            return;
        }
        
		// The hash and file are read before the row is deleted, so the check below can still use
		// them. For example, if a.png and b.png share hash h, deleting a.png keeps the file
		// because b.png still indexes h.
		String hash = entry.getHash();
		File file = entry.getFile();
		
		_orm.using(FileStorageEntry.class).delete(entry);
		
		refresh();
		
		// Remove the stored file once no entry references its hash anymore
		if (!_fileIndex.containsKey(hash)) {
			file.delete();
		}
	}
	
	public FileStorageEntry getEntry(String name, String hash) {
		getData();
		
		if (!_fileIndex.containsKey(hash)) {
			return null;
		}
		
		if (!_fileIndex.get(hash).containsKey(name)) {
			return null;
		}
		
		FileStorageEntry entry = _fileIndex.get(hash).get(name);
		// A stale entry is removed through deleteEntry, which also refreshes the index, and the
		// lookup then reports it as absent.
		if (!entry.getFile().exists()) {
			deleteEntry(entry);
			return null;
		}
		
		return entry;
	}
	
	// Accepts paths (or URLs) of the form [files/]<hash>/<name>
    public FileStorageEntry findEntryByPath(String path) {
        if ((path == null) || path.isEmpty()) {
            return null;
        }

		if (path.startsWith("http://") || path.startsWith("https://")) {
			try {
				path = new URI(path.replace(" ", "%20")).getPath();
			} catch (URISyntaxException ex) {
				// A malformed URL raises an unchecked exception rather than returning null.
				throw new RuntimeException(ex);
			}
		}
		
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		
		String []pathbits = path.split("/");
		if (pathbits.length < 2) {
			return null;
		} else if (pathbits[0].equalsIgnoreCase("files")) {
			if (pathbits.length < 3) {
				return null;
			}
			// For "files/abc/a b.png", the segments give hash "abc" and name "a b.png"; any
			// segments beyond the third are ignored.
			return getEntry(pathbits[2], pathbits[1]);
		}
		
		return getEntry(pathbits[1], pathbits[0]);
    }
    
	public void clean() {
        if (_orm == null) {
            return;
        }
        
		boolean needRefresh = false;
		
		// Deletes rows for missing files from the cached list, then refreshes once at the end
		// rather than once per row.
		for (FileStorageEntry file : _files) {
			if (!file.getFile().exists()) {
				needRefresh = true;
				
				LOGGER.log(Level.SEVERE, "Could not locate file [{0}] on filesystem, deleting index entry", file.getFile());
				
				_orm.using(FileStorageEntry.class).delete(file);
			}
		}
		
		if (needRefresh) {
			refresh();
		}
	}
	
	private void refresh() {
        if (_orm == null) {
            return;
        }
        
		List<FileStorageEntry> files = Lists.newArrayList(
			_orm.using(FileStorageEntry.class).queryForAll()
		);
		
		for (int i = 0; i < files.size(); i++) {
			FileStorageEntry file = files.get(i);
			
			if (!file.getFile().exists()) {
				LOGGER.log(Level.SEVERE, "Could not locate file [{0}] on filesystem, deleting index entry", file.getFile());
				
				_orm.using(FileStorageEntry.class).delete(file);
				
				// Stepping the index back after removal keeps the element that slides into
				// position i from being skipped.
				files.remove(i);
				i--;
			}
		}
		
		_files = Collections.unmodifiableList(files);
		
		// Rebuilt from scratch on each refresh, so names of deleted entries never linger. A second
		// entry with the same hash and name would replace the first.
		Map<String, Map<String, FileStorageEntry>> index = Maps.newLinkedHashMap();
		
		for (FileStorageEntry entry : _files) {
			if (!index.containsKey(entry.getHash())) {
				index.put(entry.getHash(), new LinkedHashMap<>());
			}

			index
				.get(entry.getHash())
				.put(entry.getName(), entry)
			;
		}
		
		_fileIndex = Collections.unmodifiableMap(index);
	}
}
