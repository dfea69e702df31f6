/*
 * Loads processor plugins from local paths and http(s) URIs on request, and replies with a
 * description of every known plugin factory. It also serves factory lookups and processor creation
 * to the rest of the agent. execute takes a VO, a map convertible to one, a single path string or
 * a list of paths, and a shared flag stops two runs overlapping. The plugin manager's
 * onPluginLoaded hook injects settings, loggers and a per-plugin event dispatcher into each
 * factory, and execute then builds a nested map of metadata, interests and services keyed by
 * plugin ID. Most static helpers read the plugin manager of the most recently constructed
 * instance, so a FindPlugins must be constructed before they are used.
 */
package cattura.agents.processing.controller.commands.user_commands;

import cattura.agents.processing.controller.commands.prepare_commands.IPCCommand;
import cattura.agents.processing.model.proxies.IPCProxy;
import cattura.agents.processing.model.proxies.SettingsProxy;
import cattura.plugins.loader.PluginInfo;
import cattura.plugins.loader.PluginLoader;
import cattura.plugins.loader.PluginManager;
import cattura.plugins.loader.RemotePluginManager;
import cattura.plugins.loader.utilities.PluginSettingsUtilities;
import cattura.processor.engine.components.Graph;
import cattura.processor.engine.impl.MycilaDispatcher;
import cattura.processor.engine.service.ServiceInspector;
import cattura.processor.engine.utils.ProcessorUtilities;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.parsing.mapping.Transformer;
import cattura.utils.reflection.ReflectWrapper;
import cattura.utils.settings.Settings;
import cattura.utils.validators.Validate;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.observer.Notification;

public class FindPlugins extends IPCCommand
{
  /**
   * Joins nested element type names inside the input/output descriptions, for example "A(B, C)".
   */
  private final static Joiner JOINER = Joiner.on( ", " );
  public final static String NAME = FindPlugins.class.getName();
  public final static Logger LOGGER = Logger.getLogger( NAME );

  /**
   * Every constructor overwrites this, so the static helpers always use the plugin manager of the
   * most recently constructed command.
   */
  private static FindPlugins INSTANCE;

  /**
   * Request body for execute; a Map body is turned into this type by a Transformer first. Every
   * field starts as an empty collection so execute can iterate it directly, but the setters accept
   * any value, including null.
   */
  public static final class VO implements Serializable
  {
    private Set<String> _pathsToLoadPlugins = Collections.emptySet();
    /**
     * Plugin IDs handed to the plugin manager's exclude list, replacing whatever list an earlier
     * request set.
     */
    private Set<String> _excludes = Collections.emptySet();
    /**
     * Copied entry by entry into the command's shared override settings before loading, so they
     * apply to plugins loaded in the same request.
     */
    private Map<String, Object> _configOverrides = Collections.emptyMap();
    private Map<String, Object> _userSettings = Collections.emptyMap();

    @SuppressWarnings("unused")
    public VO()
    {}

    public VO( final String ... $paths )
    {
      // ImmutableSet.copyOf collapses duplicate paths and throws NullPointerException on a null
      // element.
      _pathsToLoadPlugins = ImmutableSet.copyOf( $paths );
    }

    public VO( final Collection<String> $paths )
    {
      _pathsToLoadPlugins = ImmutableSet.copyOf( $paths );
    }

    @SuppressWarnings("unused")
    public Set<String> getPathsToLoadPlugins()
    {
      return _pathsToLoadPlugins;
    }

    @SuppressWarnings("unused")
    public Set<String> getExcludes()
    {
      return _excludes;
    }

    @SuppressWarnings("unused")
    public Map<String, Object> getConfigOverrides()
    {
      return _configOverrides;
    }

    @SuppressWarnings("unused")
    public Map<String, Object> getUserSettings()
    {
      return _userSettings;
    }

    @SuppressWarnings("unused")
    public void setPathsToLoadPlugins( final Set<String> $pathsToLoadPlugins )
    {
      _pathsToLoadPlugins = $pathsToLoadPlugins;
    }

    @SuppressWarnings("unused")
    public void setExcludes( final Set<String> $excludes )
    {
      _excludes = $excludes;
    }

    @SuppressWarnings("unused")
    public void setConfigOverrides( final Map<String, Object> $configOverrides )
    {
      _configOverrides = $configOverrides;
    }

    @SuppressWarnings("unused")
    public void setUserSettings( final Map<String, Object> $userSettings )
    {
      _userSettings = $userSettings;
    }

