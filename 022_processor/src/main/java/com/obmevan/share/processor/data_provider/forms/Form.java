/*
 * Shared state for form elements: a class-type string, enabled and visible flags, a label and
 * string tags. Subclasses such as TextElement, ElementList and ElementContainer pass their own
 * class name to the constructor. They read these values through the accessors when writing JSON in
 * to(), and set them again in populate. Class names and labels that fail Validate.isValid are
 * stored as an empty string.
 */
package com.obmevan.share.processor.data_provider.forms;

import cattura.utils.validators.Validate;

import com.obmevan.share.processor.data_provider.Element;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

public class Form
{
    ///////////////////////////////////////////////////////////////////////////
    // Class constants
    ///////////////////////////////////////////////////////////////////////////

    public static final String NAME = Form.class.getName();

    ///////////////////////////////////////////////////////////////////////////
    // Instance level fields
    ///////////////////////////////////////////////////////////////////////////

    // the class name of the concrete element
    private String _class = "";

    // is the field enabled
    private boolean _isEnabled = true;

    // is the element visible
    private boolean _isVisible = true;

    // string tags for the element
    private List<String> _tags = Collections.EMPTY_LIST;

    // label for the value
    private String _label = "";


    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    public Form(final String clazz)
    {
        super();

        // Uses the same fallback to the empty string as setClassType.
        _class = Validate.isValid(clazz) ? clazz : "";
    }


    ///////////////////////////////////////////////////////////////////////////
    // Instance methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Copy the tags of the given element onto this form.
     *
     * @return true
     */
    public boolean populate(Element element)
    {
        // Copies only the tags; the label, flags and class type keep their current values.
        this.setTags(element.getTags());

        return true;
    }

    public final void setClassType(final String classType)
    {
        _class = Validate.isValid(classType) ? classType : "";
    }


    public final String getClassType()
    {
        return _class;
    }


    /**
     * Named like a getter but takes an argument; the JsonSetter annotation maps the JSON key
     * enabled onto it.
     */
    @JsonSetter("enabled")
    public final void isEnabled(final boolean isEnabled)
    {
        _isEnabled = isEnabled;
    }


    public final boolean isEnabled()
    {
        return _isEnabled;
    }


    @JsonSetter("visible")
    public boolean isVisible()
    {
        return _isVisible;
    }


    public void setVisible(final boolean isVisible)
    {
        _isVisible = isVisible;
    }


    public final void setLabel(final String label)
    {
        _label = Validate.isValid(label) ? label : "";
    }


    public final String getLabel()
    {
        return _label;
    }

    public List<String> getTags()
    {
        // Returns the stored list itself, which is immutable whether it is the initial empty list
        // or a copy made by setTags.
        return this._tags;
    }

    public void setTags(final List<String> tags)
    {
        // Stores an immutable copy, so later changes to the caller's list do not reach this form.
        // Guava's copyOf throws on a null list or a null tag.
        this._tags = ImmutableList.copyOf(tags);
    }
}
