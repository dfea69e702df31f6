/*
 * Defines the notification names shared by the processing agent, together with the PureMVC
 * multicore facade that routes them. getInstance keeps one facade per multiton key. startup sends
 * STARTUP_APPLICATION, which the controller maps to StartApplicationCommand, so startup only works
 * once the facade exists and its controller is initialised. The IPC and GRAPH_BUIDLER names also
 * serve as the set of message types accepted over IPC. asResponse derives the name a reply is sent
 * under.
 */
package cattura.agents.processing.controller.facade;

import cattura.agents.processing.controller.commands.StartApplicationCommand;

import java.util.logging.Logger;

import org.puremvc.java.multicore.patterns.facade.Facade;

public class ApplicationFacade extends Facade {
    public static final String NAME = ApplicationFacade.class.getSimpleName();
    public static final Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Appended by asResponse, so every reply name is its request name plus this suffix.
     */
    public static final String RESPONSE_SUFFIX = "_RESPONSE";

    public interface SYSTEM {
        public static final String
                SYSTEM_HARDWARE_FAILURE = "SYSTEM_HARDWARE_FAILURE",
                ATTEMPT_TO_SHUTDOWN = "ATTEMPT_TO_SHUTDOWN",
                ATTEMPT_TO_RESTART = "ATTEMPT_TO_RESTART",
                REPORT_EXCEPTION = "REPORT_EXCEPTION",
                LOAD_NATIVES = "LOAD_NATIVES";
    }

    public enum AGENT_PLATFORM {
        CLIENT_SOFTWARE, HARDWARE, SERVER
    }

    /**
     * Every constant declared here is read by reflection into the list of message types IPCProxy
     * accepts, so adding a constant here makes that type accepted. The same holds for the
     * constants in the nested GRAPH_BUIDLER interface.
     */
    public interface IPC {
        public static final String
                FIND_PLUGINS = "FIND_PLUGINS",
                GET_PLUGIN_OPTIONS = "GET_PLUGIN_OPTIONS",
                VERIFY_PLUGIN_CONFIG = "VERIFY_PLUGIN_CONFIG",
                SET_USER_SETTINGS = "SET_USER_SETTINGS",
                START_CAPTURE_SESSION = "START_CAPTURE_SESSION",
                PAUSE_CAPTURE_SESSION = "PAUSE_CAPTURE_SESSION",
                RESUME_CAPTURE_SESSION = "RESUME_CAPTURE_SESSION",
                STOP_CAPTURE_SESSION = "STOP_CAPTURE_SESSION",
                CAPTURE_SESSION_STATUS_UPDATE = "CAPTURE_SESSION_STATUS_UPDATE",
                INVOKE_SERVICE = "INVOKE_SERVICE",
                INVOKE_SERVICE_CALLBACK = "INVOKE_SERVICE_CALLBACK",
                CONFIGURE_LOGGING = "CONFIGURE_LOGGING",
                CONFIGURE_IPC = "CONFIGURE_IPC",
                PLUGIN_EVENT = "PLUGIN_EVENT";

        /**
         * Values carry the GRAPH_BUILDER_ prefix so they stay distinct from the plain IPC names,
         * for example INVOKE_SERVICE versus GRAPH_BUILDER_INVOKE_SERVICE.
         */
        public interface GRAPH_BUIDLER {
            public static final String
                    MAKE = "GRAPH_BUILDER_MAKE",
                    ASSOCIATE = "GRAPH_BUILDER_ASSOCIATE",
                    CREATE_NODE = "GRAPH_BUILDER_CREATE_NODE",
                    REMOVE_NODE = "GRAPH_BUILDER_REMOVE_NODE",
                    LINK = "GRAPH_BUILDER_LINK",
                    UNLINK = "GRAPH_BUILDER_UNLINK",
                    CONFIGURE = "GRAPH_BUILDER_CONFIGURE",
                    GET_OPTIONS = "GRAPH_BUILDER_GET_OPTIONS",
                    GET_OUTPUT = "GRAPH_BUILDER_GET_OUTPUT",
                    GET_GRAPH = "GRAPH_BUILDER_GET_GRAPH",
                    SAVE_GRAPH = "GRAPH_BUILDER_SAVE_GRAPH",
                    GET_INVALID_NODES = "GRAPH_BUILDER_GET_INVALID_NODES",
                    COPY = "GRAPH_BUILDER_COPY",
                    INVOKE_SERVICE = "GRAPH_BUILDER_INVOKE_SERVICE",
                    GET_SERVICES = "GRAPH_BUILDER_GET_SERVICES",
                    START_CAPTURE = "GRAPH_BUILDER_START_CAPTURE",
                    TRANSMIT_EVENT = "GRAPH_BUILDER_TRANSMIT_EVENT";
        }
    }

    public static final String STARTUP_APPLICATION = "STARTUP_APPLICATION",
            INITIALIZE_APPLICATION = "INITIALIZE_APPLICATION";

    protected ApplicationFacade() {
        super(NAME);
    }

    private ApplicationFacade(String multitonKey) {
        super(multitonKey);
    }

    /**
     * Creates a facade for the key on its first call and returns the stored instance on every
     * later call with that key.
     */
    public static ApplicationFacade getInstance(String multitonKey) {
        if (instanceMap.get(multitonKey) == null)
            instanceMap.put(multitonKey, new ApplicationFacade(multitonKey));
        return (ApplicationFacade) instanceMap.get(multitonKey);
    }

    public final void startup() {
        sendNotification(STARTUP_APPLICATION);
    }

    @Override
    protected final void initializeController() {
        super.initializeController();

        // Registered after the superclass sets up its controller, so the STARTUP_APPLICATION
        // notification sent by startup runs this command.
        registerCommand(STARTUP_APPLICATION, new StartApplicationCommand());
    }

    /**
     * For example, FIND_PLUGINS becomes FIND_PLUGINS_RESPONSE.
     */
    public static String asResponse(String message) {
        return message + RESPONSE_SUFFIX;
    }
}
