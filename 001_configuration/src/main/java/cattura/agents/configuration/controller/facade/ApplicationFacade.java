/*
 * Acts as the application's PureMVC entry point: it names every notification that flows through
 * the program and exposes one shared facade per name. Calling startup sends STARTUP_APPLICATION,
 * which initializeController has bound to StartApplicationCommand. Each proxy registered here is
 * also handed to the event-monitoring proxy and announced to plugins through the plugin proxy, so
 * those two proxies must be registered before any proxy that should be subscribed or announced.
 * The sendRequest overloads wrap parameters in a Request, send it as the notification body and
 * hand the same object back to the caller.
 */
package cattura.agents.configuration.controller.facade;

import cattura.agents.configuration.controller.commands.StartApplicationCommand;
import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.proxies.PluginProxy;
import cattura.agents.configuration.model.proxies.events.EventMonitoringProxy;
import cattura.agents.configuration.model.vos.Request;
import cattura.utils.settings.Settings;

import java.util.Map;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.interfaces.IProxy;
import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 *
 * Facade to access PureMVC functionality
 *
 */
public class ApplicationFacade extends Facade {
	
	/**
	 * Passed to the Facade constructor as the multiton key, so the PureMVC core behind this facade
	 * is looked up under this string.
	 */
	static public final String NAME = "ApplicationFacade";
	
	// Hook to trigger startup command
	static public final String STARTUP_APPLICATION = "STARTUP_APPLICATION";

	//  Startup/Initialization Notifications
	static public final String INITIALIZE = "INITIALIZE";
	static public final String CONNECT_DATABASE = "CONNECT_DATABASE";
	
	static public final String LOAD_SCHEDULE = "LOAD_SCHEDULE";
	static public final String LOAD_SETTINGS = "LOAD_SETTINGS";
	
	static public final String CONFIGURE_LOGGING = "CONFIGURE_LOGGING";
	static public final String CONFIGURE_SIGNAL_HOOKS = "CONFIGURE_SIGNAL_HOOKS";
	static public final String INITIALIZE_MEDIA_PACKAGE_PURGE_TIMER = "INITIALIZE_MEDIA_PACKAGE_PURGE_TIMER";
	static public final String PRELOAD = "PRELOAD";
	static public final String START_TERMINATE_TIMER = "START_TERMINATE_TIMER";
	static public final String LOAD_PLUGINS = "LOAD_PLUGINS";
	static public final String START_MEDIA_PROCESSING_MODULE = "START_MEDIA_PROCESSING_MODULE";
	
	static public final String CONFIGURE_IPC = "CONFIGURE_IPC";
	
	// Lecture/MediaPackage Commands
	static public final String UPDATE_LECTURE_TEMPLATE = "UPDATE_LECTURE_TEMPLATE";
	static public final String CREATE_LECTURE_TEMPLATE = "CREATE_LECTURE_TEMPLATE";
	static public final String DELETE_LECTURE_TEMPLATE = "DELETE_LECTURE_TEMPLATE";
	static public final String VERIFY_PUBLISHER_CONFIG = "VERIFY_PUBLISHER_CONFIG";
	
	static public final String DELETE_LECTURE_TEMPLATE_HISTORY = "DELETE_LECTURE_TEMPLATE_HISTORY";
	
	static public final String TEST_LECTURE_TEMPLATE = "TEST_LECTURE_TEMPLATE";
	static public final String REGENERATE_LECTURE_TEMPLATE = "REGENERATE_LECTURE_TEMPLATE";
	static public final String DELETE_MEDIA_PACKAGE = "DELETE_MEDIA_PACKAGE";
	static public final String DELETE_MEDIA_PACKAGES = "DELETE_MEDIA_PACKAGES";
	static public final String UPDATE_MEDIA_PACKAGE = "UPDATE_MEDIA_PACKAGE";
	static public final String UPDATE_VIDEO_SEGMENT = "UPDATE_VIDEO_SEGMENT";
	static public final String DELETE_VIDEO_SEGMENT = "DELETE_VIDEO_SEGMENT";
	static public final String MANUAL_PUBLISH_CAPTURE_OUTPUT = "MANUAL_PUBLISH_CAPTURE_OUTPUT";
	
