/*
 * Holds a transcript element as metadata counts plus lists of monologues and highlights, and
 * converts it to and from a nested map. toMap writes a fixed-order map with a class marker, the
 * inherited id, name and tags, the metadata fields and each child's own map. populateFromMap reads
 * the same keys back, rebuilding both child lists and replacing the metadata object, while Lombok
 * generates the remaining accessors without the leading underscore.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jodd.bean.BeanCopy;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@EqualsAndHashCode
@AllArgsConstructor
@Accessors(prefix = "_")
public class Transcript extends Element.Default2
{
   private static final String NAME = Transcript.class.getName();

   @Data
   @NoArgsConstructor
   @EqualsAndHashCode
   @AllArgsConstructor
   @Accessors(prefix = "_")
   public static final class Metadata
   {
      private int _numWords;
      private int _numErr;
      private int _averageWordDurationMs;
   }

   private Metadata _metadata = new Metadata();
   private List<Monologue> _monologues = Lists.newArrayList();
   private List<Highlight> _highlights = Lists.newArrayList();

   /**
    * Returns an immutable snapshot, so callers cannot change the internal list and later changes
    * to it do not show through; Guava's copyOf throws if the list holds a null.
    */
   public List<Monologue> getMonologues()
   {
      return ImmutableList.copyOf(_monologues);
   }

   public List<Highlight> getHighlights()
   {
      return ImmutableList.copyOf(_highlights);
   }

   @Override
   public Map<String, ?> toMap()
   {
      // Linked maps keep insertion order, so the serialized keys always appear in the order
      // written here.
      final Map<String, Object> metadata = Maps.newLinkedHashMap();
      metadata.put("numWords", _metadata.getNumWords());
      metadata.put("numErr", _metadata.getNumErr());
      metadata.put("averageWordDurationMs", _metadata.getAverageWordDurationMs());

      final Map<String, Object> struct = Maps.newLinkedHashMap();
      struct.put("@class", NAME);
      struct.put("id", getID());
      struct.put("name", getName());
      struct.put("tags", getTags());
      struct.put("metadata", metadata);
      struct.put("monologues", _monologues.stream().map(Monologue::toMap).collect(Collectors.toList()));
      struct.put("highlights", _highlights.stream().map(Element.Default2::toMap).collect(Collectors.toList()));

      return struct;
   }

   @SuppressWarnings("unchecked")
   @Override
   public boolean populateFromMap(final Map<String, ?> source)
   {
      // The base class fills the shared fields first; the rest of this method only sets the child
      // lists and metadata.
      super.populateFromMap(source);

      final Map<String, Object> map = (Map<String, Object>) source;
      // A missing key yields an empty list rather than null, and the old list is replaced, not
      // appended to.
      _monologues = ((List<Map<String, ?>>) map.getOrDefault
      (
         "monologues",
         Collections.EMPTY_LIST
      ))
         .stream ()
         .map (child -> mapToChildElement (child, new Monologue ()))
         .collect (Collectors.toList ())
      ;

      _highlights = ((List<Map<String, ?>>) map.getOrDefault
      (
         "highlights",
         Collections.EMPTY_LIST
      ))
         .stream ()
         .map (child -> mapToChildElement (child, new Highlight ()))
         .collect (Collectors.toList ())
      ;

      final Map<String, Object> metadata = (Map<String, Object>) source.get("metadata");
      // A fresh Metadata is created so counts absent from the source map end up zero instead of
      // keeping earlier values.
      _metadata = new Metadata();
      BeanCopy.fromMap(metadata).toBean(_metadata).copy();
      
      return true;
   }

   @Override
   public Element.TYPE getType()
   {
      return Element.TYPE.TRANSCRIPT;
   }
}
