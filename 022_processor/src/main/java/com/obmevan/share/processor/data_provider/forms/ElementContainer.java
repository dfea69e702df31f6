package com.obmevan.share.processor.data_provider.forms;

import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.obmevan.share.processor.data_provider.util.ElementParsingUtilities;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

/**
 * Wraps one Element with a label and submit, edit and required flags. The wrapped element is
 * written as a nested JSON object under "element".
 */
public class ElementContainer extends Form implements Element
{
    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////

    public static final String NAME = ElementContainer.class.getName();

    public static final Logger LOGGER = Logger.getLogger(ElementContainer.NAME);


    private final ConfigSerializer _serializer = new ConfigSerializer.Default();

    /**
     * Empty after the no-argument and (label, isSubmitted) constructors, and a null element is
     * stored as empty. to and getElement both need an element to be present.
     */
    private Optional<Element> _element;

    // should the value be submitted back to the source manager
    private boolean _isSubmitted = true;

    // can the value of the field be edited
    private boolean _isEditable = false;

    // is the field required
    private boolean _isRequired = false;


    // unique identifier for the form element on the page
    private String _id;

    // identifier for the form element on the page
    private String _name;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    public ElementContainer()
    {
        super(NAME);
    }


    public ElementContainer(final String label, final boolean isSubmitted)
    {
        super(ElementContainer.NAME);

        setLabel(label);

        _isSubmitted = isSubmitted;
    }


    public ElementContainer(final String label, final Element element)
    {
        super(ElementContainer.NAME);

        setLabel(label);

        _element = Optional.ofNullable(element);
    }


    public ElementContainer(final String label, final Element element, final boolean isSubmitted)
    {
        super(ElementContainer.NAME);

        setLabel(label);

        _isSubmitted = isSubmitted;
        _element     = Optional.ofNullable(element);
    }


    public ElementContainer(final String label, final Element element, final boolean isSubmitted, final boolean isEditable)
    {
        super(ElementContainer.NAME);

        setLabel(label);

        _isSubmitted = isSubmitted;
        _isEditable  = isEditable;

        _element = Optional.ofNullable(element);
    }


    public ElementContainer(final String label, final Element element, final boolean isSubmitted, final boolean isEditable, final boolean isRequired)
    {
        super(ElementContainer.NAME);

        setLabel(label);

        _isSubmitted = isSubmitted;
        _isEditable  = isEditable;
        _isRequired  = isRequired;

        _element = Optional.ofNullable(element);
    }


    /**
     * The id argument is not used, and the wrapped element is serialised with "". populate does
     * not read "visible" back, so a round trip leaves visibility unchanged.
     */
    @Override
    public final StringMimeType to(final String id)
    {
        // A LinkedHashMap keeps the keys in the order they are written below.
        final Map<String, Object> structure = Maps.newLinkedHashMap();

        // class type
        structure.put("@class", ElementContainer.NAME);

        // unique identifier for the form element on the page
        structure.put("id"  , getID());

        // name for the form element
        structure.put("name", getName());

        // tags
        structure.put("tags", getTags());

        // serialised element
        structure.put("element", JSON.JSON.parse(_element.get().to("").getContent(), Map.class).getVal());

        // label for the value
        structure.put("label", getLabel());

        // is the element enabled
        structure.put("enabled", isEnabled());

        // should the value be submitted
        structure.put("submitted", isSubmitted());

        // can the value of the element be edited
        structure.put("editable", isEditable());

        // is the element visible
        structure.put("visible", isVisible());

        // is the element required
        structure.put("required", isRequired());

        return StringMimeType.ofJSON(JSON.JSON.stringify(structure).getOrRethrow());
    }


    /**
     * There is no format check: a parse failure is rethrown, and any other run returns true.
     * Missing flags become false, including "submitted", although the field itself starts as true.
     */
    @Override
    public final boolean populate(final StringMimeType stringVO)
    {
        final @SuppressWarnings("unchecked")// the parsed JSON object is a map
                Map<String, Object> parsed = (Map<String, Object>) JSON.JSON.parse(stringVO.getContent(), Map.class).getOrRethrow();

        // The nested map is turned back into JSON text for the serializer. If parsing or coercion
        // yields nothing, _element becomes empty, and the fields below are still set.
        _element =
                _serializer
                        .elementFromString(
                                StringMimeType.ofJSON(
                                        JSON.JSON.stringify(parsed.get("element")).getOrRethrow()
                                )
                        )
                        .flatMap(ElementParsingUtilities::coerceToElement)
        ;

        // unique identifier for the form element on the page
        this.setID((String) parsed.getOrDefault("id", null));

        // name for the form element
        this.setName((String) parsed.getOrDefault("name", null));

        // tags
        this.setTags((List<String>) parsed.getOrDefault("tags", Collections.EMPTY_LIST));

        // label for the value
        this.setLabel((String) parsed.getOrDefault("label", ""));

        // is the element enabled
        this.isEnabled((Boolean) parsed.getOrDefault("enabled", false));

        // should the value be submitted
        this.setSubmitted((Boolean) parsed.getOrDefault("submitted", false));

        // can the value of the element be edited
        this.setEditable((Boolean) parsed.getOrDefault("editable", false));

        // is the element required
        this.setRequired((Boolean) parsed.getOrDefault("required", false));

        return true;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Accessors and mutators
    ///////////////////////////////////////////////////////////////////////////

    public boolean isSubmitted()
    {
        return _isSubmitted;
    }


    public void setSubmitted(final boolean isSubmitted)
    {
        _isSubmitted = isSubmitted;
    }


    public boolean isEditable()
    {
        return _isEditable;
    }


    public void setEditable(final boolean isEditable)
    {
        _isEditable = isEditable;
    }


    public boolean isRequired()
    {
        return _isRequired;
    }


    public void setRequired(final boolean isRequired)
    {
        _isRequired = isRequired;
    }

    /**
     * @return the contained element
     */
    public Element getElement()
    {
        // Throws NoSuchElementException when no element is held.
        return _element.get();
    }


    public void setElement(final Element element)
    {
        _element = Optional.ofNullable(element);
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


    @Override
    public Element.TYPE getType()
    {
        return Element.TYPE.ANY;
    }
}
