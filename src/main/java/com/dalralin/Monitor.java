/*
 * Watches a server thread: a daemon watchdog joins it and, once it ends, logs the thread's name
 * and exits the JVM with status 1.
 */
package com.dalralin;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class Monitor {
   private static final Logger log = LoggerFactory.getLogger(Monitor.class);
   @I18NMessage("Server thread {0} has ended; stopping the server")
   public static final String serverThreadEndedMsg = "Monitor.server-thread-ended";

   public static void monitor(Thread serverThread) {
      Thread watchdog = new Thread(() -> {
         try {
            // Blocks until the server thread ends; interrupting the watchdog makes it return
            // without exiting the JVM.
            serverThread.join();
         } catch (InterruptedException interrupted) {
            return;
         }

         log.error(serverThreadEndedMsg, serverThread.getName());
         Runtime.getRuntime().exit(1);
      }, "Monitor");
      // As a daemon, the watchdog alone never keeps the JVM alive.
      watchdog.setDaemon(true);
      watchdog.start();
   }
}
