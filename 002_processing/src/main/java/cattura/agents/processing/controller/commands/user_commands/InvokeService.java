/*
 * Handles an IPC request to call a named service on one or more processor plugins and reports each
 * result back through the IPC proxy. execute checks the map body, works out the plugin IDs, and
 * submits one task per plugin to a shared thread pool, so it returns before any service runs and
 * answers arrive later. Each answer carries pluginID, service and result. If direct invocation
 * reports no such service, the task tries every service with that name, turning callback names
 * into consumers and JSON values into Element objects. Any exception in a task is passed to the
 * IPC proxy's exception handler.
 */
package cattura.agents.processing.controller.commands.user_commands;

import cattura.agents.processing.controller.commands.prepare_commands.IPCCommand;
import cattura.agents.processing.model.proxies.IPCProxy;
import cattura.processor.engine.service.ServiceInspector;
import cattura.processor.engine.utils.ProcessorUtilities;
import cattura.utils.exception.ExceptionUtils;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.observer.Notification;

public class InvokeService extends IPCCommand {

	public static final String NAME = InvokeService.class.getName();
	public static final Logger LOGGER = Logger.getLogger(NAME);

	private static final int NUM_THREADS = 40;

	/**
	 * The pool is static, so all InvokeService commands share 40 daemon threads. Extra tasks
	 * queue, and the pool does not keep the JVM alive; the futures it returns are never read.
	 */
	private static final ListeningExecutorService EXECUTOR = MoreExecutors.listeningDecorator(
			Executors.newFixedThreadPool(
					NUM_THREADS,
					new ThreadFactoryBuilder()
							.setNameFormat("InvokeService handler thread %d")
							.setDaemon(true)
							.build()
			));

	/**
	 * The JSON and config serializers are shared by every task on the pool.
	 */
	private static final JSON _json = new JSON.Default();
	private static final ConfigSerializer _serializer = new ConfigSerializer.Default();

	@Override
	public final void execute(INotification notification) {
		// Bodies that are not maps, or that have no "service" key, are dropped with no response.
		if (!(notification.getBody() instanceof Map)) { return; }

		// The body is copied into a new LinkedHashMap, so the tasks read this copy rather than the
		// notification's own map.
		@SuppressWarnings("unchecked")
		Map<String,Object> request = new LinkedHashMap<>((Map) notification.getBody());
		if (!request.containsKey("service")) { return; }

		final List<String> pluginIDs = ExceptionUtils.asEither(() -> {
			// "pluginID" gives a one-element list and wins over "pluginIDs", whose value is cast
			// unchecked. Otherwise the supplier returns null. The argument to or() is evaluated
			// before asEither runs, on every call.
			if (request.containsKey("pluginID")) {
				return Arrays.asList(request.get("pluginID").toString());
			} else if (request.containsKey("pluginIDs")) {
				return (List<String>) request.get("pluginIDs");
			} else {
				return null;
			}
		}).or(FindPlugins.getPluginsFactoryIDs());

		// The "arguments" value is sent as JSON text, or as "" when stringify yields nothing.
		final StringMimeType args = StringMimeType.ofJSON(_json.stringify(request.get("arguments")).or(""));

		for (String pluginID : pluginIDs) {
			final Processor.Factory plugin = FindPlugins.filterPlugins(pluginID);
			// Entries that come back as Processor.Factory.Option are skipped, and no response is
			// sent for them.
			if (plugin instanceof Processor.Factory.Option) { continue; }
			final String serviceName = request.get("service").toString();

			// Each plugin runs in its own task, so a request naming three plugins can get three
			// separate responses to the same notification, in any order.
			EXECUTOR.submit(() -> {
				try {
					try {
						final Object result = ProcessorUtilities.invokeService(plugin, serviceName, args);

						final Map<String,Object> retval = Maps.newLinkedHashMap();
						retval.put("pluginID", pluginID);
						retval.put("service", serviceName);
						retval.put("result", result);

						getIPCProxy().setData(IPCProxy.responseFor(notification,
								_json.stringify(retval).getOrRethrow()));
					} catch (ServiceInspector.NoSuchServiceException noService) {
						// Fall back to matching services by name, converting callback and element parameters
						final Map<String,Object> parameters = _json.parse(args.toString(), Map.class).getOrRethrow();

						final ServiceInspector inspector = ServiceInspector.fromObject(plugin);
						for (ServiceInspector.Service service : inspector.getServicesByName(serviceName)) {
							// Each candidate service gets its own copy of the parameters, so
							// conversions made for one overload do not leak into the next.
							final Map<String,Object> serviceParameters = Maps.newLinkedHashMap(parameters);

							for (ServiceInspector.Service.Parameter parameter : service.getParameters()) {
								// Parameters absent from the request are left out here; canInvoke
								// decides afterwards whether the service can still run.
								if (!serviceParameters.containsKey(parameter.getName())) { continue; }

								// For a Consumer parameter, the request holds a callback name such
								// as "onFrame". It is replaced by a consumer that posts each value
								// under that name.
								if (parameter.getParameterType() == Consumer.class) {
									final String callbackName = serviceParameters.get(parameter.getName()).toString();
									serviceParameters.put(
											parameter.getName(),
											unwrapConsumer(pluginID, serviceName, callbackName)
									);
								} else if (Element.class.isAssignableFrom(parameter.getParameterType())) {
									// For an Element parameter, the JSON value is turned back into
									// text and deserialized into the exact declared Element type.
									StringMimeType stringVO = StringMimeType.ofJSON(
											_json.stringify(serviceParameters.get(parameter.getName())).getOrRethrow()
									);
									serviceParameters.put(
											parameter.getName(),
											_serializer.elementFromString(stringVO, parameter.getParameterType()).get()
									);
								}

							}
							// Only services that accept the converted parameters are invoked, and
							// each success sends its own response. If none qualifies, nothing is
							// sent.
							if (service.canInvoke(serviceParameters)) {
								final Object result = service.invoke(serviceParameters);
								final Map<String,Object> retval = Maps.newLinkedHashMap();
								retval.put("pluginID", pluginID);
								retval.put("service", serviceName);
								retval.put("result", result);

								getIPCProxy().setData(
										IPCProxy.responseFor(notification, _json.stringify(retval).getOrRethrow())
								);
							}
						}
					}
				} catch (Exception exception) {
					// This catches errors from both paths, including JSON failures and errors
					// thrown by the service, and reports them against the original notification.
					IPCProxy ipc = (IPCProxy) getFacade().retrieveProxy(IPCProxy.NAME);
					ipc.handleExceptionForMessage(notification, exception);
				}
			});
		}
	}

	/**
	 * The consumer is raw, so any value is accepted. Each call sends an INVOKE_SERVICE_CALLBACK
	 * notification that is not tied to the request; the callback name and plugin ID let the
	 * receiver route the value.
	 */
	private Consumer unwrapConsumer(String pluginId, String serviceName, String callbackName) {
		return (value) -> {
			Map<String,Object> retval = Maps.newLinkedHashMap();
			retval.put("pluginID", pluginId);
			retval.put("callback", callbackName);
			retval.put("service", serviceName);
			retval.put("result", value);

			getIPCProxy().setData(
					new Notification("INVOKE_SERVICE_CALLBACK", _json.stringify(retval).getOrRethrow())
			);
		};
	}
}
