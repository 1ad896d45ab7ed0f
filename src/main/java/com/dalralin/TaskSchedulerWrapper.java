/*
 * start creates one thread that runs a pass at once and then sixty minutes after each pass ends. A
 * pass loads the contexts whose task class is in taskClasses and builds each task reflectively
 * from its context. It runs the task and merges the context back. Errors from one context are
 * logged and the pass moves on, while an interrupted task ends the pass. ranOnce exists only in
 * memory, so after a JVM restart non-scheduleable tasks run once more.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.task.BaseMergeTask;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.FileRestoreTask;
import com.dalralin.backup.server.task.MergeRecoveryPointsTask;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

// Each pass runs the tasks of the stored task contexts through their classes: a scheduleable task on every
// pass, any other task once.
public class TaskSchedulerWrapper implements Wrapper {
   private static final Logger log = LoggerFactory.getLogger(TaskSchedulerWrapper.class);
   @I18NMessage("Task {0} of context {1} failed")
   public static final String taskErrorMsg = "TaskSchedulerWrapper.task-error";
   @I18NMessage("Could not stop the task scheduler")
   public static final String shutdownErrorMsg = "TaskSchedulerWrapper.shutdown-error";
   private static final TaskSchedulerWrapper instance = new TaskSchedulerWrapper();
   /**
    * The query below matches contexts with IN over this list; a stored context whose task class is
    * not listed here is never loaded or run.
    */
   private static final List<Class<? extends BaseMergeTask>> taskClasses = Arrays.asList(DataProtectionPolicyTask.class,
         MergeRecoveryPointsTask.class, FileRestoreTask.class);
   /**
    * Delay after the end of one pass before the next begins, not a fixed rate.
    */
   private static final long passMinutes = 60;
   /**
    * Ids of contexts whose non-scheduleable task has already been started; filled only by runTasks
    * and never emptied, so membership lasts for the life of the JVM.
    */
   private final Set<Long> ranOnce = new HashSet<>();
   /**
    * Non-null exactly while started; guarded by the instance lock.
    */
   private ScheduledExecutorService scheduler;

   public static TaskSchedulerWrapper getInstance() {
      return instance;
   }

   private void runTasks() {
      List<TaskExecutionContext> contexts = EntityManagerFacade.findPOJOByQueryParameter(TaskExecutionContext.class,
            new QueryParameter<>("taskClass", "taskClasses", taskClasses, QueryComparisonOperator.IN));
      for (TaskExecutionContext context : contexts) {
         try {
            // Each task class needs a public constructor taking TaskExecutionContext, or
            // getConstructor throws NoSuchMethodException; an exception inside the constructor
            // arrives as InvocationTargetException. Both are ReflectiveOperationException and are
            // logged below.
            BaseMergeTask task = context.getTaskClass().getConstructor(TaskExecutionContext.class).newInstance(context);
            // A scheduleable task runs without touching ranOnce; otherwise add returns true only
            // the first time for an id, e.g. id 7 runs in the first pass and is skipped in every
            // later one. The id is recorded before run, so a non-scheduleable task that fails is
            // not tried again.
            if (task.scheduleable() || ranOnce.add(context.getId())) {
               task.run();
               // Reached only after run returns normally; a failing run leaves the stored context
               // unmerged.
               EntityManagerFacade.merge(context);
            }
         } catch (InterruptedException interrupted) {
            // The interrupt from shutdownNow reaches a task as InterruptedException; the rest of
            // this pass is skipped.
            return;
         } catch (ReflectiveOperationException | PersistenceException | RuntimeException error) {
            // Catching RuntimeException here keeps the periodic schedule alive, since a pass that
            // throws would make scheduleWithFixedDelay suppress every later pass.
            log.error(error, taskErrorMsg, context.getTaskClass(), context.getId());
         }
      }
   }

   @Override
   public synchronized void start() throws StartupException {
      scheduler = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "TaskScheduler"));
      scheduler.scheduleWithFixedDelay(this::runTasks, 0, passMinutes, TimeUnit.MINUTES);
   }

   @Override
   public synchronized void shutdown() throws ShutdownException {
      // Interrupts a running pass and cancels pending ones, then waits up to 30 seconds; the
      // wait's result is ignored and the field is cleared either way.
      scheduler.shutdownNow();
      try {
         scheduler.awaitTermination(30, TimeUnit.SECONDS);
      } catch (InterruptedException interrupted) {
         // When the waiting thread is interrupted, the field keeps its executor, so isStarted
         // still reports true.
         throw new ShutdownException(interrupted, shutdownErrorMsg);
      }

      scheduler = null;
   }

   @Override
   public synchronized boolean isStarted() {
      return scheduler != null;
   }

   @Override
   public String getName() {
      return "TaskScheduler";
   }
}
