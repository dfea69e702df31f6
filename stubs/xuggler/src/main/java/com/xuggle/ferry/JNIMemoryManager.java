/*
 * Stand-in for Xuggler's com.xuggle.ferry.JNIMemoryManager (Xuggler is not served by any registry
 * reached here). The stand-in keeps media data on the Java heap, so the JVM's own collector frees
 * it; this manager keeps the memory model the callers set, counts the objects made, and with memory
 * debugging on logs how many of them are still reachable and not deleted.
 */
package com.xuggle.ferry;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

public final class JNIMemoryManager
{
   public enum MemoryModel
   {
      NATIVE_BUFFERS
   }

   private static final Logger LOGGER = Logger.getLogger(JNIMemoryManager.class.getName());
   private static final JNIMemoryManager MGR = new JNIMemoryManager();
   private static volatile MemoryModel _memoryModel = MemoryModel.NATIVE_BUFFERS;

   private final Queue<WeakReference<RefCounted>> _objects = new ConcurrentLinkedQueue<>();
   private volatile boolean _memoryDebugging;
   private Thread _collectionThread;

   private JNIMemoryManager()
   {
   }

   public static JNIMemoryManager getMgr()
   {
      return MGR;
   }

   public static MemoryModel getMemoryModel()
   {
      return _memoryModel;
   }

   public static void setMemoryModel(final MemoryModel $model)
   {
      _memoryModel = $model;
   }

   public void setMemoryDebugging(final boolean $value)
   {
      _memoryDebugging = $value;
   }

   void track(final RefCounted $object)
   {
      if (_memoryDebugging)
         _objects.add(new WeakReference<>($object));
   }

   /**
    * Forgets the objects that were deleted or collected; with $doJavaGC the Java collector runs
    * first.
    */
   public void gc(final boolean $doJavaGC)
   {
      if ($doJavaGC)
         System.gc();
      for (final Iterator<WeakReference<RefCounted>> it = _objects.iterator(); it.hasNext(); ) {
         final RefCounted object = it.next().get();
         if (object == null || object.isDeleted())
            it.remove();
      }
   }

   /**
    * Starts a daemon thread that runs gc(false) once a second. A second call does nothing.
    */
   public synchronized void startCollectionThread()
   {
      if (_collectionThread != null)
         return;
      _collectionThread = new Thread(() -> {
         while (!Thread.currentThread().isInterrupted()) {
            gc(false);
            try {
               Thread.sleep(1000);
            } catch (final InterruptedException e) {
               return;
            }
         }
      }, "JNIMemoryManager collector");
      _collectionThread.setDaemon(true);
      _collectionThread.start();
   }

   public void dumpMemoryLog()
   {
      gc(false);
      LOGGER.info("Objects alive and not deleted: " + _objects.size());
   }
}
