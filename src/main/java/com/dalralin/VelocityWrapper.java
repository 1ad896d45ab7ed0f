/*
 * Holds one Velocity template engine set up to load templates from the classpath. The engine is
 * stored only after init succeeds. shutdown just drops the reference, so isStarted follows the
 * field.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;

import mazz.i18n.annotation.I18NMessage;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class VelocityWrapper implements Wrapper {
   @I18NMessage("Could not start the Velocity engine")
   public static final String startErrorMsg = "VelocityWrapper.start-error";
   private static final VelocityWrapper instance = new VelocityWrapper();
   private VelocityEngine engine;

   public static VelocityWrapper getInstance() {
      return instance;
   }

   @Override
   public void start() throws StartupException {
      VelocityEngine velocity = new VelocityEngine();
      // Declares one resource loader named class; the next line binds that name to
      // ClasspathResourceLoader through the resource.loader.class.class key.
      velocity.setProperty(RuntimeConstants.RESOURCE_LOADERS, "class");
      velocity.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
      try {
         // Velocity reports init failures as unchecked exceptions, which are wrapped in
         // StartupException here; the field then keeps its earlier value.
         velocity.init();
      } catch (RuntimeException error) {
         throw new StartupException(error, startErrorMsg);
      }

      engine = velocity;
   }

   @Override
   public void shutdown() throws ShutdownException {
      // Only the reference is released; nothing is closed here.
      engine = null;
   }

   @Override
   public boolean isStarted() {
      return engine != null;
   }

   @Override
   public String getName() {
      return "Velocity";
   }
}
