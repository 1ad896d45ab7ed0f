/*
 * Loads one extra jar at run time and makes its JDBC drivers reachable through DriverManager.
 * addFile puts a new URLClassLoader, whose parent is the current thread's context loader, in place
 * as that thread's context loader. It then registers each driver the jar itself defines, wrapped
 * in DriverShim, which forwards every Driver call unchanged. Repeated calls stack one loader per
 * jar on the calling thread.
 */
package com.dalralin.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.ServiceLoader;

public class ClassPathUtil {
   // The system class loader is no URLClassLoader since Java 9: each jar gets a loader that becomes the
   // context class loader, and its JDBC drivers are registered through a shim that DriverManager accepts.
   public static void addFile(File file) throws IOException, SQLException {
      URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, Thread.currentThread().getContextClassLoader());
      Thread.currentThread().setContextClassLoader(loader);
      for (Driver driver : ServiceLoader.load(Driver.class, loader)) {
         // ServiceLoader also finds drivers that the parent loaders can see. This check keeps only
         // the classes defined by the new loader, so drivers from the parents are left alone.
         if (driver.getClass().getClassLoader() == loader) {
            DriverManager.registerDriver(new DriverShim(driver));
         }
      }
   }

   /**
    * DriverManager hands out only drivers whose class the caller's loader can see. The shim's
    * class is loaded by this class's own loader, so wrapping lets drivers from the added loader
    * pass that check.
    */
   private static class DriverShim implements Driver {
      private final Driver driver;

      DriverShim(Driver driver) {
         this.driver = driver;
      }

      @Override
      public Connection connect(String url, Properties info) throws SQLException {
         return driver.connect(url, info);
      }

      @Override
      public boolean acceptsURL(String url) throws SQLException {
         return driver.acceptsURL(url);
      }

      @Override
      public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
         return driver.getPropertyInfo(url, info);
      }

      @Override
      public int getMajorVersion() {
         return driver.getMajorVersion();
      }

      @Override
      public int getMinorVersion() {
         return driver.getMinorVersion();
      }

      @Override
      public boolean jdbcCompliant() {
         return driver.jdbcCompliant();
      }

      @Override
      public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
         return driver.getParentLogger();
      }
   }
}
