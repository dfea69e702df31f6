/*
 * A mutable boolean holder, false unless set, whose equality, hash and text form depend only on
 * that value.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

import java.util.logging.Logger;

/**
 * Element that allows forging boolean-typed flag values.
 */
public class Flag extends Element.Default2 {
    public static final String NAME = Flag.class.getName();
    public static final Logger LOGGER = Logger.getLogger(NAME);

    private boolean _value = false;

    public Flag() {
    }

    public Flag(boolean value) {
        _value = value;
    }

    @Override
    public TYPE getType() {
        return null;
    }

    public boolean getValue() {
        return _value;
    }

    public void setValue(boolean value) {
        _value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Flag)) {
            return false;
        }
        Flag other = (Flag) o;
        // Asking canEqual of the other object lets a subclass that overrides it refuse to equal a
        // plain Flag, which keeps equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        return getValue() == other.getValue();
    }

    protected boolean canEqual(Object other) {
        return other instanceof Flag;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // The two constants keep true and false apart: true hashes to 59 + 79 = 138 and false to
        // 59 + 97 = 156.
        result = result * 59 + (getValue() ? 79 : 97);
        return result;
    }

    @Override
    public String toString() {
        return "Flag(_value=" + getValue() + ")";
    }
}