    /**
     * Compares all four fields null-safely, so two VOs built from the same paths with default
     * fields are equal.
     */
    @Override
    @SuppressWarnings("all")
    public boolean equals( final Object o )
    {
      if( o == this ) return true;
      if( !( o instanceof FindPlugins.VO ) ) return false;
      final FindPlugins.VO other = (FindPlugins.VO) o;
      if( this.getPathsToLoadPlugins() == null ?
          other.getPathsToLoadPlugins() != null :
          !this.getPathsToLoadPlugins().equals( other.getPathsToLoadPlugins() ) )
        return false;
      if( this.getExcludes() == null ?
          other.getExcludes() != null :
          !this.getExcludes().equals( other.getExcludes() ) )
        return false;
      if( this.getConfigOverrides() == null ?
          other.getConfigOverrides() != null :
          !this.getConfigOverrides().equals( other.getConfigOverrides() ) )
        return false;
      if( this.getUserSettings() == null ?
          other.getUserSettings() != null :
          !this.getUserSettings().equals( other.getUserSettings() ) )
        return false;
      return true;
    }

    @Override
    @SuppressWarnings("all")
    public int hashCode()
    {
      // Each field folds in as result*59 plus its hash, with 43 standing in for null; an all-null
      // VO gives ((((1*59+43)*59+43)*59+43)*59+43).
      final int PRIME = 59;
      int result = 1;
      final Object $_pathsToLoadPlugins = this.getPathsToLoadPlugins();
      result = result * PRIME + ( $_pathsToLoadPlugins == null ? 43 : $_pathsToLoadPlugins.hashCode() );
      final Object $_excludes = this.getExcludes();
      result = result * PRIME + ( $_excludes == null ? 43 : $_excludes.hashCode() );
      final Object $_configOverrides = this.getConfigOverrides();
      result = result * PRIME + ( $_configOverrides == null ? 43 : $_configOverrides.hashCode() );
      final Object $_userSettings = this.getUserSettings();
      result = result * PRIME + ( $_userSettings == null ? 43 : $_userSettings.hashCode() );
      return result;
    }

    @Override
    @SuppressWarnings("all")
    public String toString()
    {
      return "FindPlugins.VO(" +
             "_pathsToLoadPlugins=" + this.getPathsToLoadPlugins() +
             ", _excludes=" + this.getExcludes() +
             ", _configOverrides=" + this.getConfigOverrides() +
             ", _userSettings=" + this.getUserSettings() +
             ')';
    }
  }

  /**
   * Registers this instance as the one the static helpers read.
   */
  public FindPlugins()
  {
    INSTANCE = this;
  }

