package cattura.plugins.loader.utilities;

import cattura.plugins.loader.PluginInfo;
import cattura.utils.settings.Settings;

import java.util.Collections;
import java.util.Map;

public final class PluginSettingsUtilities {
  private PluginSettingsUtilities() {}

  /**
   * Picks a plugin's own part out of system-wide settings: the map stored under the plugin's ID, as the user
   * settings are.
   *
   * @return The plugin's settings, empty if the settings hold none for it.
   */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> getPluginSettingsFromSettings(final Settings $settings, final PluginInfo<?> $info) {
    return (Map<String, Object>) $settings.getAs($info.getPluginID(), Map.class).orElse(Collections.emptyMap());
  }
}
