package cattura.agents.configuration.model.properties;

/**
 * Names of the settings used by the configuration module.
 */
@SuppressWarnings("FieldCanBeLocal")
public class SettingNames {
	/**
	 * The setting that controls the audio volume.
	 */
	public static final String AUDIO_LEVEL = "audio-volume";
	/**
	 * The timezone of the unit.
	 */
	public static final String TIMEZONE = "timezone";
	/**
	 * The name of the unit.
	 */
	public static final String UNIT_NAME = "unit-name";
	/**
	 * Whether captures are purged according to the retention settings.
	 */
	public static final String ENABLE_PURGE = "retention-purge";
	/**
	 * Capture retention, in days.
	 */
	public static final String PURGE_DAYS = "retention-days";
	/**
	 * Capture retention, in weeks.
	 */
	public static final String PURGE_WEEKS = "retention-weeks";
	/**
	 * Capture retention, in months.
	 */
	public static final String PURGE_MONTHS = "retention-months";
	/**
	 * Whether captures are deleted immediately instead of being retained.
	 */
	public static final String DELETE_CAPTURES_IMMEDIATELY = "retention-delete-immediately";
	/**
	 * Unlike the capture retention keys above, this value starts with "purge-" rather than
	 * "retention-".
	 */
	public static final String PURGE_DISK_SPACE_PERCENTAGE = "purge-disk-space-percentage";
	/**
	 * The database connection to use.
	 */
	public static final String DATABASE_CONNECTION = "database-connection";
	/**
	 * Logging keys; log retention repeats the days, weeks and months set used for captures, with
	 * "log-" prefixes instead of "retention-".
	 */
	public static final String LOGLEVEL = "loglevel";
	public static final String LOG_IGNORE = "ignore-logs";
	public static final String LOG_RETAIN_DAYS = "log-retention-days";
	public static final String LOG_RETAIN_WEEKS = "log-retention-weeks";
	public static final String LOG_RETAIN_MONTHS = "log-retention-months";

	/**
	 * Filesystem location keys; every value here ends in "-path".
	 */
	public static final String CONF_PATH = "conf-path";
	public static final String PLUGINS_PATH = "plugins-path";
	public static final String STORAGE_PATH = "storage-path";
	public static final String FILE_STORAGE_PATH = "file-storage-path";
	public static final String CAPTURE_SESSION_PATH = "capture-session-path";
	public static final String TEMP_CAPTURE_SESSION_PATH = "temporary-capture-session-path";
	public static final String ARCHIVED_CAPTURE_SESSION_PATH = "archived-capture-session-path";
	public static final String TEMPLATE_PATH = "template-path";
	public static final String LOG_PATH = "log-path";
	public static final String MEDIA_PROCESSING_MODULE_LOG_PATH = "media-processing-module-log-path";

