/*
 * Builds a Hibernate SessionFactory from a configuration resource and exposes it as the JPA
 * EntityManagerFactory. setConfigFilePath must be called before start. The factory lives in the
 * single shared instance until shutdown closes it. It counts as started only while the factory
 * exists and is still open.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;

import javax.persistence.EntityManagerFactory;

import mazz.i18n.annotation.I18NMessage;

import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class HibernateWrapper implements Wrapper {
   @I18NMessage("Could not start Hibernate from {0}")
   public static final String startErrorMsg = "HibernateWrapper.start-error";
   @I18NMessage("Could not shut down Hibernate")
   public static final String shutdownErrorMsg = "HibernateWrapper.shutdown-error";
   private static final HibernateWrapper instance = new HibernateWrapper();
   private String configFilePath;
   private SessionFactory sessionFactory;

   public static HibernateWrapper getInstance() {
      return instance;
   }

   public void setConfigFilePath(String configFilePath) {
      this.configFilePath = configFilePath;
   }

   public EntityManagerFactory getEntityManagerFactory() {
      // SessionFactory extends EntityManagerFactory, so one object serves both APIs; this returns
      // null before start.
      return sessionFactory;
   }

   @Override
   public void start() throws StartupException {
      try {
         // configure(path) reads the named resource; the field is assigned only if the whole build
         // succeeds, otherwise it keeps its earlier value.
         sessionFactory = new Configuration().configure(configFilePath).buildSessionFactory();
      } catch (HibernateException error) {
         throw new StartupException(error, startErrorMsg, configFilePath);
      }
   }

   @Override
   public void shutdown() throws ShutdownException {
      try {
         // The field is kept after closing, so isStarted relies on isOpen to report false
         // afterwards; a shutdown before any start fails here with NullPointerException.
         sessionFactory.close();
      } catch (HibernateException error) {
         throw new ShutdownException(error, shutdownErrorMsg);
      }
   }

   @Override
   public boolean isStarted() {
      return sessionFactory != null && sessionFactory.isOpen();
   }

   @Override
   public String getName() {
      return "Hibernate";
   }
}
