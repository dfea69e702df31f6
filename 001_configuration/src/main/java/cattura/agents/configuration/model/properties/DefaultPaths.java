/*
 * Works out, once when the class loads, the absolute paths of the install's scripts, resources and
 * version files. Every path is joined onto a root taken from the parent of the code base
 * directory, and the script folders add an operating-system subfolder. For example, on Linux the
 * time-zone script lies under root, then bin, then linux, then utils, then setTZ.
 */
package cattura.agents.configuration.model.properties;

import cattura.agents.configuration.model.utilities.PathUtilities;
import cattura.utils.os.OSSystemState;

public class DefaultPaths {
	
	public static final String CATTURA_ROOT;
	
	public static final String DEFAULT_BIN_PATH;
	
	public static final String DEFAULT_SHELL_SCRIPTS_PATH_RETURNABLES;
	public static final String DEFAULT_SHELL_SCRIPTS_PATH_UTILS;
	
	public static final String DEFAULT_BIN_OS_SPECIFIC_PATH;
	
	public static final String DEFAULT_OS_SPECIFIC_PATH_RETURNABLES;
	public static final String DEFAULT_OS_SPECIFIC_PATH_UTILS;
	
	public static final String DEFAULT_SHELL_SCRIPT_INITIALIZE_ENVIRONMENT;
	public static final String DEFAULT_SHELL_SCRIPT_UPDATE;
	
	public static final String DEFAULT_SHELL_SCRIPT_GET_DEVICE_MODEL;
	public static final String DEFAULT_SHELL_SCRIPT_SET_TZ;
	public static final String DEFAULT_SHELL_SCRIPT_MAINTENANCE;
	
	public static final String DEFAULT_RESOURCES_PATH;
	public static final String DEFAULT_RESOURCES_IMAGES_PATH;
	
	public static final String DEFAULT_NO_SIGNAL_IMAGE;
	
	public static final String VERSION_PATH;
	public static final String BUILD_INFO_PATH;
	
	static {
		CATTURA_ROOT = root();
		
		DEFAULT_BIN_PATH = PathUtilities.join(CATTURA_ROOT, "bin");

		DEFAULT_SHELL_SCRIPTS_PATH_RETURNABLES = PathUtilities.join(DEFAULT_BIN_PATH, "returnables");
		DEFAULT_SHELL_SCRIPTS_PATH_UTILS = PathUtilities.join(DEFAULT_BIN_PATH, "utils");
		
		DEFAULT_BIN_OS_SPECIFIC_PATH = PathUtilities.join(DEFAULT_BIN_PATH, getSubdirectoryForOS());
		
		DEFAULT_OS_SPECIFIC_PATH_RETURNABLES = PathUtilities.join(DEFAULT_BIN_OS_SPECIFIC_PATH, "returnables");
		DEFAULT_OS_SPECIFIC_PATH_UTILS = PathUtilities.join(DEFAULT_BIN_OS_SPECIFIC_PATH, "utils");
		
		DEFAULT_SHELL_SCRIPT_INITIALIZE_ENVIRONMENT = PathUtilities.join(DEFAULT_OS_SPECIFIC_PATH_UTILS, "initializeDefaultEnvironment");
		DEFAULT_SHELL_SCRIPT_UPDATE = PathUtilities.join(DEFAULT_OS_SPECIFIC_PATH_UTILS, "update");
		
		DEFAULT_SHELL_SCRIPT_GET_DEVICE_MODEL = PathUtilities.join(DEFAULT_OS_SPECIFIC_PATH_RETURNABLES, "getDeviceModel");
		DEFAULT_SHELL_SCRIPT_SET_TZ = PathUtilities.join(DEFAULT_OS_SPECIFIC_PATH_UTILS, "setTZ");
		DEFAULT_SHELL_SCRIPT_MAINTENANCE = PathUtilities.join(DEFAULT_OS_SPECIFIC_PATH_UTILS, "maintenance");
		
		DEFAULT_RESOURCES_PATH = PathUtilities.join(CATTURA_ROOT, "resources");
		DEFAULT_RESOURCES_IMAGES_PATH = PathUtilities.join(DEFAULT_RESOURCES_PATH, "images");
		
		DEFAULT_NO_SIGNAL_IMAGE = PathUtilities.join(DEFAULT_RESOURCES_IMAGES_PATH, "no-signal.png");
		
		VERSION_PATH = PathUtilities.join(CATTURA_ROOT, "VERSION");
		BUILD_INFO_PATH = PathUtilities.join(CATTURA_ROOT, "BUILD");
	}
	
	private static final String root() {
		// Fails with a NullPointerException during class loading if the code base root has no
		// parent directory.
		return PathUtilities.getCodeBaseRoot().getParentFile().getAbsolutePath();
	}
	
	/**
	 * Maps the detected OS to the folder name used under bin. Any enum value not listed leaves the
	 * result as an empty string.
	 */
	private static final String getSubdirectoryForOS() {
		String result = "";
		switch (OSSystemState.getOSEnum()) {
		
			case MAC:
				result = "osx";
				break;
			case WINDOWS:
				result = "windows";
				break;
			case LINUX_OR_UNIX:
				result = "linux";
				break;
			default:
				break;
		
		}
		
		return result;
	}
}