  @Override
  public final void execute( final INotification $notification )
  {
    // A null notification and a null body are both rejected with an error reply, before the
    // loading flag is touched.
    Object body = $notification != null ? $notification.getBody() : null;
    if( body == null )
    {
      LOGGER.log( Level.INFO, "FIND_PLUGINS recieved an invalid input" );
      getIPCProxy().handleExceptionForMessage( $notification, new IllegalArgumentException( "Invalid VO sent to FindPlugins." ) );
      return;
    }

    // A request that arrives while another run is loading is dropped with no reply of its own; the
    // flag is cleared at both the failure exit and the successful end.
    if( !_isLoadingPlugins.compareAndSet( false, true ) )
    {
      LOGGER.log( Level.INFO, "FIND_PLUGINS is already currently loading plugins, so not doing anything" );
      return;
    }

    final long nanos = System.nanoTime();
    // Exceptions thrown on the manager's loader threads are forwarded as REPORT_EXCEPTION
    // notifications instead of reaching this method.
    _pluginManager.setLoadPluginsExceptionHandler( ( $thread, $throwable ) -> sendNotification( "REPORT_EXCEPTION", $throwable ) );
    try
    {
      List<String> paths = Lists.newArrayList();
      // getOrRethrow throws if the map cannot become a VO, and the catch below turns that into an
      // error reply.
      if( body instanceof Map )
        body = new Transformer( VO.class ).apply( body ).getOrRethrow();
      if( body instanceof VO )
      {
        VO content = (VO) body;
        paths.addAll( content.getPathsToLoadPlugins() );
        content.getConfigOverrides().forEach( _configOverrides::set );
        // Only a VO body changes the exclude list; string and list bodies keep the excludes left
        // by an earlier VO request.
        _pluginManager.setExcludePluginIDs( content.getExcludes() );
      }
      else if( body instanceof String )
      {
        paths.add( (String) body );
      }
      else if( body instanceof List )
      {
        paths.addAll( (List<String>) body );
      }
      else
      {
        // Any other body type ends in the catch below, which clears the flag and replies with the
        // error.
        throw new IllegalArgumentException( "Unexpected body (type '" + body.getClass().getName() + "'" );
      }

      LOGGER.log( Level.INFO, "Loading plugins from {0}; not loading plugins {1}", new Object[]{paths, _pluginManager.getExcludePluginIDs()} );
      List<URI> remotePluginUris = Lists.newArrayList();
      List<File> localPluginPaths = Lists.newArrayList();
      for( String path : paths )
        if( path.startsWith( "http://" ) || path.startsWith( "https://" ) )
          remotePluginUris.add( new URI( path ) );
        else
          localPluginPaths.add( new File( path ) );
      // All local paths load in one call first; each remote URI then loads with its own call.
      _pluginManager.loadPlugins( localPluginPaths );
      remotePluginUris.forEach( _pluginManager::loadPlugins );
    }
    catch( Exception $fail )
    {
      LOGGER.log( Level.SEVERE, "FindPlugins failed: " + $fail, $fail );
      // Clears the flag so a later request can retry; _foundPlugins stays incomplete, so waiters
      // keep blocking.
      _isLoadingPlugins.set( false );
      getIPCProxy().handleExceptionForMessage( $notification, new RuntimeException( "Fatal error occurred loading plugins: " + $fail.getLocalizedMessage(), $fail ) );
      return;
    }

    /* Collects the public info of every loaded plugin and sends it back as the response */
    List<String> pluginIDs = getPluginsFactoryIDs();
    // Insertion order follows getPluginFactories: manager-loaded plugins first, then manually
    // registered ones.
    Map<String, Map<String, Object>> pluginInfoStructure = new LinkedHashMap<>();
    for( String id : pluginIDs )
    {
      // Looks the factory up again by ID; filterPlugins returns the first factory whose ID matches
      // ignoring case or whose alias matches, so that may differ from the one that produced the
      // ID.
      Processor.Factory plugin = filterPlugins( id );
      // Null when the manager has no record for the ID; the fields below then fall back to the
      // factory's Info annotation or to empty strings.
      PluginInfo<?> info = _pluginManager.getPluginInfoByID( id );
      Map<String, Map<String, Object>> pluginServiceStructure = Maps.newLinkedHashMap();
      // Builds service name to {name, description, parameters}, where parameters maps each
      // parameter name to {name, description, simple type name}; a repeated name overwrites the
      // earlier entry.
      for( ServiceInspector.Service service : ServiceInspector.fromObject( plugin ).getServices() )
      {
        Map<String, Map<String, String>> parametersInfoStructure = Maps.newLinkedHashMap();
        for( ServiceInspector.Service.Parameter parameter : service.getParameters() )
          parametersInfoStructure.put( parameter.getName(),
              ImmutableMap.<String, String>builder()
                  .put( "name", parameter.getName() )
                  .put( "description", parameter.getDescription() )
                  .put( "type", parameter.getParameterType().getSimpleName() )
                  .build() );
        pluginServiceStructure.put( service.getName(),
            ImmutableMap.<String, Object>builder()
                .put( "name", service.getName() )
                .put( "description", service.getDescription() )
                .put( "parameters", parametersInfoStructure )
                .build() );
      }

      // Renders an element type recursively by passing itself to transform, so a type A containing
      // B and C becomes "A(B, C)", and a type with no nested types is just its name.
      final Function<Element.TYPE, String> elementTypesToNames = new Function<Element.TYPE, String>()
      {
        @Override
        public String apply( final Element.TYPE $type )
        {
          StringBuilder name = new StringBuilder( $type.name() );
          if( !$type.getTypes().isEmpty() )
            name.append( "(" ).append( JOINER.join( FluentIterable.from( $type.getTypes() ).transform( this ).toList() ) ).append( ")" );
          return name.toString();
        }
      };

      // Starts from the manager's metadata and the plugin root; putAll then overwrites any
      // metadata key that matches one of the fixed keys below.
      Map<String, Object> pluginInfo = info != null ? Maps.newLinkedHashMap( info.getMetadata() ) : Maps.newLinkedHashMap();
      if( info != null )
        info.getRoot().ifPresent( $root -> pluginInfo.put( "root", $root.getAbsolutePath() ) );
      Processor.Factory.Info extraInfo = getPluginInfo( plugin );
      // ImmutableMap.Builder throws NullPointerException on a null value, so the plugin's type,
      // the Info texts and the service map must all be non-null here.
      pluginInfo.putAll( ImmutableMap.<String, Object>builder()
          .put( "id", id )
          .put( "type", plugin.getType() )
          .put( "input", FluentIterable.from( plugin.getInputInterests() ).transform( elementTypesToNames ).toList() )
          .put( "output", FluentIterable.from( plugin.getOutputInterests() ).transform( elementTypesToNames ).toList() )
          .put( "alsoKnownAs", ProcessorUtilities.getAlsoKnownAs( plugin ) )
          .put( "title", info != null ? info.getTitle() : extraInfo.title() )
          .put( "description", info != null ? info.getDescription() : extraInfo.description() )
          .put( "copyright", info != null ? info.getCopyright() : extraInfo.copyright() )
          .put( "version", info != null ? info.getVersion() : "" )
          .put( "url", info != null ? info.getUrl() : "" )
          .put( "services", pluginServiceStructure )
          .build() );

      pluginInfoStructure.put( id, pluginInfo );
    }

    // The count includes manually registered factories, because it comes from getPluginFactories.
    LOGGER.log( Level.INFO, "Finished loading plugins; {0} plugins loaded ({1} ms)",
        new Object[]{ getPluginFactories().size(), TimeUnit.MILLISECONDS.convert( System.nanoTime() - nanos, TimeUnit.NANOSECONDS ) } );
    // Order matters: the flag is cleared and the reply sent before _foundPlugins completes, so
    // released waiters see a finished run. Only the first successful run completes the future;
    // later set calls have no effect.
    _isLoadingPlugins.set( false );
    getIPCProxy().send( IPCProxy.responseFor( $notification, pluginInfoStructure ) );
    _foundPlugins.set( true );
  }

