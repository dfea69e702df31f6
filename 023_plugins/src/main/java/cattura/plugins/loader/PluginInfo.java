package cattura.plugins.loader;

import cattura.utils.parsing.JSON;
import cattura.utils.settings.Settings;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

/**
 * What is known about one plugin: the plugin instance, its directory (jar, lib/, conf/), the metadata from its
 * plugin.json and its settings from conf/*.json.
 */
public class PluginInfo<TYPE> {
  public static final String METADATA_FILE = "plugin.json";
  public static final String LIB_DIRECTORY = "lib";
  public static final String CONF_DIRECTORY = "conf";

  protected String _pluginID;
  protected String _title;
  protected String _description;
  protected String _copyright;
  protected String _version;

  private final File _file;
  private final Map<String, Object> _metadata;
  private TYPE _plugin;
  private Settings _settings;

  public PluginInfo() {
    this(null);
  }

  /**
   * @param $file The plugin directory, or the plugin jar inside it.
   */
  @SuppressWarnings("unchecked")
  public PluginInfo(final File $file) {
    _file = $file;
    // Reads the root without getRoot(), which subclasses override with state they have not set yet.
    final File metadata = new File(rootOf($file).orElse(new File(".")), METADATA_FILE);
    try {
      _metadata = $file != null && metadata.isFile() ?
          Collections.unmodifiableMap(new LinkedHashMap<>((Map<String, Object>) JSON.JSON.parse(Files.toString(metadata, Charsets.UTF_8), Map.class).getOrRethrow())) :
          ImmutableMap.of();
    } catch (IOException $e) {
      throw new IllegalStateException("Unable to read " + metadata, $e);
    }
    _pluginID = metadataString("id");
    _title = metadataString("title");
    _description = metadataString("description");
    _copyright = metadataString("copyright");
    _version = metadataString("version");
  }

  public TYPE getPlugin() {
    return _plugin;
  }

  public void setPlugin(final TYPE $plugin) {
    _plugin = $plugin;
  }

  /**
   * The ID from plugin.json or set later; else the plugin's class name.
   */
  public String getPluginID() {
    if (_pluginID != null) return _pluginID;
    return getPlugin() != null ? getPlugin().getClass().getName() : null;
  }

  public void setPluginID(final String $id) {
    _pluginID = $id;
  }

  public String getTitle() {
    return _title != null ? _title : Strings.nullToEmpty(getPluginID());
  }

  public void setTitle(final String $title) {
    _title = $title;
  }

  public String getDescription() {
    return Strings.nullToEmpty(_description);
  }

  public void setDescription(final String $description) {
    _description = $description;
  }

  public String getCopyright() {
    return Strings.nullToEmpty(_copyright);
  }

  public void setCopyright(final String $copyright) {
    _copyright = $copyright;
  }

  public String getVersion() {
    return Strings.nullToEmpty(_version);
  }

  public void setVersion(final String $version) {
    _version = $version;
  }

  public String getUrl() {
    return Strings.nullToEmpty(metadataString("url"));
  }

  /**
   * @return The whole content of plugin.json, empty if there is none.
   */
  public Map<String, Object> getMetadata() {
    return _metadata;
  }

  /**
   * @return IDs of the plugins that must be loaded before this one (plugin.json "depends").
   */
  public List<String> getDepends() {
    final Object depends = _metadata.get("depends");
    return depends instanceof List ? ImmutableList.copyOf((List<String>) depends) : ImmutableList.of();
  }

  public Optional<File> getRoot() {
    return rootOf(_file);
  }

  /**
   * @return The given jar, else the first jar (by name) in the plugin directory.
   */
  public Optional<File> getJar() {
    if (_file != null && _file.isFile() && _file.getName().endsWith(".jar")) return Optional.of(_file);
    return getRoot().flatMap($root -> listFiles($root, ".jar").stream().findFirst());
  }

  public Optional<File> getLib() {
    return getRoot().map($root -> new File($root, LIB_DIRECTORY)).filter(File::isDirectory);
  }

  public boolean hasLib() {
    return getLib().isPresent();
  }

  public Optional<File> getConfDirectory() {
    return getRoot().map($root -> new File($root, CONF_DIRECTORY)).filter(File::isDirectory);
  }

  public boolean isValid() {
    return _file != null && _file.exists();
  }

  public Resource getResource(final String... $path) {
    return new Resource(new File(getRoot().orElse(new File(".")), String.join(File.separator, $path)));
  }

  /**
   * The plugin's settings: every conf/*.json merged by file name, then the configuration overrides on top.
   * The same object is returned on every call, so overrides set later show in it.
   */
  @SuppressWarnings("unchecked")
  public synchronized Settings getSettings() {
    if (_settings == null) {
      _settings = new Settings.Default();
      for (File conf : getConfDirectory().map($dir -> listFiles($dir, ".json")).orElse(Collections.emptyList())) {
        try {
          ((Map<String, Object>) JSON.JSON.parse(Files.toString(conf, Charsets.UTF_8), Map.class).getOrRethrow()).forEach(_settings::set);
        } catch (IOException $e) {
          throw new IllegalStateException("Unable to read " + conf, $e);
        }
      }
    }
    return _settings;
  }

  /**
   * Set the configuration overrides for the plugin; they replace the values of the conf files.
   */
  public void setConfigurationOverrides(final Map<String, Object> $config) {
    $config.forEach(getSettings()::set);
  }

  public Logger getLogger() {
    return Logger.getLogger(Strings.nullToEmpty(getPluginID()));
  }

  @Override
  public String toString() {
    return "PluginInfo[" + getPluginID() + " @ " + getRoot().orElse(null) + "]";
  }

  private String metadataString(final String $key) {
    final Object value = _metadata.get($key);
    return value != null ? value.toString() : null;
  }

  private static Optional<File> rootOf(final File $file) {
    if ($file == null) return Optional.empty();
    return Optional.ofNullable($file.isDirectory() ? $file : $file.getAbsoluteFile().getParentFile());
  }

  static List<File> listFiles(final File $directory, final String $extension) {
    final File[] files = $directory.listFiles(($dir, $name) -> $name.endsWith($extension));
    if (files == null) return Collections.emptyList();
    Arrays.sort(files);
    return Arrays.asList(files);
  }

  /**
   * A file of the plugin, named by its path below the plugin directory.
   */
  public static class Resource {
    private final File _file;

    public Resource(final File $file) {
      _file = $file;
    }

    public File getFile() {
      return _file;
    }

    public String read() throws IOException {
      return Files.toString(_file, Charsets.UTF_8);
    }
  }
}