	static public final String UPDATE_TRANSCRIPT_HIGHLIGHTS = "UPDATE_TRANSCRIPT_HIGHLIGHTS";
	static public final String RENAME_TRANSCRIPT_SPEAKER = "RENAME_TRANSCRIPT_SPEAKER";
	static public final String CLEAR_TRANSCRIPT = "CLEAR_TRANSCRIPT";
	
	static public final String EARLY_START_SCHEDULED_CAPTURE = "EARLY_START_SCHEDULED_CAPTURE";
	/**
	 * The string values of the four capture-control constants carry a REQUEST_ prefix that their
	 * Java names lack, so code matching on raw strings must use REQUEST_START_CAPTURE and similar,
	 * not START_CAPTURE.
	 */
	static public final String START_CAPTURE = "REQUEST_START_CAPTURE";
	static public final String STOP_CAPTURE = "REQUEST_STOP_CAPTURE";
	static public final String PAUSE_CAPTURE = "REQUEST_PAUSE_CAPTURE";
	static public final String RESUME_CAPTURE = "REQUEST_RESUME_CAPTURE";
	
	static public final String UPDATE_CAPTURE_EVENT = "UPDATE_CAPTURE_EVENT";
	static public final String CREATE_CAPTURE_EVENT = "CREATE_CAPTURE_EVENT";
	static public final String DELETE_CAPTURE_EVENT = "DELETE_CAPTURE_EVENT";
	
	static public final String UPDATE_CAPTURE_EVENT_GROUP = "UPDATE_CAPTURE_EVENT_GROUP";
	static public final String CREATE_CAPTURE_EVENT_GROUP = "CREATE_CAPTURE_EVENT_GROUP";
	static public final String DELETE_CAPTURE_EVENT_GROUP = "DELETE_CAPTURE_EVENT_GROUP";
	
	static public final String UPDATE_SPEAKER = "UPDATE_SPEAKER";
	static public final String CREATE_SPEAKER = "CREATE_SPEAKER";
	static public final String DELETE_SPEAKER = "DELETE_SPEAKER";
	
	static public final String UPDATE_USER = "UPDATE_USER";
	static public final String CREATE_USER = "CREATE_USER";
	static public final String DELETE_USER = "DELETE_USER";
	
	static public final String UPDATE_LOGIN = "UPDATE_LOGIN";
	static public final String DELETE_LOGIN = "DELETE_LOGIN";
	static public final String VALIDATE_LOGIN = "VALIDATE_LOGIN";
	
	static public final String SAVE_SETTINGS = "SAVE_SETTINGS";
	static public final String CONFIGURE_NETWORK_SETTINGS = "CONFIGURE_NETWORK_SETTINGS";
	static public final String REBOOT = "REBOOT";
	static public final String RESTART = "RESTART";
	static public final String RESTART_MEDIA_PROCESSING_MODULE = "RESTART_MEDIA_PROCESSING_MODULE";
	static public final String DIE = "DIE";
	static public final String POWER_OFF = "POWER_OFF";
	
	static public final String RUN_MAINTENANCE = "RUN_MAINTENANCE";

	// Listeners
	static public final String EMIT_EVENT = "EMIT_EVENT";
	
	// Exceptions/Errors
	static public final String HANDLE_EXCEPTION = "HANDLE_EXCEPTION";	
	
	// Hardware Detection
	static public final String DETECT_DEVICES = "DETECT_DEVICES";	
	
	/**
	 * Protected so that instances come through getInstance; whatever name getInstance receives,
	 * the facade itself always registers with PureMVC under NAME.
	 */
	protected ApplicationFacade() {
		super(NAME);
	}

	/**
	 *  ApplicationFacade Factory method
	 */
	static public ApplicationFacade getInstance(final String name) {
		// Creates the facade only the first time a name is seen; every later call with that name
		// returns the same stored object, cast back from the base Facade type held in instanceMap.
		if (instanceMap.get(name) == null) instanceMap.put(name, new ApplicationFacade());
		
		return (ApplicationFacade) instanceMap.get(name);
	}
	
