/*
 * Groups the PureMVC commands that drive a capture: starting one from a request or template,
 * stopping it now or at a set time, pausing, resuming, and running a short test capture of a
 * template. Each command looks up the proxies it needs from the facade on every execution and
 * hands the real work to the capture session proxy or the graph builder. Start attaches start,
 * update and stop callbacks to the capture request before starting it, and those callbacks turn
 * session progress into EMIT_EVENT notifications. Start and TestTemplate report bad input back
 * through the request's fail method instead of throwing.
 */
package cattura.agents.configuration.controller.commands;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.agents.configuration.model.proxies.FileStorageProxy;
import cattura.agents.configuration.model.proxies.SettingsProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureSessionProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureTemplateProxy;
import cattura.agents.configuration.model.proxies.capture.DeviceProxy;
import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.proxies.capture.MediaProcessingProxy;
import cattura.agents.configuration.model.vos.Request;
import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.capture.TemplateGraph;
import cattura.agents.configuration.model.vos.capture.builders.CaptureSessionBuilder;
import cattura.agents.configuration.model.vos.events.capture.CaptureDoneEvent;
import cattura.agents.configuration.model.vos.events.capture.CaptureStartEvent;
import cattura.agents.configuration.model.vos.events.capture.TemplateTestResultsEvent;
import cattura.agents.configuration.model.vos.events.internal.CaptureStatusEvent;
import cattura.utils.data_structures.Either;
import cattura.utils.settings.Settings;
import cattura.utils.time.Time;
import cattura.utils.validators.Validate;

import com.obmevan.agents.bridge.model.GraphBuilder;
import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.graph.Graph;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * Commands related to the control of the capturing process.
 */
public class CaptureCommands {


	/**
	 * Builds a CaptureRequest from the notification body and starts it on the capture session
	 * proxy. The body may be a Request to convert or a TemplateGraph; any other non-null body
	 * gives a request with the default title and no template.
	 */
	public static class Start extends SimpleCommand {

		private final static Logger LOGGER = Logger.getLogger(Start.class.getName());

		public final static String NAME = Start.class.getSimpleName();

		private final ScheduledExecutorService _executor = Executors
				.newScheduledThreadPool(5,
						new ThreadFactoryBuilder().setNameFormat("StartCapture thread %d").setDaemon(true).build());


		@Override
		public final void execute(INotification notification) {

			// A null body is logged and ignored, so no capture starts and nothing is reported
			// back.
			if (null == notification.getBody()) {
				LOGGER.info("StartCaptureCommand was called, but notification body was null!");
				return;
			}

			ApplicationFacade facade = (ApplicationFacade)this.getFacade();
			CaptureSessionProxy capture = (CaptureSessionProxy)facade.retrieveProxy(CaptureSessionProxy.NAME);

			CaptureRequest captureRequest = null;

			String defaultTitle = capture.getDefaultCaptureTitle();
			TemplateGraph template = null;

			if (notification.getBody() instanceof Request) {
				Request<?> userRequest = (Request)notification.getBody();

				Either<CaptureRequest> maybeRequest = userRequest.toRequestType(CaptureRequest.class);
				if (maybeRequest.hasError()) {
					userRequest.fail(maybeRequest.getException());
					return;
				}
				captureRequest = maybeRequest.getVal();

				CaptureTemplateProxy proxy = (CaptureTemplateProxy) facade.retrieveProxy(CaptureTemplateProxy.NAME);
				// An unknown template ID maps to the INVALID option rather than an empty result,
				// and the check below treats INVALID the same as a missing template.
				template = proxy.findTemplate(captureRequest.getTemplateID()).orElse(TemplateGraph.Option.INVALID);

			} else {

				if (notification.getBody() instanceof TemplateGraph) {
					template = (TemplateGraph)notification.getBody();
				}

				// Here template is null unless the body was a TemplateGraph.
				captureRequest = new CaptureRequest(defaultTitle, template);
			}

			// A known template fixes the request's ID to the template's own ID; otherwise the
			// requested ID is tried as a filesystem path.
			if (null != template && TemplateGraph.Option.INVALID != template) {
				captureRequest.setTemplateID(template.getID());
			} else {

				/* No known template, so try to resolve the template ID as a path under the known roots */
				EnvironmentProxy environment = (EnvironmentProxy)this.getFacade().retrieveProxy(EnvironmentProxy.NAME);
				File[] roots = {environment.getStorageDirPath(), environment.getRootPath(), new File("/")};

				// Every root is tried in order without stopping at the first hit, so a later match
				// replaces the ID set by an earlier one; when nothing matches, the ID stays as
				// requested.
				for (File root : roots) {
					File templatePath = new File(root, captureRequest.getTemplateID());
					// A path naming a file is reduced to its parent directory, so pointing at a
					// file inside a template folder selects the folder.
					if (templatePath.isFile()) templatePath = templatePath.getParentFile();
					if (templatePath.exists()) {
						LOGGER.log(Level.INFO, "Using template at path {0}", templatePath);
						captureRequest.setTemplateID(templatePath.getAbsolutePath());
					}
				}

			}


			createCallbacks(captureRequest);

			/* Rely on default title if none is specified yet, either in the request or created automatically */
			if (Strings.isNullOrEmpty(captureRequest.getUnformattedTitle())) captureRequest.setTitle(defaultTitle);

			capture.start(captureRequest);
		}

