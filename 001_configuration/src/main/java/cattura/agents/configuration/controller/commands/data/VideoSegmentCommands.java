/*
 * Adds, updates and removes table-of-contents entries in a media package named by ID. Update
 * parses the posted entry JSON and takes its time from the timestamp key or from the entry itself.
 * It then copies any screenshot asset into the package's attached_screenshots folder, repoints the
 * asset, and hands the entry to MediaPackageTOCHelper. Delete builds an entry holding only a
 * source ID and a time in seconds, and asks the same helper to remove it. Both commands respond
 * with the package.
 */
package cattura.agents.configuration.controller.commands.data;

import cattura.agents.configuration.model.proxies.FileStorageProxy;
import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.vos.FileStorageEntry;
import cattura.agents.configuration.model.vos.Request;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.capture.helpers.media_package.MediaPackageTOCHelper;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;

import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.TableOfContents;
import com.obmevan.share.processor.data_provider.elements.Timestamp;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public final class VideoSegmentCommands {

    public static final class Update extends SimpleCommand {

        public static final String NAME = Update.class.getSimpleName();

        /**
         * Folder under the package root that receives screenshots copied in from elsewhere.
         */
        private static final String ATTACHED_SCREENSHOTS = "attached_screenshots";

        @Override
        public void execute(INotification notification) {
            final Request request = (Request) notification.getBody();
            final Settings post = request.getSettings();

            if (post == null) {
                request.fail(new NullPointerException("notification body was null!"));
                return;
            }

            if (!post.keys().containsAll(Arrays.asList(Post.ID, Post.ENTRY))) {
                request.fail(new NullPointerException("ID and/or Entry are null"));
                return;
            }

            String id = post.getString(Post.ID).get();

            TableOfContents.Entry entry = new TableOfContents.Entry();
            entry.populate(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, post.getString(Post.ENTRY).get()));

            // orElse evaluates its argument first, so the parsed entry needs a timestamp even when
            // the timestamp key is posted. The posted value, in seconds, then wins.
            long timeSeconds = post.getLong(Post.TIMESTAMP).orElse(entry.getTimestamp().getTimestamp().toSeconds());

            final MediaPackageProxy proxy = (MediaPackageProxy) getFacade().retrieveProxy(MediaPackageProxy.NAME);
            final FileStorageProxy storageProxy = (FileStorageProxy) getFacade().retrieveProxy(FileStorageProxy.NAME);
            MediaPackage pkg = proxy.getMediaPackage(id);
            MediaPackageTOCHelper helper;

            if (entry.getScreenshot() instanceof Asset) {
                Asset screenshot = (Asset) entry.getScreenshot();

                // We need to copy any screenshots into the media package to make it standalone
                File file = screenshot.getFile();

                // A path known to file storage is swapped for the file its storage entry gives,
                // before any copying.
                FileStorageEntry storageEntry = storageProxy.findEntryByPath(file.getPath());

                if (storageEntry != null) {
                    file = storageEntry.getFile();
                }

                // Attach screenshot
                attachScreenshotToMediaPackage(pkg, file).ifPresent(attached -> screenshot.setPath(attached.getAbsolutePath()));
                entry.setScreenshot(screenshot);
            }

            helper = new MediaPackageTOCHelper(pkg);

            // The entry is stored under the chosen seconds value, which may differ from the
            // timestamp inside the entry JSON.
            helper.addOrUpdateTableOfContentsEntry(timeSeconds, entry);

            request.respond(pkg);

        }

        /**
         * Returns the screenshot itself when it already sits under the package root; otherwise it
         * returns a copy inside attached_screenshots. The folder is created first in either case.
         * An IOException is reported through HANDLE_EXCEPTION and yields an empty result.
         */
        private Optional<File> attachScreenshotToMediaPackage(MediaPackage pkg, File screenshot) {
            File path = new File(pkg.getRoot().get(), ATTACHED_SCREENSHOTS);

            if (!path.isDirectory()) {
                path.mkdirs();
            }

            try {
                if (screenshot.getCanonicalPath().startsWith(pkg.getRoot().get().getCanonicalPath())) {
                    return Optional.of(screenshot);
                } else {
                    File destination = new File(path, screenshot.getName());

                    // Picks the first name that is free or holds identical content. If shot.png
                    // exists with other bytes, 1_shot.png is tried, then 2_shot.png, and so on, so
                    // an identical copy already present is reused.
                    for (int i = 1; destination.exists() && !Files.equal(screenshot, destination); i++) {
                        destination = new File(path, i + "_" + screenshot.getName());
                    }

                    // The destination either does not exist or already has matching bytes, so this
                    // copy never overwrites different content.
                    if (!destination.equals(screenshot)) {
                        Files.copy(screenshot, destination);
                    }

                    return Optional.of(destination);
                }
            } catch (IOException e) {
                getFacade().sendNotification("HANDLE_EXCEPTION", e);
                return Optional.empty();
            }
        }

    }


    /**
     * Removes a table of contents entry from a {@link MediaPackage}.
     */
    public static final class Delete extends SimpleCommand {

        public static final String NAME = Delete.class.getSimpleName();

        @Override
        public final void execute(INotification notification) {
            final Request request = (Request) notification.getBody();
            final Settings post = request.getSettings();

            if (post == null) {
                request.fail(new NullPointerException("notification body was null!"));
                return;
            }

            // All three keys are required, because removal needs the package, the entry's source
            // and its time.
            if (!post.keys().containsAll(Arrays.asList(Post.ID, Post.SOURCE_ID, Post.TIMESTAMP))) {
                request.fail(new NullPointerException("ID, Source ID, and Timestamp are null!"));
                return;
            }

            String id = post.getString(Post.ID).get();
            String sourceID = post.getString(Post.SOURCE_ID).get();
            long timestamp = post.getLong(Post.TIMESTAMP).get();

            final MediaPackageProxy proxy = (MediaPackageProxy) getFacade().retrieveProxy(MediaPackageProxy.NAME);
            MediaPackage pkg = proxy.getMediaPackage(id);
            MediaPackageTOCHelper helper;


            helper = new MediaPackageTOCHelper(pkg);

            // Removal uses a probe entry holding only the source ID and the timestamp read as
            // seconds; for example, timestamp 90 means 90 seconds.
            helper.removeTableOfContentsEntry(new TableOfContents.Entry().setSourceID(sourceID).setTimestamp(new Timestamp(timestamp, TimeUnit.SECONDS)));

            request.respond(pkg);
        }

    }


    private final static class Post {

        public static final String ID        = "id";
        public static final String ENTRY = "entry";
        public static final String SOURCE_ID = "sourceId";
        public static final String TIMESTAMP = "timestamp";

    }

}
