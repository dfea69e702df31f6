/*
 * Holds a mutable pair of int coordinates and reports itself as the POINT element type. Both
 * coordinates start at 0 unless given to the constructor, and each setter returns the same
 * instance, so calls can be chained.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

/**
 * A point with int coordinates, used as the anchor of a Rectangle.
 */
public class Point extends Element.Default2 {

    /**
     * Holds the fully qualified name of the class.
     */
    static final public String NAME = Point.class.getName();

    private int _x = 0;
    private int _y = 0;

    public Point() {}

    public Point(int x, int y) {
        _x = x;
        _y = y;
    }

    @Override
    public Element.TYPE getType() {
        return Element.TYPE.POINT;
    }

    final public int getX() {
        return _x;
    }

    final public Point setX(final int x) {
        _x = x;
        return this;
    }

    final public int getY() {
        return _y;
    }

    final public Point setY(final int y) {
        _y = y;
        return this;
    }

}
