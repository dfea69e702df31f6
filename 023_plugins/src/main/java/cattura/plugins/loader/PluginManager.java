package cattura.plugins.loader;

import cattura.plugins.loader.exceptions.PluginRequiresClassException;
import cattura.plugins.loader.exceptions.PluginRequiresPluginException;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Loads plugins of one type from plugin directories through its loaders, and keeps them.
 */
public class PluginManager<T> {
  private static final Logger LOGGER = Logger.getLogger(PluginManager.class.getName());

  private final Class<T> _type;
  private final List<PluginLoader> _loaders = new CopyOnWriteArrayList<>();
  private final List<PluginInfo<T>> _plugins = new CopyOnWriteArrayList<>();
  private volatile Set<String> _excludePluginIDs = ImmutableSet.of();
  private volatile Thread.UncaughtExceptionHandler _loadPluginsExceptionHandler =
      ($thread, $throwable) -> LOGGER.log(Level.WARNING, "Failed to load a plugin", $throwable);

  public PluginManager(final Class<T> $type) {
    _type = $type;
  }

  /**
   * Loaders are asked in the order they were added; the first that loads a directory wins.
   */
  public void addLoader(final PluginLoader $loader) {
    _loaders.add($loader);
  }

  /**
   * Called for each new plugin before it is listed.
   */
  protected void onPluginLoaded(final PluginInfo<T> $info) {}

  /**
   * @return The info for a plugin directory, handed to the loaders.
   */
  protected PluginInfo<T> createPluginInfo(final File $directory) {
    return new PluginInfo<>($directory);
  }

  /**
   * Receives each failure to load a plugin; by default they are logged.
   */
  public void setLoadPluginsExceptionHandler(final Thread.UncaughtExceptionHandler $handler) {
    _loadPluginsExceptionHandler = $handler;
  }

  public Set<String> getExcludePluginIDs() {
    return _excludePluginIDs;
  }

  /**
   * Plugins with these IDs are not listed, whether the ID comes from the plugin directory or from onPluginLoaded.
   */
  public void setExcludePluginIDs(final Collection<String> $excludePluginIDs) {
    _excludePluginIDs = ImmutableSet.copyOf($excludePluginIDs);
  }

  /**
   * Loads every plugin directory given, and every sub-directory of a given folder that is no plugin directory
   * itself. A plugin that needs a class or a plugin not yet there is tried again after the others, with their
   * jars and lib/ folders on its class path; what still fails goes to the exception handler. Directories
   * already loaded are skipped.
   */
  public synchronized void loadPlugins(final List<File> $paths) {
    final List<File> pending = Lists.newArrayList();
    final List<File> topLevel = Lists.newArrayList();
    for (File path : $paths) {
      if (path.isDirectory()) {
        pending.add(path.getAbsoluteFile());
        topLevel.add(path.getAbsoluteFile());
      } else {
        LOGGER.log(Level.WARNING, "No plugin directory at {0}", path);
      }
    }

    final Map<File, Exception> deferred = Maps.newLinkedHashMap();
    boolean progress = true;
    while (progress) {
      progress = false;
      for (File directory : ImmutableList.copyOf(pending)) {
        try {
          final boolean isPlugin = load(directory);
          pending.remove(directory);
          deferred.remove(directory);
          progress = true;
          if (!isPlugin && topLevel.contains(directory)) {
            final File[] children = directory.listFiles(File::isDirectory);
            if (children != null) for (File child : children) pending.add(child);
          }
        } catch (PluginRequiresClassException | PluginRequiresPluginException $e) {
          deferred.put(directory, $e);
        } catch (Exception | LinkageError $e) {
          pending.remove(directory);
          report($e);
        }
      }
    }
    deferred.values().forEach(this::report);
  }

  public Collection<T> getPlugins() {
    return _plugins.stream().map(PluginInfo::getPlugin).collect(Collectors.toList());
  }

  /**
   * @return The info of the plugin with this ID, null if there is none.
   */
  public PluginInfo<T> getPluginInfoByID(final String $id) {
    return _plugins.stream().filter($info -> $id != null && $id.equals($info.getPluginID())).findFirst().orElse(null);
  }

  /**
   * @return Whether the directory held a plugin.
   */
  private boolean load(final File $directory) throws PluginRequiresClassException, PluginRequiresPluginException {
    if (_plugins.stream().anyMatch($info -> $info.getRoot().map($directory::equals).orElse(false))) return true;

    final PluginInfo<T> info = createPluginInfo($directory);
    final List<String> missing = info.getDepends().stream().filter($id -> getPluginInfoByID($id) == null).collect(Collectors.toList());
    if (!missing.isEmpty()) throw new PluginRequiresPluginException($directory.getName(), missing);

    final List<File> libraryDirs = Lists.newArrayList();
    for (PluginInfo<T> loaded : _plugins) {
      loaded.getRoot().ifPresent(libraryDirs::add);
      loaded.getLib().ifPresent(libraryDirs::add);
    }
    for (PluginLoader loader : _loaders) {
      final Optional<Collection<PluginInfo<T>>> infos = loader.loadPlugins(_type, $directory, libraryDirs, info);
      if (!infos.isPresent()) continue;
      for (PluginInfo<T> loaded : infos.get()) {
        if (_excludePluginIDs.contains(loaded.getPluginID())) continue;
        onPluginLoaded(loaded);
        if (_excludePluginIDs.contains(loaded.getPluginID())) continue;
        _plugins.add(loaded);
        LOGGER.log(Level.INFO, "Loaded plugin {0} from {1}", new Object[]{loaded.getPluginID(), $directory});
      }
      return true;
    }
    return false;
  }

  protected void report(final Throwable $throwable) {
    _loadPluginsExceptionHandler.uncaughtException(Thread.currentThread(), $throwable);
  }
}
