/*
 * Keeps an index of recorded media packages, keyed by the absolute path of each package's root
 * directory and mirrored in the MediaPackageIndexEntry database table. The index is built only
 * after a DatabaseConnectedEvent supplies the ORM. On first build it loads the stored rows, drops
 * rows whose directory is gone, and rescans the capture session folder for graph.json files if
 * nothing is left. Index entries hand out lightweight AsMediaPackage wrappers that load the full
 * package from its graph only when a caller needs its contents. Loading a package outside a
 * running capture marks its unfinished nodes as terminated and failed in their state.json files.
 */
package cattura.agents.configuration.model.proxies.capture;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.agents.configuration.model.proxies.ORMProxy;
import cattura.agents.configuration.model.proxies.SettingsProxy;
import cattura.agents.configuration.model.vos.IncidentReport;
import cattura.agents.configuration.model.vos.capture.GraphFromFilesystem;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.events.internal.DatabaseConnectedEvent;
import cattura.agents.configuration.model.vos.events.media_package.MediaPackageDeletedEvent;
import cattura.agents.configuration.model.vos.events.publish.PublishCompleteEvent;
import cattura.utils.data_structures.Cached;
import cattura.utils.data_structures.Tuple;
import cattura.utils.exception.ExceptionUtils;
import cattura.utils.io.wrappers.FileWrapper;
import cattura.utils.parsing.JSON;

import com.obmevan.agents.bridge.model.GraphBuilder;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.graph.Graph;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import jodd.io.FileUtil;

public class MediaPackageProxy extends org.puremvc.java.multicore.patterns.proxy.Proxy
{
  /**
   * Shared by the outer proxy and the nested classes, which reach this proxy through the facade
   * when they need to log.
   */
  private static final Logger LOGGER = Logger.getLogger(MediaPackageProxy.class.getName());

  public static final String NAME = MediaPackageProxy.class.getSimpleName();
  /**
   * Static, so every instance of this proxy shares one monitor for building, reading and resetting
   * the index.
   */
  private static final Object LOCK = new Object();

  public static final String MEDIA_PACKAGE_METADATA_MARKER = "MediaPackage metadata";

  /**
   * Written by the database event handler and read inside getIndex; volatile so a write from one
   * thread is seen by the others.
   */
  private volatile ORMProxy.ORM _orm;

  /**
   * Absolute graph paths whose stale node states have already been reconciled, so each package is
   * checked at most once per proxy. Paths of packages still being captured are never added, so
   * they are checked again on a later load.
   */
  private final Set<String> _mediaPackageStatusChecked = Sets.newConcurrentHashSet();
  /**
   * Built lazily by getIndex and reset by refresh(); guarded by LOCK and null until the ORM is
   * known.
   */
  private Index _index = null;

  /**************************************************************************
   *
   * Construction
   *
   **************************************************************************/

  public MediaPackageProxy()
  {
    super(NAME);
  }

  /**************************************************************************
   *
   * Events
   *
   **************************************************************************/
  @Processor.Subscribe(type = DatabaseConnectedEvent.class)
  public void onDatabaseConnected(DatabaseConnectedEvent event)
  {
    // The table must be set up before the ORM is published in _orm, because getIndex builds the
    // index, and queries the table, as soon as _orm is non-null.
    event.getORM().setup(IndexEntry.class);
    _orm = event.getORM();
  }

