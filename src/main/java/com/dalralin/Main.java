/*
 * Boots the backup server process: it reads one required command-line option, configures log4j
 * from a properties file plus built-in overrides, then prepares and starts an ordered list of
 * service wrappers. After the wrappers are running it makes sure a default agent and at least one
 * user exist, links the default agent to older task contexts, and then parks its thread forever. A
 * JVM shutdown hook shares the wrapper list and stops the started wrappers in reverse order. The
 * startup steps must run in the order shown in startServer, because each one relies on the state
 * the previous one sets up.
 */
package com.dalralin;

import com.dalralin.backup.server.ServerControl;
import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.facade.DatabaseFacade;
import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.Authority;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.FileRestoreTask;
import com.dalralin.backup.server.task.MergeRecoveryPointsTask;
import com.dalralin.nat.NativeLibManager;
import com.dalralin.util.ClassPathUtil;
import com.dalralin.util.LocalizedException;
import com.dalralin.util.NonLocalizedByteSizeFormatter;
import com.dalralin.util.safe.ConfigFileLock;
import com.dalralin.util.safe.CryptoException;
import com.dalralin.util.safe.ServiceRegistry;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.Msg;
import mazz.i18n.annotation.I18NMessage;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.RollingFileAppender;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Running as a Thread means main returns as soon as start is called, and the whole startup and the
 * endless wait happen on this thread instead.
 */
