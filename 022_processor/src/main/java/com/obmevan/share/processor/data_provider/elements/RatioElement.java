/*
 * Holds a numerator and a denominator as two plain ints with value equality. No reduction or
 * division happens, so 1/2 and 2/4 are distinct and a zero denominator is stored as is.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

import java.util.logging.Logger;

public class RatioElement extends Element.Default2 {

    public static final String NAME = RatioElement.class.getName();
    public final static Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Both are 0 when built with the no-argument constructor.
     */
    private int _numerator;
    private int _denominator;

    public RatioElement() {}

    public RatioElement(final int numerator, final int denominator) {
        _numerator = numerator;
        _denominator = denominator;
    }

    @Override
    public Element.TYPE getType() {
        return Element.TYPE.RATIO;
    }

    public int getNumerator() {
        return _numerator;
    }

    public int getDenominator() {
        return _denominator;
    }

    public void setNumerator(int _numerator) {
        this._numerator = _numerator;
    }

    public void setDenominator(int _denominator) {
        this._denominator = _denominator;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof RatioElement)) {
            return false;
        }
        final RatioElement other = (RatioElement) o;
        // canEqual lets a subclass refuse equality in both directions. Only the two ints are
        // compared, not anything held by the parent.
        if (!other.canEqual(this)) {
            return false;
        }
        if (this.getNumerator() != other.getNumerator()) {
            return false;
        }
        if (this.getDenominator() != other.getDenominator()) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof RatioElement;
    }

    @Override
    public int hashCode() {
        // Example: numerator 1 and denominator 2 give (1*59 + 1)*59 + 2 = 3542.
        final int PRIME = 59;

        int result = 1;
        result = result * PRIME + this.getNumerator();
        result = result * PRIME + this.getDenominator();
        return result;
    }

    @Override
    public String toString() {
        return "RatioElement(_numerator=" + this.getNumerator() + ", _denominator=" + this.getDenominator() + ")";
    }
}