  @Processor.Subscribe(type = PublishCompleteEvent.class)
  public void onMediaPackagePublishComplete(PublishCompleteEvent event)
  {
    SettingsProxy settingsProxy = (SettingsProxy)getFacade().retrieveProxy("SettingsProxy");
    CaptureStateProxy captureStateProxy = (CaptureStateProxy)getFacade().retrieveProxy(CaptureStateProxy.NAME);

    // Defaults to false when the setting is absent, so packages are kept after publishing unless
    // retention asks for immediate deletion.
    boolean deleteAfterPublish = (boolean)settingsProxy.getUserSettings().getBoolean("retention-delete-immediately").orElse(false);
    if (deleteAfterPublish)
    {
      if (!event.getMediaPackage().getRoot().isPresent()) return;

      // Deletion happens only if a capture session is still tracked for this package's root. If no
      // session is found, this handler does nothing.
      captureStateProxy.getCaptureState().getSessionStateForFile(event.getMediaPackage().getRoot().get()).ifPresent(state ->
      {
        if (state.getSession() != null)
        {
          state.getSession().onSessionStop(nodeState ->
          {
            // Deletes only when the termination reported for node id -1 arrives, which this code
            // treats as the signal that the session has stopped. Other node terminations are
            // ignored. The media on disk is removed as well.
            if (nodeState.getState().getType() == Processor.STATE.TYPE.TERMINATED && nodeState.getNodeID() == -1)
            {
              LOGGER.log(Level.INFO, "Automatically deleting {0} since it has completed publishing", event.getMediaPackage().getTitle());
              deleteMediaPackage(event.getMediaPackage(), true);
            }
          });
        }
      });
    }
  }

  /**************************************************************************
   *
   * Methods
   *
   **************************************************************************/

  @Override
  public Object getData()
  {
    synchronized (LOCK)
    {
      Index index = getIndex();
      // Before the database connects there is no index, so callers get an empty map instead of
      // null.
      if (index == null) return Collections.EMPTY_MAP;

      return index.getMediaPackages();
    }
  }

  public void refresh()
  {
    synchronized (LOCK)
    {
      // Dropping the index makes getData build a new one from the database table. A filesystem
      // rescan happens only if the table then turns out to be empty.
      _index = null;
      getData();
    }
  }

  public void refresh(MediaPackage mediaPackage)
  {
    synchronized (LOCK)
    {
      // Only index wrappers hold a cached package; other MediaPackage implementations are left
      // alone. The wrapper's refresh clears its soft reference and cached title, so the next
      // access reloads from the graph.
      if (mediaPackage instanceof IndexEntry.AsMediaPackage)
      {
        ((IndexEntry.AsMediaPackage)mediaPackage).refresh();
      }
    }
  }

  public List<MediaPackage> getMediaPackages()
  {
    // The map is keyed by media package ID, so packages that share an ID appear once in this list.
    Collection<MediaPackage> vos = ((Map<String, MediaPackage>)getData()).values();
    return ImmutableList.copyOf(vos);
  }

  public MediaPackage getMediaPackage(String id)
  {
    // Precondition for this and getMediaPackageByRoot: the database must already be connected,
    // since getIndex returns null before then.
    if (id == null) return MediaPackage.Option.INVALID;
    return getIndex().getByID(id);
  }

  public MediaPackage getMediaPackageByRoot(File path)
  {
    // Index.get also accepts the path of a file inside the package, such as graph.json, and looks
    // it up by its parent directory.
    return getIndex().get(path.getAbsolutePath());
  }

  public void deleteMediaPackage(MediaPackage mediaPackage)
  {
    deleteMediaPackage(mediaPackage, true);
  }

  public void deleteMediaPackage(MediaPackage mediaPackage, boolean deleteMedia)
  {
    // A null package is mapped to the INVALID sentinel so that both cases return early without
    // error.
    mediaPackage = MoreObjects.firstNonNull(mediaPackage, MediaPackage.Option.INVALID);
    if(mediaPackage == MediaPackage.Option.INVALID) return;

    try
    {
      // Order matters: the directory is deleted first, then the index row, and only then is
      // MediaPackageDeletedEvent emitted, so listeners see the package already gone. An
      // IOException from the directory delete stops the method before the index changes.
      LOGGER.log(Level.INFO, "Deleting media package [{0}]", mediaPackage.getID());

      // Erase from disk (when deleteMedia is set) and DB
      if (deleteMedia) FileUtil.deleteDir(mediaPackage.getRoot().get());
      getIndex().remove(mediaPackage.getRoot().get().getAbsolutePath());

      // send event
      sendNotification("EMIT_EVENT", new MediaPackageDeletedEvent(mediaPackage));
    }
    catch (IOException ex)
    {
      throw new RuntimeException(ex);
    }

    // Also refresh the media package
    refresh(mediaPackage);
  }