		/**
		 * Attaches three callbacks to the request; each captures the proxies fetched here once, so
		 * every later call uses these same proxy instances.
		 */
		private void createCallbacks(CaptureRequest request) {

			final MediaPackageProxy mediaPackageProxy = (MediaPackageProxy)this.getFacade().retrieveProxy(MediaPackageProxy.NAME);
			final MediaProcessingProxy mediaProcessingProxy = (MediaProcessingProxy)this.getFacade().retrieveProxy(MediaProcessingProxy.NAME);
			final CaptureSessionProxy captureSessionProxy = (CaptureSessionProxy)this.getFacade().retrieveProxy(CaptureSessionProxy.NAME);

			request.addStartCallback((session) -> {
				MediaPackage mediaPackage = mediaPackageProxy.getMediaPackageByRoot(session.getRoot());
				// A missing media package throws NullPointerException with the session root in its
				// message, so neither the start event nor the response is sent.
				Preconditions.checkNotNull(mediaPackage, "Media package for session [%s] was null", session.getRoot());
				mediaPackageProxy.refresh(mediaPackage);

				// The start event is emitted before the request is answered with the session.
				this.sendNotification("EMIT_EVENT", new CaptureStartEvent(request, mediaPackage));
				request.respond(session);
			});

			// One instance per request, so the termination bookkeeping below covers only this
			// request's nodes.
			request.addUpdateCallback(new Consumer<MediaProcessingModule.Session.NodeState>(){

				private boolean _captureDone = false;

				private final Set<Integer> _terminatedNonPublishers = Sets.newConcurrentHashSet();
				// -1 means the non-publisher total has not been counted yet; it is filled on the
				// first qualifying termination.
				private final AtomicInteger _totalNonPublishers = new AtomicInteger(-1);

				@Override
				public void accept(MediaProcessingModule.Session.NodeState state) {

					MediaProcessingModule.Session session = state.getSession();
					GraphBuilder.Graph graph = mediaProcessingProxy.getGraphBuilderDelegate().get(state.getSession().getRoot());

					MediaProcessingModule.Session.STATE sessionState = captureSessionProxy.determineStateOfSession(session);
					// Every node state, of any kind, produces a status event carrying the
					// session's overall state along with the node state.
					sendNotification("EMIT_EVENT",
							new CaptureStatusEvent(mediaPackageProxy.getMediaPackageByRoot(session.getRoot()),
									sessionState, state));

					// Only terminated states that carry a valid plugin ID count toward completion.
					if (state.getState().isAtLevel(Processor.STATE.TYPE.TERMINATED) && Validate.isValid(state.getPluginID())) {
						MediaPackage mediaPackage = mediaPackageProxy.getMediaPackage(request.getMediaPackageID());
						Preconditions.checkNotNull(mediaPackage,
								"Media package for id [%s] was null", request.getMediaPackageID());

						MediaProcessingModule.Plugin plugin = state.getSession().getCaptureModule().getPlugin(state.getPluginID());
						// A plugin ID the capture module does not know ends handling of this state
						// without counting it.
						if (null == plugin) return;

						GraphBuilder.Graph.Node node = state.getSession().getGraph().node(state.getNodeID()).get();
						// INTEGRATION nodes are publishers and are left out of the count.
						if (Processor.TYPE.INTEGRATION != node.type()) {
							// The set ignores repeated terminations of the same node, so each node
							// counts once.
							if (!_terminatedNonPublishers.contains(state.getNodeID())) {
								_terminatedNonPublishers.add(state.getNodeID());

								if (_totalNonPublishers.get() == -1) {
									// Counts non-integration nodes with an id above zero; for
									// example nodes 1 (source), 2 (write) and 3 (integration) give
									// a total of 2.
									_totalNonPublishers.set(graph.selectNodes(n -> {
										return (n.id() > 0) && (Processor.TYPE.INTEGRATION != n.type());
									}).size());
								}

								// With the total of 2 above, the log fires once nodes 1 and 2 have
								// both terminated, and _captureDone keeps it from firing again.
								if (_terminatedNonPublishers.size() == _totalNonPublishers.get() && !_captureDone) {
									_captureDone = true;
									LOGGER.log(Level.INFO, "Media package {0} finished capturing successfully.", mediaPackage.getID());
								}
							}
						}
					}
				}

			});

			request.addStopCallback(new Consumer<MediaProcessingModule.Session.NodeState>(){

				// Ensures CaptureDoneEvent goes out once per request even if the stop callback
				// runs for many node states or on several threads.
				private AtomicBoolean _sentStopEvent = new AtomicBoolean(false);

				@Override
				public void accept(MediaProcessingModule.Session.NodeState state) {
					MediaPackage mediaPackage = mediaPackageProxy.getMediaPackage(request.getMediaPackageID());
					Preconditions.checkNotNull(mediaPackage, "Media package for id [%s] was null", request.getMediaPackageID());
					// The media package is refreshed on every stop callback, not only the first.
					mediaPackageProxy.refresh(mediaPackage);

					if (_sentStopEvent.compareAndSet(false, true)) {
						sendNotification("EMIT_EVENT", new CaptureDoneEvent(mediaPackage));
					}

					// Only a terminated state with node ID -1 gets the termination log line.
					if (state.getState().isAtLevel(Processor.STATE.TYPE.TERMINATED) && -1 == state.getNodeID()) {
						LOGGER.log(Level.INFO, "Capture session for {0} is terminated.", mediaPackage.getID());
					}

				}

			});

		}

	}