  public static PluginManager<Processor.Factory> getPluginManager()
  {
    // Requires a FindPlugins to have been constructed, since it reads INSTANCE.
    return INSTANCE._pluginManager;
  }

  public static Collection<Processor.Factory> getPluginFactories()
  {
    // Builds a fresh immutable snapshot on every call, with manager plugins before manual ones; a
    // factory present in both appears twice.
    return ImmutableList.<Processor.Factory>builder()
        .addAll( getPluginManager().getPlugins() )
        .addAll( _manuallyRegisteredFactories )
        .build();
  }

  /**
   * Blocks until the first successful FindPlugins run has replied. Returns false without waiting
   * when no run is under way, or if the wait itself fails, for example on interruption.
   */
  public static boolean waitUntilFoundPlugins()
  {
    if( _foundPlugins.isDone() )
      return true;
    // No plugin search has run or is running, so there is nothing to wait for.
    if( !_isLoadingPlugins.get() )
      return false;

    try
    {
      LOGGER.log( Level.INFO, "Waiting to find plugins..." );
      return _foundPlugins.get();
    }
    catch( Exception ex )
    {
      return false;
    }
  }

  public static List<String> getPluginsFactoryIDs()
  {
    // IDs come back in getPluginFactories order, duplicates included.
    List<String> factoryIDs = Lists.newArrayList();
    for( Processor.Factory factory : getPluginFactories() )
      factoryIDs.add( factory.getID() );
    return factoryIDs;
  }

  public static void registerProcessorFactory( final Processor.Factory $factory )
  {
    // These factories skip onPluginLoaded, so nothing is injected into them; the HashSet drops a
    // factory already registered by equals.
    _manuallyRegisteredFactories.add( $factory );
  }

  public static Processor.Factory filterPlugins( final String $id )
  {
    // Never returns null: an ID that Validate.isValid rejects, or one matching nothing, yields an
    // Option placeholder that carries the ID.
    if( !Validate.isValid( $id ) )
      return new Processor.Factory.Option( $id );

    List<Processor.Factory> factories = filterPlugins();
    for( Processor.Factory factory : factories )
    {
      List<String> alsoKnownAs = ProcessorUtilities.getAlsoKnownAs( factory );
      // The primary ID is compared ignoring case, but aliases must match exactly.
      if( factory.getID().equalsIgnoreCase( $id ) || alsoKnownAs.contains( $id ) )
        return factory;
    }
    return new Processor.Factory.Option( $id );
  }