  public void archiveMediaPackage(MediaPackage mediaPackage)
  {
    mediaPackage = MoreObjects.firstNonNull(mediaPackage, MediaPackage.Option.INVALID);
    if(mediaPackage == MediaPackage.Option.INVALID) return;

    // the archive root
    EnvironmentProxy environment = (EnvironmentProxy)getFacade().retrieveProxy(EnvironmentProxy.NAME);
    File archivedMediaPackageDir = environment.getArchivedCaptureSessionPath();
    if (!archivedMediaPackageDir.exists()) archivedMediaPackageDir.mkdirs();

    // the old root
    File captureSessionDir = environment.getCaptureSessionPath();
    // The package's path relative to the capture session folder is kept under the archive folder.
    // For example, with capture folder /cap and root /cap/x/pkg, the substring is /x/pkg and the
    // destination becomes <archive>/x/pkg. This relies on the root lying inside the capture
    // folder.
    File archiveDest = new File(archivedMediaPackageDir, mediaPackage.getRoot().get().getAbsolutePath().substring(captureSessionDir.getAbsolutePath().length()));
    File archiveDestParent = archiveDest.getParentFile();
    // Missing parent directories are created first so that renameTo has somewhere to move the
    // package to.
    if (!archiveDestParent.exists()) archiveDestParent.mkdirs();

    // move
    LOGGER.log(Level.INFO, "Archiving media package [{0}]", mediaPackage.getID());
    // If renameTo fails, the package stays where it is and its index entry is kept, so the index
    // still matches the disk.
    if (!mediaPackage.getRoot().get().renameTo(archiveDest))
    {
      LOGGER.log(Level.SEVERE, "Failed to archive media package [{0}] to [{1}]", new Object[]{mediaPackage.getID(), archiveDest});
      return;
    }

    // clean up index
    getIndex().remove(mediaPackage.getRoot().get().getAbsolutePath());
  }

  /**
   * Returns null until onDatabaseConnected has set _orm. The first call after that builds the
   * index, which may scan the disk, while holding LOCK.
   */
  public Index getIndex()
  {
    synchronized (LOCK)
    {
      if (_index == null && _orm != null)
      {
        _index = new Index(_orm);
      }

      return _index;
    }
  }

  private Map<String, MediaPackage> scanForMediaPackages(File storageRoot)
  {
    LOGGER.log(Level.INFO, "Scanning for media packages in [{0}]", storageRoot);

    Map<String, MediaPackage> mediaPackages = Maps.newLinkedHashMap();
    // Visits every file and directory under the root breadth-first and logs each path. Only files
    // named exactly graph.json are turned into packages.
    for (File graph : com.google.common.io.Files.fileTraverser().breadthFirst(storageRoot))
    {
      LOGGER.info(graph.getAbsolutePath());

      // If not a graph, skip
      if (!graph.getName().equals("graph.json"))
      {
        continue;
      }

      try
      {
        // The graph's directory is passed in, and it becomes the package's root.
        MediaPackage mediaPackage = loadMediaPackageFromGraph(graph.getParentFile());
        // The map is keyed by package ID in discovery order. A later graph with the same ID
        // replaces an earlier one.
        mediaPackages.put(mediaPackage.getID(), mediaPackage);
      }
      catch (Exception exception)
      {
        // A package that fails to load is reported as an internal incident and skipped, so one
        // broken folder does not stop the scan.
        IncidentReport incident = new IncidentReport("Error occurred while trying to load media package: path [" + graph.getParent() + "]", exception);
        incident.setInternal(true);

        sendNotification("HANDLE_EXCEPTION", incident);
      }
    }

    LOGGER.info("Finished!");

    return Collections.unmodifiableMap(mediaPackages);
  }

