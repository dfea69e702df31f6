/*
 * Answers a request for plugin option descriptions: it picks the factories asked for, asks each
 * one for its options asynchronously, and stores one JSON reply per plugin on the IPC proxy as
 * results arrive. Completion listeners run on a cached thread pool. A failing plugin is reported
 * and answered with an invalid options value, so it still produces a reply entry.
 */
package cattura.agents.processing.controller.commands.user_commands;

import cattura.agents.processing.controller.commands.prepare_commands.IPCCommand;
import cattura.agents.processing.model.proxies.IPCProxy;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.Processor;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;

@SuppressWarnings("unused")
public final class GetPluginOptions extends IPCCommand
{
  public final static String NAME = GetPluginOptions.class.getName();
  public final static Logger LOGGER = Logger.getLogger( NAME );

  /**
   * Runs the completion listeners, so replies are set from pool threads, not the caller's thread.
   */
  private Executor _executor = Executors.newCachedThreadPool();

  /**
   * <p>{@inheritDoc}</p>
   * <p>
   * If the body is a plugin ID or a list of plugin IDs, only the options of those plugins are sent;
   * if there is no body, the options of all loaded plugins are sent.
   * </p>
   *
   * @param $notification {@link INotification notification} whose body specifies the plugin IDs.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void execute( final INotification $notification )
  {
    Collection<Processor.Factory> factories = Lists.newArrayList();
    // A String body selects one factory, or an Option placeholder when the ID is unknown, so it
    // still gets one entry. A list selects only exact matches, a body of any other type selects
    // nothing, and no body selects every factory.
    if( $notification != null && $notification.getBody() != null )
      if( $notification.getBody() instanceof String )
        factories.addAll( Lists.newArrayList( FindPlugins.filterPlugins( (String) $notification.getBody() ) ) );
      else if( $notification.getBody() instanceof List )
        factories.addAll( Lists.newArrayList( FindPlugins.filterPlugins( (List<String>) $notification.getBody() ) ) );
      else
        ;
    else
      factories.addAll( FindPlugins.getPluginFactories() );

    for( final Processor.Factory factory : factories )
      try
      {
        // Synchronous failures, including LinkageError from a plugin's classes, land in the catch
        // below instead of the listener.
        final ListenableFuture<StringMimeType> optionsFuture = factory.getOptions( new StringMimeType[0] );
        optionsFuture.addListener( new Runnable()
        {
          @Override public void run()
          {
            // Starts as INVALID so the failure path still reports this plugin.
            StringMimeType options = StringMimeType.Option.INVALID;
            try
            {
              options = optionsFuture.get();
            }
            catch( Exception $exception )
            {
              LOGGER.log( Level.WARNING, "GetPluginOptions: plugin ''{0}'' thrown exception: {1}", new Object[]{ factory.getID(), $exception } );
              sendNotification( "REPORT_EXCEPTION", $exception );
            }
            transmitResponse( $notification, factory, options );
          }
        }, _executor );

      }
      catch( LinkageError | Exception $exception )
      {
        LOGGER.log( Level.WARNING, "GetPluginOptions: plugin ''{0}'' thrown exception: {1}", new Object[]{ factory.getID(), $exception } );
        sendNotification( "REPORT_EXCEPTION", $exception );
        transmitResponse( $notification, factory, StringMimeType.Option.INVALID );
      }
  }

  private void transmitResponse( final INotification $notification, final Processor.Factory $plugin, final StringMimeType $options )
  {
    // ImmutableMap.of rejects null values, so the plugin's type and the options content must be
    // non-null; getOrRethrow throws if stringifying fails.
    String response = _json.stringify(
        ImmutableMap.<String, Object>of(
            "pluginID", $plugin.getID(),
            "type", $plugin.getType(),
            "options", $options.getContent() ) ).getOrRethrow();
    getIPCProxy().setData( IPCProxy.responseFor( $notification, ImmutableList.of( response ) ) );
  }

  private JSON _json = new JSON.Default();
}
