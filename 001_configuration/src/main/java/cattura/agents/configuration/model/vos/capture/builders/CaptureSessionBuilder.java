/*
 * Turns a CaptureRequest into a ready-to-run processing Graph: it picks a template graph, copies
 * it into a dated capture folder, and then edits the copy in a fixed sequence of steps. Abstract
 * holds the lookup data supplied through fluent setters (settings, templates, devices, stored
 * files, the media processing module, folders, timeout and thumbnail size) and the lookups over
 * it, while Default runs the steps. Each step is submitted to one single-thread executor and
 * awaited with the configured timeout, so steps run one after another and each sees the nodes
 * added or removed by earlier ones. A step that throws inside the executor surfaces as
 * StartCaptureException, and the executor is shut down however the build ends.
 */
package cattura.agents.configuration.model.vos.capture.builders;

import cattura.agents.configuration.model.proxies.capture.CaptureSessionProxy.StartCaptureException;
import cattura.agents.configuration.model.utilities.PathUtilities;
import cattura.agents.configuration.model.vos.FileStorageEntry;
import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.capture.TemplateGraph;
import cattura.agents.configuration.model.vos.capture.legacy.AudioDeviceVO;
import cattura.agents.configuration.model.vos.capture.legacy.DeviceVO;
import cattura.agents.configuration.model.vos.capture.legacy.VideoDeviceVO;
import cattura.agents.configuration.model.vos.parsing.GroovyMacroResolver;
import cattura.agents.configuration.model.vos.parsing.JSONMacroResolver;
import cattura.utils.exception.ExceptionUtils;
import cattura.utils.io.wrappers.FileWrapper;
import cattura.utils.media.properties.MediaTypes;
import cattura.utils.media.vos.image.ImageUtilities;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;
import cattura.utils.string.StringUtilities;

import com.obmevan.agents.bridge.model.GraphBuilder;
import com.obmevan.agents.bridge.model.GraphBuilder.Graph;
import com.obmevan.agents.bridge.model.GraphBuilder.Predicates;
import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.bridge.model.MediaProcessingModule.Plugin;
import com.obmevan.share.processor.Processor.TYPE;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.Rectangle;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import groovy.lang.Closure;

import java.awt.Dimension;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.google.common.base.Strings.nullToEmpty;
import static java.util.Collections.emptyList;
import static java.util.Optional.ofNullable;
import static java.util.logging.Level.FINE;
import static java.util.logging.Level.INFO;
import static jodd.util.StringUtil.shorten;

/**
 * Builds the capture graph for one request; Abstract supplies the shared lookups and Default the
 * concrete sequence of graph edits.
 */
public interface CaptureSessionBuilder
{
   /**
    * Returns a graph rooted in the capture session folder, or throws StartCaptureException when a
    * step fails, TimeoutException when a step exceeds the timeout, or InterruptedException when
    * the waiting thread is interrupted.
    */
   Graph translateCaptureRequestToGraph( CaptureRequest request ) throws InterruptedException, TimeoutException;
   
   /**
    * Every setter returns this so a builder can be configured in one chained expression before
    * translateCaptureRequestToGraph is called; fields start as empty lists and default settings,
    * so lookups on an unconfigured builder simply find nothing.
    */
   abstract class Abstract implements CaptureSessionBuilder
   {
      protected Settings _userSettings = new Settings.Default();
      protected Settings _systemSettings = new Settings.Default();
      /**
       * The list setters store an ImmutableList snapshot, so later changes to the caller's
       * collection do not reach the builder, and a null element makes the setter throw.
       */
      protected List<TemplateGraph> _templates = emptyList();
      protected List<AudioDeviceVO> _audioDevices = emptyList();
      protected List<VideoDeviceVO> _videoDevices = emptyList();
      protected List<FileStorageEntry> _files = emptyList();
      /**
       * Must be set before any translation: template loading, plugin lookups and graph building
       * all go through this module.
       */
      protected MediaProcessingModule _captureModule;
      /**
       * Parent folder for normal sessions; _tempCaptureSessionPath is used instead when the
       * request is marked temporary.
       */
      protected File _captureSessionPath;
      protected File _tempCaptureSessionPath;
      /**
       * Applies to each executor step separately, not to the whole translation, so a build with
       * many steps can take several multiples of this in total.
       */
      protected Duration _timeout = Duration.of( 30, ChronoUnit.SECONDS );
      /**
       * Stays null unless setThumbnailSize is called, and while null no thumbnail nodes are added.
       */
      protected Dimension _thumbnailSize;
      
      public Abstract setUserSettings( Settings settings )
      {
         _userSettings = settings;
         return this;
      }
      
      public Abstract setSystemSettings( Settings settings )
      {
         _systemSettings = settings;
         return this;
      }
      
      public Abstract setTemplates( Iterable<TemplateGraph> templates )
      {
         _templates = ImmutableList.copyOf( templates );
         return this;
      }
      
      public Abstract setAudioDevices( Iterable<AudioDeviceVO> audioDevices )
      {
         _audioDevices = ImmutableList.copyOf( audioDevices );
         return this;
      }
      
      public Abstract setVideoDevices( Iterable<VideoDeviceVO> videoDevices )
      {
         _videoDevices = ImmutableList.copyOf( videoDevices );
         return this;
      }
      
      public Abstract setMediaProcessingModule( MediaProcessingModule module )
      {
         _captureModule = module;
         return this;
      }
      
      public Abstract setCaptureSessionPath( File captureSessionPath )
      {
         _captureSessionPath = captureSessionPath;
         return this;
      }
      
      public Abstract setTempCaptureSessionPath( File tempCaptureSessionPath )
      {
         _tempCaptureSessionPath = tempCaptureSessionPath;
         return this;
      }
      
      public Abstract setFiles( Iterable<FileStorageEntry> files )
      {
         _files = ImmutableList.copyOf( files );
         return this;
      }
      
      public Abstract setTimeout( Duration timeout )
      {
         _timeout = timeout;
         return this;
      }
      
      public Abstract setThumbnailSize( Dimension thumbnailSize )
      {
         // Stores a copy, so resizing the caller's Dimension afterwards does not change the
         // thumbnail size.
         _thumbnailSize = new Dimension( thumbnailSize );
         return this;
      }
      