public class Main extends Thread {
   private static final DerbyWrapper derbyWrapper = DerbyWrapper.getInstance();
   private static final HibernateWrapper hibernateWrapper = HibernateWrapper.getInstance();
   private static final TomcatWrapper tomcatWrapper = TomcatWrapper.getInstance();
   private static final TaskSchedulerWrapper taskSchedulerWrapper = TaskSchedulerWrapper.getInstance();
   private static final DiskSafeWrapper diskSafeWrapper = DiskSafeWrapper.getInstance();
   private static final ServiceWrapper serviceWrapper = ServiceWrapper.getInstance();
   private static final StorageCacheWrapper storageCacheWrapper = StorageCacheWrapper.getInstance();
   private static final VelocityWrapper velocityWrapper = VelocityWrapper.getInstance();
   private static final EventServiceWrapper eventServiceWrapper = EventServiceWrapper.getInstance();
   /**
    * Ordered wrapper list, filled by initializeServer, started front to back by startWrappers and
    * stopped back to front by the shutdown hook, which holds this same list object.
    */
   private static final List<Wrapper> wrappers = new ArrayList<>();
   private static final Logger log = LoggerFactory.getLogger(Main.class);
   @I18NMessage("Creating default agent")
   public static final String creatingDefaultAgentMsg;
   @I18NMessage("{0} started")
   public static final String wrapperStartedMsg;
   @I18NMessage("{0} shut down")
   public static final String wrapperShutDownMsg;
   @I18NMessage("Shutting down server")
   public static final String shuttingDownServerMsg;
   @I18NMessage("Error shutting down {0}")
   public static final String shutdownErrorMsg;
   @I18NMessage("Error starting up server")
   public static final String startupErrorMsg;
   @I18NMessage("Could not initialize private key")
   public static final String privateKeyErrorMsg;
   @I18NMessage("Main server interrupted")
   public static final String serverInterruptedMsg;
   @I18NMessage("Database drivers path not found ''{0}''")
   public static final String databaseDriversPathNotFoundMsg;
   @I18NMessage("Error loading database drivers")
   public static final String databaseDriversLoadErrorMsg;
   @I18NMessage("Could not open properties file")
   public static final String propertiesOpenErrorMsg;
   @I18NMessage("Generic failure opening or reading properties file")
   public static final String propertiesReadErrorMsg;
   @I18NMessage("Could not find any users.  Please set a username and password.")
   public static final String noUsersMsg;
   @I18NMessage("Resetting agent's public key")
   public static final String agentKeyResetMsg;
   @I18NMessage("Could not read log4j properties file")
   public static final String log4jPropertiesReadErrorMsg;
   @I18NMessage("Log4j properties file not found")
   public static final String log4jPropertiesNotFoundMsg;
   @I18NMessage("Specified path for logs is not a directory")
   public static final String logPathNotDirectoryMsg;
   @I18NMessage("Could not initialize logging")
   public static final String loggingInitErrorMsg;
   @I18NMessage("Specified path for logs does not exist")
   public static final String logPathNotExistMsg;
   @I18NMessage("Could not create default agent")
   public static final String defaultAgentCreateErrorMsg;
   @I18NMessage("Could not create user")
   public static final String userCreateErrorMsg;
   @I18NMessage("Could not reset admin password")
   public static final String adminPasswordResetErrorMsg;
   @I18NMessage("Starting CDP Server {0}")
   public static final String serverStartingMsg;
   @I18NMessage("CDP Server {0} Started")
   public static final String serverStartedMsg;
   @I18NMessage("Could not load native library")
   public static final String nativeLibLoadErrorMsg;
   @I18NMessage("Operating System: {0}")
   public static final String osNameMsg;
   @I18NMessage("Architecture: {0}")
   public static final String architectureMsg;
   @I18NMessage("OS Version: {0}")
   public static final String osVersionMsg;
   @I18NMessage("Max Configured Heap Memory: {0}")
   public static final String maxHeapMsg;
   @I18NMessage("Processors Detected: {0}")
   public static final String processorCountMsg;
   @I18NMessage("Total Physical Memory: {0}")
   public static final String totalMemoryMsg;
   @I18NMessage("Free Physical Memory: {0}")
   public static final String freeMemoryMsg;
   @I18NMessage("Could not set default agent description")
   public static final String defaultAgentDescriptionErrorMsg;
   @I18NMessage("Default agent does not exist")
   public static final String defaultAgentMissingMsg;
   @I18NMessage("Could not set agent on existing task contexts")
   public static final String taskContextAgentErrorMsg;
   public static final String usernamePropertyKey;
   public static final String passwordPropertyKey;
   public static final String consoleLogPatternSuffix;
   public static final String consoleAppenderKey;
   public static final String consoleLayoutKey;
   public static final String consoleLevelKey;
   public static final String unusedLogKey;
   public static final String rootAppenderSuffix;
   public static final String rollingAppenderKey;
   public static final String logFilePathKey;
   public static final String logLevelPropertyKey;
   public static final String logCategoryPropertyKey;
   public static final String rollingLayoutKey;
   public static final String rollingLevelKey;
   public static final String defaultLogLevel;
   public static final String firstSystemPropertyName;
   public static final String secondSystemPropertyName;
   /**
    * Set only by the String[] constructor and read by run, so the no-argument constructor leaves
    * it at whatever an earlier constructor stored.
    */
   private static String[] programArgs;
   /**
    * Holds whichever Main was constructed last, because both constructors overwrite it;
    * startServer passes it to Monitor.monitor.
    */
   private static Main instance;
   /**
    * Most methods copy this into a local at entry; the comments below describe the path taken
    * while it is zero.
    */
   public static int guardCounter;
   /**
    * Holds 27 entries built in the static block; code reads them by index as option names, system
    * property names, default paths and fixed values.
    */
   private static final String[] stringTable;
   /**
    * Built by initOptions and consumed by parseArguments and ServerOptions.processOptions.
    */
   private Options commandLineOptions;
   private String[] requiredOptionNames;
   private String[] optionalOptionNames;
   /**
    * Passed as the last argument to ServerOptions.processOptions.
    */
   private static final String optionsKey;

