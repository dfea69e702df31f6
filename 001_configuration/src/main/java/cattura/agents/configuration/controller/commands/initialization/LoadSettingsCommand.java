package cattura.agents.configuration.controller.commands.initialization;

import cattura.agents.configuration.model.properties.DefaultPaths;
import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.agents.configuration.model.proxies.SettingsProxy;
import cattura.agents.configuration.model.utilities.ProcessUtilities;
import cattura.utils.io.ProcessHelper;
import cattura.utils.settings.Settings;

import java.io.File;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;

public class LoadSettingsCommand extends SimpleCommand {
    private static final Logger LOGGER = Logger.getLogger(LoadSettingsCommand.class.getName());
    public static final String NAME = LoadSettingsCommand.class.getSimpleName();
    /**
     * Returned by the binding when the setTZ script is missing or fails.
     */
    private static final String DEFAULT_TIMEZONE = "America/Chicago";

    /**
     * Loads application settings from the command line arguments and from the system and user settings files,
     * then binds the timezone setting.
     *
     * @param notification  <code>[String, ...]</code> (optional) command line arguments
     */
    @Override
    public final void execute(INotification notification) {
        Facade facade = this.getFacade();
        SettingsProxy settings = (SettingsProxy) facade.retrieveProxy("SettingsProxy");
        EnvironmentProxy environment = (EnvironmentProxy) facade.retrieveProxy(EnvironmentProxy.NAME);
        // Any body that is not a String[], including null, is treated as no arguments.
        String[] args = notification.getBody() instanceof String[] ? (String[]) notification.getBody() : new String[]{};
        // The first parse makes argument values available while the settings files load.
        settings.parseSettingsFromArguments(args);

        // Load system settings files, then user settings files
        for (File file : environment.getSystemSettingsFilePaths()) {
            settings.loadSystemSettingsFile(file);
        }
        for (File file : environment.getUserSettingsFilePaths()) {
            settings.loadUserSettingsFile(file);
        }

        // Parse command-line arguments again to make sure they take highest priority
        settings.parseSettingsFromArguments(args);

        settings.bind("timezone", new Settings.Bindings.Binding<String>() {
            // We use a custom binding here, since we need some special functionality.
            // A UTC offset like +n or -n is mapped to the Etc/GMT-n or Etc/GMT+n syntax (which is inverted),
            // and the timezone is applied through the setTZ system script.

            private final File setTZScript = new File(DefaultPaths.DEFAULT_SHELL_SCRIPT_SET_TZ);
            private final ProcessHelper setTZCommand = new ProcessHelper(setTZScript.getAbsolutePath());
            private final String ETC_GMT = "Etc/GMT";

            @Override
            public void setValue(Object value) {
                // The value must not be null. The sign is inverted for Etc/GMT, so "+5" becomes
                // "Etc/GMT-5" and "-3" becomes "Etc/GMT+3". Named zones pass through unchanged.
                if (value.toString().startsWith("+") || value.toString().startsWith("-")) {
                    value = ETC_GMT + (value.toString().startsWith("+") ? "-" : "+") + value.toString().substring(1);
                }
                // Without the script, neither the JVM default timezone nor the system timezone is
                // changed.
                if (!setTZScript.exists()) {
                    LOGGER.log(Level.WARNING, "setTZ script does not exist! Expected to find it in {0}", setTZScript.getAbsolutePath());
                    return;
                }
                // TimeZone.getTimeZone falls back to GMT for an unrecognized ID. The script still
                // receives the raw string.
                TimeZone tz = TimeZone.getTimeZone(value.toString());
                TimeZone.setDefault(tz);
                // The system timezone change needs elevated privileges, so the script runs through
                // a privileged process.
                ProcessUtilities.createPrivilegedProcess(setTZCommand).run(new String[]{value.toString()});
            }
            @Override
            public String getValue() {
                try {
                    if (!setTZScript.exists()) {
                        LOGGER.log(Level.WARNING, "setTZ script does not exist! Expected to find it in {0}", setTZScript.getAbsolutePath());
                        return DEFAULT_TIMEZONE;
                    }
                    // The script's output is trimmed and used as the current timezone. Any failure
                    // falls back to DEFAULT_TIMEZONE.
                    return setTZCommand.call().trim();
                } catch (Exception exception) {
                    LOGGER.log(Level.WARNING, "Failed to run setTZ script", exception);
                    return DEFAULT_TIMEZONE;
                }
            }
        });
        // Notify that the settings were updated
        settings.triggerUpdateEvent();
    }
}
