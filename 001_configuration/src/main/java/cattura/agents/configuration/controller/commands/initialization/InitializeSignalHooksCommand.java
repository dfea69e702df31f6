/*
 * Installs two JVM-wide hooks. A shutdown hook, running on a thread named "ShutdownHook", kills
 * the capture and publishing media processing modules if they exist and logs the process ID. A
 * default uncaught exception handler forwards exceptions from any thread without its own handler
 * to HANDLE_EXCEPTION. Each execution registers a new shutdown hook and replaces the default
 * handler.
 */
package cattura.agents.configuration.controller.commands.initialization;

import cattura.agents.configuration.model.proxies.capture.MediaProcessingProxy;
import cattura.agents.configuration.model.proxies.integration.PublishingProxy;
import cattura.utils.os.OSSystemState;

import com.obmevan.agents.bridge.model.MediaProcessingModule;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class InitializeSignalHooksCommand extends SimpleCommand {
    private static final Logger LOGGER = Logger.getLogger(InitializeSignalHooksCommand.class.getName());
    public static final String NAME = InitializeSignalHooksCommand.class.getSimpleName();

    @Override
    public void execute(INotification notification) {
        // This is how we trap application shutdown/termination
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.log(Level.INFO, "Shutdown hook triggered");
            MediaProcessingProxy mediaProcessingProxy = (MediaProcessingProxy) getFacade().retrieveProxy(MediaProcessingProxy.NAME);
            MediaProcessingModule captureModule = mediaProcessingProxy.getCaptureModule();
            // Either module may be null if it never started, and the hook skips it instead of
            // failing the shutdown sequence.
            if (captureModule != null) {
                captureModule.kill();
            }
            MediaProcessingModule publishingModule = ((PublishingProxy) getFacade().retrieveProxy(PublishingProxy.NAME)).getPublishingMediaProcessingModule();
            if (publishingModule != null) {
                publishingModule.kill();
            }
            LOGGER.log(Level.INFO, "*** Cattura CaptureCast Configuration Module [{0}] is shutting down ***", OSSystemState.getPID());
        }, "ShutdownHook"));
        // Route uncaught exceptions through PureMVC's exception handling
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> {
            LOGGER.log(Level.INFO, "Uncaught exception from thread #{0} ({1})", new Object[] { thread.getId(), thread.getName() });

            // Any exception raised while handling is caught and logged as a warning, so it does
            // not escape the uncaught exception handler itself.
            try {
                sendNotification("HANDLE_EXCEPTION", exception);
            } catch (Exception handlerException) {
                LOGGER.log(Level.WARNING, "Exception in exception handler", handlerException);
            };
        });
    }
}