      /**
       * Looks first for a configured template whose title or ID matches case-insensitively, in
       * list order, so the first match wins; if none matches, id is tried as a file path and, when
       * that file exists, a graph is loaded from it and wrapped as a TemplateGraph. Returns empty
       * when neither applies.
       */
      protected Optional<TemplateGraph> findTemplate( String id )
      {
         for ( TemplateGraph template : _templates )
         {
            if ( template.getTitle().equalsIgnoreCase( id ) || template.getID().equalsIgnoreCase( id ) )
            {
               return Optional.of( template );
            }
         }
         
         File templatePath = new File( id );
         
         if ( templatePath.exists() )
         {
            return Optional.of( TemplateGraph.Util.fromGraph( _captureModule.getGraphBuilder().get( templatePath ) ) );
         }
         
         return Optional.empty();
      }
      
      /**
       * Video devices are searched first, so a name shared by a video and an audio device resolves
       * to the video device.
       */
      protected Optional<DeviceVO> findDevice( String id )
      {
         return findDevice( id, MediaTypes.Device.VIDEO ).map( Optional::of )
                                                         .orElseGet( () -> findDevice( id, MediaTypes.Device.AUDIO ) );
      }
      
      /**
       * Matches either the device name or its pretty name, case-insensitively, returning the first
       * hit; any type other than VIDEO or AUDIO yields empty.
       */
      protected Optional<DeviceVO> findDevice( String id, MediaTypes.Device type )
      {
         if ( type == MediaTypes.Device.VIDEO )
         {
            for ( VideoDeviceVO device : _videoDevices )
            {
               if ( device.getName().equalsIgnoreCase( id ) || device.getPrettyName().equalsIgnoreCase( id ) )
               {
                  return Optional.of( device );
               }
            }
         }
         else if ( type == MediaTypes.Device.AUDIO )
         {
            for ( AudioDeviceVO device : _audioDevices )
            {
               if ( device.getName().equalsIgnoreCase( id ) || device.getPrettyName().equalsIgnoreCase( id ) )
               {
                  return Optional.of( device );
               }
            }
         }
         
         return Optional.empty();
      }
      
      protected GraphBuilder getGraphBuilder()
      {
         return _captureModule.getGraphBuilder();
      }
      
      /**
       * Built from Date.toString at call time, so two untitled captures started at different
       * seconds get different titles.
       */
      protected String getDefaultCaptureTitle()
      {
         return "Unscheduled Lecture Capture at " + new Date();
      }
   
      protected Optional<FileStorageEntry> findEntryByPath( String path )
      {
         if ( path == null || path.isEmpty() )
         {
            return Optional.empty();
         }
         
         // Only these two schemes are parsed as URIs; any other input, including a bare path with
         // or without a leading slash, is split as given.
         if ( path.startsWith( "http://" ) || path.startsWith( "https://" ) )
         {
            try
            {
               path = new URI( path.replace( " ", "%20" ) ).getPath();
            }
            catch ( URISyntaxException ex )
            {
               // A URL that still fails to parse after space encoding aborts the lookup with an
               // unchecked exception instead of returning empty.
               throw new RuntimeException( ex );
            }
         }
         
         String hash;
         String name;
         
         if ( path.startsWith( "/" ) )
         {
            path = path.substring( 1 );
         }
         
         String[] pathbits = path.split( "/" );
         
         // Too few segments to hold both a hash and a name, for example "abc123" alone or
         // "files/abc123", means no lookup is attempted.
         if ( pathbits.length < 2 || ( pathbits[ 0 ].equalsIgnoreCase( "files" ) && pathbits.length < 3 ) )
         {
            return Optional.empty();
         }
         
         if ( pathbits[ 0 ].equalsIgnoreCase( "files" ) )
         {
            hash = pathbits[ 1 ];
            name = pathbits[ 2 ];
         }
         else
         {
            hash = pathbits[ 0 ];
            name = pathbits[ 1 ];
         }
         
         // Both hash and name must match exactly, case included, and the first matching entry
         // wins.
         for ( FileStorageEntry entry : _files )
         {
            if ( entry.getHash().equals( hash ) && entry.getName().equals( name ) )
            {
               return Optional.of( entry );
            }
         }
         
         return Optional.empty();
      }
   }
   
   /**
    * Runs the translation steps in order, each as its own protected method so a subclass can
    * override a single step without changing the sequence.
    */
   class Default extends Abstract
   {
      private final static Logger LOGGER = Logger.getLogger( Default.class.getName() );
      private final static Dimension IMAGE_BOUNDARY = new Dimension( 800, 600 );
      private final static int MAX_FILENAME_SIZE = 200;
      
      /**
       * Config keys and tag prefixes that writer nodes use to name the device they record; a tag
       * "source:cam1" or an id "source:cam1" names device "cam1".
       */
      private final static class Keys
      {
         public static final String ID = "id";
         public static final String TAGS = "tags";
         public static final String PRIMARY = "primary:";
         public static final String SECONDARY = "secondary";
         public static final String SOURCE = "source:";
      }
      
      /**
       * Converts config values to and from their string form so that macros can be resolved in the
       * text and the result rebuilt as the original kind of value.
       */
      private final ConfigSerializer _serializer = new ConfigSerializer.Default();
      
