/*
 * Represents one timed word of a transcript, with its text, tag and space flags, timing in
 * milliseconds and a confidence score, plus helpers that grow its text.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.fasterxml.jackson.annotation.JsonProperty;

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
public class Word extends Element.Default2
{
   public static enum TYPE
   {
      
      @JsonProperty("TEXT")   TEXT,
      
      @JsonProperty("TAG")    TAG,

      @JsonProperty("SPACE")  SPACE;
   }

   
   private boolean _isTag;

   private boolean _isSpace;
   
   private String  _text;

   private int     _startMs;
   
   private int     _spokenEndMs;
   
   private int     _endMs;
   
   private float   _confidence;

   public void appendText(final String txt) {
      // Empty or null text is replaced outright, so no leading "null" appears; otherwise "foo"
      // plus "bar" gives "foobar".
      setText (isEmpty () ? txt : _text + txt);
      }
      
   public void prependText(final String txt) {
      setText (isEmpty () ? txt : txt + _text);
      }
      
   public boolean isEmpty()
   {
      return _text == null || _text.isEmpty();
   }
}
