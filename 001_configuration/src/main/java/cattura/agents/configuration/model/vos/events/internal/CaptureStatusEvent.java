package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.MediaPackageEvent;
import cattura.agents.configuration.model.vos.events.annotations.Internal;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

/**
 * Event indicating the status of a media package being captured
 *
 *
 */
@Internal(userInterfaceEvent = true)
public class CaptureStatusEvent extends MediaPackageEvent {

  private MediaProcessingModule.Session.STATE _sessionState;
  private MediaProcessingModule.Session.NodeState _nodeState;

  /**
   * With all three arguments null, getData holds only "mediaPackageID".
   */
  public CaptureStatusEvent() {
      this(null, null, null);
  }

  /**
   * Default constructor
   *
   * @param mediaPackage The {@link MediaPackage} being captured
   * @param sessionState The overall state of the capture session
   * @param nodeState the state of the most recent node that changed state (if
   * any)
   */
  public CaptureStatusEvent(MediaPackage mediaPackage, MediaProcessingModule.Session.STATE sessionState,
          MediaProcessingModule.Session.NodeState nodeState) {
    super(EventType.CAPTURE_STATUS, null, mediaPackage);
    // Option placeholders get no description, because they have no meaningful title.
    if (mediaPackage != null && !(mediaPackage instanceof MediaPackage.Option))
      this.setDescription(mediaPackage.getTitle() + " capture status");

    _sessionState = sessionState;
    _nodeState = nodeState;
  }

  @Override
  public Map<String, Object> getData() {
    Map<String, Object> data = Maps.newLinkedHashMap();
    data.put("mediaPackageID", this.getMediaPackageID());

    if (_sessionState != null) {
        data.put("sessionState", _sessionState.name());
    }

    if (_nodeState != null) {
        data.put("pluginID", _nodeState.getPluginID());
        data.put("nodeID", _nodeState.getNodeID());
        // Enum values are stored by name so the map holds only plain strings and numbers.
        data.put("nodeState", _nodeState.getState().getType().name());
        data.put("nodeProgress", _nodeState.getState().getProgress());
        data.put("nodeStateMessage", _nodeState.getState().getMessage());
        data.put("nodeStatus", _nodeState.getStatus().getType().name());
    }

    return Collections.unmodifiableMap(data);
  }

    /**
     * @return The overall state of the session
     */
    public MediaProcessingModule.Session.STATE getSessionState() {
        return _sessionState;
    }

    /**
     * @return The state of the most recently changed node in the session (if
     * any)
     */
    public MediaProcessingModule.Session.NodeState getNodeState() {
        return _nodeState;
    }
}
