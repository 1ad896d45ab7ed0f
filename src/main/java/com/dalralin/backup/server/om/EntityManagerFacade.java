/*
 * Each call creates its own entity manager and closes it before returning. Writes run inside a
 * transaction. A runtime failure rolls that transaction back and is rethrown as a
 * PersistenceException naming the subject. Reads build a select over the whole entity type, with
 * at most one comparison taken from a QueryParameter.
 */
package com.dalralin.backup.server.om;

import com.dalralin.GlobalConstants;
import com.dalralin.HibernateWrapper;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;

import java.util.List;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.TypedQuery;

import mazz.i18n.annotation.I18NMessage;

public class EntityManagerFacade {
   @I18NMessage("Could not save {0}")
   public static final String saveErrorMsg = "EntityManagerFacade.save-error";

   private static EntityManager createEntityManager() {
      return HibernateWrapper.getInstance().getEntityManagerFactory().createEntityManager();
   }

   /**
    * Only RuntimeException is caught and wrapped. The subject becomes the message argument.
    */
   private static <T> T write(Object subject, Function<EntityManager, T> work) throws PersistenceException {
      EntityManager manager = createEntityManager();
      EntityTransaction transaction = manager.getTransaction();
      try {
         transaction.begin();
         T result = work.apply(manager);
         transaction.commit();
         return result;
      } catch (RuntimeException error) {
         // The transaction may already have ended, for example when commit itself failed. Rolling
         // back a transaction that is not active would throw and hide the original error.
         if (transaction.isActive()) {
            transaction.rollback();
         }

         throw new PersistenceException(error, saveErrorMsg, subject);
      } finally {
         // The manager is closed on success and on failure alike.
         manager.close();
      }
   }

   private static <T> List<T> query(Class<T> type, QueryParameter<?> parameter) {
      EntityManager manager = createEntityManager();
      try {
         // Uses the class's fully qualified name as the entity name in the query.
         String select = "select e from " + type.getName() + " e";
         if (parameter == null) {
            return manager.createQuery(select, type).getResultList();
         }

         // For example, a parameter with property agentType and parameter name agentType gives
         // "... e where e.agentType <operator text> :agentType", with the value bound by name.
         TypedQuery<T> query = manager.createQuery(select + " where e." + parameter.getProperty() + " "
               + parameter.getOperator().getOperator() + " :" + parameter.getParamName(), type);
         return query.setParameter(parameter.getParamName(), parameter.getValue()).getResultList();
      } finally {
         manager.close();
      }
   }

   public static Agent getDefaultAgent() {
      // The first Agent whose agentType equals the default type, or null when there is none.
      return getSingleResultForQueryParameter(Agent.class, new QueryParameter<>("agentType", "agentType",
            GlobalConstants.defaultAgentType, QueryComparisonOperator.EQUAL));
   }

   public static void persist(Object entity) throws PersistenceException {
      write(entity, manager -> {
         manager.persist(entity);
         // Returns the entity only to fit write's function type.
         return entity;
      });
   }

   public static <T> T merge(T entity) throws PersistenceException {
      // Returns the managed copy that merge produced.
      return write(entity, manager -> manager.merge(entity));
   }

   public static void mergeAllPOJO(List<?> pojos) throws PersistenceException {
      write(pojos, manager -> {
         // All merges share one transaction, so a failure on any element rolls back the whole
         // list. The merged copies are not returned.
         pojos.forEach(manager::merge);
         return pojos;
      });
   }

   public static <T> List<T> findAll(Class<T> type) {
      return query(type, null);
   }

   public static <T> T getSingleResultForQueryParameter(Class<T> type, QueryParameter<?> parameter) {
      List<T> results = query(type, parameter);
      // When several rows match, the first one returned wins; the query sets no order.
      return results.isEmpty() ? null : results.get(0);
   }

   public static <T> List<T> findPOJOByQueryParameter(Class<T> type, QueryParameter<?> parameter) {
      return query(type, parameter);
   }
}
