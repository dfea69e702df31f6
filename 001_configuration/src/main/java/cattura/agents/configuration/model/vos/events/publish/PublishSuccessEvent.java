/*
 * The event reports that one platform published the media package, carrying the request, the
 * platform and that platform's outputs. Its type is PUBLISH_SUCCESS, and it carries no @Internal
 * annotation.
 */
package cattura.agents.configuration.model.vos.events.publish;

import cattura.agents.configuration.model.vos.PublishRequest;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.MediaPackageEvent;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.share.processor.data_provider.Element;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * One publishing platform published the media package.
 */
public class PublishSuccessEvent extends MediaPackageEvent {

    private final PublishRequest _request;
    private final MediaProcessingModule.Plugin _platform;
    private final Map<String, Element> _publishedOutputs;

    public PublishSuccessEvent(PublishRequest request, MediaPackage mediaPackage, MediaProcessingModule.Plugin platform, Map<String, Element> publishedOutputs) {
        // The package and the platform must not be null, because their titles form the description.
        super(EventType.PUBLISH_SUCCESS, mediaPackage.getTitle() + " was published to " + platform.getTitle(), mediaPackage);
        this._request = request;
        this._platform = platform;
        // Guava's copyOf throws on a null map and on null keys or values. The copy is immutable,
        // but the Element values themselves are shared with the caller.
        this._publishedOutputs = ImmutableMap.copyOf(publishedOutputs);
    }

    public PublishRequest getRequest() {
        return this._request;
    }

    public MediaProcessingModule.Plugin getPlatform() {
        return this._platform;
    }

    public Map<String, Element> getPublishedOutputs() {
        return this._publishedOutputs;
    }
}
