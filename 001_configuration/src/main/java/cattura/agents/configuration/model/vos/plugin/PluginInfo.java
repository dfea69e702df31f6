package cattura.agents.configuration.model.vos.plugin;

import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.proxies.DataStorageProxy;
import cattura.processor.engine.service.ServiceInspector;
import cattura.processor.engine.service.ServiceInspector.Service;
import cattura.utils.settings.Settings;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import lombok.Data;

@Data
public abstract class PluginInfo<TYPE> extends cattura.plugins.loader.PluginInfo<TYPE> {
  private String _type;

  PluginInfo(){}

  PluginInfo(final File $jar) {
    super($jar);
  }

  public abstract List<Service> getServices();

  public abstract List<Service> getServicesByName(String $name);

  public static class Configuration extends PluginInfo<Plugin> {
    private final Supplier<ServiceInspector> _serviceInspector = Suppliers.memoize(() -> ServiceInspector.fromObject(getPlugin()));

    private DataStorageProxy.Store _dataStore;

    public Configuration() {}

    public Configuration(final File $jar) {
      super($jar);
    }

    /**
     * Returns the identifier for this plugin.
     *
     * @return The plugin identifier.
     */
    @Override
    public String getPluginID() {
      if (_pluginID != null) {
        return _pluginID;
      } else {
        final Plugin plugin = getPlugin();
        if (plugin == null) {
          return null;
        }
        final Class<?> impl = plugin.getClass();
        if (impl.isAnnotationPresent(Plugin.Info.class)) {
          Plugin.Info info = impl.getAnnotation(Plugin.Info.class);
          return info.id();
        } else {
          return impl.getName();
        }
      }
    }

    /**
     * Returns the "title" of the plugin.
     *
     * @return The title of the plugin.
     */
    @Override
    public String getTitle() {
      if (_title != null) {
        return _title;
      } else {
        final Class<?> impl = getPlugin().getClass();
        if (impl.isAnnotationPresent(Plugin.Info.class)) {
          Plugin.Info info = impl.getAnnotation(Plugin.Info.class);
          return !info.title().isEmpty() ? info.title() : getPluginID();
        } else {
          return getPluginID();
        }
      }
    }

    /**
     * Returns the description of the plugin.
     *
     * @return The plugin description.
     */
    @Override
    public String getDescription() {
      if (_description != null) {
        return _description;
      } else {
        final Class<?> impl = getPlugin().getClass();
        if (impl.isAnnotationPresent(Plugin.Info.class)) {
          Plugin.Info info = impl.getAnnotation(Plugin.Info.class);
          return !info.description().isEmpty() ? info.description() : "";
        } else {
          return "";
        }
      }
    }

    /**
     * Returns the copyright of the plugin.
     *
     * @return The copyright for the plugin.
     */
    public String getCopyright() {
      if (_copyright != null) {
        return _copyright;
      } else {
        final Class<?> impl = getPlugin().getClass();
        if (impl.isAnnotationPresent(Plugin.Info.class)) {
          Plugin.Info info = impl.getAnnotation(Plugin.Info.class);
          return info.copyright();
        }  else {
          return "";
        }
      }
    }

    /**
     * Returns all of the services associated with the plugin.  Each service can be inspected or invoked through the
     * {@link Service} interface.
     *
     * @return The services.
     */
    @Override
    public List<Service> getServices() {
      return _serviceInspector.get().getServices();
    }

    /**
     * Returns all of the service with the specified name.  Note that the service name is not necessarily unique.
     *
     * @param $name Name of the service to return.
     *
     * @return List of services with the specified name.
     */
    @Override
    public List<Service> getServicesByName(final String $name) {
      return _serviceInspector.get().getServicesByName($name);
    }

    public DataStorageProxy.Store getDataStore() {
      return _dataStore;
    }

    public void setDataStore(final DataStorageProxy.Store _dataStore) {
      this._dataStore = _dataStore;
    }

    public static class Delegate extends PluginInfo.Configuration {
      private PluginInfo.Configuration _delegate;

      public Delegate(final PluginInfo.Configuration $delegate) {
        _delegate = $delegate;
      }

      @Override
      public void setPlugin(final Plugin $plugin) {
        _delegate.setPlugin($plugin);
      }

      /**
       * Returns the "plugin" instance.
       *
       * @return The plugin instance.
       */
      @Override
      public Plugin getPlugin() {
        return _delegate.getPlugin();
      }

      /**
       * Returns the jar file where this plugin is located.
       *
       * @return The jar file.
       */
      @Override
      public Optional<File> getJar() {
        return _delegate.getJar();
      }

      /**
       * Returns the plugin configuration directory.
       *
       * @return Location of the plugin configuration directory.
       */
      @Override
      public Optional<File> getConfDirectory() {
        return _delegate.getConfDirectory();
      }

      /**
       * Returns the plugin root directory.
       *
       * @return Location of the plugin root directory.
       */
      @Override
      public Optional<File> getRoot() {
        return _delegate.getRoot();
      }

      /**
       * Returns the lib area of the plugin.
       *
       * @return Location of lib directory.
       */
      @Override
      public Optional<File> getLib() {
        return _delegate.getLib();
      }

      /**
       * Retrieves a resource of the plugin.
       *
       * @param $path Resource path components.
       *
       * @return The resource.
       */
      @Override
      public Resource getResource(final String... $path) {
        return _delegate.getResource($path);
      }