  private MediaPackage loadMediaPackageFromGraph(File graphFile)
  {
    // check if this media package is currently being captured
    // if not, trace through and check the state(s)
    CaptureStateProxy captureStateProxy = (CaptureStateProxy)getFacade().retrieveProxy(CaptureStateProxy.NAME);
    // The graph is built before the status check because the check walks its nodes, and it is
    // needed afterwards to create the package.
    Graph<Graph.Node> graph = getGraph(graphFile);
    if (!_mediaPackageStatusChecked.contains(graphFile.getAbsolutePath()))
    {
      // A package with a live capture session may have nodes still running, so its states are left
      // untouched and the path is not marked as checked.
      boolean isRunning = captureStateProxy.getCaptureState().getSessionStateForFile(graphFile).isPresent();
      if (!isRunning)
      {
        for (Graph.Node node : graph.nodes())
        {
          // The root node is skipped; only the processing nodes get their state.json checked.
          if (node.pluginID().equalsIgnoreCase("root"))
          {
            continue;
          }

          Tuple.TwoTuple<Processor.STATE, Processor.STATUS> state = getState(node);

          // Nodes already at the TERMINATED level keep their recorded outcome. Any node still NEW
          // or otherwise unfinished with no session running is treated as having exited
          // abnormally.
          if (state.first().isAtLevel(Processor.STATE.TYPE.TERMINATED))
          {
            continue;
          }

          try
          {
            setState(node, new Processor.STATE(Processor.STATE.TYPE.TERMINATED), new Processor.STATUS(Processor.STATUS.TYPE.FAILED, new RuntimeException("Media processing module exited unexpectedly while capture was running")));
          }
          catch (Exception exception)
          {
            // A failed write is only logged. The remaining nodes are still processed, and the path
            // is still marked as checked below.
            LOGGER.log(Level.WARNING, "Failed to write out state of node {0}: {1}", new Object[]{node.id(), exception.getLocalizedMessage()});
          }
        }

        _mediaPackageStatusChecked.add(graphFile.getAbsolutePath());
      }
    }

    MediaPackage mediaPackage = MediaPackage.Util.fromGraph(graph);

    return mediaPackage;
  }

  private Tuple.TwoTuple<Processor.STATE, Processor.STATUS> getState(Graph.Node node)
  {
    // Each node keeps its state in state.json inside its own working directory.
    FileWrapper file = new FileWrapper(new File(node.workingDir(), "state.json"));

    // Defaults are NEW and UNDETERMINED. They are kept when the file is missing, a key is absent,
    // or the JSON does not parse, because parsing falls back to an empty map.
    Processor.STATE state = new Processor.STATE(Processor.STATE.TYPE.NEW);
    Processor.STATUS status = new Processor.STATUS(Processor.STATUS.TYPE.UNDETERMINED);

    if (file.exists())
    {
      Map<String, Object> fileContents = JSON.JSON_2.parse(file.read().getVal(), Map.class).or(Collections.EMPTY_MAP);
      if (fileContents.containsKey("state"))
      {
        // Stored names are matched to enum constants after upper-casing: for example "terminated"
        // becomes TERMINATED. A name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        state.setType(Processor.STATE.TYPE.valueOf(fileContents.get("state").toString().toUpperCase()));
      }

      if (fileContents.containsKey("status"))
      {
        status.setType(Processor.STATUS.TYPE.valueOf(fileContents.get("status").toString().toUpperCase()));
      }
    }

    return new Tuple.TwoTuple<>(state, status);
  }

  private void setState(Graph.Node node, Processor.STATE state, Processor.STATUS status)
  {
    FileWrapper file = new FileWrapper(new File(node.workingDir(), "state.json"));

    // The whole file is rewritten, so keys not produced here are dropped. A null state or status
    // simply leaves its key out.
    Map<String, Object> fileContents = Maps.newLinkedHashMap();
    if(state != null)
    {
      fileContents.put("state", state.getType().name());
    }

    if(status != null)
    {
      fileContents.put("status", status.getType().name());

      if(status.hasException())
      {
        // The exception is stored as a map so it can be written as JSON next to the status.
        fileContents.put("exception", ExceptionUtils.convertToMap(status.getException()));
      }
    }

    file.write(JSON.JSON_2.stringify(fileContents).getOrRethrow());
  }

