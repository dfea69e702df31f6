/*
 * Runs a separate media processing module for publishing and uses it to build publish tasks and to
 * test publisher credentials. The module lives in one cached slot, `_module`. It is built and
 * launched on first use and relaunched by its death handler.
 * `restartPublishingMediaProcessingModule` kills it and builds a new one. `createPublishTask`
 * first blocks until the module reports its plugins are found, then hands the task OAuth tokens,
 * stored files and a supplier that reads the cached module. `verifyPublisherConfiguration` swaps
 * OAuth token elements in a config for full tokens, then calls the plugin's `verifyCredentials`
 * service in a temporary graph and cancels the call if it runs past 30 seconds.
 */
package cattura.agents.configuration.model.proxies.integration;

import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.agents.configuration.model.proxies.FileStorageProxy;
import cattura.agents.configuration.model.proxies.SettingsProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureStateProxy;
import cattura.agents.configuration.model.proxies.capture.MediaProcessingProxy;
import cattura.agents.configuration.model.vos.PublishRequest;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.capture.builders.PublishSessionBuilder;
import cattura.agents.configuration.model.vos.events.internal.PublishConfigurationConstructionEvent;
import cattura.agents.configuration.model.vos.events.internal.PublishSessionConstructionEvent;
import cattura.agents.configuration.model.vos.events.internal.SettingsUpdatedEvent;
import cattura.agents.configuration.model.vos.tasks.PublishMediaPackageTask;
import cattura.utils.data_structures.Cached;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;
import cattura.utils.time.Time;

import com.obmevan.agents.bridge.model.GraphBuilder;
import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.OAuthToken;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.base.Supplier;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import jodd.io.FileUtil;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Publishing Proxy represents the dynamic state of
 * publishing to handle asset uploading. This Proxy is not persistent.
 * Instead, publish state is contained in a {@link MediaPackage} VO object
 * and {@link PublishRequest} VO object.
 *
 */
public class PublishingProxy extends Proxy
{
	private static final Logger LOGGER = Logger.getLogger( PublishingProxy.class.getName() );

	/**
	 * Outcome of a publisher credential check, built either from a plugin's raw reply or from the
	 * factory methods below.
	 */
	public static class AuthenticationResult
	{
		public static enum Type { FAIL, PASS, COULD_NOT_CONNECT }

		/**
		 * Starts as FAIL, so an instance whose type is never set reads as a failure.
		 */
		public Type _type = Type.FAIL;
		public String _errorMessage;
		public Throwable _exception;

		/**
		 * Maps whatever a plugin's verify service returned. Boolean false gives FAIL with a null
		 * message. The String "pass" is upper-cased to PASS. A Map such as
		 * {type=COULD_NOT_CONNECT, errorMessage=timeout} gives that type and message. An
		 * AuthenticationResult is returned as is.
		 */
		public static AuthenticationResult fromPluginCall( Object pluginResult )
		{
			if( pluginResult instanceof AuthenticationResult )
			{
				return (AuthenticationResult) pluginResult;
			}
			else if( pluginResult instanceof Boolean )
			{
				return (Boolean) pluginResult ? AuthenticationResult.success() : AuthenticationResult.failure( null );
			}
			else if( pluginResult instanceof Map )
			{
				Map<String,Object> map = (Map) pluginResult;
				AuthenticationResult result = new AuthenticationResult();
				result.setErrorMessage( (String) map.get( "errorMessage" ) );
				// Unlike the String branch, the map's type is not upper-cased, so it must already
				// be an exact constant name such as "PASS"; any other name makes valueOf throw
				// IllegalArgumentException.
				result.setType( Type.valueOf( map.get( "type" ).toString() ) );
				return result;
			}
			else if( pluginResult instanceof String )
			{
				AuthenticationResult result = new AuthenticationResult();
				result.setType( Type.valueOf( ((String) pluginResult).toUpperCase() ) );
				return result;
			}
			else
			{
				// Anything else counts as a pass, null included, since instanceof is false for
				// null.
				return AuthenticationResult.success();
			}
		}