	/**
	 * Key for the system settings.
	 */
	public static final String SYSTEM_SETTINGS = "system-settings";
	/**
	 * Key for the user settings.
	 */
	public static final String USER_SETTINGS = "user-settings";
	/**
	 * This key tracks additional paths that plugins are loaded from.
	 */
	public static final String PLUGINS_LOAD_PATHS = "plugin-load-paths";
	public static final String LOAD_PLUGINS = "load-plugins";
	public static final String EXCLUDE_PLUGINS = "exclude-plugins";
	/**
	 * The value carries a "configuration-module-" prefix that the constant name lacks, so look it
	 * up by value, not by name.
	 */
	public static final String PLUGIN_LOADERS = "configuration-module-plugin-loaders";
	/**
	 * These two values begin with a dot, so they are suffixes added to another name rather than
	 * keys on their own.
	 */
	public static final String PLUGIN_ENABLED = ".enabled";
	public static final String PLUGIN_DISABLED = ".disabled";
	/**
	 * Port and socket are separate keys.
	 */
	public static final String IPC_PORT = "ipc-port";
	public static final String IPC_SOCKET = "ipc-socket";
	/**
	 * The base URL of the OAuth portal.
	 */
	public static final String OAUTH_PORTAL_URL = "oauth-portal-url";
	/**
	 * The API key used to authenticate this device at the OAuth portal.
	 */
	public static final String OAUTH_PORTAL_API_KEY = "oauth-portal-api-key";
	/**
	 * With this flag set to true, every login is treated as valid.
	 */
	public static final String OAUTH_ASSUME_VALID_LOGINS = "oauth-assume-valid-logins";
	/**
	 * Client ids and secrets of the OAuth applications.
	 */
	public static final String OAUTH_APPLICATION_KEYS = "oauth-application-keys";
	/**
	 * Used with {@link #OAUTH_APPLICATION_KEYS}, the key that stores a client ID.
	 */
	public static final String OAUTH_KEY_CLIENT_ID = "client-id";
	/**
	 * Used with {@link #OAUTH_APPLICATION_KEYS}, the key that stores a client secret.
	 */
	public static final String OAUTH_KEY_SECRET = "secret";
	public static final String NIGHTLY_REBOOT_FREQUENCY = "nightly-reboot-frequency";
	/**
	 * The ID of the plugin used as writer.
	 */
	public static final String WRITER_PLUGIN_ID = "writer-plugin-id";
	public static final String MEDIA_PROCESSING_MODULE_PERSISTS = "media-processing-module-persists";
	public static final String RESTART_CRASHED_CAPTURES = "restart-crashed-captures";
	public static final String ALLOW_CONCURRENT_CAPTURE = "allow-concurrent-capture";
	public static final String ALLOW_ACCENTS_IN_FILENAMES = "allow-accents-in-filenames";
	public static final String ATTACH_AUDIO_DUMPER = "attach-audio-dumper";
	public static final String ATTACH_PACKET_ANALYSIS = "attach-packet-analysis";
	/**
	 * Set of aliases for devices.
	 * Format: %s-alias
	 */
	public static final String DEVICE_ALIAS = "%s-alias";
	/**
	 * Global plugin preferences; the two per-device forms below are format patterns filled with
	 * String.format, like DEVICE_ALIAS.
	 */
	public static final String PREFERRED_VIDEO_PLUGINS = "preferred-video-plugins";
	public static final String PREFERRED_AUDIO_PLUGINS = "preferred-audio-plugins";
	public static final String DEVICE_PREFERRED_VIDEO_PLUGINS = "%s-preferred-video-plugins";
	public static final String DEVICE_PREFERRED_AUDIO_PLUGINS = "%s-preferred-audio-plugins";
	/**
	 * Each task queue (processing, networking, maintenance) has the same three keys: a delay, then
	 * the start and end of an hour range.
	 */
	public static final String PROCESSING_TASK_QUEUE_DELAY = "processing-task-queue-delay";
	public static final String PROCESSING_TASK_QUEUE_HOUR_RANGE_START = "processing-task-queue-hour-range-start";
	public static final String PROCESSING_TASK_QUEUE_HOUR_RANGE_END = "processing-task-queue-hour-range-end";
	public static final String NETWORKING_TASK_QUEUE_DELAY = "networking-task-queue-delay";
	public static final String NETWORKING_TASK_QUEUE_HOUR_RANGE_START = "networking-task-queue-hour-range-start";
	public static final String NETWORKING_TASK_QUEUE_HOUR_RANGE_END = "networking-task-queue-hour-range-end";
	public static final String MAINTENANCE_TASK_QUEUE_DELAY = "maintenance-task-queue-delay";
	public static final String MAINTENANCE_TASK_QUEUE_HOUR_RANGE_START = "maintenance-task-queue-hour-range-start";
	public static final String MAINTENANCE_TASK_QUEUE_HOUR_RANGE_END = "maintenance-task-queue-hour-range-end";
	/**
	 * JMX host and port are read as two separate keys.
	 */
	public static final String JMX_PORT = "jmx-port";
	public static final String JMX_HOST = "jmx-host";
	/**
	 * Thumbnail width and height are separate keys.
	 */
	public static final String THUMBNAIL_WIDTH = "thumbnail-width";
	public static final String THUMBNAIL_HEIGHT = "thumbnail-height";
	public static final String ENABLE_PROCESSING_AGENT = "enable-processing-agent";
}
