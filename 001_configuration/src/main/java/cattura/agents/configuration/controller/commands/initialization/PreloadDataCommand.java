/*
 * Triggers loading of capture template data and then media package data by calling each proxy's
 * getData. The returned values are discarded, so any lasting effect depends on what the proxies
 * keep from these calls.
 */
package cattura.agents.configuration.controller.commands.initialization;

import cattura.agents.configuration.model.proxies.capture.CaptureTemplateProxy;
import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * Caches capture templates and media packages
 *
 */
public class PreloadDataCommand extends SimpleCommand {
    public static final String NAME = PreloadDataCommand.class.getSimpleName();

    @Override
    public final void execute(INotification notification)
    {
        Facade facade = this.getFacade();
        CaptureTemplateProxy captureTemplateProxy = (CaptureTemplateProxy)facade.retrieveProxy(CaptureTemplateProxy.NAME);
        MediaPackageProxy mediaPackageProxy = (MediaPackageProxy)facade.retrieveProxy(MediaPackageProxy.NAME);
        // Templates are requested before media packages; neither result is checked, including for
        // null.
        captureTemplateProxy.getData();
        mediaPackageProxy.getData();
    }
}