		public static AuthenticationResult success()
		{
			AuthenticationResult result = new AuthenticationResult();
			result.setType( Type.PASS );
			return result;
		}

		/**
		 * A FAIL whose message is the exception's localized message, with the throwable kept for
		 * callers that want the cause.
		 */
		public static AuthenticationResult fromException( Throwable exception )
		{
			AuthenticationResult result = AuthenticationResult.failure( exception.getLocalizedMessage() );
			result.setException( exception );
			return result;
		}

		public static AuthenticationResult failure( String errorMessage )
		{
			AuthenticationResult result = new AuthenticationResult();
			result.setType( Type.FAIL );
			result.setErrorMessage( errorMessage );
			return result;
		}

		public Type getType()
		{
			return _type;
		}

		public String getErrorMessage()
		{
			return _errorMessage;
		}

		public Throwable getException()
		{
			return _exception;
		}

		public void setType( Type _type )
		{
			this._type = _type;
		}

		public void setErrorMessage( String _errorMessage )
		{
			this._errorMessage = _errorMessage;
		}

		public void setException( Throwable _exception )
		{
			this._exception = _exception;
		}

		/**
		 * Two results are equal only when type, message and exception all match, with nulls equal
		 * to nulls; canEqual lets a subclass refuse equality so the relation stays symmetric.
		 */
		@Override
		public boolean equals( Object o )
		{
			if( o == this )
			{
				return true;
			}
			if( !(o instanceof AuthenticationResult) )
			{
				return false;
			}
			AuthenticationResult other = (AuthenticationResult) o;
			if( !other.canEqual( this ) )
			{
				return false;
			}
			Object thisType = getType();
			Object otherType = other.getType();
			if( thisType == null ? otherType != null : !thisType.equals( otherType ) )
			{
				return false;
			}
			Object thisErrorMessage = getErrorMessage();
			Object otherErrorMessage = other.getErrorMessage();
			if( thisErrorMessage == null ? otherErrorMessage != null : !thisErrorMessage.equals( otherErrorMessage ) )
			{
				return false;
			}
			Object thisException = getException();
			Object otherException = other.getException();
			if( thisException == null ? otherException != null : !thisException.equals( otherException ) )
			{
				return false;
			}
			return true;
		}

		protected boolean canEqual( Object other )
		{
			return other instanceof AuthenticationResult;
		}

		@Override
		public int hashCode()
		{
			// Combines the same three fields as equals, using 59 as multiplier and 43 for a null
			// field, so equal results hash alike. For success() this is ((1*59 +
			// PASS.hashCode())*59 + 43)*59 + 43.
			int result = 1;
			Object type = getType();
			result = result * 59 + (type == null ? 43 : type.hashCode());
			Object errorMessage = getErrorMessage();
			result = result * 59 + (errorMessage == null ? 43 : errorMessage.hashCode());
			Object exception = getException();
			result = result * 59 + (exception == null ? 43 : exception.hashCode());
			return result;
		}

		@Override
		public String toString()
		{
			return "PublishingProxy.AuthenticationResult(_type=" + getType() + ", _errorMessage=" + getErrorMessage() + ", _exception=" + getException() + ")";
		}
	}

	/**
	 * Key under which the facade registers and retrieves this proxy.
	 */
	public static final String NAME = PublishingProxy.class.getSimpleName();

	/**
	 * 30 seconds as 30000 milliseconds, narrowed to int for the timeout countdown.
	 */
	private static final int VERIFY_TIMEOUT_MILLIS = (int) Duration.of( 30L, ChronoUnit.SECONDS ).toMillis();


