/*
 * Handles template requests as PureMVC commands: Save builds a capture template from one of three
 * inputs, Delete removes one by ID, and Regenerate rebuilds one from the request it was first
 * saved with. Each command takes a Request from the notification body, reads its Settings under
 * the keys in Post, and looks up proxies through the facade. Results go back through request.fail
 * or request.respond. When Save builds from options it stores the posted settings as template.json
 * in the template folder, and Regenerate reads that file back, pins the ID and posts it as a new
 * Request. Successful saves and deletes emit TemplateCreatedEvent or TemplateDeletedEvent through
 * EMIT_EVENT.
 */
package cattura.agents.configuration.controller.commands.data;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.agents.configuration.model.proxies.FileStorageProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureTemplateProxy;
import cattura.agents.configuration.model.proxies.capture.DeviceProxy;
import cattura.agents.configuration.model.proxies.capture.MediaProcessingProxy;
import cattura.agents.configuration.model.proxies.integration.PublishingProxy;
import cattura.agents.configuration.model.vos.Request;
import cattura.agents.configuration.model.vos.capture.TemplateGraph;
import cattura.agents.configuration.model.vos.capture.builders.TemplateGraphBuilder;
import cattura.agents.configuration.model.vos.events.internal.TemplateConstructionEvent;
import cattura.agents.configuration.model.vos.events.internal.TemplateCreatedEvent;
import cattura.agents.configuration.model.vos.events.internal.TemplateDeletedEvent;
import cattura.utils.data_structures.Either;
import cattura.utils.parsing.JSON;
import cattura.utils.settings.Settings;
import cattura.utils.string.StringUtilities;

