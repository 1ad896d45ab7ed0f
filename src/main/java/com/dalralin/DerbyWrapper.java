/*
 * Starts and stops an embedded Derby database under a data directory, as one shared instance
 * behind the Wrapper lifecycle. setDataPath must be called before start. start points Derby's
 * system home at that directory and opens one connection, then closes it. shutdown stops the whole
 * engine and treats Derby's normal stop report as success.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import mazz.i18n.annotation.I18NMessage;

import org.apache.derby.jdbc.EmbeddedDriver;

public class DerbyWrapper implements Wrapper {
   @I18NMessage("Could not start the Derby database in {0}")
   public static final String startErrorMsg = "DerbyWrapper.start-error";
   @I18NMessage("Could not shut down the Derby database")
   public static final String shutdownErrorMsg = "DerbyWrapper.shutdown-error";
   private static final DerbyWrapper instance = new DerbyWrapper();
   private String dataPath;
   private boolean started;

   public static DerbyWrapper getInstance() {
      return instance;
   }

   public void setDataPath(String dataPath) {
      this.dataPath = dataPath;
   }

   @Override
   public void start() throws StartupException {
      try {
         // derby.system.home is read when the embedded engine boots, so it must be set before the
         // first connection; a null dataPath makes setProperty throw NullPointerException, which
         // the RuntimeException branch turns into StartupException.
         System.setProperty("derby.system.home", dataPath);
         // create=true makes Derby create cdpdb on the first start and just open it on later ones;
         // the connection is closed at once because it only serves to boot the engine and the
         // database.
         new EmbeddedDriver().connect("jdbc:derby:cdpdb;create=true", new Properties()).close();
      } catch (SQLException | RuntimeException error) {
         throw new StartupException(error, startErrorMsg, dataPath);
      }

      started = true;
   }

   @Override
   public void shutdown() throws ShutdownException {
      try {
         // An empty database name with shutdown=true stops the whole engine, and Derby reports a
         // successful stop by throwing SQLException with SQLState XJ015, so this call never
         // returns normally on success.
         DriverManager.getConnection("jdbc:derby:;shutdown=true");
      } catch (SQLException stopped) {
         if (!"XJ015".equals(stopped.getSQLState())) {
            throw new ShutdownException(stopped, shutdownErrorMsg);
         }
      }

      started = false;
   }

   @Override
   public boolean isStarted() {
      return started;
   }

   @Override
   public String getName() {
      return "Derby";
   }
}
