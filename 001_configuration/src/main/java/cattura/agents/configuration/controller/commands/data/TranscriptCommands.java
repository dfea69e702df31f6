/*
 * Applies edits to the transcript of a media package named by ID: replacing its highlights,
 * clearing it, or renaming a speaker. Each command resolves the package through MediaPackageProxy,
 * wraps it in a MediaPackageTranscriptHelper, and makes its change through that helper. Replacing
 * highlights and renaming a speaker both load the transcript, change it in memory, save it, and
 * respond with it. Clearing leaves that work to the helper's clearTranscript.
 */
package cattura.agents.configuration.controller.commands.data;

import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.utilities.JSON;
import cattura.agents.configuration.model.vos.Request;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.capture.helpers.media_package.MediaPackageTranscriptHelper;
import cattura.utils.settings.Settings;

import com.obmevan.share.processor.data_provider.elements.Highlight;
import com.obmevan.share.processor.data_provider.elements.Transcript;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public final class TranscriptCommands {

    /**
     * Replaces the transcript's whole highlight list with the posted one, so any existing
     * highlight that is not posted is dropped.
     */
    public static final class UpdateHighlights extends SimpleCommand {

        public static final String NAME = UpdateHighlights.class.getSimpleName();

        @Override
        public void execute(INotification notification) {
            final Request request = (Request) notification.getBody();
            final Settings post = request.getSettings();

            if (post == null) {
                request.fail(new NullPointerException("notification body was null!"));
                return;
            }

            if (!post.keys().containsAll(Arrays.asList(Post.ID, Post.HIGHLIGHTS))) {
                request.fail(new NullPointerException("ID and/or Highlights are null"));
                return;
            }

            String id = post.getString(Post.ID).get();

            final MediaPackageProxy proxy = (MediaPackageProxy) getFacade().retrieveProxy(MediaPackageProxy.NAME);
            MediaPackage pkg = proxy.getMediaPackage(id);

            // highlights is either a JSON string or a list deserialized already
            Object value = post.get(Post.HIGHLIGHTS).get();
            // A List is used as it is; any other value must be a JSON string, since the cast to
            // String throws for other types.
            List<?> highlightsValues = value instanceof List ? (List<?>) value : JSON.JSON_3.parse((String) value, List.class).getOrRethrow();

            // Conversion happens before the transcript is loaded, so one malformed highlight ends
            // the command without touching the saved transcript.
            List<Highlight> highlights = highlightsValues
                    .stream()
                    .map(UpdateHighlights::valueToHighlight)
                    .collect(Collectors.toList());

            MediaPackageTranscriptHelper helper = new MediaPackageTranscriptHelper(pkg);

            Transcript transcript = helper.getTranscript().getOrRethrow();

            transcript.setHighlights(highlights);

            helper.saveTranscript(transcript).getOrRethrow();

            request.respond(transcript);

        }

        /**
         * Turns one posted highlight into a Highlight spanning its first and last word index; for
         * example, words with wordIndex 3, 4 and 7 give Highlight(3, 7), and the middle word is
         * ignored. The list must be non-empty and each wordIndex must be an Integer, since the
         * cast unboxes. Any other value type throws IllegalArgumentException.
         */
        private static Highlight valueToHighlight(Object value) {
            if (value instanceof Highlight) {
                return (Highlight) value;
            }

            if (value instanceof List) {
                // A highlight may arrive as a list of word objects, so map it into word indexes
                List<Map<String, Object>> highlight = (List<Map<String, Object>>) value;

                int startWordIndex = (int) highlight.get(0).get("wordIndex");
                int endWordIndex = (int) highlight.get(highlight.size() - 1).get("wordIndex");

                return new Highlight(startWordIndex, endWordIndex);
            }

            throw new IllegalArgumentException("Unexpected value type " + value.getClass());
        }

    }

    /**
     * Clears a package's transcript. The body may be a Request or the package ID as a bare String,
     * and only a Request gets a response.
     */
    public static final class ClearTranscript extends SimpleCommand {

        public static final String NAME = ClearTranscript.class.getSimpleName();

        @Override
        public final void execute(INotification notification) {
            Request request = null;
            String id = null;

            if (notification.getBody() instanceof Request) {
                request = (Request) notification.getBody();
                Settings post = request.getSettings();

                if (post == null) {
                    request.fail(new NullPointerException("notification body was null!"));
                    return;
                }

                if (!post.keys().contains(Post.ID)) {
                    request.fail(new NullPointerException("ID is null"));
                    return;
                }

                id = post.getString(Post.ID).orElse(id);
            } else if (notification.getBody() instanceof String) {
                id = (String) notification.getBody();
            }

            final MediaPackageProxy proxy = (MediaPackageProxy) getFacade().retrieveProxy(MediaPackageProxy.NAME);
            MediaPackage pkg = proxy.getMediaPackage(id);

            new MediaPackageTranscriptHelper(pkg).clearTranscript().getOrRethrow();

            if (request != null) {
                request.respond(pkg);
            }
        }

    }

    /**
     * Renames every monologue whose speaker equals the old name. The transcript is saved and
     * returned even when no monologue matches.
     */
    public static final class RenameSpeaker extends SimpleCommand {

        public static final String NAME = RenameSpeaker.class.getSimpleName();

        @Override
        public final void execute(INotification notification) {
            final Request request = (Request) notification.getBody();
            final Settings post = request.getSettings();

            if (post == null) {
                request.fail(new NullPointerException("notification body was null!"));
                return;
            }

            if (!post.keys().containsAll(Arrays.asList(Post.ID, Post.OLD_SPEAKER_NAME, Post.NEW_SPEAKER_NAME))) {
                request.fail(new NullPointerException("ID, Old Speaker Name, and/or New Speaker Name are null"));
                return;
            }

            String id = post.getString(Post.ID).get();

            final MediaPackageProxy proxy = (MediaPackageProxy) getFacade().retrieveProxy(MediaPackageProxy.NAME);
            MediaPackage pkg = proxy.getMediaPackage(id);

            String oldSpeakerName = post.getString(Post.OLD_SPEAKER_NAME).get();
            String newSpeakerName = post.getString(Post.NEW_SPEAKER_NAME).get();

            MediaPackageTranscriptHelper helper = new MediaPackageTranscriptHelper(pkg);

            Transcript transcript = helper.getTranscript().getOrRethrow();

            // Objects.equals lets monologues without a speaker name be compared without a separate
            // null check.
            transcript.getMonologues()
                      .stream()
                      .filter(monologue -> Objects.equals(monologue.getSpeakerName(), oldSpeakerName))
                      .forEach(monologue -> monologue.setSpeakerName(newSpeakerName));

            helper.saveTranscript(transcript).getOrRethrow();

            request.respond(transcript);
        }
    }

    private final static class Post {

        public static final String ID = "id";

        public static final String HIGHLIGHTS = "highlights";
        public static final String OLD_SPEAKER_NAME = "oldSpeakerName";
        public static final String NEW_SPEAKER_NAME = "newSpeakerName";

    }

}
