/*
 * Stand-in for Xuggler's com.xuggle.ferry.RefCounted (Xuggler is not served by any registry reached
 * here). The base of every object that holds media data or a coding resource: delete() releases
 * what the object holds; the data itself lives on the Java heap.
 */
package com.xuggle.ferry;

public abstract class RefCounted
{
   private volatile boolean _deleted;

   protected RefCounted()
   {
      JNIMemoryManager.getMgr().track(this);
   }

   /**
    * Releases what this object holds. Calling it again does nothing.
    */
   public final void delete()
   {
      if (_deleted)
         return;
      _deleted = true;
      release();
   }

   protected final boolean isDeleted()
   {
      return _deleted;
   }

   /**
    * Drops the data or the coding resource this object holds.
    */
   protected abstract void release();
}
