package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.utils.exception.ExceptionUtils;

import com.obmevan.agents.bridge.model.MediaProcessingModule;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Event indicating a Media Processing Module died.
 *
 */
@Internal(userInterfaceEvent = true)
public class MediaProcessingModuleDeathEvent extends Event {

    private MediaProcessingModule _module;
    private MediaProcessingModule.CaptureModuleCrashException _crash;

    public MediaProcessingModuleDeathEvent() {
        this(null, null);
    }
    
    /**
     * Create a new instance
     *
     * @param module The MediaProcessingModule that died
     * @param crash The {@link MediaProcessingModule.CaptureModuleCrashException} describing the
     * cause of the crash
     */
    public MediaProcessingModuleDeathEvent(MediaProcessingModule module,
            MediaProcessingModule.CaptureModuleCrashException crash) {
        // The module and crash may be null. The no-argument constructor passes null for both and
        // ends up with empty data.
        super(EventType.OTHER_INTERNAL, "Media processing module died.");
        this._module = module;
        this.setCrash(crash);
    }
    

    /**
     * @param crash The cause of the crash
     */
    public void setCrash(MediaProcessingModule.CaptureModuleCrashException crash) {
        this._crash = crash;

        // Prepare data
        final Map<String, Object> data = new LinkedHashMap<String, Object>();
        if (crash != null) {
          data.put("crash", ExceptionUtils.convertToMap(crash));
        }

        this.setData(data);
    }

    /**
     * @return The cause of the crash
     */
    public MediaProcessingModule.CaptureModuleCrashException getCrash() {
        return this._crash;
    }

    public MediaProcessingModule getModule() {
        return this._module;
    }
    
}