import com.obmevan.agents.bridge.model.GraphBuilder;
import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class TemplateCommands {

    /**
     * One shared parser serves all three commands: it reads options and template.json, and it
     * writes the saved request back out.
     */
    private static final JSON JSON = new JSON.Default();

    /**
     * File name, inside a template's root folder, of the saved creation request. Save writes it
     * only on the options path, and Regenerate fails when it is absent.
     */
    private static final String TEMPLATE_JSON = "template.json";

    /**
     * Creates a template.
     */
    public static final class Save extends SimpleCommand {

        public static final String NAME = Save.class.getSimpleName();

        /**
         * Validates the name and the ID, rejects a name held by a template with another ID, and
         * waits for the media plugins. It then builds the graph from one source, chosen in this
         * order: inline graph text, a graph file path under storage, or builder options. The first
         * check that fails ends the call with request.fail. On success the created event is sent
         * before the response.
         */
        @Override
        public void execute(INotification notification) {
            final Request          request = (Request) notification.getBody();
            final Settings         post    = request.getSettings();
            String                 name    = "";
            String                 description;
            final CaptureTemplateProxy templateProxy;
            TemplateGraph          template = null;
            // Held in an AtomicReference so the lambda in the duplicate-name filter can read an ID
            // that is reassigned after its declaration.
            AtomicReference<String>                       id = new AtomicReference<>();

            // validate template name
            if (!post.keys().contains(Post.ID) && !post.keys().contains(Post.NAME) && !post.keys().contains(
                    Post.TITLE)) {
                request.fail(new IllegalArgumentException("Failed to create template because no name was provided."));
                return;
            }

            // A title wins over a name when both are posted; for example, title "Intro" and name
            // "Old" give the name "Intro".
            if (post.keys().contains(Post.TITLE)) {
                name = post.getString(Post.TITLE).get();
            } else {
                name = post.getString(Post.NAME).orElse("");
            }

            // Catches a posted name or title that is an empty string, which the key check above
            // lets through.
            if (Strings.isNullOrEmpty(name)) {
                request.fail(new IllegalArgumentException("Failed to create template because no name was provided."));
                return;
            }


            // validate template ID
            id.set(post.getString(Post.ID).orElse(""));

            // With no posted ID, one is derived from the name plus a random suffix, so posting the
            // same name twice without an ID yields two different IDs.
            if (Strings.isNullOrEmpty(id.get())) {
                id.set(createTemplateIdFromName(name));
            }

            if (Strings.isNullOrEmpty(id.get())) {
                request.fail(new IllegalArgumentException(
                        "Failed to create template because no ID was provided and was unable to generate a default ID."));
                return;
            }

            // The template folder is named after the ID, so the ID must stay inside template storage.
            try {
                // Canonical paths resolve ".." and links before the comparison, so an ID such as
                // "../x" resolves outside temporary_templates and is refused.
                if (!isWithinDirectory(getTemplateTempStorage(), new File(getTemplateTempStorage(), id.get()))) {
                    request.fail(new IllegalArgumentException(
                            "Failed to create template because the template ID is invalid."));
                    return;
                }
            } catch (IOException e) {
                request.fail(new IllegalArgumentException("Failed to create template because the template ID is invalid.", e));
                return;
            }


            // check if another template with the same name exists
            templateProxy = (CaptureTemplateProxy) getFacade().retrieveProxy(CaptureTemplateProxy.NAME);

            Optional<TemplateGraph> existingTemplate = templateProxy.findTemplate(name);

            // A template found under the same name only blocks the save when its ID differs, so
            // posting an existing template's own ID and name passes this check.
            if (existingTemplate.filter(t -> !t.getID().equals(id.get())).isPresent()) {
                request.fail(new IllegalArgumentException(
                        "Failed to create template because a template named \"" + name + "\" already exists"));
                return;
            }


            // get description
            description = post.getString(Post.DESCRIPTION).orElse("");

            // Graphs are built on the module's plugins, so a module that is still starting must
            // find them first.
            try {
                ((MediaProcessingProxy) getFacade().retrieveProxy(MediaProcessingProxy.NAME)).waitForFindPlugins();
            } catch (InterruptedException | ExecutionException exception) {
                // Interruption or a failed plugin search fails the request before any graph is
                // built.
                request.fail(exception);
                return;
            }


            // get body for graph
            if (!post.getString(Post.GRAPH).orElse("").isEmpty()) {
                // use the passed graph definition as the template definition
                template = templateProxy.createTemplate(
                        id.get(),
                        name,
                        description,
                        post.getString(Post.GRAPH).get()
                );
            } else if (!post.getString(Post.GRAPH_PATH).orElse("").isEmpty()) {
                // check environment storage directory
                final EnvironmentProxy environment = (EnvironmentProxy) getFacade().retrieveProxy(
                        EnvironmentProxy.NAME);

                // The "." child canonicalizes to the storage directory itself, giving the base
                // that the graph path is checked against.
                final File storageDir = new File(environment.getStorageDirPath(), ".");
                // The posted path is resolved relative to the storage directory, so a value like
                // "../other/graph.json" lands outside it and is refused below.
                final File graphFile  = new File(environment.getStorageDirPath(), post.getString(Post.GRAPH_PATH).get());

                try {
                    if (!isWithinDirectory(storageDir, graphFile)) {
                        request.fail(new IllegalArgumentException(
                                "Failed to create template because the graph path is outside the storage directory."));
                        return;
                    }
                } catch (IOException e) {
                    request.fail(new IllegalArgumentException("Failed to create template because the graph path is invalid.", e));
                    return;
                }

                template = templateProxy.createTemplate(
                        id.get(),
                        name,
                        description,
                        graphFile
                );


            } else if (!post.getString(Post.OPTIONS).orElse("").isEmpty()) {
                // The options text is parsed as a JSON object, and its keys select the builder
                // steps below.
                Map<String, Object> options = JSON.parse(post.getString(Post.OPTIONS).get(), Map.class)
                                                  .getOrRethrow();

                // The graph is rooted in a folder under temporary_templates named after the ID,
                // which the earlier path check kept inside that storage.
                File         tempRoot = new File(getTemplateTempStorage(), id.get());
                final DeviceProxy       deviceProxy;
                final FileStorageProxy      fileStorageProxy;
                final PublishingProxy publishingProxy;
                final MediaProcessingProxy          mediaProcessingProxy;

                deviceProxy = (DeviceProxy) getFacade().retrieveProxy(DeviceProxy.NAME);


                fileStorageProxy = (FileStorageProxy) getFacade().retrieveProxy(
                        FileStorageProxy.NAME);


                publishingProxy = (PublishingProxy) getFacade().retrieveProxy(PublishingProxy.NAME);


                mediaProcessingProxy = (MediaProcessingProxy) getFacade().retrieveProxy(MediaProcessingProxy.NAME);

                GraphBuilder              builder       = mediaProcessingProxy.getGraphBuilder();
                GraphBuilder.Graph        graph         = builder.get(tempRoot).make();
                TemplateGraphBuilder.Default templateBuilder = new TemplateGraphBuilder.Default(graph);


                // Before any section of the options is added, the builder receives the current
                // audio and video devices, the stored files, the publishing plugins plus the
                // video-consuming integration plugins, and the capture module.
                templateBuilder
                        .setAudioDevices(deviceProxy.getAudioDeviceList())
                        .setVideoDevices(deviceProxy.getVideoDeviceList())
                        .setFiles(fileStorageProxy.getAllFiles())
                        .setPublishers(Iterables.concat(publishingProxy.getPublishingPlugins(), getStreamingPlugins()))
                        .setMediaProcessingModule(mediaProcessingProxy.getCaptureModule());

                // Nodes are added first and may come as a map or a list. Anything that is not a
                // map is cast to List, so another type throws ClassCastException.
                if (options.containsKey("nodes")) {
                    Object nodes = options.get("nodes");

                    if (nodes instanceof Map) {
                        templateBuilder.addNodesToTemplate((Map) nodes);
                    } else {
                        templateBuilder.addNodesToTemplate((List) nodes);
                    }
                }

                // Devices and encoding are the two required sections: a missing key and an empty
                // object both fail the request. The other sections are optional.
                Map<String, Object> devices = (Map<String, Object>) options.getOrDefault("devices", Collections.EMPTY_MAP);

                if (devices.isEmpty()) {
                    request.fail(new IllegalArgumentException("Failed to create template because no devices have been specified."));
                    return;
                }

                templateBuilder.addDevicesToTemplate(devices);


                if (options.containsKey("enrichment")) {
                    templateBuilder.addEnrichmentToLectureTemplate((Map<String, Object>) options.get("enrichment"));
                }


                Map<String, Object> encoding = (Map<String, Object>) options.getOrDefault("encoding", Collections.EMPTY_MAP);
                if (encoding.isEmpty()) {
                    request.fail(new IllegalArgumentException("Failed to create template because no encoding settings have been specified."));
                    return;
                }

                templateBuilder.addEncodingToTemplate(encoding);

                if (options.containsKey("elements")) {
                    templateBuilder.addElementsToTemplate((Map<String, Object>) options.get("elements"));
                }


                if (options.containsKey("publish-platforms")) {
                    templateBuilder.addPlatformsToTemplate((Map) options.get("publish-platforms"));
                }


                // The nested "options" object is passed on only with the construction event, not
                // to createTemplate, and it defaults to an empty map.
                Map<String, Object> templateOptions = Collections.EMPTY_MAP;

                if (options.containsKey("options")) {
                    templateOptions = (Map<String, Object>) options.get("options");
                }


                // Each top-level entry of the "metadata" object is copied into the template's
                // extra metadata.
                Metadata extraMetadata = new Metadata();

                if (options.containsKey("metadata")) {
                    for (Map.Entry<String, Object> entry : ((Map<String, Object>) options.get("metadata")).entrySet()) {
                        extraMetadata.put(entry.getKey(), entry.getValue());
                    }
                }


                // The construction event goes out with the finished graph before createTemplate is
                // called.
                sendNotification(
                        "EMIT_EVENT",
                        new TemplateConstructionEvent(
                                id.get(),
                                name,
                                description,
                                graph,
                                templateOptions
                        )
                );

                template = templateProxy.createTemplate(
                        id.get(),
                        name,
                        description,
                        graph,
                        extraMetadata
                );

                // also write out the template JSON
                File templateJson = new File(template.getRoot(), TEMPLATE_JSON);

                try {
                    // Post.toJSON writes every posted value as text, including the options string,
                    // so the file holds the same keys the request had.
                    Files.write(Post.toJSON(post), templateJson, Charsets.UTF_8);
                } catch (IOException e) {
                    // This failure comes after createTemplate has run, and it skips both the
                    // created event and the response.
                    request.fail(new RuntimeException("Failed to write template request.", e));
                    return;
                }

            } else {
                // Reached when graph, graphPath and options are all absent or empty strings.
                request.fail(new IllegalArgumentException(
                        "Failed to create template because no graph, graph path or options were provided."));
                return;
            }

            // emit an event to let the world know a new template was created
            sendNotification("EMIT_EVENT", new TemplateCreatedEvent(template));


            // return newly created template to the user
            request.respond(template);
        }

        /**
         * Path.startsWith compares whole name elements, so /data/templates2 is not inside
         * /data/templates, and a file equal to the directory counts as inside. Canonicalizing can
         * throw IOException, which the callers turn into a failed request.
         */
        private static boolean isWithinDirectory(File directory, File file) throws IOException {
            return file.getCanonicalFile().toPath().startsWith(directory.getCanonicalFile().toPath());
        }

        /**
         * Rebuilt from the environment on each call, so it follows the current storage directory
         * path. Save uses it for the ID check and for the options graph root.
         */
        public File getTemplateTempStorage() {
            EnvironmentProxy environment = (EnvironmentProxy) getFacade().retrieveProxy(EnvironmentProxy.NAME);

            return new File(environment.getStorageDirPath(), "temporary_templates");
        }

        /**
         * Creates a template ID from a name.
         * <p>
         * Converts the name to a safe ID format and appends an integer to create the ID.
         * The resulting format will be: <code>safe-id-INTEGER</code>
         */
        private String createTemplateIdFromName(String name) {
            // Math.random returns a value in [0, 1), so after truncation the suffix runs from 0 to
            // 2147483646, and two calls with one name almost always differ.
            return StringUtilities.createSafeID(name) + "-" + ((int) (Math.random() * Integer.MAX_VALUE));
        }

        /**
         * Selects the capture module's integration plugins whose input interests include video
         * frames. Save merges them with the publishing plugins for the builder.
         */
        private List<MediaProcessingModule.Plugin> getStreamingPlugins() {
            final MediaProcessingProxy proxy;

            proxy = (MediaProcessingProxy) getFacade().retrieveProxy(MediaProcessingProxy.NAME);

            return proxy.getCaptureModule()
                         .getPlugins()
                         .stream()
                         .filter(plugin -> plugin.getType() == Processor.TYPE.INTEGRATION)
                         .filter(plugin -> plugin.getInputInterests()
                                                  .contains(Element.TYPE.VIDEO_FRAME.name()))
                         .collect(Collectors.toList());
        }

    }


    /**
     * Deletes the template stored under a posted ID and responds with the Boolean the proxy
     * returns.
     */
    public static final class Delete extends SimpleCommand {

        public static final String NAME = Delete.class.getSimpleName();

        @Override
        public final void execute(INotification notification) {
            final ApplicationFacade        facade;
            final Request        request = (Request) notification.getBody();
            final Settings       post    = request.getSettings();
            final CaptureTemplateProxy     proxy;
            final TemplateGraph  template;
            final String         id;
            final Either<Boolean> result;

            facade = (ApplicationFacade) getFacade();


            // validate request
            if (post == null) {
                request.fail(new IllegalArgumentException("An invalid request was provided."));
                return;
            }


            // get template proxy
            proxy = (CaptureTemplateProxy) facade.retrieveProxy(
                    CaptureTemplateProxy.NAME);


            // get template ID
            if (!post.keys().contains(Post.ID)) {
                request.fail(new IllegalArgumentException("No template ID was provided."));
                return;
            }

            // Lookup here is by ID, whereas Save's conflict check searches by name.
            id = post.getString(Post.ID).get();


            // find by ID
            template = proxy.getTemplate(id).orElse(null);

            if (template == null) {
                request.fail(new IllegalArgumentException("The template ID doesn't correspond to a valid template."));
                return;
            }


            // remove the template
            result = proxy.deleteLectureTemplate(template);

            // An error result fails the request and skips the deleted event, so listeners hear
            // only of removals the proxy reported as successful.
            if (result.hasError()) {
                request.fail(result.getException());
                return;
            }

            // emit an event to let the world know this template has been deleted.
            sendNotification("EMIT_EVENT", new TemplateDeletedEvent(template));


            request.respond(result.getVal());
        }

    }

    /**
     * Rebuilds an existing template from its saved template.json by posting that content as a
     * fresh request. A missing ID or an unknown template answers false rather than failing.
     */
    public static final class Regenerate extends SimpleCommand {

        public static final String NAME = Regenerate.class.getSimpleName();

        @Override
        public final void execute(INotification notification) {
            final ApplicationFacade        facade;
            final Request        request = (Request) notification.getBody();
            final Settings       post    = request.getSettings();
            final CaptureTemplateProxy     proxy;
            final String         id;
            final Optional<TemplateGraph> template;
            final File           templateJson;

            facade = (ApplicationFacade) getFacade();


            // validate request
            if (post == null) {
                return;
            }


            // get template proxy
            proxy = (CaptureTemplateProxy) facade.retrieveProxy(
                    CaptureTemplateProxy.NAME);


            // get template ID
            if (!post.keys().contains(Post.ID)) {
                request.respond(false);
                return;
            }

            id = post.getString(Post.ID).get();


            // find template via its ID
            template = proxy.getTemplate(id);

            if (!template.isPresent()) {
                request.respond(false);
                return;
            }


            // load template.json from the template directory
            templateJson = new File(template.get().getRoot(), TEMPLATE_JSON);

            try {
                final Settings settings = new Settings.Default();

                // The saved values are loaded first and the ID is set afterward, so the rebuilt
                // request carries the ID that was looked up even if the file holds another.
                settings.set(JSON.parse(Files.toString(
                        templateJson,
                        Charsets.UTF_8
                ), Map.class).getOrRethrow());
                settings.set(Post.ID, id);

                // recreate the template via this JSON settings
                final Request<?> innerRequest = new Request(settings);

                // Whichever command is registered under this notification name receives
                // innerRequest.
                sendNotification("CREATE_LECTURE_TEMPLATE", innerRequest);


                // the return status is whatever the returned value of the inner request is.
                request.respond(innerRequest.get());
            } catch (Exception e) {
                // Any exception from reading, parsing or the inner request, including one from a
                // missing template.json, is wrapped and fails the outer request.
                request.fail(new RuntimeException("Failed to regenerate template", e));
            }
        }

    }


    /**
     * Keys read from the request settings and from the options map.
     */
    private final static class Post {

        public static final String ID            = "id";
        public static final String DESCRIPTION   = "description";
        public static final String NAME          = "name";
        public static final String OPTIONS       = "options";
        public static final String DEVICES       = "devices";
        public static final String ENCODING      = "encoding";
        public static final String PLATFORMS     = "publish-platforms";
        public static final String ENRICHMENT    = "enrichment";
        public static final String METADATA      = "metadata";
        public static final String ELEMENTS      = "elements";
        public static final String NODES         = "nodes";
        public static final String TITLE         = "title";

        public static final String GRAPH      = "graph";
        public static final String GRAPH_PATH = "graphPath";

        /**
         * Copies the settings into an insertion-ordered map with each value replaced by
         * String.valueOf, so the number 5 is saved as "5" and a null value as "null".
         */
        private static final String toJSON(Settings params) {
            final Map<String, Object> map = Maps.newLinkedHashMap();

            params.toMap().forEach((key, value) -> map.put(key, String.valueOf(value)));

            return JSON.stringify(map).getOrRethrow();
        }
    }

}
