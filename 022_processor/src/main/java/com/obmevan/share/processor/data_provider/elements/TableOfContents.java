/*
 * Keeps an ordered list of table-of-contents entries, each with a source ID, timestamp, screenshot
 * element, title and content, and converts the list to and from a nested map. A table can be
 * seeded from a SceneChange, taking each scene change's source ID, timestamp and screenshot as a
 * starting entry. Entries are keyed by source ID plus timestamp milliseconds for update, remove
 * and updateOrAdd. Reads and rebuilds of the entry list run under one per-instance lock, so a
 * reader holding it never sees a list half-rebuilt by another thread.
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

public class TableOfContents extends Element.Default2
{
    /**
     * A separate lock object is needed because innerUpdate and innerRemove replace the list object
     * itself.
     */
    private final Object LOCK = new Object();
    public static final String NAME = TableOfContents.class.getName();
    public static final Logger LOGGER = Logger.getLogger(NAME);
    
    private List<Entry> _entries = Lists.newArrayList();
    
    public TableOfContents()
    {
        super();
    }
    
    /**
     * percentDifferent is dropped and title and content stay null; the new entries share the
     * source entries' Timestamp and screenshot objects.
     */
    public TableOfContents(SceneChange sceneChange)
    {
        super();
        for (SceneChange.Entry entry : sceneChange.asList())
        {
            add(new TableOfContents.Entry().setSourceID(entry.getSourceID()).setTimestamp(entry.getTimestamp())
                    .setScreenshot(entry.getScreenshot()));
        }
    }
    
    /**
     * Copies title and content as well; Timestamp and screenshot objects are shared, and id, name
     * and tags are not copied.
     */
    public TableOfContents(TableOfContents other)
    {
        super();
        for (TableOfContents.Entry entry : other.asList())
        {
            add(new TableOfContents.Entry().setSourceID(entry.getSourceID())
                    .setTimestamp(entry.getTimestamp()).setScreenshot(entry.getScreenshot())
                    .setTitle(entry.getTitle()).setContent(entry.getContent()));
        }
    }
    
    public TableOfContents add(TableOfContents.Entry newEntry)
    {
        synchronized (LOCK)
        {
            _entries.add(newEntry);
        }
        return this;
    }
    
    public TableOfContents remove(TableOfContents.Entry newEntry)
    {
        synchronized (LOCK)
        {
            innerRemove(newEntry);
        }
        return this;
    }
    
    public TableOfContents update(TableOfContents.Entry newEntry)
    {
        synchronized (LOCK)
        {
            innerUpdate(newEntry);
        }
        return this;
    }
    
    
    /**
     * The lock is held across the match and the add, so no other thread can insert the same key in
     * between; add takes the same lock again, which Java monitors allow for the thread already
     * holding it.
     */
    public TableOfContents updateOrAdd(TableOfContents.Entry newEntry)
    {
        synchronized (LOCK)
        {
            if (!innerUpdate(newEntry))
            {
                // add if not updated
                add(newEntry);
            }
        }
        return this;
    }

    @Override
    public Map<String, ?> toMap()
    {
        List<Map<String, ?>> entryStructures = Lists.newArrayList();
        
        // Only entry serialization needs the lock; entries are written in list order.
        synchronized (LOCK)
        {
            for (TableOfContents.Entry entry : _entries)
                entryStructures.add(entry.toMap());
        }
        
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
        
        // Base fields are read outside the lock, but clearing and refilling happen under one lock,
        // so locked readers see either the old list or the complete new one.
        synchronized (LOCK)
        {
            _entries.clear();
            
            // The "entries" key must hold a list of entry maps, since it is iterated without a
            // null check.
            @SuppressWarnings("unchecked")
            List<Map<String, ?>> child_structs = (List<Map<String, ?>>)data.get("entries");
            for (Map<String, ?> child : child_structs)
            {
                TableOfContents.Entry entry = new TableOfContents.Entry();
                entry.populateFromMap(child);
                _entries.add(entry);
            }
        }
        return true;
    }

    @Override
    public Element.TYPE getType()
    {
        return Element.TYPE.TABLE_OF_CONTENTS;
    }
    
    public List<Entry> asList()
    {
        return asList(Predicates.alwaysTrue());
    }
    
    /**
     * The copy is made under the lock and wrapped read-only; later edits do not show in it, but
     * the Entry objects themselves are shared.
     */
    public List<Entry> asList(Predicate<TableOfContents.Entry> predicate)
    {
        synchronized (LOCK)
        {
            return Collections.unmodifiableList(_entries.stream().filter(predicate)
                    .collect(Collectors.toList()));
        }
    }
    
    public Map<String, Collection<TableOfContents.Entry>> asMap()
    {
        return asMap(Predicates.alwaysTrue());
    }
    
    public Map<String, Collection<TableOfContents.Entry>> asMap(Predicate<TableOfContents.Entry> predicate)
    {
        return ImmutableMap.copyOf(asMultimap(predicate).asMap());
    }
    
    public Multimap<String, TableOfContents.Entry> asMultimap()
    {
        return asMultimap(Predicates.alwaysTrue());
    }
    
    /**
     * asList takes the lock and returns a snapshot, so grouping runs without holding it; entries
     * A1, B1, A2 give A -> [A1, A2] and B -> [B1] in an immutable copy.
     */
    public Multimap<String, TableOfContents.Entry> asMultimap(Predicate<TableOfContents.Entry> predicate)
    {
        Multimap<String, TableOfContents.Entry> multimap = ArrayListMultimap.create();
        for (TableOfContents.Entry entry : asList(predicate))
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
     * Holds this table's lock while adding to the new table, which takes its own lock; the new
     * table shares the same Entry objects.
     */
    public TableOfContents forSourceId(String sourceId)
    {
        TableOfContents subToc = new TableOfContents();
        
        synchronized (LOCK)
        {
            for (TableOfContents.Entry entry : _entries)
                if (entry.getSourceID().equals(sourceId))
                    subToc.add(entry);
        }
        
        return subToc;
    }
    
    /**
     * Callers must hold LOCK. Matches on equal source ID and equal toMillis() of the timestamps,
     * replaces every matching entry at its position and swaps in a freshly built list; entries
     * need a non-null source ID and timestamp.
     */
    private boolean innerUpdate(TableOfContents.Entry newEntry)
    {
        boolean updated = false;
        List<Entry> newEntries = Lists.newArrayList();
        for (TableOfContents.Entry entry : _entries)
            if (entry.getSourceID().equals(newEntry.getSourceID()) &&
                    entry.getTimestamp().getTimestamp().toMillis() == newEntry.getTimestamp().getTimestamp().toMillis())
            {
                newEntries.add(newEntry);
                updated = true;
            }
            else
                newEntries.add(entry);
        _entries = newEntries;
        return updated;
    }
    
    /**
     * Callers must hold LOCK; removing (A, 1000 ms) from (A, 1000 ms), (B, 1000 ms), (A, 1000 ms)
     * leaves only (B, 1000 ms).
     */
    private boolean innerRemove(TableOfContents.Entry newEntry)
    {
        boolean removed = false;
        List<Entry> newEntries = Lists.newArrayList();
        for (TableOfContents.Entry entry : _entries)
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
        private static final String NAME = Entry.class.getName();
        private static final ConfigSerializer SERIALIZER = new ConfigSerializer.Default();
        
        private Element _screenshot;
        private Timestamp _timestamp;
        private String _title;
        private String _content;
        private String _sourceID;
        
        public Entry()
        {
            super();
        }
        
        /**
         * Copies field references only, so the Timestamp and screenshot objects are shared; id,
         * name and tags are not copied.
         */
        public Entry(Entry other)
        {
            super();
            
            _screenshot = other._screenshot;
            _timestamp = other._timestamp;
            _title = other._title;
            _content = other._content;
            _sourceID = other._sourceID;
        }
        
        @Override
        public Map<String, ?> toMap()
        {
            Map<String, Object> structure = Maps.newLinkedHashMap();
            structure.put("@class", NAME);
            structure.put("id", getID());
            structure.put("name", getName());
            structure.put("tags", getTags());
            structure.put("title", _title);
            structure.put("sourceID", _sourceID);
            structure.put("content", _content);
            
            // Screenshot and timestamp are written only when set; populateFromMap still creates a
            // Timestamp, so a null timestamp comes back non-null after a round trip.
            if (_screenshot != null)
                structure.put("screenshot", JSON.JSON.parse(_screenshot.to("").getContent()).getVal());
            if (_timestamp != null)
                structure.put("timestamp", _timestamp.toMap());
                
            return structure;
        }

        @Override
        public boolean populateFromMap(Map<String, ?> data)
        {
            super.populateFromMap(data);
            
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>)data;
            // Missing text fields become empty strings, whereas entries built through the
            // SceneChange constructor keep a null title and content.
            _sourceID = (String)map.getOrDefault("sourceID", "");
            _content = (String)map.getOrDefault("content", "");
            _title = (String)map.getOrDefault("title", "");
            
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

        public String getTitle()
        {
            return _title;
        }

        public Entry setTitle(String title)
        {
            _title = title;
            return this;
        }

        public String getContent()
        {
            return _content;
        }

        public Entry setContent(String content)
        {
            _content = content;
            return this;
        }

        @Override
        public Element.TYPE getType()
        {
            return Element.TYPE.TABLE_OF_CONTENTS_ENTRY;
        }
    }
}
