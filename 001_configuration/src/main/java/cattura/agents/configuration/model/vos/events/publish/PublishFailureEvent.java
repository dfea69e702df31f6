package cattura.agents.configuration.model.vos.events.publish;

import cattura.agents.configuration.model.vos.PublishRequest;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.MediaPackageEvent;

import com.obmevan.agents.bridge.model.MediaProcessingModule;

/**
 * One publishing platform failed to publish the media package.
 */
public class PublishFailureEvent extends MediaPackageEvent {

    private final PublishRequest _request;
    private final MediaProcessingModule.Plugin _platform;

    public PublishFailureEvent(PublishRequest request, MediaPackage mediaPackage, MediaProcessingModule.Plugin platform) {
        // The package and the platform must not be null, because their titles form the description.
        super(EventType.PUBLISH_FAILURE, mediaPackage.getTitle() + " failed to publish to " + platform.getTitle(), mediaPackage);
        this._request = request;
        this._platform = platform;
    }

    public PublishRequest getRequest() {
        return this._request;
    }

    public MediaProcessingModule.Plugin getPlatform() {
        return this._platform;
    }
}
