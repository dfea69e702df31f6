package cattura.plugins.loader;

import cattura.plugins.loader.exceptions.PluginRequiresClassException;
import cattura.plugins.loader.exceptions.PluginRequiresPluginException;
import cattura.plugins.loader.scripting.Modules;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Loads the plugin of one plugin directory.
 */
public interface PluginLoader {
  /**
   * @param $interface The type the plugin must have.
   * @param $directory The plugin directory.
   * @param $libraryDirs Further directories whose jars the plugin may use.
   * @param $info The info of the plugin directory, to be filled with the plugin.
   *
   * @return The loaded plugins, empty if the directory holds nothing this loader loads.
   */
  <I> Optional<Collection<PluginInfo<I>>> loadPlugins(Class<I> $interface, File $directory, List<File> $libraryDirs, PluginInfo<I> $info)
      throws PluginRequiresClassException, PluginRequiresPluginException;

  /**
   * Java plugins (JSPF style, marked by net.xeoh.plugins.base.Plugin): instantiates the first public concrete
   * class of the directory's jars that implements the requested interface, through its public no-argument
   * constructor, in a class loader of its own over those jars, the jars in lib/ and those in the library
   * directories.
   */
  class JSPF implements PluginLoader {
    @Override
    public <I> Optional<Collection<PluginInfo<I>>> loadPlugins(final Class<I> $interface, final File $directory, final List<File> $libraryDirs, final PluginInfo<I> $info)
        throws PluginRequiresClassException {
      final List<File> jars = PluginInfo.listFiles($directory, ".jar");
      if (jars.isEmpty()) return Optional.empty();

      final List<File> classPath = Lists.newArrayList(jars);
      $info.getLib().ifPresent($lib -> classPath.addAll(PluginInfo.listFiles($lib, ".jar")));
      $libraryDirs.forEach($dir -> classPath.addAll(PluginInfo.listFiles($dir, ".jar")));
      final URLClassLoader loader = new URLClassLoader(toURLs(classPath), $interface.getClassLoader());
      boolean loaded = false;
      try {
        for (File jar : jars) {
          try (JarFile jarFile = new JarFile(jar)) {
            for (JarEntry entry : Collections.list(jarFile.entries())) {
              final String name = entry.getName();
              // module-info and package-info are no classes to load
              if (!name.endsWith(".class") || name.contains("-")) continue;
              final Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()).replace('/', '.'), false, loader);
              final int modifiers = type.getModifiers();
              if (type.getClassLoader() != loader || !$interface.isAssignableFrom(type) || type.isInterface()
                  || !Modifier.isPublic(modifiers) || Modifier.isAbstract(modifiers)) continue;
              final Constructor<?> constructor;
              try {
                constructor = type.getConstructor();
              } catch (NoSuchMethodException $notAPlugin) {
                continue;
              }
              $info.setPlugin($interface.cast(constructor.newInstance()));
              loaded = true;
              return Optional.of(ImmutableList.of($info));
            }
          }
        }
        return Optional.empty();
      } catch (NoClassDefFoundError | ClassNotFoundException $e) {
        throw new PluginRequiresClassException($e.getMessage().replace('/', '.'), $e);
      } catch (InvocationTargetException $e) {
        if ($e.getCause() instanceof NoClassDefFoundError)
          throw new PluginRequiresClassException($e.getCause().getMessage().replace('/', '.'), $e.getCause());
        throw new IllegalStateException("Plugin in " + $directory + " failed to start", $e.getCause());
      } catch (IOException | ReflectiveOperationException $e) {
        throw new IllegalStateException("Unable to load plugin from " + $directory, $e);
      } finally {
        if (!loaded) {
          try {
            loader.close();
          } catch (IOException $ignored) {
            // nothing was loaded through it
          }
        }
      }
    }

    private static URL[] toURLs(final List<File> $files) {
      final URL[] urls = new URL[$files.size()];
      for (int i = 0; i < urls.length; i++) {
        try {
          urls[i] = $files.get(i).toURI().toURL();
        } catch (MalformedURLException $e) {
          throw new IllegalArgumentException($e);
        }
      }
      return urls;
    }
  }

  /**
   * Script plugins: the *.js files of the plugin directory, run in name order in an engine of their own. The
   * plugin object is built as new T(Context) and bound as the script global "plugin"; the modules added here
   * are reached through the script global "require".
   */
  class Script<T> implements PluginLoader {
    public static final String PLUGIN_GLOBAL = "plugin";
    public static final String REQUIRE_GLOBAL = "require";

    private final Class<T> _type;
    private final String _engineName;
    private final Map<String, Object> _modules = Maps.newConcurrentMap();

    public Script(final Class<T> $type, final String $engineName) {
      _type = $type;
      _engineName = $engineName;
    }

    public void addModule(final String $name, final Object $module) {
      _modules.put($name, $module);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <I> Optional<Collection<PluginInfo<I>>> loadPlugins(final Class<I> $interface, final File $directory, final List<File> $libraryDirs, final PluginInfo<I> $info) {
      final List<File> scripts = PluginInfo.listFiles($directory, ".js");
      if (scripts.isEmpty() || !$interface.isAssignableFrom(_type)) return Optional.empty();

      final ScriptEngine engine = new ScriptEngineManager().getEngineByName(_engineName);
      if (engine == null) throw new IllegalStateException("No script engine named " + _engineName);
      final Modules modules = Modules.forEngine(engine);
      _modules.forEach(modules::addModule);
      engine.put(REQUIRE_GLOBAL, modules.requirer());

      final Context<T> context = new Context<>(engine, $info);
      context._pluginInfo = createPluginInfo(context);
      try {
        final T plugin = _type.getConstructor(Context.class).newInstance(context);
        ((PluginInfo) context._pluginInfo).setPlugin(plugin);
        beforeLoadingPlugin(context);
        engine.put(PLUGIN_GLOBAL, plugin);
        for (File script : scripts) {
          engine.put(ScriptEngine.FILENAME, script.getPath());
          try (Reader reader = Files.newReader(script, Charsets.UTF_8)) {
            engine.eval(reader);
          }
        }
      } catch (ReflectiveOperationException | ScriptException | IOException $e) {
        throw new IllegalStateException("Unable to load script plugin from " + $directory + ": " + $e.getMessage(), $e);
      }
      return Optional.of(ImmutableList.of((PluginInfo<I>) (PluginInfo) context._pluginInfo));
    }

    /**
     * @return The info to hand out for the plugin; by default the one given to loadPlugins.
     */
    protected PluginInfo<?> createPluginInfo(final Context<T> $context) {
      return $context.getPluginInfo();
    }

    /**
     * Runs once the plugin object is built, before its scripts.
     */
    protected void beforeLoadingPlugin(final Context<T> $context) {}

    /**
     * What a script plugin is built with. Its info is typed by the interface the plugins are loaded as.
     */
    public static class Context<T> {
      private final ScriptEngine _engine;
      private PluginInfo<?> _pluginInfo;

      Context(final ScriptEngine $engine, final PluginInfo<?> $pluginInfo) {
        _engine = $engine;
        _pluginInfo = $pluginInfo;
      }

      public ScriptEngine getEngine() {
        return _engine;
      }

      public PluginInfo<?> getPluginInfo() {
        return _pluginInfo;
      }
    }
  }
}
