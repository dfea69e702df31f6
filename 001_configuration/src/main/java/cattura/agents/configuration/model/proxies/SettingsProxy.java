package cattura.agents.configuration.model.proxies;

import cattura.agents.configuration.model.vos.events.internal.SettingsUpdatedEvent;
import cattura.utils.settings.Settings;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Holds the system settings (settings files and command-line arguments) and the user settings
 * (the writable user settings files and bound settings). Within each, whatever was added last
 * owns a key, so arguments parsed after the files win over them.
 */
public class SettingsProxy extends Proxy {
    private static final Logger LOGGER = Logger.getLogger(SettingsProxy.class.getName());
    public static final String NAME = SettingsProxy.class.getSimpleName();

    private final Settings.Aggregate _systemSettings = new Settings.Aggregate();
    private final Settings.Aggregate _userSettings = new Settings.Aggregate();

    public SettingsProxy() {
        super(NAME);
    }

    public Settings getSystemSettings() {
        return _systemSettings;
    }

    public Settings getUserSettings() {
        return _userSettings;
    }

    /**
     * @param $args <code>--key value</code> or <code>--key=value</code> pairs
     */
    public void parseSettingsFromArguments(String[] $args) {
        _systemSettings.add(new Settings.Arguments($args));
    }

    /**
     * Loads a JSON settings file, or every JSON file of a folder in name order. A missing one is
     * skipped.
     */
    public void loadSystemSettingsFile(File $file) {
        if (!$file.exists()) {
            LOGGER.log(Level.FINE, "No system settings at {0}", $file);
        } else if ($file.isDirectory()) {
            File[] files = $file.listFiles((dir, name) -> name.endsWith(".json"));
            Arrays.sort(files);
            for (File file : files) {
                loadSystemSettingsFile(file);
            }
        } else {
            LOGGER.log(Level.INFO, "Loading system settings from {0}", $file);
            _systemSettings.add(new Settings.JSONFile($file));
        }
    }

    /**
     * Loads a JSON user settings file, creating it when missing. New keys are written to the file
     * loaded last.
     */
    public void loadUserSettingsFile(File $file) {
        LOGGER.log(Level.INFO, "Loading user settings from {0}", $file);
        _userSettings.add(new Settings.JSONFile($file));
    }

    public void bind(String $key, Settings.Bindings.Binding $binding) {
        Settings.Bindings bindings = new Settings.Bindings();
        bindings.bind($key, $binding);
        _userSettings.add(bindings);
    }

    /**
     * Merges the values into the user settings, keeping the keys that are not given, and emits the
     * ones that changed.
     */
    public void set(Map<String, String> $settings) {
        Map<String, Object> changed = Maps.newLinkedHashMap();
        $settings.forEach(($key, $value) -> {
            Object previous = _userSettings.get($key).orElse(null);
            if (_userSettings.set($key, $value) && !Objects.equal(String.valueOf(previous), $value)) {
                changed.put($key, $value);
            }
        });
        if (!changed.isEmpty()) {
            sendNotification("EMIT_EVENT", new SettingsUpdatedEvent(changed));
        }
    }

    /**
     * Emits all settings, the user settings over the system settings.
     */
    public void triggerUpdateEvent() {
        Map<String, Object> all = Maps.newLinkedHashMap(_systemSettings.toMap());
        all.putAll(_userSettings.toMap());
        sendNotification("EMIT_EVENT", new SettingsUpdatedEvent(all));
    }

    /**
     * The user settings held under a plugin's ID, as their own settings.
     */
    public Optional<Settings> getUserSettingsForPluginId(String $pluginId) {
        return _userSettings.getAs($pluginId, Map.class).map(map -> new Settings.Default(map));
    }
}