  public static List<Processor.Factory> filterPlugins( final Collection<String> $ids )
  {
    // An empty request returns at once without reading the plugin manager.
    if( $ids.isEmpty() )
      return Collections.emptyList();
    return ImmutableList.copyOf(
        Iterables.filter( filterPlugins(), new Predicate<Processor.Factory>()
        {
          @Override
          public boolean apply( final Processor.Factory $factory )
          {
            // Unlike the single-ID lookup, both the primary ID and the aliases must match exactly,
            // and unknown IDs are simply absent from the result.
            if( $ids.contains( $factory.getID() ) )
              return true;
            for( String alternateID : ProcessorUtilities.getAlsoKnownAs( $factory ) )
              if( $ids.contains( alternateID ) )
                return true;
            return false;
          }
        } ) );
  }

  public static List<Processor.Factory> filterPlugins( final Processor.TYPE ... $processorTypes )
  {
    final Collection<Processor.Factory> factories = getPluginFactories();
    // When Validate.isValid rejects the type array, every factory is returned, Option placeholders
    // included.
    if( !Validate.isValid( $processorTypes ) )
      return new ArrayList<>( factories );

    List<Processor.Factory> outFactories = new ArrayList<>();
    for( Processor.Factory factory : factories )
    {
      // Typed lookups skip placeholders, and the break adds each factory at most once even if
      // types repeat.
      if( factory instanceof Processor.Factory.Option ) continue;
      for( Processor.TYPE type : $processorTypes )
        if( factory.getType() == type )
        {
          outFactories.add( factory );
          break;
        }
    }
    return outFactories;
  }

  public static Graph.ProcessorNode make( final StringMimeType $config, final File $rootDir, final int $nodeID )
  {
    Processor processor = makeProcessor( $config );
    //noinspection StringConcatenationMissingWhitespace
    File workingDir = new File( $rootDir.getAbsolutePath() + File.separator + processor.getPluginID() + File.separator + $nodeID );
    return new Graph.ProcessorNode( $nodeID, workingDir, $config, processor );
  }

  public static Processor makeProcessor( final StringMimeType $config )
  {
    // Unparseable config becomes empty settings, so pluginID and type both fall back to "".
    Settings config = SERIALIZER.mapFromString( $config ).orElse( Settings.EMPTY );
    String pluginID = config.getString( "pluginID" ).orElse( "" );
    //noinspection ConstantConditions
    Processor.TYPE type = Processor.TYPE.match( config.getString( "type" ).orElse( "" ) );
    Processor.Factory factory = filterPlugins( pluginID );
    // Unknown plugins, factory failures and factories that return an Option all yield a
    // Processor.Option carrying the config's plugin ID and type, rather than an exception.
    if( factory instanceof Processor.Factory.Option )
    {
      LOGGER.log( Level.WARNING, "The plugin ID {0} is an unrecognized plugin! An invalid processor will be returned", pluginID );
      return new Processor.Option( pluginID, type );
    }

    try
    {
      Processor processor = factory.make( $config );
      if( !( processor instanceof Processor.Option ) )
        return processor;
      else
        return new Processor.Option( pluginID, type );
    }
    catch( Exception $optionOut )
    {
      LOGGER.log( Level.WARNING, "Failed to create processor", $optionOut );
      return new Processor.Option( pluginID, type );
    }
  }

  public static Processor.Factory.Info getPluginInfo( final String $pluginID )
  {
    return getPluginInfo( filterPlugins( $pluginID ) );
  }

  public static Processor.Factory.Info getPluginInfo( final Processor.Factory $plugin )
  {
    if( $plugin.getClass().isAnnotationPresent( Processor.Factory.Info.class ) )
    {
      return $plugin.getClass().getAnnotation( Processor.Factory.Info.class );
    }
    else
    {
      return new Processor.Factory.Info()
      {
        @Override
        public String title()
        { return ""; }

        @Override
        public String description()
        { return ""; }

        @Override
        public String copyright()
        { return ""; }

        @Override
        public Class<? extends Annotation> annotationType()
        { return Processor.Factory.Info.class; }
      };
    }
  }

  /**
   * Parses processor configs in makeProcessor.
   */
  private static ConfigSerializer SERIALIZER = new ConfigSerializer.Default();
  /**
   * Accumulates overrides from every VO request and is never cleared; onPluginLoaded derives each
   * plugin's configuration overrides from it.
   */
  private Settings _configOverrides = new Settings.Default();