      /**
       * Check if the plugin has a lib area.
       *
       * @return true if there is a lib area.
       */
      @Override
      public boolean hasLib() {
        return _delegate.hasLib();
      }

      /**
       * Returns if the data for this plugin is valid.
       *
       * @return true if the plugin is valid, false otherwise.
       */
      @Override
      public boolean isValid() {
        return _delegate.isValid();
      }

      /**
       * Sets the plugin ID.
       *
       * @param $id New plugin ID.
       */
      @Override
      public void setPluginID(final String $id) {
        _delegate.setPluginID($id);
      }

      /**
       * Returns the identifier for this plugin.
       *
       * @return The plugin identifier.
       */
      @Override
      public String getPluginID() {
        return _delegate.getPluginID();
      }

      /**
       * Sets the plugin "title" (name).
       *
       * @param $title New plugin title.
       */
      @Override
      public void setTitle(final String $title) {
        _delegate.setTitle($title);
      }

      /**
       * Returns the "title" of the plugin.
       *
       * @return The title of the plugin.
       */
      @Override
      public String getTitle() {
        return _delegate.getTitle();
      }

      /**
       * Sets the description of the plugin.
       *
       * @param $description New plugin description.
       */
      @Override
      public void setDescription(final String $description) {
        _delegate.setDescription($description);
      }

      /**
       * Returns the description of the plugin.
       *
       * @return The plugin description.
       */
      @Override
      public String getDescription() {
        return _delegate.getDescription();
      }

      /**
       * Sets the copyright of the plugin.
       *
       * @param $copyright Copyright of the plugin.
       */
      @Override
      public void setCopyright(final String $copyright) {
        _delegate.setCopyright($copyright);
      }

      /**
       * Returns the copyright of the plugin.
       *
       * @return The copyright for the plugin.
       */
      @Override
      public String getCopyright() {
        return _delegate.getCopyright();
      }

      /**
       * Sets the plugin version.
       *
       * @param $version Version of the plugin.
       */
      @Override
      public void setVersion(final String $version) {
        _delegate.setVersion($version);
      }

      /**
       * Returns the version of the plugin.
       *
       * @return Version of the plugin.
       */
      @Override
      public String getVersion() {
        return _delegate.getVersion();
      }

      /**
       * Returns the logger used by the plugin.
       *
       * @return The plugin logger.
       */
      @Override
      public Logger getLogger() {
        return _delegate.getLogger();
      }

      /**
       * Returns the plugin data store.
       *
       * @return The data storage.
       */
      @Override
      public DataStorageProxy.Store getDataStore() {
        return _delegate.getDataStore();
      }

      @Override
      public void setDataStore(final DataStorageProxy.Store $dataStore) {
        _delegate.setDataStore($dataStore);
      }

      /**
       * Returns all of the services associated with the plugin.  Each service can be inspected or invoked through the
       * {@link Service} interface.
       *
       * @return The services.
       */
      @Override
      public List<Service> getServices() {
        return _delegate.getServices();
      }

      /**
       * Returns all of the service with the specified name.  Note that the service name is not necessarily unique.
       *
       * @param $name Name of the service to return.
       *
       * @return List of services with the specified name.
       */
      @Override
      public List<Service> getServicesByName(final String $name) {
        return _delegate.getServicesByName($name);
      }

      @Override
      public void setType(final String $type) {
        _delegate.setType($type);
      }

      @Override
      public String getType() {
        return _delegate.getType();
      }

      @Override
      public Settings getSettings() {
        return _delegate.getSettings();
      }
      /**
       * Set the configuration overides for the plugin.
       *
       * @param $config Configuration overides for this plugin
       */
      @Override
      public void setConfigurationOverrides(final Map<String, Object> $config) {
        _delegate.setConfigurationOverrides($config);
      }

      @Override
      public List<String> getDepends() {
        return _delegate.getDepends();
      }

      /**
       * Returns the metadata of this plugin.
       *
       * @return The metadata.
       */
      @Override
      public Map<String, Object> getMetadata() {
        return _delegate.getMetadata();
      }
    }
  }

  public static class MediaProcessing extends PluginInfo<MediaProcessingModule.Plugin> {
    public MediaProcessing(final MediaProcessingModule.Plugin $plugin) {
      setPlugin($plugin);
      setType($plugin.getType().name().toLowerCase());
    }

    @Override
    public String getPluginID() {
      return getPlugin().getID();
    }

    @Override
    public String getTitle() {
      return getPlugin().getTitle();
    }

    @Override
    public String getDescription() {
      return getPlugin().getDescription();
    }

    public String getCopyright() {
      return "";
    }

    /**
     * Returns the metadata of this plugin.
     *
     * @return The metadata.
     */
    @Override
    public Map<String, Object> getMetadata() {
      return getPlugin().getMetadata();
    }

    /**
     * Returns the plugin root directory.
     *
     * @return Location of the plugin root directory.
     */
    @Override
    public Optional<File> getRoot() {
      return Optional.ofNullable(getPlugin().getRoot());
    }

    @Override
    public List<Service> getServices() {
      final List<Service> services = Lists.newArrayList();
      for (Service service : getPlugin().getServices()) {
        services.add(service);
      }
      return Collections.unmodifiableList(services);
    }

    @Override
    public List<Service> getServicesByName(final String $name) {
      final List<Service> services = Lists.newArrayList();
      for (Service service : getServices()) {
        if (service.getName().equals($name)) {
          services.add(service);
        }
      }
      return Collections.unmodifiableList(services);
    }
  }
}
