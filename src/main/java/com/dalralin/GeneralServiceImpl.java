/*
 * Registered service that, when started, makes sure the configuration directory exists and logs
 * its absolute path.
 */
package com.dalralin;

import com.dalralin.util.safe.ServiceRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class GeneralServiceImpl implements ServiceRegistry.Service {
   private static final Logger log = LoggerFactory.getLogger(GeneralServiceImpl.class);
   @I18NMessage("General service using configuration directory {0}")
   public static final String configDirMsg = "GeneralServiceImpl.config-dir";

   @Override
   public void start(String configDir) throws IOException {
      // createDirectories also creates missing parents and succeeds when the directory already
      // exists; a null configDir fails in Paths.get with NullPointerException.
      Path dir = Files.createDirectories(Paths.get(configDir));
      log.info(configDirMsg, dir.toAbsolutePath());
   }
}
