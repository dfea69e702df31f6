/*
 * Plugin loading runs in three stages. onRegister sets up the manager's two loaders, which needs
 * the SettingsProxy to be registered already. loadPlugins then has the manager load each folder,
 * and every plugin it reports as loaded is passed to onPluginLoaded. That method wires the plugin
 * to the settings, data store, ORM and event monitor proxies, then runs its load hooks. Hook calls
 * from fireEvent and from event listeners share one invoke path, which turns any exception into a
 * HANDLE_EXCEPTION notification.
 */
package cattura.agents.configuration.model.proxies;

import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.properties.SettingNames;
import cattura.agents.configuration.model.proxies.events.EventMonitoringProxy;
import cattura.agents.configuration.model.vos.events.internal.ConfiguratorPluginsFoundEvent;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.agents.configuration.model.vos.plugin.loaders.JavaScriptLoader;
import cattura.plugin.javascript.JavascriptHelpers;
import cattura.plugins.loader.PluginLoader;
import cattura.plugins.loader.PluginManager;
import cattura.utils.reflection.ReflectWrapper;
import cattura.utils.settings.Settings;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Loads the configurator plugins (Java plugins and JavaScript plugins), injects their
 * annotated fields, subscribes them to events and calls their hooks.
 */
public class PluginProxy extends Proxy {
    private static final Logger LOGGER = Logger.getLogger(PluginProxy.class.getName());
    /**
     * The Proxy base gets this simple class name as the proxy's name.
     */
    public static final String NAME = PluginProxy.class.getSimpleName();

    /**
     * The two overrides make the manager create Configuration info records and route each loaded
     * plugin back to this proxy.
     */
    private final PluginManager<Plugin> _plugins = new PluginManager<Plugin>(Plugin.class) {
        @Override
        protected cattura.plugins.loader.PluginInfo<Plugin> createPluginInfo(File $directory) {
            return new PluginInfo.Configuration($directory);
        }

        @Override
        protected void onPluginLoaded(cattura.plugins.loader.PluginInfo<Plugin> $info) {
            // The cast relies on the manager's info records coming from createPluginInfo above.
            PluginProxy.this.onPluginLoaded((PluginInfo.Configuration) $info);
        }
    };

    public PluginProxy() {
        super(NAME);
    }

    @Override
    public void onRegister() {
        // The SettingsProxy must already be registered, because it is looked up here and given to
        // the JavaScript loader.
        SettingsProxy settingsProxy = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");
        JavaScriptLoader javaScriptLoader = new JavaScriptLoader(settingsProxy);
        // Every helper module is added to the loader before the loader is added to the manager.
        JavascriptHelpers.getJavaScriptHelperModules().forEach(javaScriptLoader::addModule);
        _plugins.addLoader(new PluginLoader.JSPF());
        _plugins.addLoader(javaScriptLoader);
        // Errors raised while loading plugins reach the facade as HANDLE_EXCEPTION notifications,
        // with the throwable as the body.
        _plugins.setLoadPluginsExceptionHandler(($thread, $throwable) -> sendNotification("HANDLE_EXCEPTION", $throwable));
    }

    /**
     * Loads the plugins of the given folders, leaving out the excluded IDs, and emits all
     * configurator plugins loaded so far.
     */
    public void loadPlugins(List<String> $paths) {
        LOGGER.log(Level.INFO, "Loading configurator plugins from {0}", $paths);
        // The exclusions are read from the settings again on each call, so a changed
        // exclude-plugins value applies to the next load.
        _plugins.setExcludePluginIDs(getExcludePluginIds());
        _plugins.loadPlugins($paths.stream().map(File::new).collect(Collectors.toList()));
        // The event lists every plugin the manager holds, including plugins from earlier calls. It
        // is a copy, so later loads do not change it.
        sendNotification("EMIT_EVENT", new ConfiguratorPluginsFoundEvent(ImmutableList.copyOf(_plugins.getPlugins())));
    }

    /**
     * Calls, on every loaded plugin, the methods carrying the annotation that the predicate accepts.
     */
    public <A extends Annotation> void fireEvent(Class<A> $annotation, Predicate<A> $predicate) {
        // Plugins are handled one after another. invoke catches a failing hook, so the failure
        // does not stop the hooks of the remaining plugins.
        for (Plugin plugin : _plugins.getPlugins()) {
            fireEvent(plugin, $annotation, $predicate);
        }
    }