      @Override
      public Graph translateCaptureRequestToGraph( CaptureRequest request ) throws InterruptedException, TimeoutException
      {
         // A template that cannot be found leaves null here; the first executor step then fails on
         // template.getRoot(), and the resulting exception falls back to the requested template ID
         // in its message.
         final TemplateGraph template = findTemplate( request.getTemplateID() ).orElse( null );
         final String title = ofNullable( request.getTitle() ).orElse( getDefaultCaptureTitle() );
         // The media package ID becomes the folder name, cut to at most MAX_FILENAME_SIZE
         // characters so the path stays within file system limits.
         final String captureFolderName = shorten( request.getMediaPackageID(), MAX_FILENAME_SIZE, "" );
         final String datePath = PathUtilities.createPathForDate( new Date() );
         final File dateFolder;
         final File graphRoot;
         
         if ( request.isTemporary() )
         {
            dateFolder = new File( _tempCaptureSessionPath.getAbsolutePath() + File.separator + datePath );
            graphRoot = new File( _tempCaptureSessionPath.getAbsolutePath() + File.separator +
                                  datePath + File.separator + captureFolderName );
         }
         else
         {
            dateFolder = new File( _captureSessionPath.getAbsolutePath() + File.separator + datePath );
            graphRoot = new File( _captureSessionPath.getAbsolutePath() + File.separator +
                                  datePath + File.separator + captureFolderName );
         }
         
         // Normalizing both paths resolves "." and ".." segments, so an ID such as "../other"
         // whose folder would land outside the date folder is rejected before any file is copied.
         if ( !graphRoot.toPath().normalize().startsWith( dateFolder.toPath().normalize() ) )
         {
            throw new IllegalArgumentException( "Invalid media package ID: " + request.getMediaPackageID() );
         }
         
         LOGGER.log( FINE, "Creating capture session graph at: {0}", graphRoot );
         
         // A single daemon thread keeps the steps strictly ordered and keeps a stuck step from
         // holding the JVM open; the thread name carries a safe form of the title so its log lines
         // can be traced to this capture.
         ExecutorService executor = Executors.newSingleThreadExecutor( new ThreadFactoryBuilder().setNameFormat(
                 "CaptureSessionBuilder executor thread %d for CaptureSession \"" + StringUtilities.createSafeID(
                         title ) + "\"" ).setDaemon( true )
                                                               .build() );

         try
         {
         // Graph retrieval and every following step run with a timeout
         Graph graph;
         
         try
         {
            // Loads the template's graph and copies it into graphRoot; every later step edits this
            // copy and never the template itself.
            graph = executor.submit( () -> getGraphBuilder().get( template.getRoot() ).copy( graphRoot ) )
                                  .get( _timeout.toMillis(), TimeUnit.MILLISECONDS );
         }
         catch ( ExecutionException exception )
         {
            // Uses ofNullable because template may be null here, which is exactly the case this
            // message reports.
            throw new StartCaptureException( "Template " + ofNullable( template ).map( TemplateGraph::getTitle )
                                                                                  .orElse( request.getTemplateID() ) +
                                             " is not properly configured!",
                                             exception );
         }
         
         LOGGER.log( FINE, "Capture session graph initialized." );
   
         try
         {
            // Macros are resolved while the graph still holds only template nodes, so the
            // metadata, tag and asset nodes added later are never passed through the resolver.
            executor.submit( () -> doMacroSubstitutions( request, graph, title ) ).get( _timeout.toMillis(),
                                                                                        TimeUnit.MILLISECONDS );
         }
         catch ( ExecutionException exception )
         {
            throw new StartCaptureException(
                    "Failed to perform macro substitutions on template graph (" + template.getRoot() + ") for " +
                    title, exception );
         }
         
         try
         {
            // Runs before the metadata and tag steps so that integration nodes created for
            // leftover overrides already exist when those steps link their outputs to every
            // integration node.
            executor.submit( () -> applyPublishingOverrides( request, graph ) ).get( _timeout.toMillis(),
                                                                                     TimeUnit.MILLISECONDS );
         }
         catch ( ExecutionException exception )
         {
            throw new StartCaptureException(
                    "Failed to apply publishing overrides on template graph (" + template.getRoot() + ") for " +
                    title, exception );
         }
   
         /**
          * Add metadata
          */
         try
         {
            // Passes template explicitly because the internal metadata records its ID; by this
            // point template is non-null, since a null one already failed the first step.
            executor.submit( () -> attachMediaPackageMetadata( request, graph, title, template ) ).get( _timeout.toMillis(),
                                                                                                         TimeUnit.MILLISECONDS );
         }
         catch ( ExecutionException exception )
         {
            throw new StartCaptureException(
                    "Failed to attach internal media package metadata to graph (" + graph.getRoot() + ") for " +
                    title, exception );
         }
         
         try
         {
            executor.submit( () -> attachCaptureRequestMetadata( request, graph, title ) ).get( _timeout.toMillis(),
                                                                                                TimeUnit.MILLISECONDS );
         }
         catch ( ExecutionException exception )
         {
            throw new StartCaptureException(
                    "Failed to attach CaptureRequest metadata to graph (" + graph.getRoot() + ") for " + title,
                    exception );
         }
   
         /**
          * Tags
          */
         try
         {
            // Runs after the metadata steps so that collecting template tag lists cannot pick up
            // the internal or media package metadata nodes, whose metadata IDs differ from "tags".
            executor.submit( () -> attachTags( request, graph ) ).get( _timeout.toMillis(), TimeUnit.MILLISECONDS );
         }
         catch ( ExecutionException exception )
         {
            throw new StartCaptureException(
                    "Failed to attach Tags to graph (" + graph.getRoot() + ") for " + title, exception );
         }

         /**
          * Assets
          */
         Plugin assetPlugin = _captureModule.getPlugin( "com.obmevan.external_asset_plugin.AssetPlugin" );
         
         // Assets are attached only when the asset plugin is installed and the request actually
         // carries assets; otherwise the step is skipped entirely.
         if ( assetPlugin != null && !request.getAssets().isEmpty() )
         {
            try
            {
               executor.submit( () -> attachAssets( request, graph ) ).get( _timeout.toMillis(),
                                                                            TimeUnit.MILLISECONDS );
            }
            catch ( ExecutionException exception )
            {
               throw new StartCaptureException(
                       "Failed to attach Assets to graph (" + graph.getRoot() + ") for " + title, exception );
            }
         }
   
         /**
          * We only configure publishing if the media package is set up for publication...
          */
         try
         {
            // Runs after metadata, tags and assets are linked, so removing integration nodes here
            // also drops every link those steps made to them.
            executor.submit( () -> configurePublishing( request, graph ) ).get( _timeout.toMillis(),
                                                                                TimeUnit.MILLISECONDS );
         }
         catch ( ExecutionException exception )
         {
            throw new StartCaptureException(
                    "Failed to configure publishing settings for graph (" + graph.getRoot() + ") for " + title,
                    exception );
         }
   
         /**
          *  Thumbnails
          */
         // These are generated by default if a thumbnail size is set.
         Plugin saveFramePlugin = _captureModule.getPlugin( "com.obmevan.agent.plugin.save_frame.SaveFramePlugin" );
         
         // Thumbnail nodes are added only when the save-frame plugin is installed and the template
         // does not already place its own save-frame nodes.
         if ( saveFramePlugin != null )
         {
            if ( graph.selectNodesByPluginID( "com.obmevan.agent.plugin.save_frame.SaveFramePlugin" ).isEmpty() )
            {
               try
               {
                  executor.submit( () -> attachSaveFrameNodes( graph ) ).get( _timeout.toMillis(),
                                                                              TimeUnit.MILLISECONDS );
               }
               catch ( ExecutionException exception )
               {
                  throw new StartCaptureException(
                          "Failed to attach Save Frame nodes for graph (" + graph.getRoot() + ") for " + title,
                          exception );
               }
            }
         }
         
         /**
          * Aliases
          */
         try
         {
            // Runs after publishing is configured and thumbnails are attached, so only writer
            // nodes that survived the earlier steps get their friendly names.
            executor.submit( () -> attachDeviceAliases( graph ) ).get( _timeout.toMillis(), TimeUnit.MILLISECONDS );
         }
         catch ( ExecutionException exception )
         {
            throw new StartCaptureException(
                    "Failed to attach device aliases to graph (" + graph.getRoot() + ") for " + title, exception );
         }
   
         /**
          * File names
          */
         try
         {
            // Runs after macro substitution, so the shortened filenames are the resolved ones
            // rather than the macro text.
            executor.submit( () -> fixFileNames( graph ) ).get( _timeout.toMillis(), TimeUnit.MILLISECONDS );
         }
         catch ( ExecutionException exception )
         {
            throw new StartCaptureException(
                    "Failed to fix output file names for graph (" + graph.getRoot() + ") for " + title, exception );
         }

         /**
          *  Debugging processors
          */
         try
         {
            // Debugging processors come last so that they can attach to every audio or video
            // producer, including nodes added by earlier steps.
            executor.submit( () -> attachDebugging( graph ) ).get( _timeout.toMillis(), TimeUnit.MILLISECONDS );
         }
         catch ( ExecutionException exception )
         {
            throw new StartCaptureException(
                    "Failed to attach debugging processors (" + graph.getRoot() + ") for " + title, exception );
         }
         
         return graph;
         }
         finally
         {
            // shutdownNow interrupts a step that is still running after a timeout or failure, so
            // it does not keep editing the graph after the method has returned.
            executor.shutdownNow();
         }
      }
      
