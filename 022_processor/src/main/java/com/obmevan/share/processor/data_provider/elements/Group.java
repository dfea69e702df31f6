/*
 * Keeps an ordered list of child elements and serializes the group as one JSON object. to writes
 * the group's id, name and tags plus an "elements" array with one entry per child. populate clears
 * the list and rebuilds each child from its own JSON through the config serializer. The lookup
 * methods all scan the list in place, and the getters that throw use NoSuchElementException when
 * nothing matches.
 */
package com.obmevan.share.processor.data_provider.elements;

import cattura.utils.data_structures.Either;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.obmevan.share.processor.data_provider.util.ElementParsingUtilities;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class Group extends Element.Default implements Iterable<Element> {
    public static final String NAME = Group.class.getName();
    private final ConfigSerializer _serializer = new ConfigSerializer.Default();
    /**
     * Insertion order is kept, and it is the order in which children are written and iterated;
     * duplicates are allowed.
     */
    private final List<Element> _elements = new ArrayList<>();

    public Group() {

    }

    // --------------------------------------------------------------------------
    // Static
    // --------------------------------------------------------------------------

    public static Group of(Element... elements) {
        return new Group().add(elements);
    }

    // --------------------------------------------------------------------------
    // Element
    // --------------------------------------------------------------------------

    @Override
    public final StringMimeType to(String id) {
        Map<String, Object> structure = Maps.newLinkedHashMap();

        structure.put("@class", NAME);
        structure.put("id", getID());
        structure.put("name", getName());
        structure.put("tags", getTags());

        // Each child is written as JSON text and parsed back into a map, so the array holds nested
        // objects rather than quoted strings.
        structure.put("elements", _elements.stream()
                .map(element -> element.to(""))
                .map(stringVO -> JSON.JSON.parse(stringVO.getContent(), Map.class))
                .map(Either::getOrRethrow)
                .collect(Collectors.toList()));

        return StringMimeType.ofJSON(JSON.JSON
                .stringify(structure)
                .getOrRethrow());
    }

    @Override
    public final boolean populate(StringMimeType input) {
        super.populate(input);

        _elements.clear();

        // Input that does not parse falls back to an empty map, which leaves the group with no
        // children after the clear above.
        Map<String, Object> parsed = JSON.JSON.parse(input.getContent(), Map.class)
                .or(Collections.EMPTY_MAP);

        // A missing "elements" key gives an empty group; a non-list value under that key fails at
        // this cast with ClassCastException.
        List<Object> elements = (List<Object>) parsed.getOrDefault("elements", Collections.emptyList());
        for (Object element : elements) {
            // Each raw child is turned back into standalone JSON text for the serializer; the
            // result is coerced to an Element and unwrapped with get.
            StringMimeType stringMimeType = StringMimeType.ofJSON(JSON.JSON.stringify(element).getOrRethrow());
            _elements.add(_serializer
                    .elementFromString(stringMimeType)
                    .flatMap(ElementParsingUtilities::coerceToElement)
                    .get());
        }
        return true;
    }

    // --------------------------------------------------------------------------
    // Logic
    // --------------------------------------------------------------------------

    public final Group add(Element... elements) {
        // Elements are added in argument order, so Group.of(a, b) iterates a and then b.
        _elements.addAll(Arrays.asList(elements));
        return this;
    }

    public final void attach(Element element) {
        _elements.add(element);
    }


    // --------------------------------------------------------------------------
    // Object
    // --------------------------------------------------------------------------

    @Override
    public String toString() {
        return Arrays.deepToString(_elements.toArray());
    }

    // --------------------------------------------------------------------------
    // Iterable
    // --------------------------------------------------------------------------

    @Override
    public Iterator<Element> iterator() {
        // The iterator runs over the live list, so removing through it removes the child from the
        // group.
        return _elements.iterator();
    }

    // --------------------------------------------------------------------------
    // Element
    // --------------------------------------------------------------------------

    @Override
    public TYPE getType() {
        // The type is derived from the children's types in list order, so it changes as children
        // are added or cleared.
        return TYPE.groupOf(_elements.stream().map(Element::getType).collect(Collectors.toList()));
    }

    public <ELEMENT extends Element> Optional<ELEMENT> getElementOfType(Class<ELEMENT> elementClass) {
        //noinspection unchecked
        return (Optional<ELEMENT>) (Optional) _elements.stream()
                .filter(element -> element.getClass() == elementClass)
                .findAny();
    }

    public Optional<Element> findElement(Predicate<Element> predicate) {
        return _elements.stream().filter(predicate).findAny();
    }

    public Element getElement(Predicate<Element> predicate) {
        return findElement(predicate).orElseThrow(NoSuchElementException::new);
    }

    public Element getElementByTag(String tag) {
        return getElement(element -> element.getTags().contains(tag));
    }

    public Optional<Element> findElementByID(String id) {
        // equals is called on the argument, so a null id throws NullPointerException, and children
        // whose ID is null never match a non-null id.
        return findElement(element -> id.equals(element.getID()));
    }
}
