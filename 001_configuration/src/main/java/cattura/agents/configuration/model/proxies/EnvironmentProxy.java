/*
 * Resolves the program's filesystem locations: the root, conf, plugins, storage, file,
 * capture-session, template and log paths, plus the lists of settings files and plugin load paths.
 * Each getter fetches the system settings from the proxy registered as "SettingsProxy" and reads
 * its own key, falling back to a template in Defaults. The chosen text is passed through
 * resolveMacros, whose ${...} placeholders call back into the getters. As a result, one path can
 * be built from another at call time, and nothing is cached between calls.
 */
package cattura.agents.configuration.model.proxies;

import cattura.agents.configuration.model.properties.DefaultPaths;
import cattura.agents.configuration.model.vos.watchers.DiskSpaceWatcher;
import cattura.agents.configuration.model.vos.watchers.NetworkStatusWatcher;
import cattura.utils.settings.Settings;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jodd.template.StringTemplateParser;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class EnvironmentProxy extends Proxy {
	/**
	 * Fallback path templates. The placeholders ${root}, ${plugins}, ${conf} and ${storage} stay
	 * unresolved here and are expanded by resolveMacros on each use, so changing conf-path or
	 * storage-path also moves every default beneath it.
	 */
	private static final class Defaults {
		static final String PLUGINS_PATH = "${root}" + File.separator + "plugins";

		/**
		 * Order is kept as listed: the plugins directory itself first, then one subdirectory per
		 * category.
		 */
		static final List<String> PLUGINS_LOAD_PATHS = ImmutableList.of(
			"${plugins}",
			"${plugins}" + File.separator + "configurator",
			"${plugins}" + File.separator + "configuration",
			"${plugins}" + File.separator + "processor",
			"${plugins}" + File.separator + "metadata",
			"${plugins}" + File.separator + "capturing",
			"${plugins}" + File.separator + "processing",
			"${plugins}" + File.separator + "encoding",
			"${plugins}" + File.separator + "publishing",
			"${plugins}" + File.separator + "integration",
			"${plugins}" + File.separator + "scheduling",
			"${plugins}" + File.separator + "authentication",
			"${plugins}" + File.separator + "notification",
			"${plugins}" + File.separator + "analysis",
			"${plugins}" + File.separator + "web"
		);
		
		static final String CONF_PATH = "${root}" + File.separator + "conf";

		static final String PUBLIC_SETTINGS_FILE =
				"${conf}" + File.separator + "public_settings.json";

		static final String PRIVATE_SETTINGS_FILE =
				"${conf}" + File.separator + "private_settings.json";

		static final String PRIVATE_SETTINGS_DIRECTORY =
				"${conf}" + File.separator + "private_settings.d";

		static final String SYSTEM_SETTINGS_FILE =
				"${conf}" + File.separator + "system_settings.json";

		static final String SYSTEM_SETTINGS_DIRECTORY =
				"${conf}" + File.separator + "system_settings.d";

		static final String STORAGE_PATH = "${root}" + File.separator + "storage";
		
		static final String FILES_PATH = "${storage}" + File.separator + "files";

		static final String ARCHIVED_CAPTURE_SESSION_PATH =
				"${storage}" + File.separator + "archived_capture_sessions";
		static final String CAPTURE_SESSION_PATH =
				"${storage}" + File.separator + "capture_sessions";
		static final String TEMP_CAPTURE_SESSION_PATH =
				"${storage}" + File.separator + "temp_capture_sessions";

		static final String TEMPLATE_PATH = "${storage}" + File.separator + "templates";

		static final String LOG_PATH = "${root}" + File.separator + "logs";
	}

	/**
	 * Registration key for this proxy in the facade; other proxies, such as FileStorageProxy, look
	 * it up through this constant.
	 */
	public static final String NAME = EnvironmentProxy.class.getSimpleName();

	public EnvironmentProxy() {
		super(NAME);
	}

	/**
	 * Base of every default path and the only getter that reads no setting; it ends the chain of
	 * macro lookups.
	 */
	public File getRootPath() {
		return new File(DefaultPaths.CATTURA_ROOT);
	}

	public List<File> getSystemSettingsFilePaths() {
		SettingsProxy settingsProxy;
		settingsProxy = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");

		Settings systemSettings;
		systemSettings = settingsProxy.getSystemSettings();

		Collection systemSettingsFilePaths;
		// Reads the "system-settings" value, or the four-entry default list, and converts it to a
		// collection using ";" as the separator.
		systemSettingsFilePaths = Settings.Utils.objectToCollection(
			systemSettings.get("system-settings").orElse(ImmutableList.of(
				Defaults.PRIVATE_SETTINGS_FILE,
				Defaults.SYSTEM_SETTINGS_FILE,
				Defaults.PRIVATE_SETTINGS_DIRECTORY,
				Defaults.SYSTEM_SETTINGS_DIRECTORY
			)),
			";"
		);

		List<File> systemSettingsFiles = Lists.newArrayList();
		for (Object file : systemSettingsFilePaths) {
			// Each entry is macro-resolved separately, so a default such as
			// ${conf}/private_settings.json becomes <conf-dir>/private_settings.json.
			systemSettingsFiles.add(new File(resolveMacros(file.toString())));
		}

		// Callers get a read-only list; a new list is built on every call.
		return Collections.unmodifiableList(systemSettingsFiles);
	}

	public List<File> getUserSettingsFilePaths() {
		SettingsProxy settingsProxy = (SettingsProxy) getFacade().
				retrieveProxy("SettingsProxy");

		Settings systemSettings = settingsProxy.getSystemSettings();

		Collection userSettingsFilePaths;
		// With no "user-settings" key, the fallback is the single public_settings.json path rather
		// than a list.
		userSettingsFilePaths = Settings.Utils.objectToCollection(
			systemSettings.get("user-settings").orElse(Defaults.PUBLIC_SETTINGS_FILE),
			";"
		);

		List<File> userSettingsFiles = Lists.newArrayList();
		for (Object file : userSettingsFilePaths) {
			userSettingsFiles.add(new File(resolveMacros(file.toString())));
		}

		return Collections.unmodifiableList(userSettingsFiles);
	}

	public File getConfDirPath() {
		SettingsProxy settingsProxy;
		settingsProxy = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");

		Settings systemSettings;
		systemSettings = settingsProxy.getSystemSettings();

		// With no "conf-path" setting, "${root}/conf" resolves through getRootPath to <root>/conf.
		return new File(resolveMacros(
			systemSettings.getString("conf-path").orElse(Defaults.CONF_PATH)
		));
	}

	public File getPluginsDirPath() {
		SettingsProxy settingsProxy = (SettingsProxy) getFacade()
				.retrieveProxy("SettingsProxy");

		Settings systemSettings = settingsProxy.getSystemSettings();

		return new File(resolveMacros(
			systemSettings.getString("plugins-path").orElse(Defaults.PLUGINS_PATH)
		));
	}

	public List<String> getPluginsLoadPaths() {
		SettingsProxy settingsProxy;
		settingsProxy = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");

		Settings systemSettings;
		systemSettings = settingsProxy.getSystemSettings();

		List<String> defaultPaths = Defaults.PLUGINS_LOAD_PATHS;
		List<String> rawPaths;
		// Entries from the "plugin-load-paths" setting, or from the default list, are treated as
		// strings and copied into a mutable list before resolution.
		rawPaths = Lists.newArrayList((Collection<String>) Settings.Utils.objectToCollection(
			systemSettings.get("plugin-load-paths").orElse(defaultPaths),
			";"
		));

		List<String> parsedPaths = Lists.newArrayList();
		for (String path : rawPaths) {
			// For example, "${plugins}/web" triggers getPluginsDirPath, which yields
			// <root>/plugins by default, so the entry becomes <root>/plugins/web.
			parsedPaths.add(resolveMacros(path));
		}

		return Collections.unmodifiableList(parsedPaths);
	}
    
    /**
     * Returns the same list as getMediaProcessingModulePluginPaths; both delegate to
     * getPluginsLoadPaths.
     */
    public List<String> getConfigurationModulePluginPaths() {
        return getPluginsLoadPaths();
    }
    
    public List<String> getMediaProcessingModulePluginPaths() {
        return getPluginsLoadPaths();
    }

	public File getStorageDirPath() {
		SettingsProxy settingsProxy;
		settingsProxy = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");

		Settings systemSettings;
		systemSettings = settingsProxy.getSystemSettings();

		return new File(resolveMacros(
			systemSettings.getString("storage-path").orElse(Defaults.STORAGE_PATH)
		));
	}
	
	public File getFilesDirPath() {
		SettingsProxy settingsProxy;
		settingsProxy = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");

		Settings systemSettings;
		systemSettings = settingsProxy.getSystemSettings();

		// Worked default: "${storage}/files" expands ${storage} via getStorageDirPath, whose
		// "${root}/storage" expands via getRootPath, giving <root>/storage/files. Overriding
		// storage-path alone therefore also moves this directory.
		return new File(resolveMacros(
			systemSettings.getString("file-storage-path").orElse(Defaults.FILES_PATH)
		));
	}

	public File getCaptureSessionPath() {
		SettingsProxy settingsProxy;
		settingsProxy = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");

		Settings systemSettings;
		systemSettings = settingsProxy.getSystemSettings();

		// The capture, archived and temporary session paths all default under ${storage} in the
		// same way.
		return new File(resolveMacros(
			systemSettings.getString("capture-session-path")
				.orElse(Defaults.CAPTURE_SESSION_PATH)
		));
	}

	public File getArchivedCaptureSessionPath() {
		SettingsProxy settingsProxy;
		settingsProxy = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");

		Settings systemSettings;
		systemSettings = settingsProxy.getSystemSettings();

		return new File(resolveMacros(
			systemSettings.getString("archived-capture-session-path")
				.orElse(Defaults.ARCHIVED_CAPTURE_SESSION_PATH)
		));
	}

	public File getTempCaptureSessionPath() {
		SettingsProxy settingsProxy;
		settingsProxy = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");

		Settings systemSettings;
		systemSettings = settingsProxy.getSystemSettings();

		return new File(resolveMacros(
			systemSettings.getString("temporary-capture-session-path")
				.orElse(Defaults.TEMP_CAPTURE_SESSION_PATH)
		));
	}

	public File getTemplatesDirPath() {
		SettingsProxy settingsProxy;
		settingsProxy = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");

		Settings systemSettings;
		systemSettings = settingsProxy.getSystemSettings();

		return new File(resolveMacros(
			systemSettings.getString("template-path").orElse(Defaults.TEMPLATE_PATH)
		));
	}

	public File getLogPath() {
		SettingsProxy settingsProxy;
		settingsProxy = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");

		Settings systemSettings;
		systemSettings = settingsProxy.getSystemSettings();

		return new File(resolveMacros(
			systemSettings.getString("log-path").orElse(Defaults.LOG_PATH)
		));
	}

	/**
	 * Delegates to MaintenanceTaskProxy and returns null, not an empty Optional, when no such
	 * watcher is registered.
	 */
	@Deprecated
	public DiskSpaceWatcher getDiskSpaceWatcher() {
		MaintenanceTaskProxy maintenanceTaskProxy;
		maintenanceTaskProxy = (MaintenanceTaskProxy) getFacade().retrieveProxy(
			MaintenanceTaskProxy.NAME
		);

		return maintenanceTaskProxy.get(DiskSpaceWatcher.class)
				.orElse(null);
	}

	@Deprecated
	public NetworkStatusWatcher getNetworkStatusWatcher() {
		MaintenanceTaskProxy maintenanceTaskProxy;
		maintenanceTaskProxy = (MaintenanceTaskProxy) getFacade().retrieveProxy(
			MaintenanceTaskProxy.NAME
		);

		// Same lookup as getDiskSpaceWatcher, for the network watcher; returns null when it is
		// absent.
		return maintenanceTaskProxy.get(NetworkStatusWatcher.class)
				.orElse(null);
	}

	/**
	 * Expands each ${name} in text, using the callback below to supply the replacement for every
	 * placeholder found.
	 */
	public String resolveMacros(String text) {
		return new StringTemplateParser().parse(text, macro -> {
			SettingsProxy settingsProxy;
			// Settings are fetched again for each placeholder encountered, so values are current
			// at the moment of expansion.
			settingsProxy = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");

			Settings systemSettings;
			systemSettings = settingsProxy.getSystemSettings();

			// The five built-in names match case-insensitively and return absolute paths from the
			// getters, which may themselves expand further macros.
			if (macro.equalsIgnoreCase("root")) {
				return getRootPath().getAbsolutePath();
			} else if (macro.equalsIgnoreCase("conf")) {
				return getConfDirPath().getAbsolutePath();
			} else if (macro.equalsIgnoreCase("plugins")) {
				return getPluginsDirPath().getAbsolutePath();
			} else if (macro.equalsIgnoreCase("storage")) {
				return getStorageDirPath().getAbsolutePath();
			} else if (macro.equalsIgnoreCase("logs")) {
				return getLogPath().getAbsolutePath();
			} else if (System.getenv().containsKey(macro)) {
				return System.getenv(macro);
			} else if (systemSettings.keys().contains(macro)) {
				return systemSettings.getString(macro).get();
			} else {
				// An unknown name expands to nothing, so "${missing}/x" becomes "/x" rather than
				// failing.
				return "";
			}
		});
	}
}
