/*
 * Holds a device's list of video formats and list of audio formats and moves them to and from a
 * plain map. toMap writes the common id, name and tags, then turns each format list into JSON text
 * and parses it back into a map, so the formats nest as objects. populateFromMap does the reverse:
 * it turns each map entry back into JSON text for the list to parse.
 */
package com.obmevan.share.processor.data_provider.elements;

import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.forms.ElementList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class Device extends Element.Default2 {
    public static final String NAME = Device.class.getName();
    private final JSON _json = new JSON.Default();

    /**
     * Both lists are built in SINGLE mode and are handed out directly by the getters, so callers
     * edit this device's own lists.
     */
    private final ElementList<VideoFrame> _videoFormats = new ElementList<>(ElementList.MODE.SINGLE);
    private final ElementList<AudioFormat> _audioFormats = new ElementList<>(ElementList.MODE.SINGLE);

    public ElementList<AudioFormat> getAudioFormats() {
        return _audioFormats;
    }

    public ElementList<VideoFrame> getVideoFormats() {
        return _videoFormats;
    }

    @Override
    public Map<String, ?> toMap() {
        return ImmutableMap.<String, Object>builder()
                .put("@class", NAME)
                .put("id", getID())
                .put("name", getName())
                .put("tags", getTags())
                .put("videoFormats", _json
                        .parse(_videoFormats.to("").getContent(), Map.class)
                        .getOrRethrow())
                .put("audioFormats", _json
                        .parse(_audioFormats.to("").getContent(), Map.class)
                        .getOrRethrow())
                .build();
    }

    @Override
    public boolean populateFromMap(Map<String, ?> map) {
        // The base fields are set first; each format list is then repopulated from its own entry,
        // and the method returns true once both lists are refilled.
        super.populateFromMap(map);

        _videoFormats.populate(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, _json
                .stringify(map.get("videoFormats"))
                .getOrRethrow()));

        _audioFormats.populate(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, _json
                .stringify(map.get("audioFormats"))
                .getOrRethrow()));

        return true;
    }
}
