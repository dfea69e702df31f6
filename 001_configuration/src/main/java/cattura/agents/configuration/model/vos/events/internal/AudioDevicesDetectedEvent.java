package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.capture.legacy.AudioDeviceVO;
import cattura.agents.configuration.model.vos.events.annotations.Internal;

import java.util.List;

/**
 * Binds the device type to AudioDeviceVO and exposes the parent's protected constructors publicly,
 * so audio detection results can be built outside this package.
 */
@Internal(userInterfaceEvent = true)
public class AudioDevicesDetectedEvent extends DevicesDetectedEvent<AudioDeviceVO> {

  /** Create an empty instance */
  public AudioDevicesDetectedEvent() {}
  
  /**
   * @param devices The detected devices
   * @param pluginID The ID of the plugin that detected the devices
   * @param isFinishedDetecting True if completely finished detecting
   */
  public AudioDevicesDetectedEvent(List<AudioDeviceVO> devices, String pluginID,
          boolean isFinishedDetecting)
  {
    super(devices, pluginID, isFinishedDetecting);
  }
}
