/*
 * Edits and deletes capture media packages in response to Request notifications, working through
 * MediaPackageProxy. Update changes the title in the package's metadata outputs and its tags, then
 * refreshes the package in the proxy. Delete handles either one package by "id" or many by "ids".
 * Depending on the "delete" value, it deletes or archives each package and answers with a boolean
 * or a count.
 */
package cattura.agents.configuration.controller.commands.data;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.vos.Request;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.capture.helpers.media_package.MediaPackageHelper;
import cattura.utils.parsing.JSON;
import cattura.utils.settings.Settings;

import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/** Contains commands for manipulating media packages */
public final class MediaPackageCommands {

    /** The json parser */
    private static final JSON JSON = new JSON.Default();

    public static final class Update extends SimpleCommand {
        public static final String NAME = Update.class.getSimpleName();

        /**
         * BODY: {@link cattura.agents.configuration.model.vos.Request Request}<{@link cattura.utils.settings.Settings Settings}>
         * <pre><i>Request Body Schema:</i>
         *         <b>id:</b>
         *              <i>The ID of the Media Package to update.</i>
         *         <b>title:</b>
         *              <i>The new title for the media package.</i>
         *         <b>tags:</b>
         *              <i>The new tags for the media package, as a JSON list.</i>
         * </pre>
         */
        @Override
        public void execute(final INotification $notification) {
            final Request request = (Request) $notification.getBody();
            final Settings post = request.getSettings();
            if (post == null) {
                request.fail(new NullPointerException("no request body"));
                return;
            } else if (!post.keys().contains(Post.ID)) {
                request.fail(new IllegalArgumentException("no ID"));
                return;
            }
            final MediaPackageProxy proxy = (MediaPackageProxy) this.getFacade().retrieveProxy(MediaPackageProxy.NAME);
            final String id = post.getString(Post.ID).get();
            final MediaPackage mediaPackage = proxy.getMediaPackage(id);
            // An unknown ID is reported by identity with the INVALID sentinel, not by null.
            if (mediaPackage == MediaPackage.Option.INVALID) {
                request.fail(new IllegalArgumentException("invalid ID"));
                return;
            }
            // update the media package metadata
            post.getString(Post.TITLE).ifPresent(($title) -> {
                // The title goes only into Metadata outputs keyed "internal" or "mediapackage",
                // and each edited metadata is attached again under the same key.
                for (Map.Entry<String, com.obmevan.share.processor.data_provider.media_package.MediaPackage.Output> entry : mediaPackage.getOutputs().entrySet()) {
                    if (entry.getValue().getElement() instanceof Metadata &&
                           (entry.getKey().equals("internal") || entry.getKey().equals("mediapackage"))
                    ) {
                        Metadata metadata = (Metadata) entry.getValue().getElement();
                        metadata.put("title", $title);
                        mediaPackage.attach(entry.getKey(), metadata);
                    }
                }
            });

            // update the media package tags
            post.getString(Post.TAGS).ifPresent(($tags) -> {
                // The tags must be a JSON list such as ["a","b"]; malformed JSON makes
                // getOrRethrow throw, so the request is never answered.
                final List<String> tags = JSON.parse($tags, List.class).getOrRethrow();
                final MediaPackageHelper helper = new MediaPackageHelper(mediaPackage);
                helper.setTags(tags);
            });

            // Both edits are made on the package before this refresh, so one refresh covers them.
            proxy.refresh(mediaPackage);
            request.respond(mediaPackage);
        }
    }

    /** Deletes the specified media pacakges */
    public static final class Delete extends SimpleCommand {
        /** General logger */
        private static final Logger LOGGER = Logger.getLogger(Delete.class.getName());
        /** The registry's name */
        public static final String NAME = Delete.class.getSimpleName();

        /**
         * BODY: {@link cattura.agents.configuration.model.vos.Request Request}<{@link cattura.utils.settings.Settings Settings}>
         *
         * <p>NOTIFICATION BODY SCHEMA:<ul>
         *     <li><b>delete (optional):</b> Can be "archive", "video", or "full"; defaults to "archive" for body.id and "video" for body.ids</li>
         *     <li><b>id:</b> If creating more than one delete job, set body.ids instead</li>
         *     <li><b>ids:</b> Set instead of body.id if creating more than one delete job</li>
         *     <li><b>keepIds (optional):</b> IDs to skip deleting when body.ids is set</li>
         * </ul></p>
         */
        @Override
        public void execute(final INotification $notification) {
            final Request request = (Request) $notification.getBody();
            final Settings post = request.getSettings();
            if (post == null) {
                request.fail(new NullPointerException("no request body"));
                return;
            }
            // Many mode is chosen by an "ids" key or by the notification name
            // DELETE_MEDIA_PACKAGES in any case. The response is then an int count instead of a
            // boolean.
            if (post.keys().contains(Post.IDS) || $notification.getName().equalsIgnoreCase("DELETE_MEDIA_PACKAGES")) {
                request.respond(this.deleteMany($notification));
            } else {
                request.respond(this.deleteOne($notification));
            }
        }

