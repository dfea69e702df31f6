/*
 * Maps notification names to the command instances that handle them, with one registerCommand call
 * per name on this command's facade. The names cover startup steps such as logging, database,
 * plugins, settings and IPC. They also cover data edits for templates, media packages, video
 * segments, transcripts and logins, as well as capture control and process or host shutdown. Only
 * the REBOOT and POWER_OFF entries vary, and they are chosen by the host operating system that
 * OSSystemState reports. Execute must run before any of these names is sent, or the name has no
 * command to handle it. EMIT_EVENT also relies on the proxy that PrepareModelCommand registers.
 */
package cattura.agents.configuration.controller.commands.prepare_commands;

import cattura.agents.configuration.controller.commands.CaptureCommands;
import cattura.agents.configuration.controller.commands.DeviceCommands;
import cattura.agents.configuration.controller.commands.ExitCaptureCastCommand;
import cattura.agents.configuration.controller.commands.PowerOffCommand;
import cattura.agents.configuration.controller.commands.PublishingCommands;
import cattura.agents.configuration.controller.commands.ReportIncidentCommand;
import cattura.agents.configuration.controller.commands.RestartCaptureCastCommand;
import cattura.agents.configuration.controller.commands.RestartMediaProcessingModuleCommand;
import cattura.agents.configuration.controller.commands.RestartOperatingSystemCommand;
import cattura.agents.configuration.controller.commands.RunMaintenanceCommand;
import cattura.agents.configuration.controller.commands.configuration.UpdateSettingsCommand;
import cattura.agents.configuration.controller.commands.data.IntegrationLoginCommands;
import cattura.agents.configuration.controller.commands.data.MediaPackageCommands;
import cattura.agents.configuration.controller.commands.data.TemplateCommands;
import cattura.agents.configuration.controller.commands.data.TranscriptCommands;
import cattura.agents.configuration.controller.commands.data.VideoSegmentCommands;
import cattura.agents.configuration.controller.commands.delete.DeleteLectureTemplateConfigurationHistoryInstanceCommand;
import cattura.agents.configuration.controller.commands.initialization.ConfigureIPCCommand;
import cattura.agents.configuration.controller.commands.initialization.ConfigureLoggingCommand;
import cattura.agents.configuration.controller.commands.initialization.ConnectDatabaseCommand;
import cattura.agents.configuration.controller.commands.initialization.InitializeApplicationCommand;
import cattura.agents.configuration.controller.commands.initialization.InitializeMediaPackagePurgeTimerCommand;
import cattura.agents.configuration.controller.commands.initialization.InitializeSignalHooksCommand;
import cattura.agents.configuration.controller.commands.initialization.LoadPluginsCommand;
import cattura.agents.configuration.controller.commands.initialization.LoadSettingsCommand;
import cattura.agents.configuration.controller.commands.initialization.PreloadDataCommand;
import cattura.agents.configuration.controller.commands.initialization.StartMaintenanceTasksCommand;
import cattura.agents.configuration.controller.commands.initialization.StartMediaProcessingModuleCommand;
import cattura.agents.configuration.controller.commands.notification.EmitEventCommand;
import cattura.utils.os.OSSystemState;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;

public class PrepareControllerCommand extends SimpleCommand
{
    /**
     * Evaluates to the class's simple name, so it follows any rename of the class.
     */
    public static final String NAME = PrepareControllerCommand.class.getSimpleName();