	/**
	 * Built lazily on first get. Holds null when media processing is disabled or no module file is
	 * configured. After a death it is rebuilt by the onDeath handler, unless the module was killed
	 * on purpose (restart and exit).
	 */
	private Cached.Default<MediaProcessingModule> _module = (Cached.Default<MediaProcessingModule>) Cached.Default.make(
		( new Supplier<MediaProcessingModule>()
		{
			@Override
			public MediaProcessingModule get()
			{
				MediaProcessingProxy mediaProcessing = (MediaProcessingProxy) getFacade().retrieveProxy( MediaProcessingProxy.NAME );
				if( !mediaProcessing.isEnabled() )
				{
					return null;
				}

				SettingsProxy settingsProxy = (SettingsProxy) getFacade().retrieveProxy( "SettingsProxy" );
				File mpaModuleFile = mediaProcessing.getMediaProcessingModuleFile();
				if( mpaModuleFile == null )
				{
					return null;
				}

				//Create MediaProcessingModule
				MediaProcessingModule module = new MediaProcessingModule();
				module.setFile( mpaModuleFile );
				module.setIpcPort( mediaProcessing.getIPCPort() );
				module.setLabel( "Publishing" );

				// The settings object is fetched once here, but toMap runs inside the delayed
				// callback, so plugin discovery gets the settings current when the timer fires.
				Settings systemSettings = settingsProxy.getSystemSettings();
				module.onLaunch( process ->
				{
					LOGGER.log( Level.INFO, "Publishing MPA Module [PID {0}] launched.", module.getPID() );
					// Plugin discovery is asked for 1000 ms after launch; waitUntilFoundPlugins
					// sends the same request again if plugins are still missing later.
					Time.VO.Timeout.countdown( 1000, () -> module.findPlugins( mediaProcessing.getMediaProcessingPluginLocations(), mediaProcessing.getExcludePluginIds(), systemSettings.toMap() ) );
				} );

				// Module errors are forwarded as HANDLE_EXCEPTION notifications instead of being
				// thrown here.
				module.onException( ex -> sendNotification( "HANDLE_EXCEPTION", ex ) );

				module.onDeath( process ->
				{
					if( module.isKilledIntentionally() )
					{
						return;
					}
					LOGGER.log( Level.INFO, "Publishing MPA Module [PID {0}] died, so launching new one.", module.getPID() );
					// Invalidating first makes the next get run this supplier again instead of
					// returning the dead module.
					_module.invalidate();
					_module.get(); //will launch a new module
				} );

				//Enable JMX
				int jmxPort = systemSettings.getInteger( "jmx-port" ).orElse( 0 );
				if( jmxPort > 0 )
				{
					systemSettings.getString( "jmx-host" ).ifPresent( host ->
					{
						module.setJmxHost( host );
						module.setJmxPort( jmxPort + 1 );
					} );
				}

				//Launch the module
				module.launch();

				return module;
			}
		} )
	);

	/**
	 * One builder is shared by every createPublishTask call; each call sets its module supplier,
	 * tokens, session path and files again on this same instance.
	 */
	private PublishSessionBuilder.Default _sessionBuilder = new PublishSessionBuilder.Default();

	private final ConfigSerializer _serializer = new ConfigSerializer.Default();

	//
	// Constructor
	//

	public PublishingProxy()
	{
		super( NAME );
	}

	//
	// Methods
	//

	//---[ PureMVC Lifecycle Methods ]--

	@Override
	public void onRegister()
	{
	}

	//--[ Event Subscribers ]--

	@Processor.Subscribe( type=SettingsUpdatedEvent.class )
	public void onSettingsUpdatedEvent( SettingsUpdatedEvent event )
	{
		//update MPA module loglevels
		_module.ifLoadedThen( module ->
		{
			// Loaded as null when no module could be launched.
			if( module == null )
			{
				// Nothing to update when no module is loaded; ifLoadedThen does not trigger a
				// launch.
				return;
			}
			if( event.getSettings().containsKey( "loglevel" ) )
			{
				// The value is upper-cased before Level.parse, so "fine" becomes FINE; a name
				// parse does not know makes it throw IllegalArgumentException.
				module.setLogLevel( Level.parse( event.getSettings().get( "loglevel" ).toString().toUpperCase() ) );
			}

			//Update Module with any new settings
			module.setUserSettings( event.getSettings() );

		} );
	}

	//--[ Methods ]--