      /**
       * Rewrites every non-integration node's config through a Groovy-backed JSON macro resolver.
       * Each config value is serialized to text, resolved against the variables below, then
       * rebuilt as an Element if it was one or parsed as JSON otherwise, and only values that
       * serialized successfully go into the new config.
       */
      protected void doMacroSubstitutions( CaptureRequest request, Graph graph, String title )
      {
         final Map<String, Object> resolverVariables = Maps.newHashMap();
         resolverVariables.put( "captureRequest", request );
         // Bound to null so templates that refer to speaker resolve against an existing variable
         // instead of an unknown name.
         resolverVariables.put( "speaker", null );
         resolverVariables.put( "settings", _userSettings.toMap() );
   
         resolverVariables.put( "mediaPackage",
                                ImmutableMap.builder().put( Keys.ID, request.getMediaPackageID() ).put( "title", title )
                                            .build() );

         // util bits
         resolverVariables.put( "MAX_FILENAME_SIZE", MAX_FILENAME_SIZE );
         // Groovy picks the doCall overload by argument count: createSafeID(s) reads the
         // allow-accents-in-filenames system setting, defaulting to false, while createSafeID(s,
         // true) forces accents to be kept.
         resolverVariables.put( "createSafeID", new Closure( request )
         {
            public String doCall( String string )
            {
               return doCall( string, _systemSettings.getBoolean( "allow-accents-in-filenames" )
                                                                 .orElse( false ) );
            }
            
            public String doCall( String string, boolean allowAccents )
            {
               return StringUtilities.createSafeID( string, allowAccents );
            }
         } );

         // shorten(s, n) cuts with no suffix; a null suffix passed to shorten(s, n, suffix) is
         // treated as an empty string.
         resolverVariables.put( "shorten", new Closure( request )
         {
            public String doCall( String string, int length )
            {
               return doCall( string, length, "" );
            }
            
            public String doCall( String string, int length, String suffix )
            {
               return shorten( string, length, nullToEmpty( suffix ) );
            }
         } );
         
         // JSONMacroResolver wraps GroovyMacroResolver, so macro expressions inside the JSON text
         // are evaluated by Groovy with the variables above.
         final JSONMacroResolver resolver = new JSONMacroResolver( new GroovyMacroResolver( resolverVariables ) );
         
         // substitute every config value in every plugin except integrations
         for ( Graph.Node node : graph.nodes() )
         {
            Map<String, Object> config = Maps.newLinkedHashMap();
            
            // Integration nodes are left untouched here; their config is adjusted by
            // applyPublishingOverrides instead.
            if ( node.type() == TYPE.INTEGRATION )
            {
               continue;
            }
            
            // Device nodes skip macro resolution; they are only checked for whether their device
            // is better served by another plugin.
            if ( node.config().containsKey( "device" ) )
            {
               switchDeviceToPreferredPlugin( node );
               continue;
            }
            
            for ( Map.Entry<String, Object> entry : node.config().entrySet() )
            {
               // plain values (a writer's "filename", "id" ...) are kept as plain values
               _serializer.elementToString( entry.getValue() ).flatMap( originalJson -> {
                  final StringMimeType resolved = new StringMimeType( originalJson.getType(),
                                                                      resolver.resolve( originalJson.getContent() ) );
                  // Element values are rebuilt through the serializer so they keep their element
                  // type; any other value is parsed back from plain JSON, and a parse that yields
                  // nothing drops that entry from the new config.
                  return entry.getValue() instanceof Element
                         ? _serializer.elementFromString( resolved ).map( Object.class::cast )
                         : JSON.JSON.parse( resolved.getContent() ).asOptional().map( Object.class::cast );
               } ).ifPresent( newElement -> config.put( entry.getKey(), newElement ) );
            }
            
            node.configure( config );
         }
      }
      
