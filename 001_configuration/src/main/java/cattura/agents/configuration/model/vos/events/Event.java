/*
 * Event value object that works both as a typed system event and as a generic named event carrying
 * a map. Its type comes from an explicit type string or from an EventType constant, and its
 * timestamp defaults to the construction time in milliseconds. Its data is either a map supplied
 * through setData, or, when none was set, a map rebuilt on each call from the object's own
 * readable bean properties, so a subclass's getters become data automatically.
 */
package cattura.agents.configuration.model.vos.events;

import com.obmevan.share.processor.Processor;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jodd.bean.BeanUtil;

public class Event implements com.obmevan.share.processor.event.Event {

    /**
     * getData skips these properties: reading data or body calls getData again and would recurse
     * without end, and class comes from getClass.
     */
    private static final List<String> EXCLUDE_PROPERTIES = ImmutableList.of("class", "data", "body");

    private EventType _eventType;

    private String _description;

    private String _extendedDescription;

    private String _typeString;

    private long _time = System.currentTimeMillis();

    private Map<String, Object> _data;

    public Event() {
        this(EventType.OTHER, null);
    }

    public Event(EventType type, String description) {
        this._eventType = type;
        this._description = description;
    }

    /**
     * In getType the string takes precedence over the enum, while getEventType still reports
     * OTHER.
     */
    public Event(String type, Map<String, Object> data) {
        this._typeString = type;
        this._eventType = EventType.OTHER;
        setData(data);
    }

    public void setTime(Date time) {
        this._time = time.getTime();
    }

    public void setData(Map<String, Object> data) {
        // A null map throws NullPointerException from the copy, which keeps insertion order and
        // does not pick up later changes to the caller's map.
        this._data = Collections.unmodifiableMap(Maps.newLinkedHashMap(data));
    }

    public Date getTime() {
        return new Date(this._time);
    }

    public Map<String, Object> getData() {
        if (this._data != null) {
            return this._data;
        }
        try {
            Map<String, Object> retval = Maps.newLinkedHashMap();
            // For a plain Event this gives description, eventType, extendedDescription, origin,
            // time, timestampInMs and type, and a subclass adds its own getters.
            BeanInfo info = Introspector.getBeanInfo(getClass());
            for (PropertyDescriptor descriptor : info.getPropertyDescriptors()) {
                // don't add class, body and data; add anything else
                if (!EXCLUDE_PROPERTIES.contains(descriptor.getName()) && descriptor.getReadMethod() != null) {
                    retval.put(descriptor.getName(), BeanUtil.pojo.getProperty(this, descriptor.getName()));
                }
            }
            return Collections.unmodifiableMap(retval);
        } catch (IntrospectionException exception) {
            throw new RuntimeException(exception);
        }
    }

    public Object getBody() {
        return getData();
    }

    @Override
    public String getType() {
        // Example: new Event("custom", map) gives custom, and new Event(EventType.CAPTURE_START,
        // d) gives CAPTURE_START; if both values are null this throws NullPointerException.
        return MoreObjects.firstNonNull(this._typeString, this._eventType.name());
    }

    public Processor getOrigin() {
        return null;
    }

    public long getTimestampInMs() {
        return this._time;
    }

    @Override
    public String toString() {
        return "Event(type=" + getType() + ", description=" + getDescription() + ", time=" + getTime() + ")";
    }

    public EventType getEventType() {
        return this._eventType;
    }

    public void setEventType(EventType eventType) {
        this._eventType = eventType;
    }

    public String getDescription() {
        return this._description;
    }

    public void setDescription(String description) {
        this._description = description;
    }

    public String getExtendedDescription() {
        return this._extendedDescription;
    }

    public void setExtendedDescription(String extendedDescription) {
        this._extendedDescription = extendedDescription;
    }
}
