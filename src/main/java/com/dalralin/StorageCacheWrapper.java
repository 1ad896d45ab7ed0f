/*
 * start creates one daemon thread that runs refresh at once and then five seconds after each run
 * ends. Each run goes through every disk safe pointer and touches its disk entry and, when it has
 * one, its volume entry, so expired entries are rebuilt on this thread. A failure for one disk
 * safe is logged and the loop moves on. shutdown interrupts the thread and drops the executor.
 */
package com.dalralin;

import com.dalralin.backup.server.cache.CacheUpdateException;
import com.dalralin.backup.server.cache.NativeDiskCache;
import com.dalralin.backup.server.cache.VolumeCache;
import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

// Keeps the disk and volume figures of the known disk safes fresh, so tasks read them from the caches.
public class StorageCacheWrapper implements Wrapper {
   private static final Logger log = LoggerFactory.getLogger(StorageCacheWrapper.class);
   @I18NMessage("Could not refresh the storage figures of disk safe {0}")
   public static final String refreshErrorMsg = "StorageCacheWrapper.refresh-error";
   private static final StorageCacheWrapper instance = new StorageCacheWrapper();
   /**
    * Gap between the end of one run and the start of the next; with NativeDiskCache.MAX_AGE at
    * 5000 ms, entries built in one run are almost always expired by the next, so each run rebuilds
    * them.
    */
   private static final long refreshSeconds = 5;
   /**
    * Non-null exactly while started; guarded by the instance lock.
    */
   private ScheduledExecutorService refresher;

   public static StorageCacheWrapper getInstance() {
      return instance;
   }

   private void refresh() {
      for (DiskSafePointer pointer : DiskSafeFacade.getDiskSafePointers(null)) {
         try {
            // The returned entry is discarded; the call matters only because it rebuilds a missing
            // or expired entry.
            NativeDiskCache.getInstance().getCacheEntry(pointer.getFullDiskSafePath());
            if (pointer.getVolume() != null) {
               VolumeCache.getInstance().getCacheEntry(pointer.getVolume());
            }
         } catch (CacheUpdateException | IOException error) {
            // Only these two exception types are caught; any other exception out of refresh makes
            // scheduleWithFixedDelay suppress all later runs.
            log.warn(error, refreshErrorMsg, pointer.getDiskSafePath());
         }
      }
   }

   @Override
   public synchronized void start() throws StartupException {
      refresher = Executors.newSingleThreadScheduledExecutor(task -> {
         Thread thread = new Thread(task, "StorageCache");
         // Daemon, so the refresh thread never holds the JVM open on its own.
         thread.setDaemon(true);
         return thread;
      });
      refresher.scheduleWithFixedDelay(this::refresh, 0, refreshSeconds, TimeUnit.SECONDS);
   }

   @Override
   public synchronized void shutdown() throws ShutdownException {
      // shutdownNow interrupts a running refresh and cancels pending runs without waiting for them
      // to finish.
      refresher.shutdownNow();
      refresher = null;
   }

   @Override
   public synchronized boolean isStarted() {
      return refresher != null;
   }

   @Override
   public String getName() {
      return "StorageCache";
   }
}
