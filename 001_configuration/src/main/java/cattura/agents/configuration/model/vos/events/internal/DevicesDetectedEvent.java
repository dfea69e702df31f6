package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.utils.parsing.JSON;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

/**
 * Event indicating that hardware devices have been detected.
 *
 *
 */
@Internal(userInterfaceEvent = true)
public class DevicesDetectedEvent<DEVICE> extends Event {

  private List<DEVICE> _devices = Lists.newArrayList();
  private String _pluginID;
  private boolean _isFinishedDetecting = false;

  /** Create an empty instance */
  protected DevicesDetectedEvent() {
      this(Collections.EMPTY_LIST, "", false);
  }

  /**
   * Default constructor
   * @param devices The detected devices
   * @param pluginID The ID of the plugin that detected the devices
   * @param isFinishedDetecting  True if completely finished detecting
   */
  protected DevicesDetectedEvent(List<DEVICE> devices, String pluginID, boolean isFinishedDetecting) {
    super(EventType.DEVICES_DETECTED, "Devices were detected");
    this._pluginID = pluginID;
    this._isFinishedDetecting = isFinishedDetecting;
    // Copies the caller's list into an internal one, so later changes to the caller's list are not
    // seen. A null list throws here.
    _devices.addAll(devices);
    this.setData(ImmutableMap.<String, Object>builder()
            .put("pluginID", _pluginID)
            .put("isFinishedDetecting", _isFinishedDetecting)
            .put("devices", JSON.JSON_2.parse(
                    JSON.JSON_2.stringify(devices).getOrRethrow()).getOrRethrow())
            .build());
  }

  /**
   * @return The pluginId
   */
  public String getPluginID() {
    return _pluginID;
  }

  public boolean isFinishedDetecting() {
    return _isFinishedDetecting;
  }

  /**
   * @return The detected devices
   */
  public List<DEVICE> getDevices() {
    // Returns a new immutable copy each time, so callers cannot change the stored devices.
    return ImmutableList.copyOf(_devices);
  }

}
