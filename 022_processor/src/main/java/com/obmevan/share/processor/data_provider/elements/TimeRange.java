package com.obmevan.share.processor.data_provider.elements;

import cattura.utils.parsing.JSON;

import com.obmevan.share.processor.data_provider.Element;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

/**
 * A POJO representing a range of time with a start time and an end. These times
 * are calendar independent.
 */
public class TimeRange extends Element.Default2
{
    public static final String NAME = TimeRange.class.getName();

    /**
     * Both ends start as default Timestamps, so toMap works on a fresh instance.
     */
    private Timestamp _start = new Timestamp();
    private Timestamp _end = new Timestamp();

    /**
     * Default constructor
     */
    public TimeRange()
    {
        super();
    }
    
    /**
     * Constructor instantiating with known start and end times.
     * 
     * @param start
     *            the start time
     * @param end
     *            the end time
     */
    public TimeRange(Timestamp start, Timestamp end)
    {
        // Start and end are stored as given, not copied. Both must be non-null for toMap.
        super();
        _start = start;
        _end = end;
    }
    
    @Override
    public Map<String, Object> toMap()
    {
        Map<String, Object> structure = Maps.newLinkedHashMap();
        structure.put("@class", NAME);
        structure.put("id", getID());
        structure.put("name", getName());
        structure.put("tags", getTags());
        // Each end is rendered to JSON text and parsed back as a Map, so it nests as a structure.
        // The returned map cannot be modified.
        structure.put("start", JSON.JSON.parse(_start.to("").getContent(), Map.class).getVal());
        structure.put("end", JSON.JSON.parse(_end.to("").getContent(), Map.class).getVal());
        return Collections.unmodifiableMap(structure);
    }
    
    @Override
    public boolean populateFromMap(Map<String, ?> data)
    {
        super.populateFromMap(data);
        
        // Both "start" and "end" must be present. A missing one hands null to
        // Timestamp.populateFromMap, which then throws.
        _start = new Timestamp();
        _start.populateFromMap((Map<String, ?>) data.get("start"));
        _end = new Timestamp();
        _end.populateFromMap((Map<String, ?>) data.get("end"));
        
        return true;
    }

    /**
     * Retrieves the start time
     * 
     * @return the start time
     */
    public final Timestamp getStart()
    {
        return _start;
    }

    /**
     * Sets the start time and returns <code>this</code>
     * 
     * @param start
     *            the start time
     * @return <code>this</code>
     */
    public final TimeRange setStart(Timestamp start)
    {
        _start = start;
        return this;
    }

    /**
     * Retrieves the end time
     * 
     * @return the end time
     */
    public final Timestamp getEnd()
    {
        return _end;
    }

    /**
     * Sets the end time and returns <code>this</code>
     * 
     * @param end
     *            the end time
     * @return <code>this</code>
     */
    public final TimeRange setEnd(Timestamp end)
    {
        _end = end;
        return this;
    }

    @Override
    public Element.TYPE getType()
    {
        return Element.TYPE.RANGE;
    }
}
