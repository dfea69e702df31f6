package com.obmevan.share.processor.data_provider.forms;

import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.validators.Validate;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * A list of values of type E that is also an Element. Defaults and selection are stored as indices
 * into _elements. Inserting or removing through the List methods does not shift those indices.
 */
public class ElementList<E> extends Form implements Element, List<E>
{
    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////

    public static final String NAME  = ElementList.class.getName();

    public static final Logger LOGGER = Logger.getLogger(ElementList.NAME);


    public static final String MODE_EL_ID     = "mode";
    public static final String ENABLED_EL_ID  = "enabled";
    public static final String LABEL_EL_ID    = "label";
    public static final String DEFAULTS_EL_ID = "defaults";
    public static final String VALUES_EL_ID   = "values";
    public static final String SELECTED_EL_ID = "selected";

    /**
     * Only SINGLE requires a default; see to().
     */
    public enum MODE {
        SINGLE, MULTI, GROUP;


        public final boolean requiresDefault()
        {
            return this == SINGLE;
        }
    }

    private final ConfigSerializer _serializer = new ConfigSerializer.Default();

    /**
     * GROUP is used only until setMode runs, and setMode falls back to SINGLE.
     */
    private MODE _mode = MODE.GROUP;

    // defaults if initially selected
    private final List<Integer> _default = Lists.newArrayList();
    /**
     * Indices of the selected elements, in the order they were selected. Duplicates are kept.
     */
    private final List<Integer> _selected = Lists.newArrayList();

    private final List<E> _elements = Lists.newArrayList();

    // unique identifier for the form element on the page
    private String _id;

    // identifier for the form element on the page
    private String _name;

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    public ElementList(final MODE mode)
    {
        this();

        this.setMode(mode);
    }


    public ElementList(final String label, final MODE mode)
    {
        this(label);

        this.setMode(mode);
    }


    @SafeVarargs
    public ElementList(final String label, final MODE mode, final E... contents)
    {
        this(label);

        this.setMode(mode);

        this.add(contents);
    }


    public ElementList(final String label, final MODE mode, final Iterable<E> contents)
    {
        this(label);

        this.setMode(mode);

        // The contents are copied first, so the Iterable is walked only once. ImmutableList.copyOf
        // throws on null entries.
        this.add(ImmutableList.copyOf(contents));
    }


    public ElementList(final String label)
    {
        this();

        setLabel(label);
    }


    public ElementList()
    {
        super(ElementList.NAME);
    }

    @Override
    public final StringMimeType to(final String id)
    {
        // This changes state. In SINGLE mode with no defaults, index 0 becomes a permanent
        // default, even when the list is empty.
        if (_default.isEmpty() && _mode.requiresDefault()) {
            this.addToDefault(0);
        }

        final Map<String, Object> structure = Maps.newLinkedHashMap();

        // class type
        structure.put("@class", ElementList.NAME);

        // unique identifier for the form element on the page
        structure.put("id"  , getID());

        // name for the form element
        structure.put("name", getName());

        // tags
        structure.put("tags", getTags());

        // populate does not read the mode back, so a populated list keeps its current mode.
        structure.put(MODE_EL_ID, getMode().toString());

        // is the element enabled
        structure.put("enabled", isEnabled());

        // label for the value
        structure.put("label", getLabel());

        // put default
        structure.put(DEFAULTS_EL_ID, _default);

        // put selected
        structure.put(SELECTED_EL_ID, _selected);

        // serialised elements
        structure.put(
                VALUES_EL_ID,
                _elements
                        .stream()
                        .map(element -> element instanceof Element ? elementToStructure((Element) element) : element) // nested elements become structures
                        .collect(Collectors.toList())
        );

        return StringMimeType.ofJSON(JSON.JSON.stringify(structure).getOrRethrow());
    }


