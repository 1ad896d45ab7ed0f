/*
 * Runs an embedded Tomcat bound to ServerConstants' HTTP address and port, with a fresh temporary
 * base directory and a single root context. The server is stored only once start succeeds and
 * cleared only once shutdown succeeds. isStarted is true from a successful start until a
 * successful shutdown.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;

import java.io.IOException;
import java.nio.file.Files;

import mazz.i18n.annotation.I18NMessage;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

public class TomcatWrapper implements Wrapper {
   @I18NMessage("Could not start Tomcat on {0}:{1}")
   public static final String startErrorMsg = "TomcatWrapper.start-error";
   @I18NMessage("Could not shut down Tomcat")
   public static final String shutdownErrorMsg = "TomcatWrapper.shutdown-error";
   private static final TomcatWrapper instance = new TomcatWrapper();
   private Tomcat tomcat;

   public static TomcatWrapper getInstance() {
      return instance;
   }

   @Override
   public void start() throws StartupException {
      try {
         Tomcat server = new Tomcat();
         // A new temporary directory is made on each start; it serves as both Tomcat's base
         // directory and the root context's document base.
         String baseDir = Files.createTempDirectory("tomcat").toString();
         server.setBaseDir(baseDir);
         server.setPort(ServerConstants.HTTP_PORT);
         server.getConnector().setProperty("address", ServerConstants.HTTP_ADDRESS);
         // An empty context path maps the context at the server root.
         server.addContext("", baseDir);
         server.start();
         // Assigned last, so a failed start leaves the field at its earlier value.
         tomcat = server;
      } catch (IOException | LifecycleException error) {
         throw new StartupException(error, startErrorMsg, ServerConstants.HTTP_ADDRESS, String.valueOf(ServerConstants.HTTP_PORT));
      }
   }

   @Override
   public void shutdown() throws ShutdownException {
      try {
         // Tomcat's lifecycle needs stop before destroy; if either throws, the field stays set and
         // isStarted stays true.
         tomcat.stop();
         tomcat.destroy();
         tomcat = null;
      } catch (LifecycleException error) {
         throw new ShutdownException(error, shutdownErrorMsg);
      }
   }

   @Override
   public boolean isStarted() {
      return tomcat != null;
   }

   @Override
   public String getName() {
      return "Tomcat";
   }
}
