/*
 * Handles two user publish requests as PureMVC commands. Test checks each publisher configuration
 * against its platform and records passing ones in the template option history. ManualPublish
 * splits one request into a subrequest and a queued networking task per publisher configuration.
 * Both turn the notification body into a PublishRequest and fail the user request if that
 * conversion errors. ManualPublish answers the caller through start callbacks and failures, emits
 * a success or failure event per result as each task finishes, and emits one completion event once
 * every task has succeeded. All callbacks use Guava's direct executor, so they run on whichever
 * thread completes the future.
 */
package cattura.agents.configuration.controller.commands;

import cattura.agents.configuration.model.proxies.LectureTemplateOptionHistoryProxy;
import cattura.agents.configuration.model.proxies.TaskQueueProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureStateProxy;
import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.proxies.integration.PublishingProxy;
import cattura.agents.configuration.model.vos.PublishRequest;
import cattura.agents.configuration.model.vos.PublishSession;
import cattura.agents.configuration.model.vos.Request;
import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.capture.LectureTemplateOptionHistoryInstance;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.events.internal.CaptureStatusEvent;
import cattura.agents.configuration.model.vos.events.internal.PublishConfigurationConstructionEvent;
import cattura.agents.configuration.model.vos.events.publish.PublishCompleteEvent;
import cattura.agents.configuration.model.vos.events.publish.PublishFailureEvent;
import cattura.agents.configuration.model.vos.events.publish.PublishSuccessEvent;
import cattura.agents.configuration.model.vos.publish.PublishPlatformConfiguration;
import cattura.agents.configuration.model.vos.tasks.PublishMediaPackageTask;
import cattura.utils.data_structures.Either;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.parsing.MediaPackageSerializer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class PublishingCommands {

	public static final String NAME = PublishingCommands.class.getSimpleName();

	/**
	 * Verifies publisher configurations without publishing anything. Each configuration whose
	 * publisher ID resolves to a plugin gets its own asynchronous check and its own respond call
	 * on the same user request, so a request with N matching configurations is answered N times.
	 */
	public static class Test extends SimpleCommand {
		private static final Logger LOGGER = Logger.getLogger(Test.class.getName());

		public static final String NAME = Test.class.getSimpleName();

		@Override
		public final void execute(final INotification $notification) {
			// The cast uses a lower bound of Object so that respond below accepts
			// AuthenticationResult values.
			@SuppressWarnings("unchecked")
			final Request<? super Object> userRequest = (Request<? super Object>) $notification.getBody();
			// toRequestType yields an Either; on error the request is failed with its exception
			// and no configuration is checked.
			final Either<PublishRequest> maybeRequest = userRequest.toRequestType(PublishRequest.class);
			if (maybeRequest.hasError()) {
				userRequest.fail(maybeRequest.getException());
				return;
			}
			final PublishRequest request = maybeRequest.getVal();

			final PublishingProxy platformProxy = (PublishingProxy) this.getFacade().retrieveProxy(PublishingProxy.NAME);
			final MediaProcessingModule mpaModule = platformProxy.getPublishingMediaProcessingModule();

			final LectureTemplateOptionHistoryProxy history = (LectureTemplateOptionHistoryProxy) this.getFacade().retrieveProxy(LectureTemplateOptionHistoryProxy.NAME);

			for (final PublishPlatformConfiguration config : request.getConfigs()) {
				final MediaProcessingModule.Plugin publisherPlugin = mpaModule.getPlugin(config.getPublisherID());
				// Configurations whose publisher ID has no plugin in the publishing module are
				// skipped and produce no response.
				if (publisherPlugin == null) {
					continue;
				}
				Futures.addCallback(platformProxy.verifyPublisherConfiguration(config.getPublisherID(), config.getConfig()),
						new FutureCallback<PublishingProxy.AuthenticationResult>() {
							@Override
							public void onSuccess(final PublishingProxy.AuthenticationResult $result) {

								// Only a PASS result is stored in history, keyed by the plugin ID
								// with the raw config map as its data; every outcome, pass or not,
								// is still sent back to the user.
								if ($result.getType() == PublishingProxy.AuthenticationResult.Type.PASS) {
									final LectureTemplateOptionHistoryInstance historyInstance = new LectureTemplateOptionHistoryInstance();
									historyInstance.setKey(publisherPlugin.getID());
									historyInstance.setData((Map) config.getConfig());
									history.insertHistoryInstance(historyInstance);
								}

								userRequest.respond($result);
							}

							@Override
							public void onFailure(final Throwable $exception) {

								// The failure is reported through HANDLE_EXCEPTION and also turned
								// into an AuthenticationResult, so the user receives a result
								// rather than an error.
								sendNotification("HANDLE_EXCEPTION", new RuntimeException("Failed to test publisher config", $exception));

								final PublishingProxy.AuthenticationResult failureResult = PublishingProxy.AuthenticationResult.fromException($exception);

								// A cancelled check future is presented to the user as a timeout,
								// replacing the message that fromException produced.
								if ($exception instanceof CancellationException) {
									failureResult.setErrorMessage("Request to test publisher config timed out");
								}

								userRequest.respond(failureResult);
							}
						}, MoreExecutors.directExecutor());
			}
		}
	}

	/**
	 * Publishes one stored media package to every configuration in the request, queuing one
	 * networking task per configuration.
	 */
	public static class ManualPublish extends SimpleCommand {
		private static final Logger LOGGER = Logger.getLogger(ManualPublish.class.getName());

		@Override
		public final void execute(final INotification $notification) {
			final Request<?> userRequest = (Request<?>) $notification.getBody();
			final Either<PublishRequest> maybeRequest = userRequest.toRequestType(PublishRequest.class);
			if (maybeRequest.hasError()) {
				userRequest.fail(maybeRequest.getException());
				return;
			}
			final PublishRequest request = maybeRequest.getVal();
			LOGGER.log(Level.INFO, "Recieved PublishRequest: {0}", request);

			final MediaPackageProxy mediaPackageProxy = (MediaPackageProxy) this.getFacade().retrieveProxy(MediaPackageProxy.NAME);
			final PublishingProxy publishingProxy = (PublishingProxy) this.getFacade().retrieveProxy(PublishingProxy.NAME);
			final TaskQueueProxy taskQueueProxy = (TaskQueueProxy) this.getFacade().retrieveProxy(TaskQueueProxy.NAME);
			final CaptureStateProxy captureStateProxy = (CaptureStateProxy) this.getFacade().retrieveProxy(CaptureStateProxy.NAME);

			final MediaPackage mediaPackage = mediaPackageProxy.getMediaPackage(request.getMediaPackageID());
			// A media package of type MediaPackage.Option ends the command here, before any
			// callback is registered or task is queued, and the user request is neither answered
			// nor failed.
			if (mediaPackage instanceof MediaPackage.Option) {
				return;
			}
			LOGGER.log(Level.FINEST, "MediaPackage to be published: {0}", new MediaPackageSerializer.Default().mediaPackageToString(mediaPackage));

			// The caller is answered with the first publish session that starts, or with the first failure.
			request.addStartCallback(request::respond);

			final List<ListenableFuture<List<PublishSession.Result>>> allResults = Lists.newArrayList();
			for (final PublishPlatformConfiguration config : request.getConfigs()) {
				final MediaProcessingModule.Plugin platform = publishingProxy.getPublishingMediaProcessingModule().getPlugin(config.getPublisherID());

				// Each configuration gets its own PublishRequest for the same media package,
				// holding only that configuration, so each task publishes to a single platform.
				final PublishRequest subrequest = new PublishRequest(mediaPackage);
				// The config sent to publishing is read from this event after it is emitted, not
				// taken from config directly, so the emit must come first. Sensitive data is then
				// injected into that result, which is set on a new PublishPlatformConfiguration
				// built from config rather than on the request's own config.
				final PublishConfigurationConstructionEvent configurationConstructionEvent = new PublishConfigurationConstructionEvent(platform, config.getConfig());
				this.sendNotification("EMIT_EVENT", configurationConstructionEvent);

				final PublishPlatformConfiguration newConfig = new PublishPlatformConfiguration(config);
				newConfig.setConfig(publishingProxy.injectSensitiveData(configurationConstructionEvent.getConfiguration()));

				subrequest.setConfigs(ImmutableList.of(newConfig));

				// The parent request's callbacks are passed to every subrequest, so publish,
				// start, stop and update notifications from each task reach the same handlers,
				// including the respond callback registered above.
				subrequest.addPublishCallback(request.getPublishCallback());
				subrequest.addStartCallback(request.getStartCallback());
				subrequest.addStopCallback(request.getStopCallback());
				subrequest.addUpdateCallback(request.getUpdateCallback());

				// Publishing flags and options are carried over unchanged, so every subrequest
				// publishes the same selection of content.
				subrequest.setPublishingRedundantCopies(request.isPublishingRedundantCopies());
				subrequest.setPublishingSpeakerFiles(request.isPublishingSpeakerFiles());
				subrequest.setPublishingSpeakerInformation(request.isPublishingSpeakerInformation());
				subrequest.setPublishingTableOfContents(request.isPublishingTableOfContents());
				subrequest.setPublishingMediaFiles(request.isPublishingMediaFiles());

				subrequest.setOptions(request.getOptions());

				{
					// On start, the publish session's capture session is added to the capture
					// state under a CaptureRequest that carries the package title and ID, with
					// null as its second constructor argument.
					subrequest.addStartCallback($publishSession -> {
						final CaptureRequest dummyCaptureRequest = new CaptureRequest(mediaPackage.getTitle(), null);
						dummyCaptureRequest.setMediaPackageID(mediaPackage.getID());
						captureStateProxy.getCaptureState().add(dummyCaptureRequest, $publishSession.getCaptureSession());
					});

					// Each state update is re-emitted as a CaptureStatusEvent in the PUBLISHING
					// state for this media package.
					subrequest.addUpdateCallback($state -> {
						this.sendNotification("EMIT_EVENT", new CaptureStatusEvent(mediaPackage, MediaProcessingModule.Session.STATE.PUBLISHING, $state));
					});
				}

				// The task runs on the task queue's networking queue. Its future yields the
				// PublishSession.Result list and is also collected for the completion step below.
				final PublishMediaPackageTask task = publishingProxy.createPublishTask(mediaPackage, subrequest);

				final ListenableFuture<List<PublishSession.Result>> result = taskQueueProxy.submitNetworkingTask(task);
				allResults.add(result);

				Futures.addCallback(result, new FutureCallback<List<PublishSession.Result>>() {
					@Override
					public void onSuccess(final List<PublishSession.Result> $results) {
						// The media package is refreshed before any event is emitted, then one
						// success or failure event is sent per result, each tied to this
						// subrequest and platform.
						mediaPackageProxy.refresh(mediaPackage);

						for (final PublishSession.Result result : $results) {
							if (result.isSuccessful()) {
								ManualPublish.this.sendNotification("EMIT_EVENT",
										new PublishSuccessEvent(subrequest, mediaPackage, platform, result.getPublishedOutputs()));
							} else {
								ManualPublish.this.sendNotification("EMIT_EVENT", new PublishFailureEvent(subrequest, mediaPackage, platform));
							}
						}
					}

					@Override
					public void onFailure(final Throwable $throwable) {
						// A failed task is reported and fails the parent request; allAsList below
						// then fails too, so no completion event is emitted.
						ManualPublish.this.sendNotification("HANDLE_EXCEPTION", $throwable);
						request.fail($throwable);
					}
				}, MoreExecutors.directExecutor());
			}

			// allAsList succeeds only if every task future succeeds, keeping submission order.
			// With no configurations it completes at once with an empty list, and a completion
			// event with no outputs is emitted.
			Futures.addCallback(Futures.allAsList(allResults), new FutureCallback<List<List<PublishSession.Result>>>() {
				@Override
				public void onSuccess(final List<List<PublishSession.Result>> $results) {
					// Outputs from all results are merged by the plugin ID of each result's node,
					// in first-seen order, and later outputs overwrite earlier ones under the same
					// key. For example, results from plugin a with {x: e1} and then {x: e2, y: e3}
					// give {a: {x: e2, y: e3}}.
					final Map<String, Map<String, Element>> allPublishedOutputs = Maps.newLinkedHashMap();
					$results.stream().flatMap($list -> $list.stream()).forEach($result -> {
						final String publisherId = $result.getNode().pluginID();
						if (allPublishedOutputs.containsKey(publisherId)) {
							allPublishedOutputs.get(publisherId).putAll($result.getPublishedOutputs());
						} else {
							// A new LinkedHashMap is created instead of storing the result's map,
							// so later putAll calls never write into a result's own outputs.
							allPublishedOutputs.put(publisherId, Maps.newLinkedHashMap($result.getPublishedOutputs()));
						}
					});

					ManualPublish.this.sendNotification("EMIT_EVENT", new PublishCompleteEvent(request, mediaPackage, allPublishedOutputs));
				}

				@Override
				public void onFailure(final Throwable $throwable) {
					// The failure is only reported here, because the per-task callback above has
					// already failed the request.
					ManualPublish.this.sendNotification("HANDLE_EXCEPTION", $throwable);
				}
			}, MoreExecutors.directExecutor());

		}

	}

}
