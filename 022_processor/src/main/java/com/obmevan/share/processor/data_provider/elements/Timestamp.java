package com.obmevan.share.processor.data_provider.elements;

import cattura.utils.time.Time;

import com.obmevan.share.processor.data_provider.Element;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * This class is a simple encapsulation of a time measurement and the unit of
 * time specifying its accuracy.
 */
public class Timestamp extends Element.Default2
{
    public static final String NAME = Timestamp.class.getName();
    public static final Logger LOGGER = Logger.getLogger(NAME);
    
    /**
     * getTimestamp() returns this same object, so changes made through it alter this Timestamp.
     */
    private Time.VO.Timestamp _timestamp = new Time.VO.Timestamp();
    
    /**
     * Default constructor
     */
    public Timestamp()
    {
        super();
    }
    
    /**
     * Constructs this class with an initial value
     * 
     * @param timestamp
     *            the timestamp
     * @param unit
     *            the time unit corresponding to the timestamp
     */
    public Timestamp(long timestamp, TimeUnit unit)
    {
        super();
        // For example, new Timestamp(90, TimeUnit.SECONDS).
        update(timestamp, unit);
    }
    
    @Override
    public final Map<String, ?> toMap()
    {
        Map<String, Object> structure = Maps.newLinkedHashMap();
        structure.put("@class", NAME);
        structure.put("id", getID());
        structure.put("name", getName());
        structure.put("tags", getTags());
        // The raw value and the unit name are stored as given, for example 1500 with
        // "MILLISECONDS", with no conversion to a common unit.
        structure.put("timestamp", _timestamp.getTimestamp());
        structure.put("timeunit", _timestamp.getTimeUnit().name());
        return structure;
    }
    
    @Override
    public final boolean populateFromMap(Map<String, ?> data)
    {
        super.populateFromMap(data);
        
        // Both keys are required. The unit is upper-cased first, so "seconds" also maps to
        // SECONDS. An unknown unit name makes valueOf throw IllegalArgumentException.
        update(((Number)data.get("timestamp")).longValue(),
                TimeUnit.valueOf(((String)data.get("timeunit")).toUpperCase()));
        return true;
    }
    
    /**
     * Retrieves the timestamp
     * 
     * @return the time stamp
     */
    public final Time.VO.Timestamp getTimestamp()
    {
        return _timestamp;
    }
    
    @Override
    public Element.TYPE getType()
    {
        return Element.TYPE.TIMESTAMP;
    }
    
    public final void update(long timestamp, TimeUnit unit)
    {
        _timestamp.update(timestamp, unit);
    }
}