  private Graph getGraph(File graphFile)
  {
    MediaProcessingProxy mediaProxy = (MediaProcessingProxy)getFacade().retrieveProxy(MediaProcessingProxy.NAME);
    GraphBuilder builder = mediaProxy.getGraphBuilderDelegate();
    // A graph builder delegate registered on MediaProcessingProxy takes precedence. Without one,
    // the graph is read directly from the filesystem, and checked exceptions are wrapped as
    // unchecked.
    if (builder != null)
    {
      return builder.get(graphFile);
    }
    else
    {
      try
      {
        return new GraphFromFilesystem(graphFile);
      }
      catch (Exception exception)
      {
        throw new RuntimeException(exception);
      }
    }
  }

  /**************************************************************************
   *
   * Entities
   *
   **************************************************************************/

  @DatabaseTable(tableName = "MediaPackageIndexEntry")
  public static class IndexEntry
  {
    /**
     * Generated by the database on insert; this is the row key, not the media package ID.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private int _id;

    @DatabaseField(columnName = "mediaPackageID")
    private String _mediaPackageID;

    @DatabaseField(columnName = "mediaPackagePath")
    private String _mediaPackagePath;

    @DatabaseField(columnName = "timestamp")
    private long _timestamp;

    @DatabaseField(columnName = "error")
    private String _error;

    /**
     * Make sure to call refresh if you change this!
     */
    private MediaPackage _mediaPackage;

    public int getID()
    {
      return _id;
    }

    public String getMediaPackageID()
    {
      return _mediaPackageID;
    }

    void setMediaPackageID(String mediaPackageID)
    {
      this._mediaPackageID = mediaPackageID;
    }

    public String getMediaPackagePath()
    {
      return _mediaPackagePath;
    }

    void setMediaPackagePath(String mediaPackagePath)
    {
      this._mediaPackagePath = mediaPackagePath;
    }

    public long getTimestamp()
    {
      return _timestamp;
    }

    void setTimestamp(long timestamp)
    {
      this._timestamp = timestamp;
    }

    public String getError()
    {
      return _error;
    }

    public void setError(String error)
    {
      this._error = error;
    }

    public IndexEntry refresh()
    {
      // clear the media package
      _mediaPackage = null;

      // Returns this so a caller can chain a fresh asMediaPackage(), as Index.load does.
      return this;
    }

    public MediaPackage asMediaPackage()
    {
      // An Option sentinel stored here is replaced too, so a placeholder never sticks. Otherwise
      // the same wrapper is returned each time.
      if (_mediaPackage == null || _mediaPackage instanceof MediaPackage.Option)
      {
        _mediaPackage = new AsMediaPackage(this);
      }

      return _mediaPackage;
    }

    /**
     * Holds only the ID, path and creation time from the index row. The full package is loaded
     * from the graph on first use and kept in a soft reference, so the garbage collector may drop
     * it under memory pressure, and it is then reloaded on the next access.
     */
    public static class AsMediaPackage implements MediaPackage
    {
      /**
       * Per-wrapper monitor, separate from the proxy's static LOCK, so loading one package does
       * not block the others.
       */
      private final Object LOCK = new Object();

      private final File _graphFile;
      private Reference<MediaPackage> _mediaPackage;
      private String _id;
      private long _timestamp;
      private long _duration;

      /**
       * Reading the title loads the full package once, and the value is then cached until refresh
       * clears it.
       */
      private final Cached<String> _title = Cached.Default.make(() -> getMediaPackage().getTitle());

      public AsMediaPackage(IndexEntry entry)
      {
        _id = entry.getMediaPackageID();
        _graphFile = new File(entry.getMediaPackagePath());

        _timestamp = entry.getTimestamp();
      }

      @Override
      public String getID()
      {
        return _id;
      }

      @Override
      public Date getCreationDate()
      {
        // Built from the stored millisecond timestamp, so no graph load is needed.
        return new Date(_timestamp);
      }

