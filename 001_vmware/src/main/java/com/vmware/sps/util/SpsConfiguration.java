/*
 * Reads service settings once, in a static initializer, from a properties file whose name the
 * sps.properties system property can override, and caches them in static fields behind static
 * getters. The vc and qs reconnection settings are each built from infinite-attempt, attempt-count
 * and sleep keys. Thread pool settings are instead read from the same properties object on each
 * getThreadPoolConfig call. Any failure while loading aborts class initialization. The server GUID
 * is generated on first request unless set earlier, and the overwrite-QS-data flag can be switched
 * off at runtime.
 */
package com.vmware.sps.util;

import com.vmware.pbm.util.ThreadPoolFactory;
import com.vmware.vim.storage.common.util.PropertiesWrapper;
import com.vmware.vim.storage.common.util.UUIDFactory;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpsConfiguration {
   /**
    * The configuration file name.
    */
   public static final String SPS_PROPERTIES_FILE = "sps.properties";

   /**
    * A separate literal, not derived from the version constants in Constants, so changing one
    * leaves the other as is.
    */
   public static final String VASA_VERSION = "3.0";

   private static final Logger _logger = LoggerFactory
         .getLogger(SpsConfiguration.class);

   private static PropertiesWrapper _properties;
   private static String _serverGuid = null;
   private static String _extensionKey = null;
   private static Integer _webServerPort = null;
   private static String _queryFile = null;
   private static String _vcGuid = null;
   private static ReConnectionConfig _vcReConnConfig;
   private static ReConnectionConfig _qsReConnConfig;
   private static Boolean _overWriteQsData = null;
   private static String _pbmServerUrl;
   /**
    * These three start with defaults that the static block keeps when their keys are absent:
    * upgrade enabled, 300 seconds and 60 seconds.
    */
   private static Boolean _spsUpgradeEnabled = true;
   private static Integer _complianceTaskWaitTimeInSecs = 300;
   private static Integer _syncPolicyRetryWaitTimeInSecs = 60;

   /** key for the vlsi threadpool corepoolsize used in auto mode */
   public static final String VLSI_THREADPOOL_COREPOOLSIZE_AUTO_KEY =
                                          "spbm.vlsi.threadpool.corePoolSize.auto";
   public static final String VLSI_THREADPOOL_COREPOOLSIZE_SMALL = "10";
   public static final String VLSI_THREADPOOL_COREPOOLSIZE_LARGE = "20";

   static {
      String CONFIG_FILE_NAME = SPS_PROPERTIES_FILE;

      // Allow the configuration file name to be passed via a system property,
      // this allows people to use a non-package config file if they need to.
      String configFileName = SPS_PROPERTIES_FILE;
      try {
         try {
            // System.getProperty can throw, for example a SecurityException under a security
            // manager; the inner catch falls back to the packaged file name so loading still goes
            // on.
            configFileName =
               System.getProperty("sps.properties", SPS_PROPERTIES_FILE);
         }
         catch (Exception e) {
            _logger.warn("Error retrieving system property, using '"
                    + SPS_PROPERTIES_FILE + "'. Exception:" + e);
            configFileName = SPS_PROPERTIES_FILE;
         }
         // Every read below goes through this wrapper, and any exception from here to the end of
         // the block reaches the outer handler and is rethrown.
         _properties = new PropertiesWrapper(configFileName);

         // Kept null here, so the first getServerGuid call generates a GUID unless setServerGuid
         // runs before it.
         _serverGuid = null;

         _extensionKey = _properties.getProperty("sps.extensionKey", null);

         _webServerPort = _properties.getIntProperty("sps.http.port", 0);

         _queryFile = _properties.getProperty("sps.queryFile", null);

         // new Boolean(String) is true only for "true" in any letter case, so a missing or other
         // value gives false; new Integer(String) throws NumberFormatException on null or
         // non-numeric text, so the attempt and sleep keys must be present and numeric or class
         // loading fails.
         Boolean infiniteAttempt =
                  new Boolean(_properties.getProperty("sps.vcConnection.infiniteAttempt"));
         Integer attemptNumber =
                  new Integer(_properties.getProperty("sps.vcConnection.attemptNumber"));
         Integer sleepInterval =
                  new Integer(_properties.getProperty("sps.vcConnection.sleepInterval"));
         _vcReConnConfig =
                  new ReConnectionConfig(infiniteAttempt, attemptNumber,
                                         sleepInterval);

         infiniteAttempt =
            new Boolean(_properties.getProperty("sps.qsConnection.infiniteAttempt"));
         attemptNumber =
            new Integer(_properties.getProperty("sps.qsConnection.attemptNumber"));
         sleepInterval =
            new Integer(_properties.getProperty("sps.qsConnection.sleepInterval"));
         _qsReConnConfig =
            new ReConnectionConfig(infiniteAttempt, attemptNumber,
                                   sleepInterval);

         // Same Boolean parsing: an absent key or anything other than "true" leaves overwriting
         // off.
         _overWriteQsData =
                 new Boolean(_properties.getProperty("sps.overWriteQsData"));

         _pbmServerUrl =
            _properties.getProperty("sps.pbmServerUrl", null);

         _logger.debug("server GUID from the config file - " + _serverGuid);

         String spsUpgradeEnabled =
                 _properties.getProperty("sps.upgradeEnabled");
          // Upgrade defaults to on, but an explicit value other than "true", for example "yes",
          // turns it off.
          if (spsUpgradeEnabled == null) {
             // upgrade stays enabled unless configured otherwise
             spsUpgradeEnabled = "true";
          }
          _spsUpgradeEnabled = new Boolean(spsUpgradeEnabled);

          String complianceTaskWaitTimeInSecs =
                  _properties.getProperty("sps.compliance.complianceTaskWaitTime");
          // An absent key keeps the 300 second default; a non-numeric value throws and fails
          // loading.
          if (complianceTaskWaitTimeInSecs != null) {
             _complianceTaskWaitTimeInSecs = new Integer(complianceTaskWaitTimeInSecs);
          }

          String syncPolicyRetryWaitTimeInSecs =
                  _properties.getProperty("sps.syncPolicy.retryWaitTime");
          if (syncPolicyRetryWaitTimeInSecs != null) {
             _syncPolicyRetryWaitTimeInSecs =
                   new Integer(syncPolicyRetryWaitTimeInSecs);
          }
       }
       catch (Exception e) {
          _logger.error("Error reading the configuration file: " + e);
          // Thrown from a static initializer, this surfaces as ExceptionInInitializerError on
          // first use of the class, and later uses get NoClassDefFoundError.
          throw new RuntimeException("Error reading the configuration file:", e);
       }
    }

    /**
     * Shares the class lock with getServerGuid, so a value set before the first get is returned as
     * is, and setting null makes the next get generate a fresh one.
     */
    public static synchronized void setServerGuid(String serverGuid)
    {
        SpsConfiguration._serverGuid = serverGuid;
    }

    /*
     * Retrieves the serverGuid for the SPS server, generating and caching
     * one on first use if none is set.
     */
    public static synchronized String getServerGuid() {
       // Synchronization makes concurrent first calls share one generated value instead of each
       // creating its own.
       if (SpsConfiguration._serverGuid == null) {
          SpsConfiguration._serverGuid = new UUIDFactory.RandomSource().getServerGuid();
       }
       return SpsConfiguration._serverGuid;
    }

   /*
    * Generates a random GUID using java.util.UUID.
    */
    public static String generateServerGuid() {
        // Leaves the cached server GUID alone; each call returns a new random UUID string of 36
        // characters in the 8-4-4-4-12 hex form.
        final UUID uuid = java.util.UUID.randomUUID();
        return uuid.toString();
    }

    public static String getExtensionKey() {
        return _extensionKey;
    }

    public static Integer getWebServerPort() {
        return _webServerPort;
    }

    public static String getQueryFile() {
        return _queryFile;
    }

    public static String getVcGuid() {
      return _vcGuid;
    }

    /**
     * The VC GUID is never read from the file; it starts null and changes only through this
     * setter.
     */
    public static void setVcGuid(String vcGuid) {
      _vcGuid = vcGuid;
    }

    public static ReConnectionConfig getVcReConnConfig() {
      return _vcReConnConfig;
    }

    public static ReConnectionConfig getQsReConnConfig() {
      return _qsReConnConfig;
    }

    public static boolean isOverWriteQsData() {
      // The static block always assigns a Boolean here, so unboxing cannot meet null once the
      // class has loaded.
      return _overWriteQsData;
    }

    public static void disableOverWriteQsData() {
      try {
         // The wrapper is updated before the cached flag; if setProperty throws, the flag keeps
         // its old value and the caller gets a RuntimeException.
         _properties.setProperty("sps.overWriteQsData", "false");
      }
      catch (Exception e) {
         _logger.error("Error setting overWriteQsData: " + e);
         throw new RuntimeException("Error setting overWriteQsData", e);
      }

      _overWriteQsData = false;
   }

    public static String getPbmServerUrl() {
        return _pbmServerUrl;
    }

    public static boolean isUpgradeEnabled() {
       return _spsUpgradeEnabled;
    }

    public static int getComplianceTaskWaitTimeInSec() {
       return _complianceTaskWaitTimeInSecs;
    }

    public static int getSyncPolicyRetryWaitTimeInSecs() {
       return _syncPolicyRetryWaitTimeInSecs;
    }

   /**
    * Reads the properties on every call, so each call builds a new config. All types share
    * keepAlive (default 10) and queue size (default 100), except VLSI, which reads its own queue
    * key (default 50).
    */
   public static ThreadPoolConfig
         getThreadPoolConfig(ThreadPoolFactory.ThreadPoolTypeEnum threadPoolType) {

      int corePoolSize = 0, maxPoolSize = 0;
      int queueSize =
         _properties.getIntProperty("spbm.threadpool.queueSize", 100);
      final int keepAliveTime =
         _properties.getIntProperty("spbm.threadpool.keepAlive", 10);

      // A null type throws NullPointerException from the switch.
      switch(threadPoolType) {
      case PROFILE:
         corePoolSize =
            _properties.getIntProperty("spbm.profile.threadpool.corePoolSize", 5);
         maxPoolSize =
            _properties.getIntProperty("spbm.profile.threadpool.maxPoolSize", 32);
         break;

      case POLICY_BLOB:
         corePoolSize =
            _properties.getIntProperty("spbm.policyBlob.threadpool.corePoolSize", 10);
         maxPoolSize =
            _properties.getIntProperty("spbm.policyBlob.threadpool.maxPoolSize", 32);
         break;

      case VCQUERY:
         corePoolSize =
            _properties.getIntProperty("spbm.vcquery.threadpool.corePoolSize", 10);
         maxPoolSize =
            _properties.getIntProperty("spbm.vcquery.threadpool.maxPoolSize", 32);
         break;

      case VENDOR_PROVIDER:
         corePoolSize =
            _properties.getIntProperty("spbm.vendorProvider.threadpool.corePoolSize", 10);
         maxPoolSize =
            _properties.getIntProperty("spbm.vendorProvider.threadpool.maxPoolSize", 32);
         break;

      case VLSI:
         // Only the exact string "auto", which is also the default when the key is absent, selects
         // the auto key; any other value, such as "manual", selects the manual key, and both fall
         // back to 10. Example: with no keys set, VLSI gets core 10, max 50, queue 50, keepAlive
         // 10.
         corePoolSize =
            _properties.getProperty("spbm.vlsi.threadpool.corePoolSize.config","auto").equals("auto") ?
               _properties.getIntProperty(VLSI_THREADPOOL_COREPOOLSIZE_AUTO_KEY, 10)
              :_properties.getIntProperty("spbm.vlsi.threadpool.corePoolSize.manual", 10);

         maxPoolSize =
            _properties.getIntProperty("spbm.vlsi.threadpool.maxPoolSize", 50);
         queueSize =
            _properties.getIntProperty("spbm.vlsi.threadpool.queueSize", 50);
         break;

      // Any type not listed above uses the generic keys, which default to core 5 and max 32.
      default:
         corePoolSize =
            _properties.getIntProperty("spbm.generic.threadpool.corePoolSize", 5);
         maxPoolSize =
            _properties.getIntProperty("spbm.generic.threadpool.maxPoolSize", 32);
         break;
      }

      return new ThreadPoolConfig(corePoolSize, maxPoolSize, keepAliveTime,
                                  queueSize);
   }

   /**
    * Holds the three reconnection values as the static block parsed them; there are no setters, so
    * a built instance does not change.
    */
   public static class ReConnectionConfig {
      private Boolean   _infiniteAttempt;
      private Integer   _attemptNumber;
      private Integer   _sleepInterval;

      public ReConnectionConfig(Boolean infiniteAttempt, Integer attemptNumber,
                                Integer sleepInterval) {
         _infiniteAttempt = infiniteAttempt;
         _attemptNumber = attemptNumber;
         _sleepInterval = sleepInterval;
      }

      public Boolean isInifiteAttempt() {
         return _infiniteAttempt;
      }

      public Integer getAttemptNumber() {
         return _attemptNumber;
      }

      public Integer getSleepInterval() {
         return _sleepInterval;
      }
   }

   /**
    * Value holder built by getThreadPoolConfig with no setters; keepAliveTime is passed through as
    * read, and no unit is attached to it here.
    */
   public static class ThreadPoolConfig {
      private int corePoolSize;
      private int maxPoolSize;
      private int keepAliveTime;
      private int queueSize;

      public ThreadPoolConfig(int corePoolSize, int maxPoolSize,
                              int keepAliveTime, int queueSize) {
         this.corePoolSize = corePoolSize;
         this.maxPoolSize = maxPoolSize;
         this.keepAliveTime = keepAliveTime;
         this.queueSize = queueSize;
      }

      public int getCorePoolSize() {
         return corePoolSize;
      }

      public int getMaxPoolSize() {
         return maxPoolSize;
      }

      public int getKeepAliveTime() {
         return keepAliveTime;
      }

      public int getQueueSize() {
         return queueSize;
      }
   }

}
