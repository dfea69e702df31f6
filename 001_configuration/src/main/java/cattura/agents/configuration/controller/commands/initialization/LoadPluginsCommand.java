/*
 * Loads configuration module plugins from the environment's plugin paths on a background thread.
 * Each execute call queues one task on a pool of five daemon threads named "LoadPlugins thread N",
 * then returns at once. Later startup notifications may therefore run while plugins are still
 * loading. Because the threads are daemons, they do not keep the JVM alive.
 */
package cattura.agents.configuration.controller.commands.initialization;

import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.agents.configuration.model.proxies.PluginProxy;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class LoadPluginsCommand extends SimpleCommand {
    public static final String NAME = LoadPluginsCommand.class.getSimpleName();

    /**
     * Fixed pool of five daemon threads owned by this command instance; each execute uses one of
     * them.
     */
    private final ExecutorService _executor = Executors.newFixedThreadPool(5, new ThreadFactoryBuilder().setNameFormat("LoadPlugins thread %d").setDaemon(true).build());

    @Override
    public final void execute(INotification notification)
    {
        _executor.execute(() -> {
            EnvironmentProxy environment = (EnvironmentProxy) getFacade().retrieveProxy(EnvironmentProxy.NAME);
            PluginProxy plugins = (PluginProxy) getFacade().retrieveProxy(PluginProxy.NAME);
            plugins.loadPlugins(environment.getConfigurationModulePluginPaths());
        });
    }
}