	/**
	 * Stops the running capture on a daemon pool thread, either at once or at a time given in the
	 * request's settings.
	 */
	public final static class Stop extends SimpleCommand {

		private final static Logger LOGGER = Logger.getLogger(Stop.class.getName());

		private final ScheduledExecutorService _executor = Executors
				.newScheduledThreadPool(5,
						new ThreadFactoryBuilder().setNameFormat("StopCapture thread %d").setDaemon(true).build());

		/* static final variables */
		public final static String NAME = Stop.class.getSimpleName();
		/**
		 * Settings key holding the stop time as milliseconds since the epoch.
		 */
		private final static String TIME = "time";

		private static final Duration STOP_TIMEOUT = Duration.of(3L, ChronoUnit.SECONDS);

		/**
		 * Looks up the capture session proxy when it runs on the executor thread, not when the
		 * command executes.
		 */
		private final Runnable STOP_CAPTURE = new Runnable(){

			@Override
			public void run() {
				CaptureSessionProxy capture = (CaptureSessionProxy)Stop.this.getFacade().retrieveProxy(CaptureSessionProxy.NAME);
				capture.stop();
			}

		};

		@Override
		public final void execute(INotification notification) {

			/* load settings from notification body */
			Request<?> userRequest = notification.getBody() != null ?
					(Request<?>)notification.getBody() : new Request<>(Settings.EMPTY);
			// A null body becomes a request with empty settings, which leads to an immediate stop.
			Settings post = userRequest.getSettings();

			if (post != null && post.keys().contains(TIME)) {
				Date time = new Date(post.getLong(TIME).get());
				// The delay is the stop time minus now: a time 5000 ms ahead waits 5 s, and a time
				// already past gives a negative delay, which the scheduled executor treats as a
				// request to run immediately.
				_executor.schedule(STOP_CAPTURE, time.getTime() - System.currentTimeMillis(),
						TimeUnit.MILLISECONDS);
			} else {
				_executor.submit(STOP_CAPTURE);
			}

		}

	}


	/**
	 * Pauses the current capture through the capture session proxy; the notification body is not
	 * read.
	 */
	public final static class Pause extends SimpleCommand {

		public final static String NAME = Pause.class.getSimpleName();

		@Override
		public final void execute(INotification notification) {
			CaptureSessionProxy capture = (CaptureSessionProxy)this.getFacade().retrieveProxy(CaptureSessionProxy.NAME);
			capture.pause();
		}

	}


	/**
	 * Counterpart of Pause, resuming through the same proxy and likewise ignoring the body.
	 */
	public final static class Resume extends SimpleCommand {

		public final static String NAME = Resume.class.getSimpleName();

		@Override
		public void execute(INotification notification) {
			CaptureSessionProxy capture = (CaptureSessionProxy)this.getFacade().retrieveProxy(CaptureSessionProxy.NAME);
			capture.resume();
		}

	}


	/**
	 * Runs a short test capture of the requested template without publishing, and emits the
	 * outputs written by WRITE nodes when the session ends.
	 */
	public static final class TestTemplate extends SimpleCommand {

		private final static Logger LOGGER = Logger.getLogger(TestTemplate.class.getName());
		public final static String NAME = TestTemplate.class.getSimpleName();

