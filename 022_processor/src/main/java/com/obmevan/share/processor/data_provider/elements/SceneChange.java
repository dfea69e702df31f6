/*
 * Keeps an ordered list of scene-change entries and converts the list to and from a nested map.
 * Each entry pairs a source ID and timestamp with a screenshot element and a percent-different
 * score. Entries are keyed by source ID plus timestamp milliseconds: update, remove and
 * updateOrAdd rebuild the list around that key. asList, asMultimap and asMap return read-only
 * snapshots that later edits do not change. Each entry's map form comes from Entry, which stores
 * the screenshot as a parsed JSON value and rebuilds it through a ConfigSerializer.
 */
package com.obmevan.share.processor.data_provider.elements;

import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.base.Predicates;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class SceneChange extends Element.Default2
{
    public static final String NAME = SceneChange.class.getName();
    public static final Logger LOGGER = Logger.getLogger(NAME);
    
    private List<Entry> _entries = Lists.newArrayList();
    
    
    public SceneChange()
    {
        super();
    }

    /**
     * New Entry objects are built, so the two lists are independent, but each copy references the
     * same Timestamp and screenshot Element as the original; the id, name and tags of other and of
     * its entries are not carried over.
     */
    public SceneChange(SceneChange other)
    {
        super();
        for (SceneChange.Entry entry : other.asList())
        {
            add(new Entry().setSourceID(entry.getSourceID()).setTimestamp(entry.getTimestamp())
                    .setScreenshot(entry.getScreenshot())
                    .setPercentDifferent(entry.getPercentDifferent()));
        }
    }
    
    /**
     * Appends without matching, so two entries may share a source ID and timestamp; updateOrAdd
     * keeps one per key.
     */
    public SceneChange add(SceneChange.Entry newEntry)
    {
        _entries.add(newEntry);
        return this;
    }
    
    public SceneChange remove(Entry newEntry)
    {
        innerRemove(newEntry);
        return this;
    }
    
    public SceneChange update(Entry newEntry)
    {
        innerUpdate(newEntry);
        return this;
    }
    
    /**
     * For example, with entries (A, 1000 ms) and (B, 1000 ms), passing (A, 1000 ms) replaces the
     * first entry at its position, while (A, 2000 ms) matches nothing and is appended as a third
     * entry.
     */
    public SceneChange updateOrAdd(SceneChange.Entry newEntry)
    {
        if (!innerUpdate(newEntry))
        {
            // add if not updated
            add(newEntry);
        }
        
        return this;
    }

    @Override
    public Map<String, ?> toMap()
    {
        List<Map<String, ?>> entryStructures = Lists.newArrayList();
        for (SceneChange.Entry entry : _entries)
            entryStructures.add(entry.toMap());
        
        Map<String, Object> structure = Maps.newLinkedHashMap();
        structure.put("@class", NAME);
        structure.put("id", getID());
        structure.put("name", getName());
        structure.put("tags", getTags());
        structure.put("entries", entryStructures);
        
        return structure;
    }

    @Override
    public boolean populateFromMap(Map<String, ?> data)
    {
        super.populateFromMap(data);
        
        // Existing entries are discarded rather than merged with the incoming ones.
        _entries.clear();
        
        // The "entries" key must hold a list of entry maps, since it is iterated without a null
        // check.
        @SuppressWarnings("unchecked")
        List<Map<String, ?>> child_structs = (List<Map<String, ?>>)data.get("entries");
        for (Map<String, ?> child : child_structs)
        {
            SceneChange.Entry entry = new SceneChange.Entry();
            entry.populateFromMap(child);
            _entries.add(entry);
        }
        return true;
    }

    @Override
    public Element.TYPE getType()
    {
        return Element.TYPE.SCENE_CHANGE;
    }
    
    public List<Entry> asList()
    {
        return asList(Predicates.alwaysTrue());
    }
    
    /**
     * Returns a filtered copy wrapped read-only: later adds and removes do not show in it, but the
     * Entry objects are shared, so their setters affect this SceneChange.
     */
    public List<Entry> asList(Predicate<SceneChange.Entry> predicate)
    {
        return Collections.unmodifiableList(_entries.stream().filter(predicate)
                .collect(Collectors.toList()));
    }
    
    public Map<String, Collection<SceneChange.Entry>> asMap()
    {
        return asMap(Predicates.alwaysTrue());
    }
    
    public Map<String, Collection<SceneChange.Entry>> asMap(Predicate<SceneChange.Entry> predicate)
    {
        return ImmutableMap.copyOf(asMultimap(predicate).asMap());
    }
    
    public Multimap<String, SceneChange.Entry> asMultimap()
    {
        return asMultimap(Predicates.alwaysTrue());
    }
    
    /**
     * Groups the filtered entries by source ID, keeping list order within each key; for example
     * entries A1, B1, A2 give A -> [A1, A2] and B -> [B1]. The result is an immutable copy.
     */
    public Multimap<String, SceneChange.Entry> asMultimap(Predicate<SceneChange.Entry> predicate)
    {
        Multimap<String, SceneChange.Entry> multimap = ArrayListMultimap.create();
        for (SceneChange.Entry entry : asList(predicate))
        {
            multimap.put(entry.getSourceID(), entry);
        }
        
        return ImmutableMultimap.copyOf(multimap);
    }
    
    public boolean isEmpty()
    {
        return _entries.isEmpty();
    }
    
    /**
     * The result holds the same Entry objects, not copies, and is empty when no entry has the
     * given source ID.
     */
    public SceneChange forSourceId(String sourceId)
    {
        SceneChange subSc = new SceneChange();
        
        for (SceneChange.Entry entry : _entries)
            if (entry.getSourceID().equals(sourceId))
                    subSc.add(entry);
        
        return subSc;
    }
    
    /**
     * Matches on equal source ID and equal toMillis() of the timestamps, as innerRemove does, and
     * replaces every matching entry, not only the first, at its position; a fresh list is built
     * and swapped in. Stored and incoming entries need a non-null source ID and timestamp.
     */
    private boolean innerUpdate(Entry newEntry)
    {
        boolean updated = false;
        List<Entry> newEntries = Lists.newArrayList();
        for (SceneChange.Entry entry : _entries)
            if (entry.getSourceID().equals(newEntry.getSourceID()) &&
                    entry.getTimestamp().getTimestamp().toMillis() == newEntry.getTimestamp().getTimestamp().toMillis())
            {
                updated = true;
                newEntries.add(newEntry);
            }
            else
                newEntries.add(entry);
        _entries = newEntries;
        return updated;
    }
    
    /**
     * Drops every match; for example removing (A, 1000 ms) from (A, 1000 ms), (B, 1000 ms), (A,
     * 1000 ms) leaves only (B, 1000 ms).
     */
    private boolean innerRemove(Entry newEntry)
    {
        boolean removed = false;
        List<Entry> newEntries = Lists.newArrayList();
        for (SceneChange.Entry entry : _entries)
            if (entry.getSourceID().equals(newEntry.getSourceID()) &&
                    entry.getTimestamp().getTimestamp().toMillis() == newEntry.getTimestamp().getTimestamp().toMillis())
            {
                removed = true;
            }
            else
                newEntries.add(entry);
        _entries = newEntries;
        return removed;
    }
    
    public static class Entry extends Element.Default2
    {
        private static final String NAME = SceneChange.Entry.class.getName();
        private static final ConfigSerializer SERIALIZER = new ConfigSerializer.Default();
        
        private Element _screenshot;
        private Timestamp _timestamp;
        private String _sourceID;
        private double _percentDifferent;
        
        @Override
        public Map<String, ?> toMap()
        {
            Map<String, Object> structure = Maps.newLinkedHashMap();
            structure.put("@class", NAME);
            structure.put("id", getID());
            structure.put("name", getName());
            structure.put("tags", getTags());
            // The screenshot is rendered to text with to("") and parsed back, so the map nests a
            // JSON structure rather than a string; this requires a non-null screenshot and
            // timestamp.
            structure.put("screenshot", JSON.JSON.parse(_screenshot.to("").getContent()).getVal());
            structure.put("timestamp", _timestamp.toMap());
            structure.put("sourceID", _sourceID);
            structure.put("percentDifferent", _percentDifferent);
            
            return structure;
        }

        @Override
        public boolean populateFromMap(Map<String, ?> data)
        {
            // A missing "sourceID" becomes an empty string and a missing "percentDifferent"
            // becomes 0; the Number cast accepts integer or floating values.
            super.populateFromMap(data);
            
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>)data;
            _sourceID = (String)map.getOrDefault("sourceID", "");
            _percentDifferent = ((Number)map.getOrDefault("percentDifferent", 0)).doubleValue();
            
            // A Timestamp is created even without the key, so the key matching in SceneChange can
            // dereference it after population.
            _timestamp = new Timestamp();
            if (map.containsKey("timestamp"))
                _timestamp.populateFromMap((Map<String, ?>)map.get("timestamp"));
            // Without the key the previous screenshot is kept; if the serializer yields nothing,
            // the screenshot becomes null.
            if (map.containsKey("screenshot"))
            {
                StringMimeType screenshot_json = StringMimeType
                        .ofJSON(JSON.JSON.stringify(map.get("screenshot"))
                                .getOrRethrow());
                _screenshot = SERIALIZER.elementFromString(screenshot_json)
                        .orElse(null);
            }
            
            return true;
        }

        public Element getScreenshot()
        {
            return _screenshot;
        }

        public Entry setScreenshot(Element element)
        {
            _screenshot = element;
            return this;
        }

        public Timestamp getTimestamp()
        {
            return _timestamp;
        }

        public Entry setTimestamp(Timestamp timestamp)
        {
            _timestamp = timestamp;
            return this;
        }

        public String getSourceID()
        {
            return _sourceID;
        }

        public Entry setSourceID(String sourceID)
        {
            _sourceID = sourceID;
            return this;
        }

        public double getPercentDifferent()
        {
            return _percentDifferent;
        }

        public Entry setPercentDifferent(double percentDifferent)
        {
            _percentDifferent = percentDifferent;
            return this;
        }

        @Override
        public Element.TYPE getType()
        {
            return Element.TYPE.SCENE_CHANGE_ENTRY;
        }
    }
}
