/*
 * Deletes one lecture template option history instance, identified by a name and a timestamp read
 * from the request's settings. The command returns early at each step that can fail: when the
 * request has no settings, when either key is absent, or when no instance matches. Each early
 * return is logged at info level, and nothing is changed. Otherwise it looks up the instance
 * through the option history proxy and passes that same object back to the proxy to be deleted.
 */
package cattura.agents.configuration.controller.commands.delete;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.proxies.LectureTemplateOptionHistoryProxy;
import cattura.agents.configuration.model.vos.Request;
import cattura.agents.configuration.model.vos.capture.LectureTemplateOptionHistoryInstance;
import cattura.utils.settings.Settings;

import java.util.Arrays;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class DeleteLectureTemplateConfigurationHistoryInstanceCommand extends SimpleCommand {
    private static final Logger LOGGER = Logger.getLogger(DeleteLectureTemplateConfigurationHistoryInstanceCommand.class.getName());
    public static final String NAME = DeleteLectureTemplateConfigurationHistoryInstanceCommand.class.getSimpleName();

    /**
     * Settings keys the request must carry: the history entry's key under "name" and its timestamp
     * under "tstamp".
     */
    private static final String LECTURE_TEMPLATE_HISTORY_KEY = "name";
    private static final String LECTURE_TEMPLATE_HISTORY_TIME = "tstamp";
    public final void execute(INotification notification)
    {
        Request request = (Request) notification.getBody();
        Settings post = request.getSettings();
        if (post == null) {
            LOGGER.info("DeleteLectureTemplateConfigurationHistoryInstanceCommand was called, but notification body was null!");
            return;
        }
        // Both keys must be present before the Optional get calls below are reached; a request
        // carrying only "name" stops here.
        if (!post.keys().containsAll(Arrays.asList(LECTURE_TEMPLATE_HISTORY_KEY, LECTURE_TEMPLATE_HISTORY_TIME))) {
            LOGGER.info("DeleteLectureTemplateConfigurationHistoryInstanceCommand was called, but LECTURE_TEMPLATE_HISTORY_KEY was null!");
            return;
        }
        long tstamp = post.getLong(LECTURE_TEMPLATE_HISTORY_TIME).get();
        ApplicationFacade facade = ((ApplicationFacade)getFacade());
        LectureTemplateOptionHistoryProxy optionHistory = (LectureTemplateOptionHistoryProxy) facade.retrieveProxy(LectureTemplateOptionHistoryProxy.NAME);
        // The lookup needs an exact key-and-time pair, and a null result means no stored instance
        // matched.
        LectureTemplateOptionHistoryInstance historyInstance = optionHistory.getHistoryInstanceForKeyAndTime(post.getString(LECTURE_TEMPLATE_HISTORY_KEY).get(), tstamp);
        if (historyInstance == null) {
            LOGGER.info("DeleteLectureTemplateConfigurationHistoryInstanceCommand was called, but the history instance could not be found!");
            return;
        }
        // Deletion is delegated to the proxy, which receives the object it returned from the
        // lookup.
        optionHistory.deleteHistoryInstance(historyInstance);
    }
}
