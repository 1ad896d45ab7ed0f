/*
 * A process-wide list of services in registration order, duplicates included. getServices returns
 * a copy, so callers can start services without holding the lock.
 */
package com.dalralin.util.safe;

import java.util.ArrayList;
import java.util.List;

public class ServiceRegistry {
   public interface Service {
      void start(String configDir) throws Exception;
   }

   private static final List<Service> services = new ArrayList<>();

   public static synchronized void register(Service service) {
      services.add(service);
   }

   public static synchronized List<Service> getServices() {
      return new ArrayList<>(services);
   }
}