      /**
       * Merges per-plugin settings from the request into integration nodes. An override key
       * matches a node when the key, uppercased, occurs in the plugin's uppercased title or ID;
       * for example key "ftp" matches a plugin titled "FTP Upload". The override values are copied
       * over the node's existing config, and one node can take several overrides, with later keys
       * winning for shared config keys.
       */
      protected void applyPublishingOverrides( CaptureRequest request, Graph graph )
      {
         final Map<String, Map<String, Object>> publishingOverrides = request.getPublishingOverrides();
         final Set<String> appliedOverrides = Sets.newLinkedHashSet();
         
         for ( Graph.Node node : graph.nodes() )
         {
            final Map<String, Object> config = Maps.newLinkedHashMap();
            // Looked up before the type check, so the plugin is fetched even for nodes that are
            // skipped.
            final Plugin plugin = _captureModule.getPlugin( node.pluginID() );
            
            if ( node.type() != TYPE.INTEGRATION )
            {
               continue;
            }
            
            config.putAll( node.config() );
            
            boolean needsUpdate = false;
            
            for ( Map.Entry<String, Map<String, Object>> entry : publishingOverrides.entrySet() )
            {
               final String key = entry.getKey().toUpperCase();
               
               if ( plugin.getTitle().toUpperCase().contains( key ) || plugin.getID().toUpperCase().contains( key ) )
               {
                  // Recorded by its original key so the second pass can tell which overrides found
                  // no node in the template.
                  appliedOverrides.add( entry.getKey() );
                  config.putAll( entry.getValue() );
                  needsUpdate = true;
               }
            }
            
            if ( needsUpdate )
            {
               // Only nodes that matched at least one override are reconfigured, leaving the
               // others exactly as the template set them.
               node.configure( config );
            }
         }
         
         // if there were anything left over, try creating their plugins
         publishingOverrides.forEach( ( key, value ) -> {
   
            // Overrides already merged into a template node are not used to create a second node.
            if ( appliedOverrides.contains( key ) )
            {
               return;
            }
   
            // For each unmatched key, the first installed integration plugin whose ID or title
            // contains the key and that accepts ASSET input is added to the graph, linked below
            // every node whose plugin outputs ASSET, and configured with the override values; if
            // no plugin qualifies, the override is ignored.
            _captureModule.getPlugins().stream().filter( plugin -> plugin.getType() == TYPE.INTEGRATION )
                          .filter( plugin -> plugin.getID().toLowerCase().contains( key.toLowerCase() ) ||
                                             plugin.getTitle().toLowerCase().contains( key.toLowerCase() ) )
                          .filter( plugin -> plugin.getInputInterests().contains( Element.TYPE.ASSET.name() ) )
                          .findFirst().ifPresent( plugin -> graph.add( plugin.getID() ).linkParents( graph.selectNodes(
                  node -> {
                     final Plugin outputPlugin = _captureModule.getPlugin( node.pluginID() );
                     return outputPlugin != null && outputPlugin.getOutputInterests()
                                                                .contains( Element.TYPE.ASSET.name() );
                  } ) ).configure( value ) );
         } );
      }
   
      /**
       * Reads the device reference a node's config carries and, when that device is known under a
       * different plugin, points the node at the device's own plugin and configuration. A
       * VideoFrame in the group marks a video device identified by its source ID; otherwise the
       * Metadata name marks an audio device. A group holding neither leaves the node unchanged.
       */
      protected void switchDeviceToPreferredPlugin( Graph.Node node )
      {
         Group deviceInfo = ( Group ) node.config().get( "device" );
         Optional<VideoFrame> video = deviceInfo.getElementOfType( VideoFrame.class );
         Optional<Metadata> metadata = deviceInfo.getElementOfType( Metadata.class );
         String deviceId = null;
         // AUDIO is the default, so a device described only by Metadata is looked up among audio
         // devices.
         MediaTypes.Device type = MediaTypes.Device.AUDIO;
         
         if ( video.isPresent() )
         {
            type = MediaTypes.Device.VIDEO;
            deviceId = video.get().getSourceID();
         }
         else if ( metadata.isPresent() )
         {
            // A missing name yields "", which matches only a device whose name or pretty name is
            // empty.
            deviceId = metadata.get().get( "name", "" );
         }
         
         if ( deviceId != null )
         {
            DeviceVO device = findDevice( deviceId, type ).orElse( null );
            
            if ( device == null )
            {
               // If no matching device is found, nothing is changed
               return;
            }
      
            switch ( type )
            {
               case VIDEO:
                  
                  VideoDeviceVO vDevice = ( VideoDeviceVO ) device;
                  
                  // A node already using the device's plugin is left alone, so repeated builds do
                  // not rewrite matching nodes.
                  if ( !vDevice.getPluginID().equals( node.pluginID() ) )
                  {
                     LOGGER.log( INFO,
                                 "Switching device [{0}] from plugin [{1}] to [{2}]",
                                 new Object[]{vDevice.getName(), node.pluginID(), vDevice.getPluginID()} );
               
                     // Replaces both the plugin and the device description, since another plugin
                     // may expect a different device configuration.
                     node.configure( ImmutableMap.<String, Object>builder().put( "pluginID", vDevice.getPluginID() )
                                                 .put( "device", vDevice.createConfiguration() ).build() );
                  }
                  
                  break;
               case AUDIO:
                  
                  AudioDeviceVO aDevice = ( AudioDeviceVO ) device;
                  
                  if ( !aDevice.getPluginID().equals( node.pluginID() ) )
                  {
                     LOGGER.log( INFO,
                                 "Switching device [{0}] from plugin [{1}] to [{2}]",
                                 new Object[]{aDevice.getName(), node.pluginID(), aDevice.getPluginID()} );
                     
                     node.configure( ImmutableMap.<String, Object>builder().put( "pluginID", aDevice.getPluginID() )
                                                 .put( "device", aDevice.createConfiguration() ).build() );
                  }
   
                  break;
            }
         }
      }
      
      /**
       * Ensures exactly one node carries the internal record for this request: a template node
       * already holding internal metadata is reconfigured, otherwise a new metadata node is added
       * under node 0, as the other metadata nodes are.
       */
      protected void attachMediaPackageMetadata( CaptureRequest request, Graph graph, String title,
                                                 TemplateGraph template )
      {
         LOGGER.fine( "Adding internal media package metadata..." );
         
         // A node matches when its metadata has purpose "For internal use only" or ID "internal";
         // the check runs through ExceptionUtils.asEither with a fallback of false, so a node
         // whose metadata cannot be read this way counts as no match.
         final Optional<Graph.Node> internalMetadataNode = graph.findNode( node -> ExceptionUtils
                 .asEither( () ->
                            {
                               if ( !node.config().containsKey( "metadata" ) )
                               {
                                  return false;
                               }
                               
                               final Metadata metadata = ( Metadata ) node.config().get( "metadata" );
                               final String purpose = metadata.get( "purpose", "Wrong purpose" );
                               
                               return "For internal use only".equals( purpose ) || "internal".equals(
                                       metadata.getID() );
                               
                            } ).or( false ) );
         
         final Metadata internalMetadataElement = new Metadata();
         internalMetadataElement.setID( "internal" );
         internalMetadataElement.setName( "For internal use only" );
         // The record holds the request ID, template ID, final title and the creation time in
         // epoch milliseconds, taken when this step runs.
         internalMetadataElement.put( "requestID", request.getID() ).put( "templateID", template.getID() ).put( "title",
                                                                                                                title )
                                .put( "creationDate", System.currentTimeMillis() );
         
         final Map<String, Object> internalMetadata = ImmutableMap.<String, Object>builder().put( "metadata", internalMetadataElement )
                                                                  .put( "tags", "For internal use only" ).build();
         
         if ( internalMetadataNode.isPresent() )
         {
            internalMetadataNode.get().configure( internalMetadata );
         }
         else
         {
            graph.add( "com.obmevan.metadata_plugin.MetadataPlugin" ).linkParents( 0 ).configure( internalMetadata );
         }
      }
      
