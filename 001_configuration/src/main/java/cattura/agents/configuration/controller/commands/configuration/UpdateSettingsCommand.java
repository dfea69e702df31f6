/*
 * Replaces the stored settings with the ones posted in a Request body and answers with the user
 * settings that result. Every posted value is turned into a string before it is handed to the
 * SettingsProxy. The proxy is then read back for the response.
 */
package cattura.agents.configuration.controller.commands.configuration;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.proxies.SettingsProxy;
import cattura.agents.configuration.model.vos.Request;
import cattura.utils.settings.Settings;

import java.util.LinkedHashMap;
import java.util.Map;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class UpdateSettingsCommand extends SimpleCommand {

    public static final String NAME = UpdateSettingsCommand.class.getSimpleName();

    @Override
    public final void execute(final INotification $notification) {
        // The body must be a Request; any other type throws ClassCastException before the request
        // can be answered.
        final Request request = (Request) $notification.getBody();
        final Settings post = request.getSettings();
        if (post == null) {
            request.fail(new NullPointerException("Null pointer exception"));
            return;
        }
        // A LinkedHashMap keeps the posted key order. String.valueOf turns a null value into the
        // text "null" rather than dropping it.
        final Map<String, String> newSettings = new LinkedHashMap<>();
        post.toMap().forEach((final String $key, final Object $value) -> {
            newSettings.put($key, String.valueOf($value));
        });
        final ApplicationFacade facade = (ApplicationFacade) this.getFacade();
        // The proxy is looked up by the literal name "SettingsProxy", which must match the name it
        // was registered under.
        final SettingsProxy proxy = (SettingsProxy) facade.retrieveProxy("SettingsProxy");
        proxy.set(newSettings);
        // The response is the user settings read back from the proxy after the update, not the
        // posted values, as a map of their values.
        request.respond(proxy.getUserSettings().toMap());
    }
}