      @Override
      public Optional<File> getRoot()
      {
        // If this is the graph file, return the parent file
        return Optional.of(_graphFile.isFile() ? _graphFile.getParentFile() : _graphFile);
      }

      @Override
      public String getTitle()
      {
        return _title.get();
      }

      @Override
      public Optional<? extends Graph> getGraph()
      {
        return getMediaPackage().getGraph();
      }

      @Override
      public Map<String, Source> getSources()
      {
        return getMediaPackage().getSources();
      }

      @Override
      public Map<String, Output> getOutputs()
      {
        return getMediaPackage().getOutputs();
      }

      @Override
      public Map<String, Destination> getPublishing()
      {
        return getMediaPackage().getPublishing();
      }

      public List<ParseError> getParseErrors()
      {
        synchronized (LOCK)
        {
          // Returns an empty list rather than loading the package, so asking for parse errors
          // never triggers a load from disk.
          if (!hasLoaded()) return Collections.EMPTY_LIST;
          MediaPackage mediaPackage = getMediaPackage();

          if (mediaPackage instanceof FromGraph)
          {
            return ((FromGraph)mediaPackage).getParseErrors();
          }
        }

        return Collections.EMPTY_LIST;
      }

      @Override
      public void attach(String key, Element element)
      {
        getMediaPackage().attach(key, element);

        // Attaching the "mediapackage" element invalidates the loaded media package
        if (key.equals("mediapackage"))
        {
          // The package is attached to first and then discarded, so the next access reloads it
          // from disk with the new element applied.
          refresh();
        }
      }

      public void refresh()
      {
        synchronized (LOCK)
        {
          if (_mediaPackage != null)
          {
            LOGGER.log(Level.FINER, "Refresh media package: {0}", _id);
            // Clearing the referent, instead of dropping the reference, makes hasLoaded false, so
            // the next getMediaPackage loads again.
            _mediaPackage.clear();
          }

          _title.clear();
        }
      }

      private MediaPackage getMediaPackage()
      {
        synchronized (LOCK)
        {
          if (!hasLoaded())
          {
            LOGGER.log(Level.FINER, "Load media package: {0}", _id);
            // This nested class has no link to the outer proxy, so it finds the registered proxy
            // through the application facade to reuse its loading and notification logic.
            MediaPackageProxy proxy = (MediaPackageProxy)ApplicationFacade.getInstance("ApplicationFacade").retrieveProxy(MediaPackageProxy.NAME);

            try
            {
              // Loading goes through loadMediaPackageFromGraph, so the first load outside a
              // capture also reconciles stale node states.
              _mediaPackage = new SoftReference<>(proxy.loadMediaPackageFromGraph(_graphFile));
            }
            catch (Exception exception)
            {
              IncidentReport incident = new IncidentReport("Error occurred while trying to load media package: path [" + _graphFile.getParent() + "]", exception);
              incident.setInternal(true);

              proxy.sendNotification("HANDLE_EXCEPTION", incident);
              // The INVALID sentinel is returned and not cached, so every later call retries the
              // load.
              return MediaPackage.Option.INVALID;
            }
          }

          return _mediaPackage.get();
        }
      }

      private boolean hasLoaded()
      {
        synchronized (LOCK)
        {
          // True only when a load has happened and the garbage collector has not yet cleared the
          // soft reference.
          return _mediaPackage != null && _mediaPackage.get() != null;
        }
      }
    }
  }

  /**
   * An inner class, so it uses the outer proxy's scanning, loading, facade and notifications. It
   * keeps memory and the table in step: each add or remove updates the map and the database row
   * together under this index's lock.
   */
  public class Index
  {
    private final Object LOCK = new Object();
    /**
     * Keyed by absolute root path in insertion order; the order carries over into
     * getMediaPackages.
     */
    private final Map<String, IndexEntry> _entries = Maps.newLinkedHashMap();
    private final ORMProxy.ORM _orm;

