/*
 * Publishes one media package through a processing session and folds the session's outputs back
 * into the package. canRun allows the task only when the session state is idle and the package is
 * complete. call rebuilds the package from disk, turns the request into a session graph, checks
 * that the graph has a video or audio input, starts it, and blocks until the session terminates.
 * On termination, each integration node becomes a new node in the package's own graph, with its
 * output files copied in. The publisher ID and the task title come from the first configuration in
 * the request.
 */
package cattura.agents.configuration.model.vos.tasks;

import cattura.agents.configuration.model.proxies.capture.CaptureStateProxy;
import cattura.agents.configuration.model.vos.PublishRequest;
import cattura.agents.configuration.model.vos.PublishSession;
import cattura.agents.configuration.model.vos.capture.GraphFromFilesystem;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.capture.builders.PublishSessionBuilder;
import cattura.agents.configuration.model.vos.capture.helpers.media_package.MediaPackageHelper;
import cattura.agents.configuration.model.vos.publish.PublishPlatformConfiguration;
import cattura.task_queue.vos.Progress;

import com.obmevan.agents.bridge.model.GraphBuilder;
import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import jodd.io.FileUtil;

/**
 * Delegates execution to a media processing module.
 */
public class PublishMediaPackageTask extends MediaPackageTask<List<PublishSession.Result>> {
    private static final Logger LOGGER = Logger.getLogger(PublishMediaPackageTask.class.getName());
    private static final String TITLE_FORMAT = "Publish %s to %s";

    private final PublishRequest _request;
    private final PublishSessionBuilder _builder;
    private final CaptureStateProxy.SessionState _state;
    /**
     * Copied at construction, so later changes to the caller's collection do not affect plugin
     * lookup.
     */
    private final List<MediaProcessingModule.Plugin> _knownPlatforms;
    /**
     * Set only in the constructor, from the first request configuration; it stays null when the
     * request has none.
     */
    private String _publisherId;
    /**
     * Optional observer of the built session graph; a null value is allowed and is skipped in
     * call.
     */
    private final Consumer<GraphBuilder.Graph> _onGraphConstruction;

    public PublishMediaPackageTask(MediaPackage mediaPackage, CaptureStateProxy.SessionState state, PublishRequest request, PublishSessionBuilder builder,
                                   Collection<MediaProcessingModule.Plugin> knownPlatforms, Consumer<GraphBuilder.Graph> onGraphConstruction) {
        super(mediaPackage);
        _request = request;
        _builder = builder;
        _state = state;
        _knownPlatforms = ImmutableList.copyOf(knownPlatforms);
        _onGraphConstruction = onGraphConstruction;
        getPublishConfiguration().ifPresent(config -> {
            _publisherId = config.getPublisherID();
        });
    }

    @Override
    public String getTitle() {
        // Uses the matched plugin's title with its suffix trimmed, or else the raw publisher ID,
        // which prints as null if the request has no configuration.
        return String.format(TITLE_FORMAT, getMediaPackage().getTitle(), getPublishPlugin().map(PublishMediaPackageTask::getTitleOfPublisher).orElse(_publisherId));
    }

