package scratch;

import cattura.agents.configuration.controller.commands.notification.EmitEventCommand;
import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.proxies.*;
import cattura.agents.configuration.model.proxies.events.EventMonitoringProxy;
import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.internal.ConfiguratorPluginsFoundEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.puremvc.java.multicore.patterns.facade.Facade;
import static org.junit.jupiter.api.Assertions.*;

class ScratchPluginTest {
    @TempDir File _dir;
    @Test
    void loads() throws Exception {
        File plugins = new File(_dir, "plugins/configurator/jsplug");
        plugins.mkdirs();
        Files.write(new File(plugins, "plugin.js").toPath(), (
            "plugin.info({id: 'js-plugin', title: 'JS'});\n" +
            "plugin.onLoad(function(){ plugin.info().getDataStore().set('k', {a: 1}); java.lang.System.setProperty('jsLoaded', 'yes:' + plugin.info().getPluginID() + ':' + plugin.info().getDataStore().get('k').get().a); });\n" +
            "plugin.onEvent('Event', function(e){ java.lang.System.setProperty('jsEvent', e.getDescription()); });\n" +
            "").getBytes());
        File jdir = new File(_dir, "plugins/configurator/javaplug"); jdir.mkdirs();
        Files.copy(new File("/tmp/jplug/plugin/demo.jar").toPath(), new File(jdir, "demo.jar").toPath());
        ApplicationFacade facade = ApplicationFacade.getInstance(ApplicationFacade.NAME);
        EventMonitoringProxy events = new EventMonitoringProxy();
        facade.registerProxy(new SettingsProxy());
        SettingsProxy s = (SettingsProxy) facade.retrieveProxy("SettingsProxy");
        s.parseSettingsFromArguments(new String[]{"--database-connection", "jdbc:sqlite:" + new File(_dir, "db/c.sqlite")});
        facade.registerProxy(new EnvironmentProxy());
        facade.registerProxy(new ORMProxy());
        facade.registerProxy(events);
        facade.registerProxy(new DataStorageProxy());
        facade.registerProxy(new PluginProxy());
        facade.registerCommand("EMIT_EVENT", new EmitEventCommand());
        facade.registerCommand("HANDLE_EXCEPTION", new org.puremvc.java.multicore.patterns.command.SimpleCommand(){ public void execute(org.puremvc.java.multicore.interfaces.INotification n){ ((Throwable)n.getBody()).printStackTrace(System.out);} });
        BlockingQueue<Object> q = new LinkedBlockingQueue<>();
        events.addListener(e -> { if (e instanceof ConfiguratorPluginsFoundEvent) q.add(e); });
        facade.sendNotification("EMIT_EVENT", new cattura.agents.configuration.model.vos.events.internal.DatabaseConnectedEvent(((ORMProxy) facade.retrieveProxy(ORMProxy.NAME)).getORM()));
        Thread.sleep(500);
        PluginProxy pp = (PluginProxy) facade.retrieveProxy(PluginProxy.NAME);
        pp.loadPlugins(java.util.Arrays.asList(new File(_dir, "plugins").getPath(), new File(_dir, "plugins/configurator").getPath()));
        ConfiguratorPluginsFoundEvent found = (ConfiguratorPluginsFoundEvent) q.poll(5, TimeUnit.SECONDS);
        System.out.println("FOUND " + found.getPlugins());
        assertEquals(2, found.getPlugins().size());
        assertEquals("truetruetruetruetruetruetrue", System.getProperty("javaLoaded"));
        assertEquals("yes:js-plugin:1", System.getProperty("jsLoaded"));
        facade.sendNotification("EMIT_EVENT", new Event(EventType.OTHER, "hello"));
        Thread.sleep(1000);
        assertEquals("hello", System.getProperty("jsEvent"));
        assertEquals("hello", System.getProperty("javaEvent"));
        facade.registerProxy(new org.puremvc.java.multicore.patterns.proxy.Proxy("Y"));
        assertNull(System.getProperty("javaProxy"));
        facade.registerProxy(new org.puremvc.java.multicore.patterns.proxy.Proxy("X"));
        assertEquals("X", System.getProperty("javaProxy"));
        Facade.removeCore(ApplicationFacade.NAME);
    }
}
