/*
 * A mutable pair of word indices, start and end, that is compared, hashed and printed by those two
 * values only.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

import java.beans.ConstructorProperties;

/**
 * Object describing a Highlight
 */
public class Highlight extends Element.Default2 {
    private static final String NAME = Highlight.class.getName();

    private int _startWordIndex;
    private int _endWordIndex;

    public Highlight() {
    }

    /**
     * Names the constructor parameters so that java.beans decoding can map the startWordIndex and
     * endWordIndex properties onto this constructor.
     */
    @ConstructorProperties(value = {"startWordIndex", "endWordIndex"})
    public Highlight(int startWordIndex, int endWordIndex) {
        _startWordIndex = startWordIndex;
        _endWordIndex = endWordIndex;
    }

    public int getStartWordIndex() {
        return _startWordIndex;
    }

    public int getEndWordIndex() {
        return _endWordIndex;
    }

    public void setStartWordIndex(int startWordIndex) {
        _startWordIndex = startWordIndex;
    }

    public void setEndWordIndex(int endWordIndex) {
        _endWordIndex = endWordIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Highlight)) {
            return false;
        }
        Highlight other = (Highlight) o;
        // canEqual is asked of the other object so that a subclass which narrows it keeps equals
        // symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        if (getStartWordIndex() != other.getStartWordIndex()) {
            return false;
        }
        return getEndWordIndex() == other.getEndWordIndex();
    }

    protected boolean canEqual(Object other) {
        return other instanceof Highlight;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // For start 2 and end 5 the hash is (1 * 59 + 2) * 59 + 5 = 61 * 59 + 5 = 3604.
        result = result * 59 + getStartWordIndex();
        result = result * 59 + getEndWordIndex();
        return result;
    }

    @Override
    public String toString() {
        return "Highlight(_startWordIndex=" + getStartWordIndex() + ", _endWordIndex=" + getEndWordIndex() + ")";
    }
}
