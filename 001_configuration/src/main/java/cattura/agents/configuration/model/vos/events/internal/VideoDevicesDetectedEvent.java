package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.capture.legacy.VideoDeviceVO;
import cattura.agents.configuration.model.vos.events.annotations.Internal;

import java.util.List;

/**
 * Binds the device type to VideoDeviceVO and exposes the parent's protected constructors publicly,
 * so video detection results can be built outside this package.
 */
@Internal(userInterfaceEvent = true)
public class VideoDevicesDetectedEvent extends DevicesDetectedEvent<VideoDeviceVO> {

  /** Create an empty instance */
  public VideoDevicesDetectedEvent() {}

  /**
   * @param devices The detected devices
   * @param pluginID The ID of the plugin that detected the devices
   * @param isFinishedDetecting True if completely finished detecting
   */
  public VideoDevicesDetectedEvent(List<VideoDeviceVO> devices, String pluginID,
          boolean isFinishedDetecting)
  {
    super(devices, pluginID, isFinishedDetecting);
  }
}