	/**
	 * Start the application
	 */
	public final void startup() {
		// Runs StartApplicationCommand only if initializeController has already registered it,
		// which the base Facade does while the facade is being built.
		sendNotification(STARTUP_APPLICATION);
	}
	
	/**
	 * Register Commands with the Controller 
	 */
	@Override
	protected final void initializeController( ) 
	{
		// The base call must come first because it creates the controller that registerCommand
		// below writes into.
		super.initializeController();

	    // Register the startup Command
	    registerCommand( STARTUP_APPLICATION, new StartApplicationCommand() );
	}
	
	/**
	 * Register a particular {@link IProxy} with the Model.
	 * @param proxy an {@link IProxy} to be held by the Model.
	 */
	@Override
	public void registerProxy(IProxy proxy) 
	{
		// The order matters: the proxy must be in the model before the two helpers run, because
		// each looks proxies up by name. For example, registering the event-monitoring proxy
		// itself finds it at once and subscribes it to itself, and registering the plugin proxy
		// fires ProxyRegistered on its own plugins.
		super.registerProxy(proxy);
		this.bindAsEventObserver(proxy);
		this.notifyPluginsOfProxy(proxy.getProxyName());
	}
	
	/**
	 * Notify PureMVC Observers
	 * 
	 * @param note
	 */
	public void notifyObservers(INotification note) {
		// Skips delivery while the view has not been created, instead of failing on a null view.
		if (view != null) view.notifyObservers(note);
	}
	
	/**
	 * Send Request
	 * 
	 * @param notificationName
	 * @param request
	 * 
	 * @return request
	 */
	public Request sendRequest(final String notificationName, final Request request) {
		// PureMVC delivers notifications synchronously, so by the time this returns every observer
		// and command has seen the Request, and any state they set on it is visible through the
		// returned reference.
		sendNotification(notificationName, request);
		return request;
	}
	
	/**
	 * Send Request
	 * 
	 * @param notificationName
	 * @param parameters
	 * 
	 * @return request
	 */
	public Request sendRequest(final String notificationName, final Settings parameters) {
		// Wraps the settings in a new Request; the caller receives that new object, not the
		// settings it passed in.
		return sendRequest(notificationName, new Request(parameters));
	}
	
	/**
	 * Send Request
	 * 
	 * @param notificationName
	 * @param parameters
	 * 
	 * @return request
	 */
	public Request sendRequest(final String notificationName, final Map<String, Object> parameters) {
		// Goes through two steps: the map becomes a Settings.Default, then a Request, so all three
		// overloads end in the same send.
		return sendRequest(notificationName, new Settings.Default(parameters));
	}
	
	/**
	 * Conditionally elevate subscribeable implementations to <code>Event</code> observers.
	 *  
	 * @param observer the object to bind to a list of <code>Event</code>observers.
	 */
	private void bindAsEventObserver(final Object observer) 
	{
		// Returns null while no event-monitoring proxy is registered, and the cast then leaves it
		// null. Proxies registered during that time are never subscribed here.
		EventMonitoringProxy eventMonitor = (EventMonitoringProxy) this.retrieveProxy(EventMonitoringProxy.NAME);
		if(eventMonitor != null) eventMonitor.subscribe(observer);
	}
	
	/**
	 * Used to facilitate communication between Plugins and Proxies
	 *
	 * @param proxyName - the name of the Proxy for which to notify plugins
	 */
	private void notifyPluginsOfProxy(final String proxyName) {
		PluginProxy plugins = (PluginProxy) this.retrieveProxy(PluginProxy.NAME);
		// The predicate decides which ProxyRegistered handlers fire: one with the default empty
		// name fires for every proxy, and one naming "X" fires only when proxy X is registered.
		// Nothing is fired while the plugin proxy itself is not yet registered.
		if (plugins != null) plugins.fireEvent(Plugin.On.ProxyRegistered.class, (Plugin.On.ProxyRegistered annotation) -> annotation.name().equals("") || annotation.name().equals(proxyName));
	}
}
