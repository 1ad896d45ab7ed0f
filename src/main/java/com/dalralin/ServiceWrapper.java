/*
 * Starts every service that ServiceRegistry lists, handing each the configuration directory set
 * beforehand with setConfigDir. Services start in the registry's iteration order. The first
 * failure ends the loop, wrapped in StartupException naming the service's class.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.util.safe.ServiceRegistry;

import mazz.i18n.annotation.I18NMessage;

public class ServiceWrapper implements Wrapper {
   @I18NMessage("Could not start service {0}")
   public static final String startErrorMsg = "ServiceWrapper.start-error";
   private static final ServiceWrapper instance = new ServiceWrapper();
   private String configDir;
   private boolean started;

   public static ServiceWrapper getInstance() {
      return instance;
   }

   public void setConfigDir(String configDir) {
      this.configDir = configDir;
   }

   @Override
   public void start() throws StartupException {
      for (ServiceRegistry.Service service : ServiceRegistry.getServices()) {
         try {
            service.start(configDir);
         } catch (Exception error) {
            // Services started before the failing one stay started, and the started flag stays
            // false.
            throw new StartupException(error, startErrorMsg, service.getClass().getSimpleName());
         }
      }

      started = true;
   }

   @Override
   public void shutdown() throws ShutdownException {
      // Only the flag is cleared; no call reaches the registered services here.
      started = false;
   }

   @Override
   public boolean isStarted() {
      return started;
   }

   @Override
   public String getName() {
      return "Services";
   }
}