  /*
   * A cache to store Dispatchers for each plugin
   */
  private final LoadingCache<String, Dispatcher> _dispatchers = CacheBuilder.newBuilder().build( new CacheLoader<String, Dispatcher>()
  {
    @SuppressWarnings("unused")
    @Override
    public Dispatcher load( final String $pluginId ) throws Exception
    {
      // One dispatcher per plugin ID, created on first use and cached for the life of this
      // command. Its listener forwards every event as a PLUGIN_EVENT notification with type,
      // plugin ID and body, none of which may be null under ImmutableMap.of.
      Dispatcher dispatcher = new MycilaDispatcher( null );
      dispatcher.subscribe( new Object()
      {
        @Processor.Subscribe
        public void onEvent( final Event $event )
        {
          getIPCProxy().send( new Notification( "PLUGIN_EVENT",
              ImmutableMap.of( "type", $event.getType(), "pluginId", $pluginId, "body", $event.getBody() ) ) );
        }
      } );
      return dispatcher;
    }
  } );

  /**
   * Plugin manager using the JSPF loader; the hook below runs once for each plugin it loads.
   */
  private RemotePluginManager<Processor.Factory> _pluginManager = new RemotePluginManager<Processor.Factory>( Processor.Factory.class )
  {
    {
      addLoader( new PluginLoader.JSPF() );
    }

    // Fills in the plugin's info, then injects settings, user settings, configuration overrides, a
    // logger and a dispatcher, and calls onLoad last so the plugin sees everything injected. The
    // info must carry a root, since its value is read with get().
    @Override
    protected void onPluginLoaded( final PluginInfo<Processor.Factory> $info )
    {
      Processor.Factory plugin = $info.getPlugin();
      ReflectWrapper reflector = ReflectWrapper.forInstance( plugin ).searchSuper( true );
      Processor.Factory.Info extraInfo = getPluginInfo( plugin );
      $info.setPluginID( plugin.getID() );
      // Annotation texts replace the info's values only when they are non-empty.
      if( !Strings.isNullOrEmpty( extraInfo.copyright() ) )
        $info.setCopyright( extraInfo.copyright() );
      if( !Strings.isNullOrEmpty( extraInfo.title() ) )
        $info.setTitle( extraInfo.title() );
      if( !Strings.isNullOrEmpty( extraInfo.description() ) )
        $info.setDescription( extraInfo.description() );

      Settings settings = $info.getSettings();
      // The same settings object is injected for both the plugin settings and the system settings
      // markers.
      reflector.inject( Processor.Factory.Inject.Settings.class, settings );
      reflector.inject( Processor.Factory.Inject.SystemSettings.class, settings );
      // Requires a SettingsProxy registered on the facade under its NAME.
      SettingsProxy settingsProxy = (SettingsProxy) getFacade().retrieveProxy( SettingsProxy.NAME );
      reflector.inject( Processor.Factory.Inject.UserSettings.class, settingsProxy.getUserSettingsForPlugin( plugin.getID() ) );
      $info.setConfigurationOverrides( PluginSettingsUtilities.getPluginSettingsFromSettings( _configOverrides, $info ) );

      Logger pluginLogger = Logger.getLogger( plugin.getID() );
      // The "loglevel" setting is upper-cased before parsing, so "fine" becomes FINE; a name
      // Level.parse does not know makes it throw IllegalArgumentException.
      String loggingLevel = settings.getString( "loglevel" ).orElse( null );
      if( loggingLevel != null )
        pluginLogger.setLevel( Level.parse( loggingLevel.toUpperCase() ) );
      reflector.inject( Processor.Factory.Inject.Logger.class, pluginLogger );
      reflector.inject( Processor.Inject.Logger.class, pluginLogger );
      reflector.inject( Processor.Inject.Dispatcher.class, _dispatchers.getUnchecked( plugin.getID() ) );

      // plugin is fully loaded, now it can finish any last setup items with all the responsible systems injected
      plugin.onLoad( $info.getRoot().get() );
      LOGGER.log( Level.INFO, "Media Processing plugin `{0}` loaded", plugin.getID() );
    }
  };

  /**
   * Completed once, by the first successful run, and never reset, so waitUntilFoundPlugins returns
   * true immediately from then on.
   */
  private static SettableFuture<Boolean> _foundPlugins = SettableFuture.create();
  /**
   * Static, so it guards runs across every FindPlugins instance, not just this one.
   */
  private static AtomicBoolean _isLoadingPlugins = new AtomicBoolean();

  /**
   * Static, so manual registrations persist when a new instance replaces INSTANCE.
   */
  private static final Set<Processor.Factory> _manuallyRegisteredFactories = Sets.newHashSet();
}
