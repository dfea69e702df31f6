/*
 * Settings view that mirrors a plugin's own settings through its services. On construction it
 * loads the main plugin's settings via "settings.get". Each set call pushes the value to the main
 * plugin and the secondary plugins via "settings.set". The local map is then replaced with
 * whatever the main plugin returns.
 */
package cattura.agents.configuration.model.vos.plugin;

import cattura.processor.engine.service.ServiceInspector.Service;
import cattura.utils.settings.Settings;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PluginSettings extends Settings.Default {
  private static class ServiceNames {
    public static final String GET_SETTINGS = "settings.get";
    public static final String SET_SETTINGS = "settings.set";
    public static final String UNSET_SETTINGS = "settings.unset";
  }

  private static class Keys {
    public static final String SETTINGS = "settings";
    public static final String KEYS = "keys";
  }

  /**
   * The main plugin supplies the settings that the local map mirrors.
   */
  private PluginInfo<?> _mainPluginInfo;

  /**
   * Secondary plugins only receive writes; their replies are ignored.
   */
  private List<PluginInfo<?>> _secondaryPluginInfos;

  public PluginSettings(final PluginInfo<?> $mainPluginInfo) {
    this($mainPluginInfo, Collections.EMPTY_LIST);
  }

  public PluginSettings(final PluginInfo<?> $mainPluginInfo, final Collection<PluginInfo<?>> $secondaryPluginInfos) {
    _mainPluginInfo = $mainPluginInfo;
    // Null entries are dropped, so the later forEach never sees a null plugin.
    _secondaryPluginInfos = $secondaryPluginInfos.stream()
        .filter(Predicates.notNull()::apply)
        .collect(Collectors.toList());

    // The initial load needs _mainPluginInfo already assigned, which is why this line comes last.
    update(getSettings());
  }

  /**
   * Pushes the setting to the main plugin and all secondary plugins; the local settings are replaced with the
   * main plugin's result when the main plugin can apply it.
   */
  @Override
  public boolean set(final String $key, final Object $value) {
    // The local value is stored first, so it stays visible even if no plugin service accepts the
    // write.
    super.set($key, $value);

    final Map<String, Object> settingsToSet = new ImmutableMap.Builder<String, Object>()
        .put($key, $value)
        .build();
    final Map<String, Object> mainResult = setSettingsForPlugin(settingsToSet, _mainPluginInfo);
    // Worked example: set("fps", 30) sends {"settings": {"fps": 30}}. If the main plugin returns
    // {"fps": 30, "codec": "h264"}, the local map becomes exactly that map.
    if (mainResult != null) {
      update(mainResult);
    }
    _secondaryPluginInfos.forEach(($pluginInfo) -> setSettingsForPlugin(settingsToSet, $pluginInfo));

    // The result is true whatever any plugin did.
    return true;
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> getSettings() {
    // The first "settings.get" service that accepts an empty argument map is used; any others are
    // not tried.
    for (Service service : _mainPluginInfo.getServicesByName(PluginSettings.ServiceNames.GET_SETTINGS)) {
      if (service.canInvoke(Collections.EMPTY_MAP)) {
        return (Map<String, Object>) service.invoke(Collections.EMPTY_MAP);
      }
    }

    // When no service matches, an empty map is returned, so update leaves the local settings
    // empty.
    return Collections.EMPTY_MAP;
  }

  private void update(final Map<String, Object> $map) {
    final Map<String, Object> backingMap = getBackingMap();
    // Clearing before copying makes the backing map an exact copy, so keys the plugin no longer
    // reports disappear.
    backingMap.clear();
    backingMap.putAll($map);
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> setSettingsForPlugin(final Map<String, Object> $settings, final PluginInfo<?> $pluginInfo) {
    final Map<String, Object> args = new ImmutableMap.Builder<String, Object>()
        .put(Keys.SETTINGS, $settings)
        .build();

    for (Service service : $pluginInfo.getServicesByName(ServiceNames.SET_SETTINGS)) {
      if (service.canInvoke(args)) {
        // The first invocable "settings.set" service wins, and its returned map becomes the
        // caller's result.
        return (Map<String, Object>) service.invoke(args);
      }
    }

    // Null means no service could apply the settings, and set then keeps its local value.
    return null;
  }
}