      /**
       * Adds one metadata node carrying the title and all request metadata, linked under node 0
       * and to every integration node present at this point.
       */
      protected void attachCaptureRequestMetadata( CaptureRequest request, Graph graph, String title )
      {
         LOGGER.fine( "Adding CaptureRequest metadata..." );
         
         final Metadata mediaPackageMetadata = new Metadata();
         mediaPackageMetadata.setID( "mediapackage" );
         mediaPackageMetadata.setName( "MediaPackage metadata" );
         mediaPackageMetadata.put( "title", title );
         // Copied after the title, so a "title" entry in the request metadata replaces the
         // computed title; for example request metadata {"title": "Week 3"} leaves "Week 3" in the
         // element.
         mediaPackageMetadata.getMap().putAll( request.getMetadata() );
         
         // connect to root and feed every integration node
         graph.add( "com.obmevan.metadata_plugin.MetadataPlugin" ).linkParents( 0 ).linkChildren(
                 graph.selectNodesByType( TYPE.INTEGRATION ).toArray( new Graph.Node[ 0 ] ) ).configure(
                 ImmutableMap.of( "metadata", mediaPackageMetadata, "tags", "MediaPackage metadata" ) );
      }
   
      /**
       * Merges request tags with any tag lists the template already holds into one deduplicated
       * set and replaces those template nodes with a single tags node. A template node counts when
       * its "metadata", else "element", else "asset" config value is a Metadata with ID "tags";
       * for example request tags {"a"} and a template list ["a", "b"] give one node tagged {"a",
       * "b"}.
       */
      protected void attachTags( CaptureRequest request, Graph graph )
      {
         LOGGER.fine( "Adding Tags..." );
         
         final Set<String> tags = Sets.newHashSet( request.getTags() );
         
         // scan the graph for any predefined tag lists that we're keeping around and collect them
         // also, we delete them from the graph, as we're replacing it
         graph.nodes().forEach( node -> {
            Map<String, Object> config = node.config();
            final Object metadata = config.getOrDefault( "metadata", config.getOrDefault( "element",
                                                                                         config.get( "asset" ) ) );
            
            if ( metadata instanceof Metadata && "tags".equals( ( ( Metadata ) metadata ).getID() ) )
            {
               final Object templateTags = ( ( Metadata ) metadata ).get( "tags" );
               
               // A tags element whose "tags" value is not a collection is kept in the graph and
               // contributes nothing.
               if ( !( templateTags instanceof Collection ) )
               {
                  return;
               }
               
               ( ( Collection<String> ) templateTags ).stream().forEach( tags::add );
               node.remove();
            }
         } );
         
         // With no tags at all, no tags node is added, so integration nodes receive no tag
         // metadata.
         if ( tags.isEmpty() )
         {
            return;
         }
         
         final Metadata tagMetadata = new Metadata( "tags", tags );
         tagMetadata.setID( "tags" );
         tagMetadata.setName( "Tags" );
         
         final Graph.Node tagsNode = graph.add( "com.obmevan.metadata_plugin.MetadataPlugin" ).linkParents( 0 )
                                          .configure( ImmutableMap.<String, Object>builder().put( "metadata", tagMetadata )
                                                                  .put( "tags", "tags" ).build() );
         
         // feed every integration node
         tagsNode.linkChildren( graph.selectNodesByType( TYPE.INTEGRATION ).toArray( new Graph.Node[ 0 ] ) );
      }
      
      /**
       * Adds one asset node per request asset, tagged "speaker-file". Assets that reference stored
       * files get their path replaced by the stored file's absolute path; an asset whose path
       * matches no stored entry is logged and left out of the graph entirely. Other element types
       * are added unchanged.
       */
      protected void attachAssets( CaptureRequest request, Graph graph )
      {
         LOGGER.fine( "Adding Assets..." );
         
         for ( Element asset : request.getAssets() )
         {
            if ( asset instanceof Asset )
            {
               String assetPath = ( ( Asset ) asset ).getFile().getPath();
               FileStorageEntry storageEntry = findEntryByPath( assetPath ).orElse( null );
               
               if ( storageEntry == null )
               {
                  LOGGER.log( Level.WARNING, "Unable to find asset with path: {0}", assetPath );
                  continue;
               }
               
               FileWrapper file = new FileWrapper( storageEntry.getFile() );
               ( ( Asset ) asset ).setPath( file.getAbsolutePath() );
            }
            
            final Graph.Node assetNode = graph.add( "com.obmevan.external_asset_plugin.AssetPlugin" ).linkParents( 0 )
                                              .configure( ImmutableMap.<String, Object>builder().put( "asset", asset )
                                                                      .put( "tags", "speaker-file" ).build() );
            
            // speaker files feed every integration node only when they are published
            if ( request.isPublishingSpeakerFiles() )
            {
               assetNode.linkChildren( graph.selectNodesByType( TYPE.INTEGRATION )
                                            .toArray( new Graph.Node[ 0 ] ) );
            }
         }
      }
   
      /**
       * When the request is not publishing, every integration node is removed, including those
       * added for leftover overrides and the links earlier steps made to them; a publishing
       * request leaves the graph unchanged here.
       */
      protected void configurePublishing( CaptureRequest request, Graph graph )
      {
         if ( !request.isPublishing() )
         {
            LOGGER.info( "Is NOT publishing this media package at all..." );
            
            for ( Graph.Node node : graph.selectNodesByType( TYPE.INTEGRATION ) )
            {
               node.remove();
            }
         }
      }
      