   static {
      // Each constant goes through decode during class initialisation, so every field is assigned
      // before main or any static method can read it.
      serverStartedMsg = decode("");
      loggingInitErrorMsg = decode("");
      defaultAgentMissingMsg = decode("");
      logFilePathKey = decode("");
      log4jPropertiesNotFoundMsg = decode("");
      adminPasswordResetErrorMsg = decode("");
      startupErrorMsg = decode("");
      logCategoryPropertyKey = decode("");
      passwordPropertyKey = decode("");
      agentKeyResetMsg = decode("");
      consoleLevelKey = decode("");
      totalMemoryMsg = decode("");
      maxHeapMsg = decode("");
      processorCountMsg = decode("");
      propertiesReadErrorMsg = decode("");
      defaultAgentCreateErrorMsg = decode("");
      serverStartingMsg = decode("");
      wrapperStartedMsg = decode("");
      shuttingDownServerMsg = decode("");
      rollingLayoutKey = decode("");
      serverInterruptedMsg = decode("");
      creatingDefaultAgentMsg = decode("");
      freeMemoryMsg = decode("");
      osNameMsg = decode("");
      wrapperShutDownMsg = decode("");
      usernamePropertyKey = decode("");
      databaseDriversLoadErrorMsg = decode("");
      firstSystemPropertyName = decode("");
      logPathNotDirectoryMsg = decode("");
      osVersionMsg = decode("");
      rollingLevelKey = decode("");
      defaultLogLevel = decode("");
      privateKeyErrorMsg = decode("");
      taskContextAgentErrorMsg = decode("");
      consoleLayoutKey = decode("");
      log4jPropertiesReadErrorMsg = decode("");
      secondSystemPropertyName = decode("");
      logPathNotExistMsg = decode("");
      shutdownErrorMsg = decode("");
      rootAppenderSuffix = decode("");
      noUsersMsg = decode("");
      rollingAppenderKey = decode("");
      databaseDriversPathNotFoundMsg = decode("");
      unusedLogKey = decode("");
      nativeLibLoadErrorMsg = decode("");
      optionsKey = decode("");
      propertiesOpenErrorMsg = decode("");
      logLevelPropertyKey = decode("");
      defaultAgentDescriptionErrorMsg = decode("");
      architectureMsg = decode("");
      userCreateErrorMsg = decode("");
      consoleAppenderKey = decode("");
      consoleLogPatternSuffix = decode("");

      // Fills stringTable slot by slot; the length of 27 bounds every stringTable index used
      // below, the highest being 26.
      String[] table = new String[27];
      for (int index = 0; index < table.length; index++) {
         table[index] = decode("");
      }
      stringTable = table;
   }