    /**
     * The notification passed in is not read; execute only fetches the facade and registers fixed
     * names.
     */
    @Override
    public void execute(INotification notification)
    {
        // Every mapping below goes to this one facade, so only notifications sent through the same
        // facade reach these commands.
        Facade facade = getFacade();

        facade.registerCommand("INITIALIZE", new InitializeApplicationCommand());
        facade.registerCommand("CONFIGURE_SIGNAL_HOOKS", new InitializeSignalHooksCommand());

        // Names are plain string literals, so a sender's spelling must match exactly; here
        // START_TERMINATE_TIMER maps to StartMaintenanceTasksCommand.
        facade.registerCommand("START_TERMINATE_TIMER", new StartMaintenanceTasksCommand());
        facade.registerCommand("CONNECT_DATABASE", new ConnectDatabaseCommand());
        facade.registerCommand("LOAD_PLUGINS", new LoadPluginsCommand());

        facade.registerCommand("CONFIGURE_LOGGING", new ConfigureLoggingCommand());
        facade.registerCommand("START_MEDIA_PROCESSING_MODULE", new StartMediaProcessingModuleCommand());
        facade.registerCommand("CONFIGURE_IPC", new ConfigureIPCCommand());
        facade.registerCommand("LOAD_SETTINGS", new LoadSettingsCommand());
        facade.registerCommand("PRELOAD", new PreloadDataCommand());
        facade.registerCommand("INITIALIZE_MEDIA_PACKAGE_PURGE_TIMER", new InitializeMediaPackagePurgeTimerCommand());

        // Create and update share the Save class, but each name gets its own instance, so any
        // per-instance field in Save is not shared between the two names.
        facade.registerCommand("CREATE_LECTURE_TEMPLATE", new TemplateCommands.Save());
        facade.registerCommand("UPDATE_LECTURE_TEMPLATE", new TemplateCommands.Save());
        facade.registerCommand("DELETE_LECTURE_TEMPLATE", new TemplateCommands.Delete());
        facade.registerCommand("DELETE_LECTURE_TEMPLATE_HISTORY", new DeleteLectureTemplateConfigurationHistoryInstanceCommand());

        facade.registerCommand("VERIFY_PUBLISHER_CONFIG", new PublishingCommands.Test());
        facade.registerCommand("TEST_LECTURE_TEMPLATE", new CaptureCommands.TestTemplate());

        // control
        facade.registerCommand("REGENERATE_LECTURE_TEMPLATE", new TemplateCommands.Regenerate());
        // Both the single and the plural name reach a MediaPackageCommands.Delete instance, so any
        // difference between them has to be read from the notification inside that command.
        facade.registerCommand("DELETE_MEDIA_PACKAGE", new MediaPackageCommands.Delete());
        facade.registerCommand("DELETE_MEDIA_PACKAGES", new MediaPackageCommands.Delete());

        facade.registerCommand("UPDATE_MEDIA_PACKAGE", new MediaPackageCommands.Update());
        facade.registerCommand("UPDATE_VIDEO_SEGMENT", new VideoSegmentCommands.Update());
        facade.registerCommand("DELETE_VIDEO_SEGMENT", new VideoSegmentCommands.Delete());

        facade.registerCommand("UPDATE_TRANSCRIPT_HIGHLIGHTS", new TranscriptCommands.UpdateHighlights());
        facade.registerCommand("RENAME_TRANSCRIPT_SPEAKER", new TranscriptCommands.RenameSpeaker());
        facade.registerCommand("CLEAR_TRANSCRIPT", new TranscriptCommands.ClearTranscript());

        // Start, stop, pause and resume are four separate names, and each is handled only by its
        // own CaptureCommands variant.
        facade.registerCommand("REQUEST_START_CAPTURE", new CaptureCommands.Start());
        facade.registerCommand("REQUEST_STOP_CAPTURE", new CaptureCommands.Stop());
        facade.registerCommand("REQUEST_PAUSE_CAPTURE", new CaptureCommands.Pause());
        facade.registerCommand("REQUEST_RESUME_CAPTURE", new CaptureCommands.Resume());

        // Saving settings goes through UpdateSettingsCommand, which is separate from the
        // LOAD_SETTINGS startup step registered above.
        facade.registerCommand("SAVE_SETTINGS", new UpdateSettingsCommand());
        facade.registerCommand("RUN_MAINTENANCE", new RunMaintenanceCommand());
        facade.registerCommand("UPDATE_LOGIN", new IntegrationLoginCommands.Update());
        facade.registerCommand("DELETE_LOGIN", new IntegrationLoginCommands.Delete());
        facade.registerCommand("VALIDATE_LOGIN", new IntegrationLoginCommands.Validate());
        facade.registerCommand("MANUAL_PUBLISH_CAPTURE_OUTPUT", new PublishingCommands.ManualPublish());
        facade.registerCommand("DETECT_DEVICES", new DeviceCommands.Redetect());

        // reboot handling depends on the host operating system
        switch (OSSystemState.getOSEnum())
        {
            // Each supported OS case registers both REBOOT and POWER_OFF with the matching
            // platform variant, and break keeps the next case from overwriting them.
            case LINUX_OR_UNIX:
                facade.registerCommand("REBOOT", new RestartOperatingSystemCommand.Linux());
                facade.registerCommand("POWER_OFF", new PowerOffCommand.Linux());
                break;

            case MAC:
                facade.registerCommand("REBOOT", new RestartOperatingSystemCommand.Mac());
                facade.registerCommand("POWER_OFF", new PowerOffCommand.Mac());
                break;

            case WINDOWS:
                facade.registerCommand("REBOOT", new RestartOperatingSystemCommand.Windows());
                facade.registerCommand("POWER_OFF", new PowerOffCommand.Windows());
                break;

            // For any other OS value, neither REBOOT nor POWER_OFF is registered, so those
            // notifications find no command here.
            default:
                break;
        }

        // EmitEventCommand looks up EventMonitoringProxy when it runs, so events are only
        // forwarded after PrepareModelCommand has registered that proxy.
        facade.registerCommand("EMIT_EVENT", new EmitEventCommand());

        facade.registerCommand("HANDLE_EXCEPTION", new ReportIncidentCommand());

        facade.registerCommand("RESTART_MEDIA_PROCESSING_MODULE", new RestartMediaProcessingModuleCommand());
        // DIE and RESTART use ExitCaptureCastCommand and RestartCaptureCastCommand, which are
        // registered on every OS, unlike REBOOT above.
        facade.registerCommand("DIE", new ExitCaptureCastCommand());
        facade.registerCommand("RESTART", new RestartCaptureCastCommand());
    }
}
