/*
 * Stand-in for Xuggler's com.xuggle.xuggler.IMetaData (Xuggler is not served by any registry
 * reached here): key and value pairs a container is opened with (options when reading, metadata
 * when writing), held in Java.
 */
package com.xuggle.xuggler;

import com.xuggle.ferry.RefCounted;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class IMetaData extends RefCounted
{
   private final Map<String, String> _values = new LinkedHashMap<>();

   private IMetaData()
   {
   }

   public static IMetaData make()
   {
      return new IMetaData();
   }

   public void setValue(final String $key, final String $value)
   {
      _values.put($key, $value);
   }

   public String getValue(final String $key)
   {
      return _values.get($key);
   }

   public Collection<String> getKeys()
   {
      return _values.keySet();
   }

   @Override
   protected void release()
   {
      _values.clear();
   }
}