		/**
		 * Shared by every execution of this command; each run sets all of its inputs again before
		 * translating the request.
		 */
		private final CaptureSessionBuilder.Default _builder = new CaptureSessionBuilder.Default();

		private final Executor _executor = Executors.newCachedThreadPool(
				new ThreadFactoryBuilder().setNameFormat("TestTemplate thread %d").setDaemon(true).build());

		@Override
		public void execute(INotification notification) {

			if (null == notification.getBody()) {
				LOGGER.info("TestTemplate was called, but notification body was null!");
				return;
			}

			Request<?> userRequest = (Request<?>)notification.getBody();
			Either<CaptureRequest> maybeRequest = userRequest.toRequestType(CaptureRequest.class);
			if (maybeRequest.hasError()) {
				userRequest.fail(maybeRequest.getException());
				return;
			}
			CaptureRequest captureRequest = maybeRequest.getVal();

			CaptureTemplateProxy templateProxy = (CaptureTemplateProxy)
					this.getFacade().retrieveProxy(CaptureTemplateProxy.NAME);
			TemplateGraph template = templateProxy.findTemplate(captureRequest.getTemplateID())
					.orElse(TemplateGraph.Option.INVALID);

			// Unlike Start, there is no path fallback here: an unknown template ID fails the
			// request with IllegalArgumentException.
			if (TemplateGraph.Option.INVALID == template) {
				LOGGER.info("Invalid template provided for TestTemplate!");
				userRequest.fail(new IllegalArgumentException("Invalid template provided for TestTemplate"));
				return;
			}

			try {

				final MediaProcessingProxy mediaProcessingProxy = (MediaProcessingProxy) this.getFacade().retrieveProxy(MediaProcessingProxy.NAME);
				final EnvironmentProxy environment = (EnvironmentProxy) this.getFacade().retrieveProxy(EnvironmentProxy.NAME);
				final DeviceProxy deviceProxy = (DeviceProxy) this.getFacade().retrieveProxy(DeviceProxy.NAME);
				final FileStorageProxy storageProxy = (FileStorageProxy) this.getFacade().retrieveProxy(FileStorageProxy.NAME);
				final SettingsProxy settingsProxy = (SettingsProxy)this.getFacade().retrieveProxy("SettingsProxy");

				// The temp capture session path is passed both as the capture session path and as
				// the temp path.
				final GraphBuilder.Graph graph = _builder
						.setAudioDevices(deviceProxy.getAudioDeviceList())
						.setVideoDevices(deviceProxy.getVideoDeviceList())
						.setCaptureSessionPath(environment.getTempCaptureSessionPath())
						.setFiles(storageProxy.getAllFiles())
						.setMediaProcessingModule(mediaProcessingProxy.getCaptureModule())
						.setTemplates(templateProxy.getTemplates())
						.setTempCaptureSessionPath(environment.getTempCaptureSessionPath())
						.setUserSettings(settingsProxy.getUserSettings())
						.translateCaptureRequestToGraph(captureRequest);

				/* Remove publishing integrations from the test capture */
				for (GraphBuilder.Graph.Node node : graph.nodes()) {
					// Integration nodes are removed so the test capture does not publish its
					// media.
					if (Processor.TYPE.INTEGRATION == node.type()) node.remove();
				}

				try {
					// Blocks this thread until the capture has started; any failure is wrapped and
					// then caught by the outer handler, which fails the request.
					final MediaProcessingModule.Session session = graph.startCapture().get();

					// The wait and stop run on a pool thread, so execute returns as soon as the
					// session is running.
					_executor.execute(() -> {
						session.onSessionTerminated((state) -> {
							MediaPackage result = MediaPackage.Util.fromGraph((Graph) graph);
							// LinkedHashMap keeps the outputs in the order the media package lists
							// them.
							Map<String, com.obmevan.share.processor.data_provider.media_package.MediaPackage.Output> outputs = Maps.newLinkedHashMap();
							for (Map.Entry<String, com.obmevan.share.processor.data_provider.media_package.MediaPackage.Output> output : result.getOutputs().entrySet()) {
								// Only outputs produced by WRITE nodes are kept in the results.
								if (Processor.TYPE.WRITE == output.getValue().getNode().get().type()) outputs.put(output.getKey(), output.getValue());
							}
							sendNotification("EMIT_EVENT", new TemplateTestResultsEvent(outputs));
						});

						// The test captures for a fixed 10 seconds before the session is stopped.
						Time.sleep(Duration.of(10L, ChronoUnit.SECONDS));
						session.stop();
					});
				} catch (Exception possible) {
					throw new RuntimeException(possible.getLocalizedMessage(), possible);
				}

			} catch (Exception exception) {
				// Failures in proxy lookup, graph building or capture start all end here and are
				// reported through the request.
				userRequest.fail(exception);
			}

		}

	}


}
