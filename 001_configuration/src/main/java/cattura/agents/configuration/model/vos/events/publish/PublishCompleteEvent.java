/*
 * The event reports a finished publish request together with its media package and the outputs of
 * each publisher. Its type is OTHER_INTERNAL, unlike the per-platform success and failure events.
 */
package cattura.agents.configuration.model.vos.events.publish;

import cattura.agents.configuration.model.vos.PublishRequest;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.MediaPackageEvent;
import cattura.agents.configuration.model.vos.events.annotations.Internal;

import com.obmevan.share.processor.data_provider.Element;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Every platform of a publish request has finished. The outputs are keyed by publisher plugin ID.
 */
@Internal(userInterfaceEvent = true)
public class PublishCompleteEvent extends MediaPackageEvent {

    private final PublishRequest _request;
    /**
     * The package is also kept in this class's own field, and getMediaPackage returns that field.
     */
    private final MediaPackage _mediaPackage;
    private final Map<String, Map<String, Element>> _publishedOutputs;

    public PublishCompleteEvent(PublishRequest request, MediaPackage mediaPackage, Map<String, Map<String, Element>> publishedOutputs) {
        // The title is read before super runs, so mediaPackage must not be null.
        super(EventType.OTHER_INTERNAL, mediaPackage.getTitle() + " finished publishing", mediaPackage);
        this._request = request;
        this._mediaPackage = mediaPackage;
        // Guava's copyOf rejects a null map, null keys and null values. Only the outer map is
        // copied: with publishers "a" and "b", the two inner output maps are still the caller's
        // objects, so later changes to them show through.
        this._publishedOutputs = ImmutableMap.copyOf(publishedOutputs);
    }

    public PublishRequest getRequest() {
        return this._request;
    }

    public MediaPackage getMediaPackage() {
        return this._mediaPackage;
    }

    public Map<String, Map<String, Element>> getPublishedOutputs() {
        return this._publishedOutputs;
    }
}
