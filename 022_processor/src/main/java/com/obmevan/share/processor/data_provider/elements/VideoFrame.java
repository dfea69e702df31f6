/*
 * Describes a video frame format (size, frame rate, colour spaces, pixel format, source id and
 * background colour) and converts it to and from a map. Width and height live together in one
 * Dimension whose single-side setters keep the other side unchanged, and the frame rate is held by
 * an FPS sleeper object. toMap returns a read-only map in a fixed key order; populateFromMap calls
 * the base class first and then reads the same keys, and setters return this for chaining.
 */
package com.obmevan.share.processor.data_provider.elements;

import cattura.utils.time.FPS;
import cattura.utils.validators.Validate;

import com.obmevan.share.processor.data_provider.Element;
import com.google.common.collect.Maps;

import java.awt.Dimension;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class VideoFrame extends Element.Default2
{
   private static final Color DEFAULT_BACKGROUND_COLOR = new Color("black");
   public static final String NAME = VideoFrame.class.getName();
   public static final Logger LOGGER = Logger.getLogger(NAME);

   private FPS.VO.Sleeper _fps = new FPS.VO.Sleeper(0);
   private Dimension _size = new Dimension();
   private Set<String> _colorspaces = new HashSet<>();
   private Color _bgColor = DEFAULT_BACKGROUND_COLOR;
   private String _sourceID;
   private String _pixelFormat;

   @Override
   public Map<String, Object> toMap()
   {
      final Map<String, Object> structure = Maps.newLinkedHashMap();
      structure.put("@class", NAME);
      structure.put("id", getID());
      structure.put("name", getName());
      structure.put("tags", getTags());
      structure.put("width", getWidth());
      structure.put("height", getHeight());
      structure.put("fps", getFPS());
      structure.put("colorspace", getColorspaces());
      structure.put("pixelFormat", getPixelFormat());
      structure.put("sourceID", getSourceID());

      // Wrapped as unmodifiable, so callers that need to add keys must copy the map first.
      return Collections.unmodifiableMap(structure);
   }

   @SuppressWarnings("unchecked")
   @Override
   public boolean populateFromMap(Map<String, ?> source)
   {
      super.populateFromMap(source);

      // Width, height, fps and colorspace are required: a missing key gives null, and unboxing or
      // iterating it throws NullPointerException. A fractional rate is truncated, e.g. 29.97
      // becomes 29.
      setWidth(((Number) source.get("width")).intValue());
      setHeight(((Number) source.get("height")).intValue());
      setFPS(((Number) source.get("fps")).intValue());
      setSourceID((String) source.get("sourceID"));

      // Without the key the current pixel format is kept rather than cleared.
      if (source.containsKey("pixelFormat"))
      {
         setPixelFormat((String) source.get("pixelFormat"));
      }

      // Colour spaces are added to the existing set rather than replacing it, so entries from
      // earlier calls remain.
      for (final String colorspace : (Collection<String>) source.get("colorspace"))
      {
         addColorspace(colorspace);
      }

      return true;
   }


   public final VideoFrame setSize(final int width, final int height)
   {
      _size.setSize(width, height);
      return this;
   }

   public final int getWidth()
   {
      return _size.width;
   }

   public final VideoFrame setWidth(final int width)
   {
      _size.setSize(width, getHeight());
      return this;
   }

   public final int getHeight()
   {
      return _size.height;
   }

   public final VideoFrame setHeight(final int height)
   {
      _size.setSize(getWidth(), height);
      return this;
   }

   public final int getFPS()
   {
      return _fps.getFPS();
   }

   public final VideoFrame setFPS(final float fps)
   {
      _fps.setFPS(fps);
      return this;
   }

   public final String getSourceID()
   {
      return _sourceID;
   }

   public final VideoFrame setSourceID(final String sourceID)
   {
      _sourceID = sourceID;
      return this;
   }

   public final String getPixelFormat()
   {
      return _pixelFormat;
   }

   public final VideoFrame setPixelFormat(final String pixelFormat)
   {
      _pixelFormat = pixelFormat;
      return this;
   }

   public final Set<String> getColorspaces()
   {
      // Returns the live set, so changes by the caller alter this frame directly.
      return _colorspaces;
   }

   public final VideoFrame addColorspace(final String colorspace)
   {
      // Values the validator rejects are dropped silently, and the HashSet ignores duplicates.
      if (Validate.isValid(new String[]{colorspace}))
      {
         _colorspaces.add(colorspace);
      }

      return this;
   }


   public final Color getBGColor()
   {
      return _bgColor;
   }

   public final VideoFrame setBGColor(final Color bgColor)
   {
      _bgColor = bgColor;
      return this;
   }

   @Override
   public Element.TYPE getType()
   {
      return Element.TYPE.VIDEO_FRAME;
   }
}
