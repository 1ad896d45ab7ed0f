/*
 * All four lifecycle calls and dispatch synchronize on the single instance, so a dispatch never
 * sees a half-replaced executor. start installs a one-thread executor. shutdown detaches it before
 * stopping it, so later events run inline, and then waits up to ten seconds for queued ones.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import mazz.i18n.annotation.I18NMessage;

// Delivers the events of EventFacade in order on one thread; before start (and after shutdown) in the caller's.
public class EventServiceWrapper implements Wrapper {
   @I18NMessage("Interrupted while stopping the event service")
   public static final String shutdownErrorMsg = "EventServiceWrapper.shutdown-error";
   private static final EventServiceWrapper instance = new EventServiceWrapper();
   /**
    * Null means events run inline in the caller; set by start and cleared by shutdown.
    */
   private ExecutorService dispatcher;

   public static EventServiceWrapper getInstance() {
      return instance;
   }

   public synchronized void dispatch(Runnable event) {
      if (dispatcher == null) {
         // Runs while holding the instance lock, so an inline event that blocks also blocks start,
         // shutdown and every other dispatch.
         event.run();
      } else {
         dispatcher.execute(event);
      }
   }

   @Override
   public synchronized void start() throws StartupException {
      // One worker thread named EventService takes events in submission order.
      dispatcher = Executors.newSingleThreadExecutor(event -> new Thread(event, "EventService"));
   }

   @Override
   public synchronized void shutdown() throws ShutdownException {
      ExecutorService stopping = dispatcher;
      // Clearing the field first means events dispatched while the old executor drains run inline
      // instead of being rejected by a shut-down executor.
      dispatcher = null;
      stopping.shutdown();
      try {
         // If ten seconds pass first, the method returns anyway and any remaining events go on
         // running on the old thread.
         stopping.awaitTermination(10, TimeUnit.SECONDS);
      } catch (InterruptedException interrupted) {
         throw new ShutdownException(interrupted, shutdownErrorMsg);
      }
   }

   @Override
   public synchronized boolean isStarted() {
      return dispatcher != null;
   }

   @Override
   public String getName() {
      return "EventService";
   }
}