        private boolean deleteOne(final INotification $notification) {
            final Request request = (Request) $notification.getBody();
            final Settings post = request.getSettings();
            // Failures in single mode are answered with false rather than by failing the request.
            if (! post.keys().contains(Post.ID)) {
                LOGGER.info("DeleteMediaPackageCommand was called, but MEDIA_PACKAGE_ID was null!");
                return false;
            }
            final ApplicationFacade facade = (ApplicationFacade) this.getFacade();
            final String id = post.getString(Post.ID).get();
            final MediaPackageProxy proxy = (MediaPackageProxy) facade.retrieveProxy(MediaPackageProxy.NAME);
            final MediaPackage mediaPackage = proxy.getMediaPackage(id);
            if (mediaPackage == MediaPackage.Option.INVALID) {
                LOGGER.info("DeleteMediaPackageCommand was called, but MEDIA_PACKAGE_ID was an invalid Media Package ID!");
                return false;
            }
            // When no "delete" value is given, a single package is archived.
            String deleteType = Post.Delete.ARCHIVE;
            if (post.keys().contains(Post.DELETE)) {
                deleteType = post.getString(Post.DELETE).get();
            }
            // Only "full" deletes. "video", "archive" and any unrecognised value all call
            // archiveMediaPackage.
            if (deleteType.equals(Post.Delete.ALL)) {
                proxy.deleteMediaPackage(mediaPackage);
            } else if (deleteType.equals(Post.Delete.VIDEO)) {
                proxy.archiveMediaPackage(mediaPackage);
            } else {
                proxy.archiveMediaPackage(mediaPackage);
            }
            return true;
        }

        private int deleteMany(final INotification $notification) {
            final Request request = (Request) $notification.getBody();
            final Settings post = request.getSettings();
            // Reached in many mode when the notification name selected it but no "ids" key was
            // sent; the response is then 0.
            if (! post.keys().contains(Post.IDS)) {
                LOGGER.info("DeleteMediaPackageCommand was called, but MEDIA_PACKAGE_ID was null!");
                return 0;
            }
            // In many mode the default is "video", which archives; as above, only "full" deletes.
            final String deleteType = post.getString(Post.DELETE).orElse(Post.Delete.VIDEO);
            final ApplicationFacade facade = (ApplicationFacade) this.getFacade();
            final MediaPackageProxy proxy = (MediaPackageProxy) facade.retrieveProxy(MediaPackageProxy.NAME);
            // The HashSet collapses packages that are equal under MediaPackage's equals and
            // hashCode.
            final Set<MediaPackage> mediaPackages = Sets.newHashSet();
            final String idsToDelete = post.getString(Post.IDS).get();
            // "*" or "all" in any case selects every package the proxy holds, and keepIds can
            // still exclude some of them.
            if (idsToDelete.equals(Post.DELETE_ALL) || idsToDelete.equalsIgnoreCase("all")) {
                mediaPackages.addAll(proxy.getMediaPackages());
            } else {
                // Otherwise "ids" must be a JSON list; an unknown ID is logged and skipped and is
                // not counted.
                final List<String> ids = JSON.parse(idsToDelete, List.class).getOrRethrow();
                for (final String id : ids) {
                    final MediaPackage mediaPackage = proxy.getMediaPackage(id);
                    if (mediaPackage == MediaPackage.Option.INVALID) {
                        LOGGER.info("DeleteMediaPackageCommand was called, but MEDIA_PACKAGE_ID was an invalid Media Package ID!");
                        continue;
                    }
                    mediaPackages.add(mediaPackage);
                }
            }
            // When keepIds is missing or cannot be parsed, or(...) supplies an empty list, so
            // nothing is kept back.
            final List<String> idsToKeep = JSON.parse(post.getString(Post.KEEP_IDS).orElse(""), List.class).or(Collections.EMPTY_LIST);
            int numberDeleted = 0;
            for (final MediaPackage mediaPackage : mediaPackages) {
                // Kept packages are matched by getID against the string IDs in keepIds.
                if (idsToKeep.contains(mediaPackage.getID())) continue;
                if (deleteType.equals(Post.Delete.ALL)) {
                    proxy.deleteMediaPackage(mediaPackage);
                } else {
                    proxy.archiveMediaPackage(mediaPackage);
                }
                // Archived and deleted packages are counted alike. Example: ids ["a","b","c"] with
                // keepIds ["b"] handles a and c and returns 2.
                numberDeleted ++;
            }
            return numberDeleted;
        }
    }

    /** Provides properties for retrieving POST data */
    private static final class Post {
        public static final String ID = "id";
        public static final String IDS = "ids";
        public static final String TITLE = "title";
        public static final String SPEAKER_ID = "speakerId";
        public static final String METADATA = "metadata";
        public static final String TAGS = "tags";
        public static final String DELETE = "delete";
        /**
         * Wildcard value for "ids" that selects all packages.
         */
        public static final String DELETE_ALL = "*";
        public static final String KEEP_IDS = "keepIds";

        private static final class Delete {
            public static final String ARCHIVE = "archive";
            public static final String VIDEO = "video";
            /**
             * ALL is compared against the posted "delete" value, so the posted value must be
             * "full".
             */
            public static final String ALL = "full";
        }
    }

}
