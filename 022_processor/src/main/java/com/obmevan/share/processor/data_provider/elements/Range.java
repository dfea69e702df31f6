/*
 * Holds an integer value kept between a minimum and a maximum. Every write through setValue,
 * update or populateFromMap clamps the value into the bounds in force at that moment. Bounds must
 * therefore be set before the value for the clamp to use them.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

public class Range extends Element.Default2 {

    static final public String NAME = Range.class.getName();

    /**
     * All three start at 0, so a fresh Range clamps every value to 0 until the bounds are widened.
     */
    private int _min = 0;
    private int _max = 0;
    private int _value = 0;

    //
    //------------------------------------------------------------
    // CONSTRUCTORS
    //------------------------------------------------------------
    //

    public Range() {}

    /**
     * The value stays 0 and is not clamped here: Range(5, 10).getValue() returns 0 until a setter
     * or update runs.
     */
    public Range(int min, int max) {
        _min = min;
        _max = max;
    }

    //
    //------------------------------------------------------------
    // UPDATE
    //------------------------------------------------------------
    //
    final public void update(int min, int max) {
        // Re-applies the current value so it is clamped into the new bounds; for example, value 8
        // with update(0, 5) becomes 5.
        update(min, max, _value);
    }

    final public void update(int min, int max, int value) {
        // Bounds are written before the value so the clamp uses the new ones.
        setMin(min);
        setMax(max);
        setValue(value);
    }

    //
    //------------------------------------------------------------
    // GETTERS
    //------------------------------------------------------------
    //

    @Override
    public boolean populateFromMap(final java.util.Map<String, ?> map) {
        // The parent's result is ignored and true is always returned. A value entry that is
        // missing or not a Number leaves the current value as it was.
        super.populateFromMap(map);
        // The map may hold the value before the bounds, so it is clamped again once both are in.
        if (map.get("value") instanceof Number) setValue(((Number) map.get("value")).intValue());
        return true;
    }

    @Override
    public Element.TYPE getType() {
        return Element.TYPE.RANGE;
    }

    final public int getMin() {
        return _min;
    }

    final public Range setMin(final int min) {
        _min = min;
        return this;
    }

    final public int getMax() {
        return _max;
    }

    final public Range setMax(final int max) {
        _max = max;
        return this;
    }

    final public int getValue() {
        return _value;
    }

    final public Range setValue(final int value) {
        // Example with min 0 and max 10: 15 becomes 10, -3 becomes 0 and 7 stays. If min exceeds
        // max, the lower check wins: min 5, max 2 and value 3 give 5.
        _value = value < _min ? _min : value > _max ? _max : value;
        return this;
    }

}