	/**
	 * Returns ordered list of plugins that can publish assets.
	 */
	public List<MediaProcessingModule.Plugin> getPublishingPlugins()
	{
		// Keeps integration plugins whose input interests include the ASSET element type name, in
		// the order the module returns them.
		return getPublishingMediaProcessingModule().getPlugins( plugin ->
			Processor.TYPE.INTEGRATION == plugin.getType() &&
			plugin.getInputInterests().contains( Element.TYPE.ASSET.name() )
		);
	}

	/**
	 * Creates a {@link PublishMediaPackageTask} task with supporting VOs and Values
	 * necessary to actually perform the publish.
	 */
	public PublishMediaPackageTask createPublishTask( final MediaPackage mediaPackage, final PublishRequest request )
	{
		// Blocks first so that getPublishingPlugins, called below, sees the module's full plugin
		// list.
		waitUntilFoundPlugins();

		//
		// Request publishing credentials to help plugins AUTHENTICATE and PUBLISH
		//

		OAuthProxy oauthProxy = (OAuthProxy) getFacade().retrieveProxy( OAuthProxy.NAME );
		FileStorageProxy storageProxy = (FileStorageProxy) getFacade().retrieveProxy( FileStorageProxy.NAME );
		EnvironmentProxy environment = (EnvironmentProxy) getFacade().retrieveProxy( EnvironmentProxy.NAME );
		CaptureStateProxy captureStateProxy = (CaptureStateProxy) getFacade().retrieveProxy( CaptureStateProxy.NAME );

		// An empty default means a failed credentials fetch is reported and the task is still
		// built, just with no tokens.
		List<OAuthToken> tokens = Collections.EMPTY_LIST;
		try
		{
			tokens = oauthProxy.getAllCredentials().stream().map( credentials -> credentials.asToken() ).collect( Collectors.toList() );
		}
		catch( Exception exception )
		{
			sendNotification( "HANDLE_EXCEPTION", new RuntimeException( "Caught exception while trying to fetch OAuth tokens from remote credentials source.", exception ) );
		}

		// The capture session state may be absent for this package ID, in which case the task gets
		// null.
		return new PublishMediaPackageTask(
			mediaPackage,
			captureStateProxy.getCaptureState().getSessionStateForMediaPackageId( mediaPackage.getID() ).orElse( null ),
			request,
			_sessionBuilder.setMediaProcessingModuleSupplier( () -> _module.get() )
				.setOAuthTokens( tokens )
				.setPublishSessionPath( new File( environment.getStorageDirPath().getAbsolutePath() + File.separator + "republish" ) )
				.setFiles( storageProxy.getAllFiles() )
			,
			getPublishingPlugins(),
			graph ->
			{
				// The publisher node is added to the package graph through the capture module, which
				// the end of a capture respawns, so its plugins must be found first.
				try
				{
					( (MediaProcessingProxy) getFacade().retrieveProxy( MediaProcessingProxy.NAME ) ).waitForFindPlugins();
				}
				catch( InterruptedException | ExecutionException exception )
				{
					// An interrupt or failed discovery is only reported; the construction event
					// below is still emitted.
					sendNotification( "HANDLE_EXCEPTION", exception );
				}
				//also allow other parts of the application to mutate the publish
				//session before execution, such as configuration, etc
				getFacade().sendNotification( "EMIT_EVENT", new PublishSessionConstructionEvent( request, graph ) );
			}
		);
	}

	/**
	 * Converts {@link Element} values that appear in the configuration map
	 * with their server-based counterparts that can supply OAuth credentials.
	 */
	public Map<String,Object> injectSensitiveData( Map<String,Object> config )
	{
		// Builds a new map in the input's key order; the given config is left untouched and only
		// top-level values are examined.
		Map<String,Object> newConfig = Maps.newLinkedHashMap();
		for( Map.Entry<String,Object> entry : config.entrySet() )
		{
			Object value = entry.getValue();
			if( entry.getValue() instanceof Element )
			{
				value = injectSensitiveData( (Element) entry.getValue() );
			}
			else if( entry.getValue() instanceof Map )
			{
				Map<String,Object> map = (Map) entry.getValue();
				// A map carrying "@class" is treated as a serialized Element: it is written to
				// JSON and parsed back. If parsing yields nothing, the map is kept unchanged. A
				// non-Element result replaces the map without token lookup. Maps without "@class"
				// pass through without being searched.
				if( map.containsKey( "@class" ) )
				{
					// getOrRethrow throws if the map cannot be written as JSON, ending the whole
					// conversion.
					Object element = _serializer.elementFromString( new StringMimeType( JSON.JSON_2.stringify( map ).getOrRethrow() ) ).orElse( null );
					if( element != null )
					{
						value = element instanceof Element ? injectSensitiveData( (Element) element ) : element;
					}
				}
			}
			newConfig.put( entry.getKey(), value );
		}
		return newConfig;
	}