      /**
       * Finds the nodes that feed video writers, or feed integration plugins accepting video
       * frames, and hands each one that produces video frames to attachThumbnail. Inputs that
       * already have a save-frame child are skipped, so no input gets two thumbnail nodes. A name
       * for each thumbnail comes from the writer's id or tags, or from the input's device when no
       * writer is known.
       */
      protected void attachSaveFrameNodes( Graph graph )
      {
         LOGGER.fine( "Adding SaveFramePlugin instances..." );
         
         // A HashSet, so inputs are visited in no fixed order; each input is visited once even if
         // it feeds several writers.
         final Set<Graph.Node> videoInputs = Sets.newHashSet();
         // Only WRITE nodes are recorded here; if one input feeds several writers, the last one
         // visited is the one whose id and tags name the thumbnail.
         final Map<Graph.Node, Graph.Node> writersForVideoInputs = Maps.newLinkedHashMap();
         
         // for every single VideoWriter/Filewriter, attach an image writer to its input
         for ( Graph.Node writerNode : graph.nodes() )
         {
            if ( writerNode.type() == TYPE.INTEGRATION )
            {
               Plugin videoOutputPlugin = _captureModule.getPlugin( writerNode.pluginID() );
               
               if ( !videoOutputPlugin.getInputInterests().contains( Element.TYPE.VIDEO_FRAME.name() ) )
               {
                  continue;
               }
            }
            else if ( writerNode.type() != TYPE.WRITE )
            {
               continue;
            }
            
            for ( Graph.Node writerInput : writerNode.parents() )
            {
               if ( !writerInput.children( "com.obmevan.agent.plugin.save_frame.SaveFramePlugin" ).isEmpty() )
               {
                  continue;
               }
               
               if ( writerNode.type() == TYPE.WRITE )
               {
                  writersForVideoInputs.put( writerInput, writerNode );
               }
               
               videoInputs.add( writerInput );
            }
         }
         
         for ( Graph.Node videoInput : videoInputs )
         {
            Plugin plugin = _captureModule.getPlugin( videoInput.pluginID() );
            
            // Inputs whose plugin declares no video frame output, such as audio sources, get no
            // thumbnail.
            if ( plugin.getOutputInterests().contains( Element.TYPE.VIDEO_FRAME.name() ) )
            {
               String sourceId = null;
               String outputId = null;
               
               if ( writersForVideoInputs.containsKey( videoInput ) )
               {
                  Map<String, Object> writerConfig = writersForVideoInputs.get( videoInput ).config();
                  
                  // An id wins over tags; for example id "source:cam1" gives outputId
                  // "source:cam1" and sourceId "cam1", while an id without that prefix still
                  // becomes outputId with sourceId left null.
                  if ( writerConfig.containsKey( Keys.ID ) )
                  {
                     outputId = ( String ) writerConfig.get( Keys.ID );
                     
                     if ( outputId != null && outputId.startsWith( Keys.SOURCE ) )
                     {
                        sourceId = outputId.substring( Keys.SOURCE.length() );
                     }
                  }
                  else if ( writerConfig.containsKey( Keys.TAGS ) )
                  {
                     String tagString = ( String ) writerConfig.get( Keys.TAGS );
                     
                     if ( tagString != null )
                     {
                        // Tags count only when they include "secondary"; for example "secondary,
                        // source:cam2" gives sourceId "cam2", and with several "source:" tags the
                        // last one wins.
                        List<String> tags = ImmutableList
                                .copyOf( Splitter.on( ',' ).trimResults().omitEmptyStrings().split( tagString ) );
                        
                        if ( tags.contains( Keys.SECONDARY ) )
                        {
                           for ( String tag : tags )
                           {
                              if ( tag.startsWith( Keys.SOURCE ) )
                              {
                                 sourceId = tag.substring( Keys.SOURCE.length() );
                              }
                           }
                        }
                     }
                  }
               }
               else if ( videoInput.config().containsKey( "device" ) )
               {
                  Object device = videoInput.config().get( "device" );
                  
                  if ( device instanceof Group )
                  {
                     Group group = ( Group ) device;
                     VideoFrame video = group.getElementOfType( VideoFrame.class ).orElse( null );
                     
                     if ( video != null )
                     {
                        sourceId = video.getSourceID();
                     }
                  }
               }
   
               // Without a configured thumbnail size the inputs are still scanned but nothing is
               // added.
               if ( _thumbnailSize != null )
               {
                  attachThumbnail( graph, videoInput, sourceId, outputId );
               }
            }
         }
      }
      
      /**
       * Adds one save-frame node under videoInput that writes a PNG and feeds every integration
       * node downstream of that input. The size is the input's discovered resolution scaled by
       * ImageUtilities against _thumbnailSize, or _thumbnailSize itself when no resolution can be
       * found.
       */
      protected void attachThumbnail( Graph graph, Graph.Node videoInput, String sourceId, String outputId )
      {
         final Dimension thumbnailSize = discoverResolutionForVideoInput( videoInput ).map(
                 dimension -> ImageUtilities.scaleDimensionWithinBoundary( dimension, _thumbnailSize ) )
                                                                                      .orElse( _thumbnailSize );
         // outputId is preferred over sourceId: outputId "source:cam1" gives
         // "thumbnail:source:cam1", sourceId "cam2" alone gives "thumbnail:cam2", and with neither
         // the id stays "thumbnail".
         String thumbnailId = "thumbnail";
         
         if ( outputId != null )
         {
            thumbnailId += ":" + outputId;
         }
         else if ( sourceId != null )
         {
            thumbnailId += ":" + sourceId;
         }
         
         graph.add( "com.obmevan.agent.plugin.save_frame.SaveFramePlugin" )
              .linkParents( videoInput )
              .configure( ImmutableMap.<String, Object>builder().put( Keys.ID, thumbnailId )
                                      .put( "preferredWidth", thumbnailSize.width )
                                      .put( "preferredHeight", thumbnailSize.height )
                                      .put( "filename", StringUtilities.createSafeID( thumbnailId ) )
                                      .put( "extension", "png" ).build() )
              .linkChildren( videoInput.descendants(
                      Predicates.filterByNodeType( TYPE.INTEGRATION ) ) );
      }
      