   // Reverses the XOR masking applied to the embedded strings.
   private static String decode(String encoded) {
      // Works on a copy of the chars, so the input string is never changed.
      char[] chars = encoded.toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int key;
         // The key cycles with period five by position: for example, index 7 gives 7 % 5 = 2 and
         // so key 27, while index 10 wraps back to key 113. Applying the same key twice restores
         // the char, so one routine both masks and unmasks.
         switch (index % 5) {
         case 0:
            key = 113;
            break;
         case 1:
            key = 57;
            break;
         case 2:
            key = 27;
            break;
         case 3:
            key = 40;
            break;
         default:
            key = 61;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      // Interning makes equal results share one String instance.
      return new String(chars).intern();
   }

   /**
    * Lazily creates an instance only while guardCounter is zero; otherwise it returns whatever
    * instance holds, which may be null.
    */
   public static Main getInstance() {
      Main main = instance;
      if (guardCounter == 0) {
         if (main == null) {
            instance = new Main();
         }

         main = instance;
      }

      return main;
   }

   /**
    * Registers itself as the shared instance, so later constructions replace earlier ones.
    */
   public Main() {
      instance = this;
   }

   /**
    * Stores the arguments statically because run, not the constructor, parses them later on the
    * new thread.
    */
   public Main(String[] args) {
      programArgs = args;
      instance = this;
   }

   public void placeholder() {
   }

   /**
    * start rather than run, so parsing and startup happen on the new thread and this method
    * returns at once.
    */
   public static void main(String[] args) {
      new Main(args).start();
   }

   @Override
   public void run() {
      int guardCounter = Main.guardCounter;
      // The CommandLine returned here is discarded; parsing matters only for its side effects and
      // for the exit on bad input.
      parseArguments(programArgs);
      startServer(programArgs);
      if (CryptoException.guardFlag != 0) {
         guardCounter++;
         Main.guardCounter = guardCounter;
      }

   }

   /**
    * Declares exactly one option, which takes no value, and lists it as required; no option is
    * optional.
    */
   private void initOptions() {
      this.requiredOptionNames = new String[]{stringTable[0]};
      this.optionalOptionNames = new String[0];
      // The long name is stringTable[0] and the description is stringTable[1].
      Option option = new Option("", stringTable[0], false, stringTable[1]);
      this.commandLineOptions = new Options();
      this.commandLineOptions.addOption(option);
   }

   /**
    * Never returns a partial result on failure: any parse or validation error ends the JVM with
    * exit status 1.
    */
   private CommandLine parseArguments(String[] args) {
      CommandLine line = null;
      this.initOptions();

      try {
         CommandLineParser parser = new PosixParser();

         try {
            line = parser.parse(this.commandLineOptions, args);
         } catch (ParseException parseError) {
            // Prints the parser's reason to stderr, behind a prefix taken from stringTable[11],
            // and rethrows so the outer catch ends the process.
            System.err.println(stringTable[11] + parseError.getMessage());
            throw parseError;
         }

         // Checks the parsed line against the required and optional name lists; any exception it
         // throws also leads to exit status 1.
         ServerOptions.processOptions(line, this.commandLineOptions, this.requiredOptionNames, this.optionalOptionNames, optionsKey);
      } catch (Exception error) {
         System.exit(1);
      }

      return line;
   }

   /**
    * Failures in any startup step arrive as StartupException, are logged once, and end this
    * method, so nothing after the failing step runs.
    */
   public static void startServer(String[] args) {
      int guardCounter = Main.guardCounter;

      try {
         try {
            // Runs first so that every later log call goes through the log4j setup built here; a
            // logging failure is rewrapped as a StartupException.
            configureLogging();
         } catch (LocalizedException loggingError) {
            throw new StartupException(loggingError, loggingInitErrorMsg);
         }

         // Must come before startWrappers, because the wrapper list is empty until this call fills
         // it.
         initializeServer();
         logSystemInfo();
         startWrappers();
         ensureDefaultAgent();
         assignDefaultAgentIfNeeded();
         log.info(serverStartedMsg, stringTable[9]);

         try {
            // Hands the shared instance to the monitor only after every startup step has
            // succeeded.
            Monitor.monitor(instance);

            // Keeps this thread alive forever; only an interrupt or another exception ends the
            // wait, and either one is logged.
            while(true) {
               Thread.sleep(Long.MAX_VALUE);
            }
         } catch (InterruptedException interrupted) {
            log.error(serverInterruptedMsg, new Object[]{interrupted});
         } catch (Exception error) {
            log.error(serverInterruptedMsg, new Object[]{error});
         }
      } catch (StartupException startupError) {
         log.error(startupError, startupErrorMsg);
      }

      if (guardCounter != 0) {
         int flag = CryptoException.guardFlag;
         flag++;
         CryptoException.guardFlag = flag;
      }
   }

   /**
    * Starts wrappers in list order; if one throws, the exception propagates and every later
    * wrapper stays unstarted.
    */
   private static void startWrappers() throws StartupException {
      int guardCounter = Main.guardCounter;

      // The hook is registered before any wrapper starts, so a JVM exit during startup still stops
      // the wrappers that were already running.
      ShutDownService shutDownService = new ShutDownService();
      shutDownService.setWrappers(wrappers);
      Runtime.getRuntime().addShutdownHook(new Thread(shutDownService));

      // Wrappers start strictly in the order initializeServer added them, so each one can rely on
      // those before it, for example derby before hibernate.
      for (Wrapper wrapper : wrappers) {
         wrapper.start();
         log.info(wrapperStartedMsg, wrapper.getName());
         if (guardCounter != 0) {
            break;
         }
      }
   }

   /**
    * A missing drivers directory is only a warning; startup continues without extra drivers.
    */
   private static void loadDatabaseDrivers() throws StartupException {
      int guardCounter = Main.guardCounter;

      try {
         // The directory path comes from ServerFacade; it is read before the database wrappers are
         // started.
         File driversDir = new File(ServerFacade.getDatabaseDriversPath());
         if (guardCounter == 0) {
            if (driversDir.exists() && driversDir.isDirectory()) {
               File[] files = driversDir.listFiles();
               // listFiles returns null on an I/O error, and that case simply ends the load
               // without a warning.
               if (files == null) {
                  return;
               }

               for (File driverFile : files) {
                  if (guardCounter != 0) {
                     return;
                  }

                  // Only regular files whose names DatabaseFacade accepts are added to the class
                  // path; subdirectories and other names are ignored.
                  if (DatabaseFacade.validDatabaseDriverName(driverFile.getName()) && driverFile.isFile()) {
                     ClassPathUtil.addFile(driverFile);
                  }
               }

               return;
            }

            // Reached when the path does not exist or is not a directory; it logs the absolute
            // path for diagnosis.
            log.warn(databaseDriversPathNotFoundMsg, new Object[]{driversDir.getAbsolutePath()});
         }

      } catch (Exception error) {
         // Any failure, including one from ClassPathUtil, stops startup under the driver-load
         // message.
         throw new StartupException(error, databaseDriversLoadErrorMsg);
      }
   }

   /**
    * Runs on the JVM's shutdown-hook thread and stops wrappers in the reverse of their start
    * order.
    */
   private static class ShutDownService implements Runnable {
      List<Wrapper> wrappers;

      /**
       * Keeps the caller's list reference instead of copying it, so wrappers added after this call
       * are also seen.
       */
      public void setWrappers(List<Wrapper> wrappers) {
         this.wrappers = wrappers;
      }

      @Override
      public void run() {
         Main.log.info(shuttingDownServerMsg, new Object[0]);
         // Reverses the shared list in place, so the last wrapper started, velocity, stops first
         // and derby stops last. For example, a list of derby, hibernate and tomcat becomes
         // tomcat, hibernate, derby.
         Collections.reverse(this.wrappers);

         for (Wrapper wrapper : this.wrappers) {
            // Skips wrappers that never started, which happens when startup failed partway through
            // the list.
            if (wrapper.isStarted()) {
               try {
                  wrapper.shutdown();
                  Main.log.info(wrapperShutDownMsg, wrapper.getName());
               } catch (ShutdownException shutdownError) {
                  // Logs the failure and moves on, so one failing wrapper does not stop the others
                  // from shutting down.
                  Main.log.error(shutdownError, shutdownErrorMsg, wrapper.getName());
               }
            }
         }

      }
   }

   /**
    * Appends to the static wrapper list, so it is meant to run once per process; a second call
    * would add every wrapper again.
    */
   private static void initializeServer() throws StartupException {
      // Sets the i18n bundle and switches the logger type before the first log call in this
      // method.
      Msg.setBundleBaseNameDefault(GlobalConstants.bundleBaseName);
      Logger.setDumpLogKeys(false);
      Logger.setDumpStackTraces(true);
      // Switches the i18n logger onto log4j, which configureLogging has already set up.
      LoggerFactory.resetLoggerType(LoggerFactory.LoggerType.LOG4J);
      log.info(serverStartingMsg, stringTable[9]);
      // Registers GeneralServiceImpl with ServiceRegistry before the native library and the key
      // file are touched.
      ServiceRegistry.register(new GeneralServiceImpl());

      try {
         // Any native load failure is fatal and is rewrapped with the native-library message.
         NativeLibManager.load();
      } catch (Exception error) {
         throw new StartupException(error, nativeLibLoadErrorMsg);
      }

      // Registers the BouncyCastle JCE provider before the private key file is initialised below.
      Security.addProvider(new BouncyCastleProvider());
      // Puts the database driver jars on the class path before any wrapper has been started.
      loadDatabaseDrivers();

      try {
         // All three catch branches map to the same private-key message, so the cause is kept only
         // as the wrapped exception.
         ServerControl.initializePrivateKeyFile(new File(GlobalUtil.configDir));
      } catch (CryptoException cryptoError) {
         throw new StartupException(cryptoError, privateKeyErrorMsg);
      } catch (SecurityException securityError) {
         throw new StartupException(securityError, privateKeyErrorMsg);
      } catch (Exception error) {
         throw new StartupException(error, privateKeyErrorMsg);
      }

      // The derby data path comes from system property stringTable[25], with stringTable[24] as
      // the fallback.
      String dataPath = System.getProperty(stringTable[25]);
      if (guardCounter == 0) {
         if (dataPath == null) {
            dataPath = stringTable[24];
         }

         derbyWrapper.setDataPath(dataPath);
      }

      // Configuration is set on the wrappers before they are added to the list, and none of them
      // is started yet.
      serviceWrapper.setConfigDir(GlobalUtil.configDir);
      hibernateWrapper.setConfigFilePath(stringTable[26]);
      // This add order is the start order, and its reverse is the shutdown order.
      wrappers.add(derbyWrapper);
      wrappers.add(hibernateWrapper);
      wrappers.add(eventServiceWrapper);
      wrappers.add(serviceWrapper);
      wrappers.add(diskSafeWrapper);
      wrappers.add(storageCacheWrapper);
      wrappers.add(taskSchedulerWrapper);
      wrappers.add(tomcatWrapper);
      wrappers.add(velocityWrapper);
   }

   /**
    * Builds the log4j settings from a file, then overrides some keys in code before applying them
    * in one configure call.
    */
   private static void configureLogging() throws LocalizedException {
      int guardCounter = Main.guardCounter;
      // The config directory comes from system property stringTable[6] or, if it is unset,
      // stringTable[18]; the file name stringTable[21] is appended to it.
      String configDir = System.getProperty(stringTable[6]);
      String log4jPath = configDir;
      if (guardCounter == 0) {
         if (log4jPath == null) {
            configDir = stringTable[18];
         }

         log4jPath = configDir + "" + stringTable[21];
      }

      Properties properties = new Properties();

      // Closes the stream automatically; a missing file and a read error map to two different
      // messages.
      try (FileInputStream in = new FileInputStream(log4jPath)) {
         properties.load(in);
      } catch (FileNotFoundException notFound) {
         throw new LocalizedException(notFound, log4jPropertiesNotFoundMsg);
      } catch (IOException readError) {
         throw new LocalizedException(readError, log4jPropertiesReadErrorMsg);
      }

      String rootLogger = stringTable[22];
      // When console logging is on, a console appender is defined and its name is added to the
      // root logger value ahead of the file appender.
      Boolean consoleLogging = ServerConstants.ENABLE_CONSOLE_LOGGING;
      if (guardCounter == 0) {
         if (consoleLogging) {
            properties.setProperty(consoleAppenderKey, ConsoleAppender.class.getName());
            properties.setProperty(consoleLayoutKey, PatternLayout.class.getName());
            properties.setProperty(consoleLevelKey, defaultLogLevel);
            rootLogger = rootLogger + "" + consoleLogPatternSuffix;
         }

         // The rolling file appender is always defined, whatever the file contained, and the root
         // logger is then rebuilt from stringTable[22] and the suffixes.
         properties.setProperty(rollingAppenderKey, RollingFileAppender.class.getName());
         properties.setProperty(rollingLayoutKey, PatternLayout.class.getName());
         properties.setProperty(rollingLevelKey, defaultLogLevel);
         // Written under the key stringTable[15], which replaces any root-logger line that came
         // from the file.
         String rootValue = rootLogger + "" + rootAppenderSuffix;
         properties.setProperty(stringTable[15], rootValue);
      }

      // The log directory comes from system property stringTable[19] or the default
      // stringTable[23]; it must already exist and be a directory, because nothing here creates
      // it.
      String logDir = System.getProperty(stringTable[19]);
      if (guardCounter == 0) {
         if (logDir == null) {
            logDir = stringTable[23];
         }
      }

      // Existence is checked before directory-ness so that each failure gives its own message.
      File logDirFile = new File(logDir);
      boolean usable = logDirFile.exists();
      if (guardCounter == 0) {
         if (!usable) {
            throw new LocalizedException(logPathNotExistMsg);
         }

         usable = logDirFile.isDirectory();
      }

      if (!usable) {
         throw new LocalizedException(logPathNotDirectoryMsg);
      }

      // The log file path is the chosen directory plus stringTable[16].
      properties.setProperty(logFilePathKey, logDir + "" + stringTable[16]);
      // The level comes from firstSystemPropertyName with default stringTable[17], and the
      // category from secondSystemPropertyName with default stringTable[20].
      String logLevel = System.getProperty(firstSystemPropertyName);
      String logCategory = logLevel;
      if (guardCounter == 0) {
         if (logLevel == null) {
            logLevel = stringTable[17];
         }

         properties.setProperty(logLevelPropertyKey, logLevel);
         // The category is read only after the level has been stored.
         logCategory = System.getProperty(secondSystemPropertyName);
      }

      if (guardCounter == 0) {
         if (logCategory == null) {
            logCategory = stringTable[20];
         }

         properties.setProperty(logCategoryPropertyKey, logCategory);
      }

      // Applies the merged properties; until this call runs, log4j has none of the settings built
      // above.
      PropertyConfigurator.configure(properties);
   }

   /**
    * Creates or repairs the default agent only once the config lock reports configured or setup
    * pending; the admin-user step and the user check below it always run.
    */
   private static void ensureDefaultAgent() throws StartupException {
      int guardCounter = Main.guardCounter;
      // A configured lock skips the setup-pending check; if neither holds, the code jumps straight
      // to createAdminUser.
      boolean needsAgent = ConfigFileLock.getInstance().isConfigured();
      agentCheck: {
         configuredCheck: {
            if (guardCounter == 0) {
               if (needsAgent) {
                  break configuredCheck;
               }

               needsAgent = ConfigFileLock.getInstance().isSetupPending();
            }

            if (!needsAgent) {
               break agentCheck;
            }
         }

         // A null result means no default agent exists yet.
         Agent defaultAgent = EntityManagerFacade.getDefaultAgent();
         Agent agent = defaultAgent;
         if (guardCounter == 0) {
            if (agent == null) {
               log.info(creatingDefaultAgentMsg);
               // A new agent gets the name stringTable[12], the default agent type and the
               // description stringTable[14].
               defaultAgent = new Agent(stringTable[12], GlobalConstants.defaultAgentType);
               defaultAgent.setDescription(stringTable[14]);
               // The OS type is WINDOWS when system property stringTable[3] matches the pattern
               // stringTable[13], and LINUX otherwise.
               defaultAgent.setAgentOSType(System.getProperty(stringTable[3]).matches(stringTable[13])
                     ? Agent.AgentOSType.WINDOWS : Agent.AgentOSType.LINUX);

               try {
                  // A persist failure aborts startup; after a successful persist the description
                  // check below is skipped, because the description was just set.
                  EntityManagerFacade.persist(defaultAgent);
               } catch (PersistenceException persistError) {
                  throw new StartupException(persistError, defaultAgentCreateErrorMsg);
               }

               if (guardCounter == 0) {
                  break agentCheck;
               }
            }

            agent = defaultAgent;
         }

         // Repairs an existing agent whose description is null by giving it the default and
         // merging the change.
         if (guardCounter == 0 && agent.getDescription() == null) {
            defaultAgent.setDescription(stringTable[14]);

            try {
               EntityManagerFacade.merge(defaultAgent);
            } catch (PersistenceException mergeError) {
               throw new StartupException(mergeError, defaultAgentDescriptionErrorMsg);
            }
         }
      }

      // Runs before the user count so that a credentials file can supply the first user.
      createAdminUser();
      // Startup refuses to continue with zero users; for example, an empty user table and no
      // credentials file ends here.
      if (EntityManagerFacade.findAll(User.class).size() == 0) {
         throw new StartupException(noUsersMsg);
      }
   }

   /**
    * Reads a credentials file, if present, to create or reset an admin user, then deletes the
    * file.
    */
   private static void createAdminUser() throws StartupException {
      int guardCounter = Main.guardCounter;
      Properties properties = new Properties();
      String userFilePath = System.getProperty(stringTable[6]);
      String configDir = userFilePath;
      // With system property stringTable[6] set, the path is that value plus stringTable[5]; if it
      // is unset, the path is stringTable[8] alone, with no suffix.
      resolvePath: {
         if (guardCounter == 0) {
            if (configDir == null) {
               userFilePath = stringTable[8];
               if (guardCounter == 0) {
                  break resolvePath;
               }
            }

            configDir = userFilePath + "" + stringTable[5];
         }

         userFilePath = configDir;
      }

      File userFile = new File(userFilePath);
      // A missing file is the normal case and does nothing.
      if (!userFile.exists()) {
         return;
      }

      try {
         FileInputStream stream = new FileInputStream(userFile);

         try {
            properties.load(stream);
         } finally {
            stream.close();
         }
      } catch (FileNotFoundException notFound) {
         // Also covers a file removed between the exists check and the open; that is treated the
         // same as no file.
         return;
      } catch (IOException readError) {
         throw new StartupException(readError, propertiesOpenErrorMsg);
      } catch (Exception error) {
         throw new StartupException(error, propertiesReadErrorMsg);
      }

      // Both the username and the password must be present; if either is missing, the method
      // returns without touching the database.
      String username = properties.getProperty(usernamePropertyKey);
      String password = properties.getProperty(passwordPropertyKey);
      String credential = username;
      // A file holding only a username stops here, and the file is left in place.
      if (guardCounter == 0) {
         if (credential == null) {
            return;
         }

         credential = password;
      }

      if (credential != null) {
         // Looks the user up by an equality match on field stringTable[7]; no match means a new
         // User is created.
         User user = EntityManagerFacade.getSingleResultForQueryParameter(User.class,
               new QueryParameter<>(stringTable[7], stringTable[7], username, QueryComparisonOperator.EQUAL));
         User target = user;
         if (guardCounter == 0) {
            if (target == null) {
               // Both new and existing users get the username and a hashed form of the password
               // from the file, never the raw text.
               user = new User();
            }

            user.setUsername(username);
            user.setPassword(UserFacade.hashPassword(password));
            target = user;
         }

         target.setEnabled(true);
         // Replaces all granted authorities with a single ADMIN role, so any other roles the user
         // had are dropped.
         List authorities = new ArrayList<>();
         authorities.add(new Authority(user, Authority.AllowedAuthority.ADMIN.getRoleName()));
         user.setGrantedAuthorities(authorities);

         try {
            // merge covers both the new and the existing user; a failure aborts startup before the
            // file is deleted.
            EntityManagerFacade.merge(user);
         } catch (PersistenceException mergeError) {
            throw new StartupException(mergeError, adminPasswordResetErrorMsg);
         }

         // Deleting the file after a successful merge keeps the next startup from resetting the
         // same user again.
         userFile.delete();
      }
   }

   /**
    * Writes system facts to the log; it changes no state.
    */
   private static void logSystemInfo() {
      log.info(osNameMsg, System.getProperty(stringTable[3]));
      log.info(architectureMsg, System.getProperty(stringTable[4]));
      log.info(osVersionMsg, System.getProperty(stringTable[2]));
      Runtime runtime = Runtime.getRuntime();
      log.info(processorCountMsg, Integer.toString(runtime.availableProcessors()));
      log.info(maxHeapMsg, NonLocalizedByteSizeFormatter.getFriendlyString(Long.valueOf(runtime.maxMemory())));
      // The cast needs the com.sun.management form of the bean, which is the one that exposes
      // physical memory sizes.
      OperatingSystemMXBean osBean = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
      log.info(totalMemoryMsg, NonLocalizedByteSizeFormatter.getFriendlyString(Long.valueOf(osBean.getTotalPhysicalMemorySize())));
      log.info(freeMemoryMsg, NonLocalizedByteSizeFormatter.getFriendlyString(Long.valueOf(osBean.getFreePhysicalMemorySize())));
   }

   /**
    * Runs only when the config lock reports configured; a pending setup skips the task linking.
    */
   private static void assignDefaultAgentIfNeeded() throws StartupException {
      if (ConfigFileLock.getInstance().isConfigured()) {
         assignDefaultAgentToTasks();
      }

   }

   /**
    * Gives the default agent to saved task contexts of the three listed task types that have no
    * agent yet.
    */
   private static void assignDefaultAgentToTasks() throws StartupException {
      int guardCounter = Main.guardCounter;
      Agent defaultAgent = EntityManagerFacade.getDefaultAgent();
      // Unlike ensureDefaultAgent, a missing agent here is fatal.
      if (defaultAgent == null) {
         throw new StartupException(defaultAgentMissingMsg);
      }

      List taskClasses = new ArrayList<>();
      taskClasses.add(DataProtectionPolicyTask.class);
      taskClasses.add(FileRestoreTask.class);
      taskClasses.add(MergeRecoveryPointsTask.class);
      // An IN match on field stringTable[10] against the three task classes selects the contexts.
      QueryParameter parameter = new QueryParameter<>(stringTable[10], stringTable[10], taskClasses, QueryComparisonOperator.IN);
      List contexts = EntityManagerFacade.findPOJOByQueryParameter(TaskExecutionContext.class, parameter);
      List updated = new ArrayList<>();

      for (TaskExecutionContext context : (List<TaskExecutionContext>) contexts) {
         if (guardCounter != 0) {
            return;
         }

         if (guardCounter == 0) {
            // Contexts that already have an agent are left unchanged and are not merged.
            if (context.getAgent() == null) {
               context.setAgent(defaultAgent);
               updated.add(context);
            }
         } else {
            context.setAgent(defaultAgent);
            updated.add(context);
         }

         if (guardCounter != 0) {
            break;
         }
      }

      // Saves only the changed contexts, in one call; for example, if 5 contexts match and 2 lack
      // an agent, only those 2 are merged, and with none the database is not touched.
      if (guardCounter == 0 && !updated.isEmpty()) {
         try {
            EntityManagerFacade.mergeAllPOJO(updated);
         } catch (PersistenceException mergeError) {
            throw new StartupException(mergeError, taskContextAgentErrorMsg);
         }
      }
   }
}