	public Element injectSensitiveData( Element element )
	{
		OAuthProxy oauthProxy = (OAuthProxy) getFacade().retrieveProxy( OAuthProxy.NAME );

		if( element instanceof OAuthToken )
		{
			OAuthToken suppliedToken = (OAuthToken) element;
			// Looks the token up by service and token value. A match takes the supplied ID, name
			// and source, so it keeps its identity in the config. With no match, the supplied
			// element is returned unchanged.
			OAuthToken sensitiveToken = oauthProxy.getToken( suppliedToken.getService(), suppliedToken.getToken() );
			if( sensitiveToken != null )
			{
				sensitiveToken.setID( suppliedToken.getID() );
				sensitiveToken.setName( suppliedToken.getName() );
				sensitiveToken.setSource( suppliedToken.getSource() );
				return sensitiveToken;
			}
		}
		return element;
	}

	/**
	 * Tries to check if currently assigned credentials are valid.
	 *
	 */
	public ListenableFuture<AuthenticationResult> verifyPublisherConfiguration( final String publisher, final Map<String,Object> config )
	{
		// A publisher ID the module does not know gives a future holding null, not a FAIL result,
		// so callers must handle a null value.
		MediaProcessingModule mpaModule = getPublishingMediaProcessingModule();
		MediaProcessingModule.Plugin publisherPlugin = mpaModule.getPlugin( publisher );

		if( publisherPlugin == null )
		{
			return Futures.immediateFuture( null );
		}
		else //test the credentials
		{
			//Send event to allow decoratable behavior
			PublishConfigurationConstructionEvent configurationConstructionEvent = new PublishConfigurationConstructionEvent( publisherPlugin,  config );
			// Listeners may change the configuration the event carries, so it is read back from
			// the event below rather than using config directly.
			sendNotification( "EMIT_EVENT", configurationConstructionEvent );

			Map<String,Object> configuration = injectSensitiveData( configurationConstructionEvent.getConfiguration() );

			EnvironmentProxy environment = (EnvironmentProxy) getFacade().retrieveProxy( EnvironmentProxy.NAME );
			// The temp graph folder sits under the temp capture session path, named from the
			// plugin ID and the current time, for example PublisherTest-p1-1234, so repeated
			// checks get separate folders.
			GraphBuilder.Graph graph = mpaModule.getGraphBuilder().get( new File( environment.getTempCaptureSessionPath(), "PublisherTest-" + publisherPlugin.getID() + "-" + System.currentTimeMillis() ) );
			GraphBuilder.Graph.Node node = graph.add( publisherPlugin.getID() )
				.configure( configuration );

			if( node.hasService( "verifyCredentials" ) ) //may not be all publishers
			{
				// Raw future from the plugin service; its value is whatever the plugin returns and
				// is only interpreted by fromPluginCall below.
				ListenableFuture isValidFuture = node.getService( "verifyCredentials" ).invokeAsynchronously();

				//kill request if it doesn't return in time
				Time.VO.Timeout.countdown( VERIFY_TIMEOUT_MILLIS, () ->
				{
					// After 30 seconds an unfinished call is cancelled with interruption; the
					// transformed future then ends cancelled as well, and the listener below still
					// removes the temp graph.
					if( !isValidFuture.isDone() )
					{
						isValidFuture.cancel( true );
					}
				} );

				// The direct executor runs the cleanup on whichever thread completes, fails or
				// cancels the call.
				isValidFuture.addListener( () ->
				{
					try
					{
						// The temp graph is removed once the call completes, fails or is
						// cancelled. A failed delete is reported, but the result is still returned.
						FileUtil.deleteDir( graph.getRoot() );
					}
					catch( IOException exception )
					{
						sendNotification( "HANDLE_EXCEPTION", new RuntimeException( "Failed to delete temp publisher config testing graph", exception ) );
					}
				}, MoreExecutors.directExecutor() );

				// A failure of the service call passes through as a failure of the returned
				// future; only a value is mapped through fromPluginCall.
				return Futures.transform(
					isValidFuture,
					value ->
					{
						return AuthenticationResult.fromPluginCall( value );
					},
					MoreExecutors.directExecutor()
				);
			}
			else
			{
				// A publisher without a verify service is treated as passing, without running
				// anything.
				return Futures.immediateFuture( AuthenticationResult.success() );
			}
		}
	}