    /**
     * The IDs of the "exclude-plugins" system and user settings, which neither this agent nor the
     * media processing module loads.
     */
    public List<String> getExcludePluginIds() {
        SettingsProxy settingsProxy = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");
        List<String> ids = Lists.newArrayList();
        // System IDs come first and user IDs are appended after them. Duplicates are kept, and if
        // neither setting is present the list is empty.
        settingsProxy.getSystemSettings().getAs(SettingNames.EXCLUDE_PLUGINS, List.class).ifPresent(ids::addAll);
        settingsProxy.getUserSettings().getAs(SettingNames.EXCLUDE_PLUGINS, List.class).ifPresent(ids::addAll);
        return ids;
    }

    private void onPluginLoaded(PluginInfo.Configuration $info) {
        Plugin plugin = $info.getPlugin();
        SettingsProxy settingsProxy = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");
        DataStorageProxy dataStorageProxy = (DataStorageProxy) getFacade().retrieveProxy(DataStorageProxy.NAME);
        ORMProxy ormProxy = (ORMProxy) getFacade().retrieveProxy(ORMProxy.NAME);
        EventMonitoringProxy eventMonitor = (EventMonitoringProxy) getFacade().retrieveProxy(EventMonitoringProxy.NAME);

        // The store must be set on the info before the injection below, because the injection
        // reads it back through getDataStore.
        $info.setDataStore(dataStorageProxy.getStore($info.getPluginID(), plugin.getClass().getClassLoader()));
        // A plugin with no map under its ID gets an empty Settings.Default, so the UserSettings
        // injection never receives null.
        Settings userSettings = settingsProxy.getUserSettingsForPluginId($info.getPluginID()).orElse(new Settings.Default());
        // searchSuper(true) also fills annotated fields declared in superclasses. SystemSettings
        // and Settings both receive the info's own settings.
        ReflectWrapper.forInstance(plugin).searchSuper(true)
                .inject(Plugin.Inject.Logger.class, $info.getLogger())
                .inject(Plugin.Inject.UserSettings.class, userSettings)
                .inject(Plugin.Inject.SystemSettings.class, $info.getSettings())
                .inject(Plugin.Inject.Settings.class, $info.getSettings())
                .inject(Plugin.Inject.DataStore.class, $info.getDataStore())
                .inject(Plugin.Inject.ORM.class, ormProxy.getORM())
                .inject(Plugin.Inject.Facade.class, getFacade())
                .inject(Plugin.Inject.Info.class, $info);

        // Methods marked @Processor.Subscribe are bound by the monitor itself; those marked
        // @On.Event get every event of their type.
        eventMonitor.subscribe(plugin);
        // getMethods returns only public methods, inherited ones included, so an annotated
        // non-public method is never bound.
        for (Method method : plugin.getClass().getMethods()) {
            Plugin.On.Event on = method.getAnnotation(Plugin.On.Event.class);
            if (on != null) {
                // Each annotated method gets its own listener. The listener sees every event but
                // calls the method only when the event is an instance of on.type().
                eventMonitor.addListener($event -> {
                    if (on.type().isInstance($event)) {
                        invoke(plugin, method, $event);
                    }
                });
            }
        }

        // Load hooks run last, so their fields are already injected and their event listeners
        // already registered.
        fireEvent(plugin, Plugin.On.Load.class, $annotation -> true);
        LOGGER.log(Level.INFO, "Configurator plugin `{0}` loaded", $info.getPluginID());
    }

    private <A extends Annotation> void fireEvent(Plugin $plugin, Class<A> $annotation, Predicate<A> $predicate) {
        // Hooks found here are invoked with no arguments.
        for (Method method : $plugin.getClass().getMethods()) {
            A annotation = method.getAnnotation($annotation);
            if (annotation != null && $predicate.test(annotation)) {
                invoke($plugin, method);
            }
        }
    }

    private void invoke(Plugin $plugin, Method $method, Object... $arguments) {
        // Reflection errors are caught here, including the InvocationTargetException that wraps a
        // hook's own exception.
        try {
            // A hook without parameters is called without the event.
            $method.invoke($plugin, $method.getParameterCount() == 0 ? new Object[0] : $arguments);
        } catch (Exception $exception) {
            LOGGER.log(Level.WARNING, "Plugin hook " + $method + " failed", $exception);
            sendNotification("HANDLE_EXCEPTION", $exception);
        }
    }
}
