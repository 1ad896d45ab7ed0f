package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.util.safe.ServiceRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mazz.i18n.annotation.I18NMessage;

public class ServiceWrapper implements Wrapper {
   @I18NMessage("Could not start service {0}")
   public static final String startErrorMsg = "ServiceWrapper.start-error";
   @I18NMessage("Could not stop service {0}")
   public static final String shutdownErrorMsg = "ServiceWrapper.shutdown-error";
   private static final ServiceWrapper instance = new ServiceWrapper();
   private final List<ServiceRegistry.Service> started = new ArrayList<>();
   private String configDir;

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
            throw new StartupException(error, startErrorMsg, service.getClass().getSimpleName());
         }

         started.add(service);
      }
   }

   @Override
   public void shutdown() throws ShutdownException {
      Collections.reverse(started);
      for (ServiceRegistry.Service service : new ArrayList<>(started)) {
         try {
            service.stop();
         } catch (Exception error) {
            throw new ShutdownException(error, shutdownErrorMsg, service.getClass().getSimpleName());
         }

         started.remove(service);
      }
   }

   @Override
   public boolean isStarted() {
      return !started.isEmpty();
   }

   @Override
   public String getName() {
      return "Services";
   }
}