	public void restartPublishingMediaProcessingModule()
	{
		// If no module was loaded yet, this get launches one that is killed straight away; kill
		// marks it as killed on purpose, so its death handler does not launch a second module next
		// to the one built here.
		MediaProcessingModule module = _module.get();
		if( module != null )
		{
			module.kill();
		}
		_module.invalidate();
		_module.get(); //will launch a new module
	}

	public MediaProcessingModule getPublishingMediaProcessingModule()
	{
		// May be null when media processing is disabled or no module file is set.
		return _module.get();
	}


	//---[ Proxy Methods ]--

	@Override
	public Object getData()
	{
		// No persistent data; publish state lives in the MediaPackage and PublishRequest objects
		// instead.
		return Collections.EMPTY_MAP;
	}

	private void waitUntilFoundPlugins()
	{
		// Checks once, sleeps one second and checks again. Only if plugins are still missing does
		// it resend the discovery request and then poll once a second until they are found.
		MediaProcessingModule publishingModule = getPublishingMediaProcessingModule();
		MediaProcessingProxy mediaProcessingProxy = (MediaProcessingProxy) getFacade().retrieveProxy( MediaProcessingProxy.NAME );
		LOGGER.log( Level.INFO, "Publishing MPA Module has found plugins? {0}", publishingModule.hasFoundPlugins() );
		if( !publishingModule.hasFoundPlugins() )
		{
			Time.safeSleep( Duration.of( 1L, ChronoUnit.SECONDS ) );
			if( !publishingModule.hasFoundPlugins() )
			{
				LOGGER.log( Level.INFO, "Publishing MPA Module still has not found plugins, so sending FIND_PLUGINS message" );
				SettingsProxy settingsProxy = (SettingsProxy) getFacade().retrieveProxy( "SettingsProxy" );
				publishingModule.findPlugins( mediaProcessingProxy.getMediaProcessingPluginLocations(), mediaProcessingProxy.getExcludePluginIds(), settingsProxy.getSystemSettings().toMap() );

				int counter = 0;
				while( !publishingModule.hasFoundPlugins() )
				{
					// Logs on the 10th, 20th and every later tenth pass, so roughly every ten
					// seconds of waiting.
					if( ++counter % 10 == 0 )
					{
						LOGGER.log( Level.INFO, "Waiting on Publishing MPA Module to finish loading plugins." );
					}
					Time.safeSleep( Duration.of( 1L, ChronoUnit.SECONDS ) );
					// Re-read each pass because the death handler may have replaced the cached
					// module; the new one launches its own discovery.
					publishingModule = getPublishingMediaProcessingModule();
				}
				LOGGER.log( Level.INFO, "Plugins have successfully been loaded; can proceed with publish" );
			}
		}
	}

	//
	// Inner Types
	//

	/**
	 * Names of services realized by Publishing plugins.
	 */
	private static final class ServiceNames
	{
		public static final String VERIFY_CREDENTIALS = "verifyCredentials";
		public static final String ON_PROGRESS_UPDATE = "onProgressUpdate";
	}

}
