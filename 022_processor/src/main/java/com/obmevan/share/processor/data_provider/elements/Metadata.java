/*
 * Stores free-form key/value pairs alongside the usual id, name and tags. to writes the pairs
 * under a "map" key; populate accepts either that form or a flat object of entries and refills the
 * map from it. The accessors read and write the same backing HashMap, and getMap hands it out
 * directly.
 */
package com.obmevan.share.processor.data_provider.elements;

import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.data_provider.Element;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class Metadata extends Element.Default {
    public static final String NAME = Metadata.class.getName();
    public static final Logger LOGGER = Logger.getLogger(Metadata.NAME);

    // ============================================================================
    // Fields
    // ============================================================================

    private final Map<String, Object> _map = new HashMap<>();

    // ============================================================================
    // Constructor
    // ============================================================================

    public Metadata() {

    }

    public Metadata(String key, Object value) {
        put(key, value);
    }

    // ============================================================================
    // Static
    // ============================================================================

    public static Metadata of(String key, Object value) {
        return new Metadata(key, value);
    }

    // ============================================================================
    // Element
    // ============================================================================

    @Override
    public final StringMimeType to(String id) {
        Map<String, Object> structure = Maps.newLinkedHashMap();

        structure.put("@class", NAME);
        structure.put("id", getID());
        structure.put("name", getName());
        structure.put("tags", getTags());

        structure.put("map", _map);

        return StringMimeType.ofJSON(JSON.JSON
                .stringify(structure)
                .getOrRethrow());
    }

    @Override
    public final boolean populate(StringMimeType input) {
        // The map is emptied first, so populate replaces entries rather than merging them.
        _map.clear();

        // Text that does not parse falls back to an empty map, which leaves no entries.
        Map<String, Object> parsedInput = JSON.JSON.parse(input.getContent(), Map.class)
                .or(Collections.EMPTY_MAP);

        // Accepts either the serialized structure (with a "map" field) or a flat map of entries.

        Set<String> processedKeys = Sets.newHashSet(parsedInput.keySet());

        if (processedKeys.contains("id")) {
            processedKeys.remove("id");
            setID((String) parsedInput.get("id"));
        }

        if (processedKeys.contains("name")) {
            processedKeys.remove("name");
            setName((String) parsedInput.get("name"));
        }

        if (processedKeys.contains("tags")) {
            processedKeys.remove("tags");
            setTags((List<String>) parsedInput.get("tags"));
        }

        // This branch is taken only when exactly "@class" and "map" remain after id, name and tags
        // are removed. For example, {"@class": ..., "id": "a", "map": {"k": 1}} yields the single
        // entry k = 1.
        if (processedKeys.equals(ImmutableSet.of("@class", "map"))) {
            _map.putAll((Map<String, Object>) parsedInput.get("map"));
        } else {
            // The loop walks the whole parsed input, not the trimmed key set. So in {"id": "a",
            // "k": 1} both id and k become entries, while id is also set on the element.
            for (Map.Entry<String, Object> entry : parsedInput.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();

                // "@class" is the only key held back in the flat form.
                if (!key.equals("@class")) {
                    _map.put(key, value != null ? value : null);
                }
            }
        }

        return true;
    }

    public final Metadata clear() {
        _map.clear();
        return this;
    }

    public final boolean has(String... keys) {
        for (String key : keys) {
            if (!_map.containsKey(key)) {
                return false;
            }
        }
        return true;
    }

    public final Object get(String key) {
        return _map.get(key);
    }

    public final <T> T get(String key, T option) {
        // A key that is present wins even when it maps to null. The cast is unchecked, so a wrong
        // T surfaces later as ClassCastException where the caller uses the value.
        return _map.containsKey(key) ? (T) _map.get(key) : option;
    }

    public final Metadata put(String key, Object value) {
        _map.put(key, value);
        return this;
    }

    public final Map<String, Object> getMap() {
        return _map;
    }

    @Override
    public TYPE getType() {
        return TYPE.METADATA;
    }
}
