package com.obmevan.share.processor.data_provider.forms;

import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.data_provider.Element;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One text field with a default, a current value and a FORMAT.
 */
public class TextElement extends Form implements Element
{
    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////

    public static final String NAME = TextElement.class.getName();

    // the default for the text element.
    private String _default;

    // the value in the text element.
    private String _value;

    // the formats the text may take.
    public static enum FORMAT {
        TEXT, NUMERIC, URL, EMAIL;
    }

    // the format for the text which is being asked from the user
    private FORMAT _format = FORMAT.TEXT;


    // unique identifier for the form element on the page
    private String _id;

    // identifier for the form element on the page
    private String _name;


    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    public TextElement()
    {
        super(NAME);
    }


    public TextElement(final String label, final String defaultValue)
    {
        this();

        setLabel(label);
        // setDefault also sets the value when none has been set yet.
        setDefault(defaultValue);
    }


    public TextElement(final String label, final String defaultValue, final FORMAT format)
    {
        this(label, defaultValue);

        setFormat(format);
    }

    @Override
    public final StringMimeType to(final String id)
    {
        final Map<String, Object> structure = Maps.newLinkedHashMap();

        // class type
        structure.put("@class", NAME);

        // unique identifier for the form element on the page
        structure.put("id"  , getID());

        // name for the form element
        structure.put("name", getName());

        // tags
        structure.put("tags", getTags());

        // is the element enabled
        structure.put("enabled", isEnabled());

        // label for the value
        structure.put("label", getLabel());

        // the default value
        structure.put("default", getDefault());

        // the current value
        structure.put("value", getAsString());

        // the format of the text which is allowed in the field
        structure.put("format", getFormat().name());

        return StringMimeType.ofJSON(JSON.JSON.stringify(structure).getOrRethrow());
    }


    @Override
    public final boolean populate(final StringMimeType stringVO)
    {
        if (stringVO.getType() == StringMimeType.FORMAT_TYPE.JSON) {

            try {
                // path() on a missing key yields "" for asText and false for asBoolean. Missing
                // id, name and label therefore become "", not null. Because setAsString runs after
                // setDefault, the value always ends up as the "value" key's text.
                final JsonNode rootNode = Element.OBJECT_MAPPER.readTree(stringVO.getContent());

                // unique identifier for the form element on the page
                this.setID(rootNode.path("id").asText());

                // name for the form element
                this.setName(rootNode.path("name").asText());

                // is the element enabled
                this.isEnabled(rootNode.path("enabled").asBoolean());

                // label for the value
                this.setLabel(rootNode.path("label").asText());

                // text element default
                this.setDefault(rootNode.path("default").asText());

                // text element value
                this.setAsString(rootNode.path("value").asText());

                // tags
                final List<String> tags = Lists.newArrayList();

                // A missing "tags" key gives an empty iterator, so the tags become empty.
                for (final JsonNode targetNode : ImmutableList.copyOf(rootNode.path("tags").elements())) {

                    tags.add(targetNode.asText());
                }
                this.setTags(tags);

                // the format as a string
                if (rootNode.has("format")) {

                    // An unknown name makes valueOf throw, which is caught below, and the fields
                    // already set stay changed. Without a "format" key, the current format is
                    // kept.
                    this.setFormat(FORMAT.valueOf(rootNode.path("format").asText()));
                }

                return true;

            } catch (final Exception ex) {

                Logger.getLogger(TextElement.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Accessors and mutators
    ///////////////////////////////////////////////////////////////////////////

    public final void setFormat(final FORMAT format)
    {
        // A null format becomes TEXT.
        _format = MoreObjects.firstNonNull(format, FORMAT.TEXT);
    }


    public final FORMAT getFormat()
    {
        return _format;
    }

    @Override
    public final TYPE getType() {
        return null;
    }

    public final void setDefault(final String value)
    {
        _default = value;

        // Only an unset value takes the default, so a later setDefault does not overwrite an
        // existing value.
        if (_value == null) {

            this.setAsString(value);
        }
    }


    public final String getDefault()
    {
        return _default;
    }


    public final String getAsString() {
        return _value;
    }


    public void setAsString(final String rawData)
    {
        _value = rawData;
    }

    @Override
    public String getID()
    {
        return _id;
    }


    @Override
    public void setID(final String id)
    {
        _id = id;
    }


    @Override
    public String getName()
    {
        return _name;
    }


    @Override
    public void setName(final String name)
    {
        _name = name;
    }
}