      /**
       * Gives each writer a friendly "name" taken from the device it records. The device ID comes
       * from the last "source:" tag when the tags include "secondary", otherwise from an id
       * starting with "source:". The label is the user setting "<device name>-alias", then
       * "<sanitized ID>-alias", then the pretty name; for example setting cam1-alias to "Front
       * camera" names the writer for device "cam1" "Front camera".
       */
      protected void attachDeviceAliases( Graph graph )
      {
         for ( Graph.Node writerNode : graph.selectNodesByType( TYPE.WRITE ) )
         {
            // A copy of the config is edited and passed back to configure, so nothing changes on
            // writers without a recognised device.
            Map<String, Object> config = Maps.newLinkedHashMap( writerNode.config() );
            
            // collect the writer's tags to find the device it writes out
            List<String> tags = Lists.newArrayList();
            
            if ( config.containsKey( Keys.TAGS ) )
            {
               Object configTags = config.get( Keys.TAGS );
               
               // Tags may be a comma-separated string or a list; any other type is ignored and the
               // id is used instead.
               if ( configTags instanceof String )
               {
                  tags.addAll( ImmutableList.copyOf( Splitter.on( "," ).trimResults().split( ( String ) configTags ) ) );
               }
               else if ( configTags instanceof List )
               {
                  tags.addAll( ImmutableList.copyOf( ( List ) configTags ) );
               }
            }
            
            String deviceID = null;
            
            if ( tags.contains( Keys.SECONDARY ) )
            {
               for ( String tag : tags )
               {
                  if ( tag.startsWith( Keys.SOURCE ) )
                  {
                     deviceID = tag.substring( Keys.SOURCE.length() );
                  }
               }
            }
            
            if ( deviceID == null && config.containsKey( Keys.ID ) )
            {
               String configId = ( String ) config.get( Keys.ID );
               
               if ( configId.startsWith( Keys.SOURCE ) )
               {
                  deviceID = configId.substring( Keys.SOURCE.length() );
               }
            }

            // if a device ID was found, the output gets the device's alias as its friendly name
            if ( deviceID != null )
            {
               // The lookup checks video devices before audio devices, so a device ID shared by
               // both resolves to the video device.
               DeviceVO device = findDevice( deviceID ).orElse( null );
               
               if ( device != null )
               {
                  String label = _userSettings.getString( String.format( "%s-alias", device.getName() ) )
                                                         .orElseGet( () -> _userSettings
                                                                 .getString( String.format( "%s-alias",
                                                                                            device.getSanitizedID()
                                                                                           ) )
                                                                 .orElse( device.getPrettyName() ) );
                  
                  // An alias setting stored as an empty string falls back to the pretty name
                  // rather than blanking the writer's name.
                  if ( label == null || label.isEmpty() )
                  {
                     label = device.getPrettyName();
                  }
                  
                  config.put( "name", label );
                  writerNode.configure( config );
               }
            }
         }
      }
      
      /**
       * Shortens every writer filename longer than MAX_FILENAME_SIZE characters, reconfiguring
       * only writers whose filename actually changed.
       */
      protected void fixFileNames( Graph graph )
      {
         for ( Graph.Node writerNode : graph.selectNodesByType( TYPE.WRITE ) )
         {
            Map<String, Object> config = Maps.newLinkedHashMap( writerNode.config() );
            
            if ( config.containsKey( "filename" ) )
            {
               String oldFilename = ( String ) config.get( "filename" );
               String newFilename = shorten( oldFilename, MAX_FILENAME_SIZE, "" );
               
               if ( newFilename.equals( oldFilename ) )
               {
                  continue;
               }
               
               config.put( "filename", newFilename );
               writerNode.configure( config );
            }
         }
      }

      /**
       * Both debugging attachments are off unless the matching user setting is true; each adds a
       * processor under every node that produces the relevant kind of output, configured with an
       * empty map.
       */
      protected void attachDebugging( Graph graph )
      {
         LOGGER.fine( "Adding debugging processors..." );
         
         if ( ( boolean ) _userSettings.getBoolean( "attach-audio-dumper" ).orElse( false ) )
         {
            graph.selectNodes( node -> nodeIsInputOfType( node, Element.TYPE.AUDIO_FORMAT ) ).forEach(
                    node -> graph.add( "com.obmevan.plugins.audio.analysis.dumper.AudioDumperPlugin" )
                                 .linkParents( node )
                                 .configure( Collections.EMPTY_MAP ) );
         }
         
         if ( ( boolean ) _userSettings.getBoolean( "attach-packet-analysis" ).orElse( false ) )
         {
            // Packet charts attach to audio and video producers alike, so a node producing both
            // still gets only one chart.
            graph.selectNodes( node -> nodeIsInputOfType( node, Element.TYPE.AUDIO_FORMAT ) ||
                                       nodeIsInputOfType( node, Element.TYPE.VIDEO_FRAME ) ).forEach( node -> {
               graph.add( "com.obmevan.plugins.analysis.chart.PacketChartPlugin" )
                    .linkParents( node )
                    .configure( Collections.EMPTY_MAP );
            } );
         }
      }
      
      /**
       * True only when the node's plugin is installed, declares the given output type, and the
       * node actually exposes an output of that type; a node whose plugin is not installed counts
       * as no producer.
       */
      protected boolean nodeIsInputOfType( Graph.Node node, Element.TYPE type )
      {
         Plugin plugin = _captureModule.getPlugin( node.pluginID() );
         
         return plugin != null && plugin.getOutputInterests().contains( type.name() ) &&
                node.output( type ).orElse( null ) != null;
      }
      
      /**
       * Finds a video producer's frame size from its own config, trying a "video" frame, then
       * "bounds", then the device's video frame. When none is present it asks the first parent
       * that produces video, recursing up the chain; for example a node with bounds 640x360
       * returns Dimension(640, 360). Non-video nodes return empty.
       */
      protected Optional<Dimension> discoverResolutionForVideoInput( Graph.Node node )
      {
         if ( !nodeIsInputOfType( node, Element.TYPE.VIDEO_FRAME ) )
         {
            return Optional.empty();
         }
         
         final Map<String, Object> config = node.config();
         
         if ( config.containsKey( "video" ) )
         {
            VideoFrame video = ( VideoFrame ) config.get( "video" );
            return Optional.of( new Dimension( video.getWidth(), video.getHeight() ) );
         }
         else if ( config.containsKey( "bounds" ) )
         {
            Rectangle bounds = ( Rectangle ) config.get( "bounds" );
            return Optional.of( new Dimension( bounds.getWidth(), bounds.getHeight() ) );
         }
         else if ( config.containsKey( "device" ) )
         {
            Group device = ( Group ) config.get( "device" );
            // A device group without a VideoFrame returns empty here and does not fall through to
            // the parents.
            return device.getElementOfType( VideoFrame.class )
                         .map( video -> new Dimension( video.getWidth(), video.getHeight() ) );
         }
         
         return node.parents().stream().filter( parent -> nodeIsInputOfType( parent, Element.TYPE.VIDEO_FRAME ) )
                    .findFirst().flatMap( parent -> discoverResolutionForVideoInput( parent ) );
         
      }
   }
}