    public Index(ORMProxy.ORM orm)
    {
      _orm = orm;

      // Load the existing media packages
      for (IndexEntry entry : _orm.using(IndexEntry.class).queryForAll())
      {
        // drop entries whose media package no longer exists
        File mediaPackagePath = new File(entry.getMediaPackagePath());
        // Rows whose directory has vanished are deleted from the table as well as skipped, so the
        // table heals itself on each index construction.
        if (!mediaPackagePath.exists())
        {
          LOGGER.log(Level.SEVERE, "Media package (id [{0}]; path [{1}]) not found on filesystem! Removing entry from index.", new Object[]{entry.getMediaPackageID(), entry.getMediaPackagePath()});
          _orm.using(IndexEntry.class).delete(entry);
          continue;
        }

        synchronized (LOCK)
        {
          _entries.put(entry.getMediaPackagePath(), entry);
        }
      }

      synchronized (LOCK)
      {
        // Build from scratch if index is empty
        if (_entries.isEmpty())
        {
          LOGGER.log(Level.INFO, "MediaPackage Index is empty, so rebuilding index");
          // Also runs when every stored row was dropped above, so an index whose folders have all
          // moved is rebuilt from the capture folder.
          build();
        }
      }
    }

    public void build()
    {
      EnvironmentProxy environment = (EnvironmentProxy)getFacade().retrieveProxy(EnvironmentProxy.NAME);

      try
      {
        synchronized (LOCK)
        {
          _entries.clear();
          // The map and the table are both wiped before scanning, so build() replaces the index
          // completely rather than merging with it.
          _orm.using(IndexEntry.class).deleteBuilder().delete();

          Map<String, MediaPackage> mediaPackages = scanForMediaPackages(environment.getCaptureSessionPath());
          for (Map.Entry<String, MediaPackage> mapEntry : mediaPackages.entrySet())
          {
            LOGGER.log(Level.INFO, "Adding {0} to index", mapEntry.getValue().getID());
            // add locks the same monitor again; Java monitors are reentrant, so this does not
            // deadlock.
            add(mapEntry.getValue());
          }
        }
      }
      catch (SQLException ex)
      {
        throw new RuntimeException(ex);
      }
    }

    public void add(MediaPackage mediaPackage)
    {
      if (mediaPackage == null || mediaPackage == MediaPackage.Option.INVALID) return;

      try
      {
        // Create a new index entry
        File graphFile = mediaPackage.getRoot().get();
        // The package's root directory must exist. If not, the package is silently left out of the
        // index.
        if (!graphFile.exists()) return;

        IndexEntry entry = new IndexEntry();
        entry.setMediaPackageID(mediaPackage.getID());
        entry.setMediaPackagePath(graphFile.getAbsolutePath());
        entry.setTimestamp(mediaPackage.getCreationDate().getTime());

        // Insert the entry
        synchronized (LOCK)
        {
          // The map is updated before the row is created. If creating the row throws, the incident
          // below is reported, but the in-memory entry remains.
          _entries.put(entry.getMediaPackagePath(), entry);
          _orm.using(IndexEntry.class).create(entry);
        }
      }
      catch (Exception exception)
      {
        IncidentReport incident = new IncidentReport("Error occurred while trying to index media package: path [" + mediaPackage.getRoot().orElse(null) + "]", exception);
        incident.setInternal(true);

        sendNotification("HANDLE_EXCEPTION", incident);
      }
    }

    public Optional<IndexEntry> getIndexEntryByID(String mediaPackageID)
    {
      try
      {
        synchronized (LOCK)
        {
          // A linear search over all entries that returns the first entry whose ID matches.
          return _entries.values().stream().filter(entry -> entry.getMediaPackageID().equals(mediaPackageID)).findFirst();

        }
      }
      catch (IllegalStateException ex)
      {
        throw ex;
      }
    }

