/*
 * Holds the user's settings and hands out per-plugin settings seeded from the entry stored under
 * each plugin's id. A per-plugin object is created on first request and cached. Whenever the user
 * settings update, each cached plugin's entry, where present, is copied into its object.
 */
package cattura.agents.processing.model.proxies;

import cattura.utils.settings.Settings;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class SettingsProxy extends Proxy {
    public static final String NAME = SettingsProxy.class.getName();
    private final Settings _userSettings;
    private final Map<String, Settings> _settingsForPlugins = Maps.newLinkedHashMap();

    public SettingsProxy() {
        super(NAME);
        _userSettings = new Settings.Default(Collections.EMPTY_MAP);
        _userSettings.onUpdate(settings ->
                _settingsForPlugins.forEach((pluginId, pluginSettings) ->
                        settings.getAs(pluginId, Map.class).ifPresent(pluginSettings::set))
        );
    }

    public Settings getUserSettings() {
        return _userSettings;
    }

    public Settings getUserSettingsForPlugin(String pluginId) {
        // A plugin with no entry starts from an empty map; a later update fills it in once an
        // entry under its id appears.
        if (!_settingsForPlugins.containsKey(pluginId)) {
            _settingsForPlugins.put(
                    pluginId,
                    new Settings.Default(
                            _userSettings.getAs(pluginId, Map.class).orElse(Collections.EMPTY_MAP)
                    )
            );
        }
        return _settingsForPlugins.get(pluginId);
    }
}
