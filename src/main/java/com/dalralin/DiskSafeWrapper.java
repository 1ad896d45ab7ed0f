/*
 * Lifecycle handle for the SQLite block store layer: start and shutdown delegate to
 * SqliteBlockStore's static methods and wrap any exception, checked or unchecked, in the server's
 * startup or shutdown exception. The flag changes only after the delegate returns, so isStarted
 * reflects the last call that got through.
 */
package com.dalralin;

import com.dalralin.backup.server.disksafe.blockstore.SqliteBlockStore;
import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;

import mazz.i18n.annotation.I18NMessage;

public class DiskSafeWrapper implements Wrapper {
   @I18NMessage("Could not start the disk safe store")
   public static final String startErrorMsg = "DiskSafeWrapper.start-error";
   @I18NMessage("Could not stop the disk safe store")
   public static final String shutdownErrorMsg = "DiskSafeWrapper.shutdown-error";
   private static final DiskSafeWrapper instance = new DiskSafeWrapper();
   private boolean started;

   public static DiskSafeWrapper getInstance() {
      return instance;
   }

   @Override
   public void start() throws StartupException {
      try {
         SqliteBlockStore.start(null);
      } catch (Exception error) {
         throw new StartupException(error, startErrorMsg);
      }

      started = true;
   }

   @Override
   public void shutdown() throws ShutdownException {
      try {
         SqliteBlockStore.shutdown();
      } catch (Exception error) {
         throw new ShutdownException(error, shutdownErrorMsg);
      }

      // Reached only when shutdown succeeded; a failing shutdown leaves the flag true.
      started = false;
   }

   @Override
   public boolean isStarted() {
      return started;
   }

   @Override
   public String getName() {
      return "DiskSafe";
   }
}
