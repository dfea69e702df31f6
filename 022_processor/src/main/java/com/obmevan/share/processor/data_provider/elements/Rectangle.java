/*
 * Describes an axis-aligned rectangle as an anchor point, a size and a boundary flag, and maps it
 * to and from a flat key-value form. The coordinates live in a Point and the dimensions in a
 * java.awt.Dimension. The setters write into those objects and return this for chaining.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.google.common.collect.Maps;

import java.awt.Dimension;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

public class Rectangle extends Element.Default2 {

    static final public String NAME = Rectangle.class.getName();
    public final static Logger LOGGER = Logger.getLogger(NAME);

    private Point _anchor = new Point();
    private Dimension _size = new Dimension();

    private boolean _isBoundary = false;

    //
    // UTILITY
    //
    @Override
    public Map<String, Object> toMap() {
        // Built from scratch rather than from the parent's map, then returned unmodifiable.
        Map<String, Object> structure = Maps.newLinkedHashMap();

        structure.put("@class", NAME);
        structure.put("id", getID());
        structure.put("name", getName());
        structure.put("tags", getTags());

        structure.put("x", getX());
        structure.put("y", getY());
        structure.put("width", getWidth());
        structure.put("height", getHeight());
        structure.put("isBoundary", isBoundary());

        return Collections.unmodifiableMap(structure);
    }

    @Override
    public boolean populateFromMap(final Map<String, ?> map) {
        // The parent's result is ignored, and true is returned once the fields are read.
        super.populateFromMap(map);

        Map<String, Object> typedMap = (Map<String, Object>) map;
        // x, y and isBoundary fall back to 0 and false when absent. width and height have no
        // default, so a missing key yields null and intValue throws NullPointerException.
        setX(((Number) typedMap.getOrDefault("x", 0)).intValue());
        setY(((Number) typedMap.getOrDefault("y", 0)).intValue());
        setWidth(((Number) typedMap.get("width")).intValue());
        setHeight(((Number) typedMap.get("height")).intValue());
        // A present value must be a Boolean; any other type throws ClassCastException.
        isBoundary((boolean) typedMap.getOrDefault("isBoundary", false));

        return true;
    }

    //
    // GETTERS/SETTERS
    //
    @Override
    public Element.TYPE getType() {
        return Element.TYPE.RECTANGLE;
    }

    public int getX() {
        return _anchor.getX();
    }

    public Rectangle setX(int x) {
        _anchor.setX(x);
        return this;
    }

    public int getY() {
        return _anchor.getY();
    }

    public Rectangle setY(int y) {
        _anchor.setY(y);
        return this;
    }

    final public Rectangle setSize(final int width, final int height) {
        _size.setSize(width, height);
        return this;
    }

    final public int getWidth() {
        return _size.width;
    }

    final public Rectangle setWidth(final int width) {
        // setSize takes both values, so the current height is passed back to keep it unchanged.
        _size.setSize(width, getHeight());
        return this;
    }

    final public int getHeight() {
        return _size.height;
    }

    final public Rectangle setHeight(final int height) {
        _size.setSize(getWidth(), height);
        return this;
    }

    final public boolean isBoundary() {
        return _isBoundary;
    }

    final public Rectangle isBoundary(final boolean isBoundary) {
        _isBoundary = isBoundary;
        return this;
    }

}