    public MediaPackage getByID(String mediaPackageID)
    {
      try
      {
        synchronized (LOCK)
        {
          Optional<IndexEntry> possibleMediaPackage = getIndexEntryByID(mediaPackageID);
          if (!possibleMediaPackage.isPresent())
          {
            // A missing ID yields the INVALID sentinel rather than an empty Optional, matching the
            // other lookup methods.
            return MediaPackage.Option.INVALID;
          }

          return possibleMediaPackage.get().asMediaPackage();
        }
      }
      catch (IllegalStateException ex)
      {
        throw ex;
      }

    }

    public MediaPackage get(String mediaPackagePath)
    {
      File path = new File(mediaPackagePath);
      // A path to a file inside the package, such as graph.json, is mapped to its directory so it
      // matches the map keys.
      if (path.isFile()) path = path.getParentFile();

      synchronized (LOCK)
      {
        if (_entries.containsKey(path.getAbsolutePath()))
        {
          return _entries.get(path.getAbsolutePath()).asMediaPackage();
        }

        // A miss falls through to load, which reads the package from disk and adds it to the index
        // if the directory exists.
        return load(path.getAbsolutePath());
      }
    }

    public MediaPackage load(String mediaPackagePath)
    {
      File path = new File(mediaPackagePath);
      if (path.isFile()) path = path.getParentFile();

      if (!path.exists())
      {
        // A directory that does not exist is reported as an internal incident and yields INVALID,
        // and nothing is added.
        IncidentReport incident = new IncidentReport("Tried to load an invalid media package: path [" + path + "]]");
        incident.setInternal(true);

        sendNotification("HANDLE_EXCEPTION", incident);
        return MediaPackage.Option.INVALID;
      }

      synchronized (LOCK)
      {
        if (_entries.containsKey(path.getAbsolutePath()))
        {
          // Already indexed: the cached wrapper is dropped and a new one returned, so the package
          // reloads from disk on its next access.
          return _entries.get(path.getAbsolutePath()).refresh().asMediaPackage();
        }

        try
        {
          File graph = new File(path.getAbsolutePath());
          MediaPackage mediaPackage = loadMediaPackageFromGraph(graph);

          // A newly loaded package is indexed and returned directly. This caller gets the fully
          // loaded package, while later lookups get the index wrapper.
          add(mediaPackage);
          return mediaPackage;
        }
        catch (Exception exception)
        {
          IncidentReport incident = new IncidentReport("Error occurred while trying to load media package: path [" + path + "]", exception);
          incident.setInternal(true);

          sendNotification("HANDLE_EXCEPTION", incident);
          return MediaPackage.Option.INVALID;
        }
      }
    }

    public void remove(String mediaPackagePath)
    {
      File path = new File(mediaPackagePath);
      if (path.isFile()) path = path.getParentFile();

      synchronized (LOCK)
      {
        // Unknown paths are ignored, so removing twice is harmless. This is also why archiving can
        // pass a path that no longer exists after the move.
        if (_entries.containsKey(path.getAbsolutePath()))
        {
          IndexEntry entry = _entries.get(path.getAbsolutePath());
          LOGGER.log(Level.INFO, "Removing media package (id [{0}]; path [{1}]) from the index.", new Object[]{entry.getMediaPackageID(), entry.getMediaPackagePath()});

          _entries.remove(path.getAbsolutePath());
          _orm.using(IndexEntry.class).delete(entry);
        }
      }
    }

    public Map<String, MediaPackage> getMediaPackages()
    {
      synchronized (LOCK)
      {
        Map<String, MediaPackage> mediaPackages = Maps.newLinkedHashMap();
        for (IndexEntry entry : _entries.values())
        {
          // The result is keyed by media package ID, so entries with the same ID collapse into
          // one, the later entry in the map winning.
          mediaPackages.put(entry.getMediaPackageID(), entry.asMediaPackage());
        }

        // ImmutableMap.copyOf rejects null keys or values, so an entry without an ID makes this
        // throw.
        return ImmutableMap.copyOf(mediaPackages);
      }
    }

    public void updateEntry(IndexEntry entry)
    {
      // Writes the entry's current fields, such as a changed error, to its row. The in-memory map
      // already holds the same object, so it needs no update.
      _orm.using(IndexEntry.class).update(entry);
    }
  }
}