    public boolean canRun() {
        // A missing state sets no condition; any existing state other than IDLE blocks the task.
        if (_state != null && _state.getState() != MediaProcessingModule.Session.STATE.IDLE) {
            return false;
        }
        MediaPackageHelper mediaPackageHelper = new MediaPackageHelper(getMediaPackage());
        // An exception while checking completeness is logged and counts as incomplete, so the task
        // is held back instead of failing.
        try {
            return mediaPackageHelper.isComplete();

        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Encountered an exception when trying to check completeness of "
                            + "media package {0}, assuming false", new Object[]{this.getMediaPackage().getID(), e});
            return false;
        }
    }

    @Override
    public List<PublishSession.Result> call() throws Exception {
        // Reads the package back from its root on disk, so the graph is built from the current
        // files and not from the object the task holds. A failure here surfaces as
        // IllegalStateException.
        final MediaPackage inputMediaPackage = getMediaPackageSnapshot();
        final GraphBuilder.Graph graph = _builder.translatePublishRequestToGraph(inputMediaPackage, _request);
        // The observer sees the graph before validation, so it also receives graphs that are then
        // rejected.
        if (_onGraphConstruction != null) {
            _onGraphConstruction.accept(graph);
        }

        validatePublishingGraph(graph);

        // Blocks until the graph's capture session has started.
        final MediaProcessingModule.Session session = graph.startCapture().get();
        final PublishSession publishSession = new PublishSession(session);
        // The request's update and stop callbacks are attached before the start callback is handed
        // the session.
        publishSession.onStatusUpdate(_request.getUpdateCallback());
        publishSession.onSessionStop(_request.getStopCallback());
        _request.getStartCallback().accept(publishSession);

        // Completed only by the termination handler, so call returns once the session has
        // terminated and the outputs have been attached.
        final SettableFuture<List<PublishSession.Result>> isComplete = SettableFuture.create();
        publishSession.onStatusUpdate(state -> {
            // Maps each session status to task progress, using the state's progress value and
            // message.
            updateProgress(new Progress(state.getState().getProgress(), state.getState().getMessage()));
        });

        final List<PublishSession.Result> results = Lists.newArrayList();
        // Publish results are collected in arrival order; the termination handler copies the list
        // into an immutable result.
        publishSession.onPublishComplete(results::add);

        // On termination, each integration node's outputs are attached to the package; a failure
        // on one node is printed and does not stop the others or completion. The session directory
        // is deleted only if every node's outputs were attached and every result succeeded, and
        // also when there are no results, since allMatch is then true.
        publishSession.getCaptureSession().onSessionTerminated(terminatedSession -> {
            boolean attachFailed = false;
            for (GraphBuilder.Graph.Node node : terminatedSession.getGraph().selectNodesByType(Processor.TYPE.INTEGRATION)) {
                try {
                    attachToMediaPackage(node);
                } catch (Exception e) {
                    attachFailed = true;
                    e.printStackTrace();
                }
            }
            final boolean wasSuccessful = !attachFailed && results.stream().allMatch(PublishSession.Result::isSuccessful);
            if (wasSuccessful) {
                LOGGER.log(Level.INFO, "Deleting successful publish session graph for [{0}]", session.getRoot());
                try {
                    // Only the session's working directory is removed; the copies already made
                    // into the package graph remain.
                    FileUtil.deleteDir(session.getRoot());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                LOGGER.log(Level.INFO, "Keeping failed publish session graph for [{0}]", session.getRoot());
            }
            isComplete.set(ImmutableList.copyOf(results));
        });

        //noinspection Guava
        try {
            return isComplete.get();

        } catch (InterruptedException e) {
            // If the waiting thread is interrupted, the session is stopped before the interruption
            // is rethrown, so an abandoned wait does not leave it running.
            publishSession.stop();
            throw e;
        }
    }

    /**
     * Adds a copy of a finished publisher node to the package's own graph. The new node has the
     * same plugin ID and config, is linked to the package nodes that produced its inputs, and
     * holds copies of the top-level files in the publisher's working directory. The preconditions
     * reject a null node and a working directory that is missing or not a directory.
     */
    private void attachToMediaPackage(GraphBuilder.Graph.Node publisherNode) throws IOException {
        Preconditions.checkNotNull(publisherNode, "publisher is null");
        Preconditions.checkNotNull(publisherNode.workingDir(), "publisher workingDir is null");
        Preconditions.checkArgument(publisherNode.workingDir().exists(), "publisher working directory [%s] does not exist", publisherNode.workingDir());
        Preconditions.checkArgument(publisherNode.workingDir().isDirectory(), "publisher working directory [%s] is not directory", publisherNode.workingDir());

        final GraphBuilder.Graph mediaPackageGraph = getMediaPackageGraph();
        final GraphBuilder.Graph.Node newNode = getMediaPackageGraph()
                .add(publisherNode.pluginID())
                .linkParents(getInputNodesForPublisherNode(publisherNode))
                .configure(publisherNode.config());

        // Copies entries one level deep, by name, into the new node's directory; an existing file
        // with the same name is overwritten.
        for (File file : publisherNode.workingDir().listFiles()) {
            final File newFile = new File(newNode.workingDir(), file.getName());
            LOGGER.log(Level.INFO, "Copying output {0} (of {1}) to {2} (of {3})", new Object[]{file, publisherNode, newFile, newNode});
            Files.copy(file, newFile);
        }
        // Saved only after every copy succeeds. A failed copy throws before this point, and the
        // termination handler records it as an attachment failure.
        mediaPackageGraph.save();
    }

    /**
     * Maps each parent of the session node to the package node that produced the same asset. The
     * parent's "asset" config gives an asset ID, which is looked up in the package outputs.
     * Parents without an Asset, unknown IDs and outputs without a node are dropped.
     */
    private Set<GraphBuilder.Graph.Node> getInputNodesForPublisherNode(GraphBuilder.Graph.Node publisherNode) {
        final MediaPackage mediaPackage = getMediaPackage();
        final Set<GraphBuilder.Graph.Node> parents = publisherNode.parents().stream()
                .map(node -> node.config().get("asset"))
                .filter(Asset.class::isInstance)
                .map(Asset.class::cast)
                .map(asset -> mediaPackage.getOutputs().get(asset.getID()))
                .filter(Predicates.notNull())
                .map(output -> output.getNode().orElse(null))
                .filter(Predicates.notNull())
                .map(GraphBuilder.Graph.Node.class::cast)
                .collect(Collectors.toSet());
        // If no parent matched, the new node is linked under every WRITE node of the package graph
        // instead.
        return !parents.isEmpty() ? parents : getMediaPackageGraph().selectNodesByType(Processor.TYPE.WRITE);
    }

    private GraphBuilder.Graph getMediaPackageGraph() {
        // Requires the package to have a graph; get throws if it is absent.
        return (GraphBuilder.Graph) getMediaPackage().getGraph().get();
    }

    private Optional<PublishPlatformConfiguration> getPublishConfiguration() {
        // Only the first configuration is used; an empty list yields empty.
        return _request.getConfigs().stream()
                .findFirst();
    }

    private Optional<MediaProcessingModule.Plugin> getPublishPlugin() {
        // Matches by ID or by any alias, and the first plugin in the known list that matches wins.
        return getPublishConfiguration().flatMap(config -> _knownPlatforms.stream()
                .filter(plugin -> Objects.equals(config.getPublisherID(), plugin.getID()) || plugin.getAlsoKnownAs().contains(config.getPublisherID()))
                .findFirst());
    }

    /**
     * Pulls a snapshot of the state of the media package from the file system.
     *
     * @return snapshot
     * @throws IllegalStateException if something fails to prevent creating a snapshot
     */
    private MediaPackage getMediaPackageSnapshot() throws IllegalStateException {
        try {
            // A package without a root makes get throw, and that is wrapped like any other failure
            // below.
            return MediaPackage.FromGraph.make(new GraphFromFilesystem(getMediaPackage().getRoot().get()));

        } catch (Exception e) {
            throw new IllegalStateException("Failed to obtain snapshot of media package " + getMediaPackage(), e);
        }
    }

    /**
     * Requires at least one node whose "asset" config is an Asset with a MIME type starting with
     * video/ or audio/. Otherwise an IllegalArgumentException naming the graph root is thrown.
     */
    private void validatePublishingGraph(GraphBuilder.Graph graph) {
        final Set<Asset> mediaInputs = graph.nodes().stream()
                .<Object>map(node -> node.config().get("asset"))
                .filter(Asset.class::isInstance)
                .map(Asset.class::cast)
                .filter(asset -> {
                    // A null MIME type is treated as empty, so such an asset never counts as
                    // media.
                    final String mimeType = MoreObjects.firstNonNull(asset.getMimeType(), "");
                    return mimeType.startsWith("video/") || mimeType.startsWith("audio/");
                })
                .collect(Collectors.toSet());

        if (mediaInputs.isEmpty()) {
            throw new IllegalArgumentException("No media inputs found in publishing session "
                    + graph.getRoot()
                    + "! Is the input media package corrupt or missing?");
        }
    }

    private static String getTitleOfPublisher(MediaProcessingModule.Plugin plugin) {
        String title = plugin.getTitle();
        // Suffixes are stripped in list order, each at most once. "Video Publisher Plugin" loses "
        // Plugin" and then " Publisher", giving "Video", while "Video Plugin Publisher" loses only
        // " Publisher", giving "Video Plugin".
        for (String suffix : ImmutableList.of(" Plugin", " Publisher", " Publishing")) {
            if (title.endsWith(suffix)) {
                title = title.substring(0, title.length() - suffix.length());
            }
        }
        return title;
    }

    /**
     * Null when the request had no configuration.
     */
    public String getPublisherId() {
        return _publisherId;
    }
}
