/*
 * Holds an ordered list of Word elements and converts it to and from a map whose "words" key
 * carries each word's own map. Lombok's @Data and @AllArgsConstructor add further accessors and a
 * constructor taking the word list.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Sentence extends Element.Default2
{
    private static final String NAME = Sentence.class.getName();
    
    private List<Word> _words = Lists.newArrayList();
    
    /**
     * Treats a null list as empty, since the Lombok-generated constructor or setter can set it to
     * null.
     */
    public boolean isEmpty()
    {
        return _words == null || _words.isEmpty();
    }
    
    /**
     * Returns an immutable copy, so callers cannot change this sentence's words through it.
     */
    public List<Word> getWords()
    {
        return ImmutableList.copyOf(_words);
    }

    @Override
    public Map<String, ?> toMap()
    {
        Map<String, Object> struct = Maps.newLinkedHashMap();
        struct.put("@class", NAME);
        struct.put("id", getID());
        struct.put("name", getName());
        struct.put("tags", getTags());
        struct.put("words", _words.stream().map(e -> e.toMap()).collect(Collectors.toList()));
        
        return struct;
    }

    @Override
    public boolean populateFromMap(Map<String, ?> data)
    {
        super.populateFromMap(data);
        
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>)data;
        // A missing "words" key yields an empty list; each child map is populated into a fresh
        // Word through the inherited mapToChildElement.
        _words = ((List<Object>)map.getOrDefault("words", Collections.emptyList())).stream()
                .map(child -> mapToChildElement((Map<String, ?>) child, new Word()))
                .collect(Collectors.toList());
        
        return true;
    }
}