    /**
     * Only JSON input is accepted. Values and defaults are appended to the existing ones, while
     * the selection is replaced. On an exception, the fields already set stay changed and the
     * method returns false.
     */
    @Override
    public final boolean populate(final StringMimeType stringVO)
    {
        if (stringVO.getType() == StringMimeType.FORMAT_TYPE.JSON) {

            try {
                // the parsed JSON object is a map
                final @SuppressWarnings("unchecked")
                Map<String, Object> parsed = (Map<String, Object>) JSON.JSON.parse(stringVO.getContent(), Map.class).getOrRethrow();

                // unique identifier for the form element on the page
                this.setID((String) parsed.getOrDefault("id", null));

                // name for the form element
                this.setName((String) parsed.getOrDefault("name", null));

                // is the element enabled
                this.isEnabled((Boolean) parsed.getOrDefault(ENABLED_EL_ID, false));

                // label for the value
                this.setLabel((String) parsed.getOrDefault(LABEL_EL_ID, ""));

                // selection mode
                if (parsed.containsKey(MODE_EL_ID)) this.setMode(MODE.valueOf((String) parsed.get(MODE_EL_ID)));

                // tags
                this.setTags((List<String>) parsed.getOrDefault("tags", Collections.EMPTY_LIST));

                // defaults
                final @SuppressWarnings("unchecked")
                List<Integer> defaults = (List<Integer>) parsed.getOrDefault(DEFAULTS_EL_ID, Collections.EMPTY_LIST);

                // selected elements
                final @SuppressWarnings("unchecked")
                List<Integer> selected = (List<Integer>) parsed.getOrDefault(SELECTED_EL_ID, Collections.EMPTY_LIST);

                // values in list
                final @SuppressWarnings("unchecked")
                List<Object> values = (List<Object>) parsed.getOrDefault(VALUES_EL_ID, Collections.EMPTY_LIST);

                // add defaults
                for (final int defaultIndex : defaults) {
                    // Goes through addToDefault(int), so duplicate indices are dropped. A null
                    // entry fails on unboxing and is caught below.
                    this.addToDefault(defaultIndex);
                }

                // add selection
                _selected.clear();
                _selected.addAll(selected);

                // add values
                for (final Object value : values) {

                    // Strings, numbers and booleans are added as they are. Anything else goes
                    // through the serializer and is silently dropped when nothing parses. The cast
                    // to E is not checked at runtime.
                    if (!(value instanceof String) && !(value instanceof Number) && !(value instanceof Boolean)) {

                        final StringMimeType childVO =
                                StringMimeType.ofJSON(
                                        JSON.JSON.stringify(value)
                                                .getOrRethrow()
                                );

                        final java.util.Optional<?> parsedChild =
                                _serializer
                                        .elementFromString(childVO);


                        parsedChild
                                .ifPresent(
                                        parsedElement -> this.add((E) parsedElement)
                                );

                        continue;
                    }
                    this.add((E) value);
                }
                return true;

            } catch (final Exception exception) {

                ElementList.LOGGER.log(Level.WARNING, "populate failed: " + exception.getMessage(), exception);

                return false;
            }
        }

        // Nothing in the list is changed for a non-JSON format.
        ElementList.LOGGER.log(Level.SEVERE, "Unsupported format ''{0}''", stringVO.getType());

        return false;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Remove any selections from the element.
     */
    public final void clearSelection()
    {
        _selected.clear();
    }

    /**
     * Defaults and selection are cleared too, because they are indices into the elements being
     * removed.
     */
    @Override
    public final void clear()
    {
        // reset any defaults
        this.clearDefaults();

        this.clearSelection();

        // remove any content in the element
        _elements.clear();
    }

    /**
     * Remove any defaults set for the element.
     */
    public final void clearDefaults()
    {
        _default.clear();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Accessors and mutators
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public Iterator<E> iterator()
    {
        return _elements.iterator();
    }


    public final MODE getMode()
    {
        return _mode;
    }


    public final void setMode(final MODE mode)
    {
        // A mode that Validate rejects, such as null, becomes SINGLE.
        _mode = Validate.isValid(mode) ? mode : MODE.SINGLE;
    }


    public ImmutableList<E> getValues()
    {
        return ImmutableList.copyOf(_elements);
    }


    /**
     * Allow multiple elements to be added to the element.
     *
     * @param contents one or more items to add to list
     */
    @SafeVarargs
    public final void add(final E... contents)
    {
        this.add(Arrays.asList(contents));
    }


    /**
     * Allow multiple elements to be added to the element.
     *
     * @param contents one or more items to add to list
     */
    public final void add(final List<E> contents)
    {
        _elements.addAll(contents);
    }


    /**
     * Add a new element to the list
     *
     * @param element new item to add to list
     */
    public final void attach(final E element)
    {
        _elements.add(element);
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


    public Optional<E> getElement(final String id)
    {
        return _elements.stream()
                .filter(Element.class::isInstance)
                .map(Element.class::cast)
                .filter(element -> id.equals(element.getID()))
                .map(element -> (E) element)
                .findAny();
    }


    /**
     * Indices for the elements in the element which should be selected.
     *
     * @param indices selected element indices
     */
    public void selectIndices(final int... indices)
    {
        for (int index : indices) {

            // The valid range is 0 to size-1. Indices accepted earlier in the same call stay
            // added. With a size of 3, the indices (1, 5) add 1 and then throw on 5.
            if (index >= 0 && index <= _elements.size() - 1) {

                _selected.add(index);

            } else {

                throw new IndexOutOfBoundsException(String.valueOf(index));
            }
        }
    }


    /**
     * The element to select, not the index.
     *
     * @param elements one or more elements to select
     */
    @SuppressWarnings("unchecked")
    public void selectElements(final E... elements)
    {
        for (E element : elements) {

            // Elements that are not in the list are ignored. indexOf returns the first equal
            // element, so equal duplicates all map to that first index.
            if (_elements.contains(element)) {

                _selected.add(_elements.indexOf(element));
            }
        }
    }


    /**
     * The selected items by index.
     *
     * @return the selected items
     */
    public final List<Integer> getSelectedIndices()
    {
        return ImmutableList.copyOf(_selected);
    }


    public final List<E> getSelectedElements()
    {
        final ImmutableList.Builder<E> elements = ImmutableList.builder();

        for (final int index : _selected) {

            // Indices are not range-checked when stored, so an index outside the list throws here.
            elements.add(_elements.get(index));
        }

        return elements.build();
    }


    public final java.util.Optional<E> getSelectedElement()
    {
        // Returns the first selection in insertion order.
        if (!_selected.isEmpty() && !_elements.isEmpty()) {

            return java.util.Optional.of(_elements.get(_selected.get(0)));
        }
        return java.util.Optional.empty();
    }



    /**
     * Get the defaults for the element.
     *
     * @return the specified defaults for the element
     */
    public final List<Integer> getDefaultIndeces()
    {
        return ImmutableList.copyOf(_default);
    }


    /**
     * Get the defaults for the element.
     *
     * @return the list of elements which are set as defaults
     */
    public final List<E> getDefaultElements()
    {
        final ImmutableList.Builder<E> elements = ImmutableList.builder();

        for (final int index : _default) {

            elements.add(_elements.get(index));
        }

        return elements.build();
    }


    /**
     * Get the element which has been set as the default.
     *
     * @return the first default element
     */
    public final java.util.Optional<E> getDefaultElement()
    {
        if (!_default.isEmpty() && !_elements.isEmpty()) {

            return java.util.Optional.of(_elements.get(_default.get(0)));
        }
        return java.util.Optional.empty();
    }


    /**
     * Add an index to the defaults for the list; an index already present is ignored.
     *
     * @param indices the index of the element to set as default
     */
    public final void addToDefault(final int indices)
    {
        // No range check is made here; the index is only checked when elements are read through
        // it.
        if (_default.contains(indices)) {
            return;
        }

        _default.add(indices);
    }


    /**
     * Add the indices of the given elements, where they are in the list, to the defaults.
     *
     * @param elements the element to set as default
     */
    public final void addToDefault(final Element... elements)
    {
        for (Element element : elements) {

            if (_elements.contains(element)) {

                // Unlike the int overload, this does not skip an index that is already present.
                _default.add(_elements.indexOf(element));
            }
        }
    }

    @Override
    public final Element.TYPE getType()
    {
        // Built only from the entries that are Elements. Plain values do not contribute to the
        // type.
        return Element.TYPE.listOf(
                _elements
                        .stream()
                        .filter(Element.class::isInstance)
                        .map(Element.class::cast)
                        .map(Element::getType)
                        .collect(Collectors.toList())
        );
    }

    ///////////////////////////////////////////////////////////////////////////
    // Interfaces
    ///////////////////////////////////////////////////////////////////////////


    @Override
    public E get(final int itemNo)
    {
        return _elements.get(itemNo);
    }


    @Override
    public int size()
    {
        return _elements.size();
    }


    @Override
    public boolean isEmpty()
    {
        return _elements.isEmpty();
    }


    @Override
    public boolean contains(final Object contents)
    {
        return _elements.contains(contents);
    }


    @Override
    public Object[] toArray()
    {
        return _elements.toArray();
    }


    @Override
    public <T> T[] toArray(final T[] arrayToUse)
    {
        return _elements.toArray(arrayToUse);
    }


    @Override
    public boolean add(final E content)
    {
        return _elements.add(content);
    }


    @Override
    public boolean remove(final Object contents)
    {
        return _elements.remove(contents);
    }


    @Override
    public boolean containsAll(final Collection<?> contents)
    {
        return _elements.containsAll(contents);
    }


    @Override
    public boolean addAll(final Collection<? extends E> elements)
    {
        return _elements.addAll(elements);
    }


    @Override
    public boolean addAll(final int locationRef, final Collection<? extends E> elements)
    {
        return _elements.addAll(locationRef, elements);
    }


    @Override
    public boolean removeAll(final Collection<?> contentsToRemove)
    {
        return _elements.removeAll(contentsToRemove);
    }


    @Override
    public boolean retainAll(final Collection<?> contentsToKeep)
    {
        return _elements.retainAll(contentsToKeep);
    }


    @Override
    public E set(final int locationRef, final E content)
    {
        return _elements.set(locationRef, content);
    }


    @Override
    public void add(final int locationRef, final E content)
    {
        _elements.add(locationRef, content);
    }


    @Override
    public E remove(final int locationRef)
    {
        return _elements.remove(locationRef);
    }


    @Override
    public int indexOf(final Object contents)
    {
        return _elements.indexOf(contents);
    }


    @Override
    public int lastIndexOf(final Object contents)
    {
        return _elements.lastIndexOf(contents);
    }


    @Override
    public ListIterator<E> listIterator()
    {
        return _elements.listIterator();
    }


    @Override
    public ListIterator<E> listIterator(final int locationRef)
    {
        return _elements.listIterator(locationRef);
    }


    @Override
    public List<E> subList(final int fromIndex, final int toIndex)
    {
        return _elements.subList(fromIndex, toIndex);
    }



    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    private static Object elementToStructure(final Element element)
    {
        // Serialises the element to JSON text and parses it back into a map for nesting.
        return JSON.JSON.parse(element.to("").getContent(), Map.class).getOrRethrow();
    }
}
