package com.vmware.sps.upgrade.b2b.patch.action;

import com.vmware.sps.upgrade.b2b.patch.PatchVersion;
import com.vmware.sps.upgrade.b2b.patch.exception.PatchException;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * As a part of patch action we will synchronize the values that admin might have set in the
 * saved log4j properties to the log4j2 properties. This way we can
 * ensure no customized Log settings get lost.
 * <br>
 * If the log4j2 properties file cannot be updated, an error is logged and the patch continues.
 */

public class Log4j2PatchAction extends AbstractPatchAction {
   private final String CONFPATH = "/usr/lib/vmware-vpx/sps/conf/";
   private final String LOG4J2PROPFILE = "log4j2.properties";
   private final String LOG4JRPMSAVEFILE = "log4j.properties.rpmsave";
   private final Map<String, String> KeyMap = createLog4j1ToLog4j2Map();


   public Log4j2PatchAction(final PatchVersion patchVersion) {

      super(patchVersion);
   }

   @Override
   public void patch() throws PatchException {
      log.info("Log4j2 Patch Action started.");

      Properties log4jProperties = new Properties();
      File log4j2File;
      try {
         log4j2File = new File(CONFPATH + LOG4J2PROPFILE);
         // A missing rpmsave file lands in the catch below and ends the action early with no
         // change to the log4j2 file.
         log4jProperties.load(new FileInputStream(CONFPATH + LOG4JRPMSAVEFILE));
      } catch (Exception e) {
         // Any read failure, not only a missing file, is treated as the major-upgrade case and
         // logged at info level.
         log.info("Failed to read " + LOG4JRPMSAVEFILE +
               ". Probably a major upgrade. " + "Skipping patch action for major upgrade. {}",
               e.toString());
         printPatchInfo();
         return;
      }

      Map<String, String> KeysToUpdate = new HashMap<String, String>();

      // update only those keys that are actually present in log4j.properties
      for (String key : KeyMap.keySet()) {
         if (log4jProperties.containsKey(key)) {
            // The value is copied as written in the old file; a level like "INFO, file" is carried
            // over unchanged.
            KeysToUpdate.put(KeyMap.get(key), log4jProperties.getProperty(key));
         }
      }

      if (log4j2File.exists()) {
      // now update the log4j2 config file
         try {
            // The file is opened for writing by its owner before saving; the result is only
            // logged, so a failed change shows up later as a save error.
            boolean result = log4j2File.setWritable(true, true);
            log.debug("Log4j2 properties file permission changed: " + result);
            PropertiesConfiguration log4j2Properties =
               new PropertiesConfiguration(CONFPATH + LOG4J2PROPFILE);
            for (Map.Entry<String, String> entry : KeysToUpdate.entrySet()) {
               log4j2Properties.setProperty(entry.getKey(), entry.getValue());
            }

            // A failure here is caught below and logged, and the patch still reports success.
            log4j2Properties.save();
         } catch (Exception e) {
            log.error("Failed to update log4j2 properties.{}", e.toString());
         } finally {
            // Afterwards the owner write permission granted above is removed again.
            log4j2File.setWritable(false, true);
         }
      } else {
         // With no log4j2 file, the values read above are dropped and nothing is written.
         log.info("Unable to find log4j2.properties file" + "Using default log values. " +
               "Exiting Patch gracefully.");
      }
      printPatchInfo();
   }

   /**
    * Since, Log4j2 configuration and its key pattern is completely different from log4j version, we
    * will need to use a Mapping between old key and new key.
    */
   private Map<String, String> createLog4j1ToLog4j2Map() {
      Map<String, String> KeyMap = new HashMap<>();

      KeyMap.put("log4j.logger.com.vmware", "logger.vmware.level");
      KeyMap.put("log4j.logger.com.vmware.vim.storage.common",
            "logger.storagecommon.level");
      KeyMap.put("log4j.logger.com.vmware.pbm", "logger.pbm.level");
      KeyMap.put("log4j.logger.com.vmware.spbm", "logger.spbm.level");
      KeyMap.put("log4j.logger.com.vmware.sps", "logger.sps.level");
      KeyMap.put("log4j.logger.com.vmware.vim.sms", "logger.sms.level");
      KeyMap.put("log4j.logger.com.vmware.vslm", "logger.vslm.level");
      KeyMap.put("log4j.logger.com.vmware.vim.query.client",
            "logger.queryclient.level");
      KeyMap.put("log4j.logger.org.dozer", "logger.dozer.level");
      KeyMap.put("log4j.logger.org.springframework", "logger.springframework.level");
      KeyMap.put("log4j.logger.org.apache", "logger.apache.level");
      KeyMap.put("log4j.logger.com.vmware.vim.vmomi", "logger.vmomi.level");
      KeyMap.put("log4j.logger.com.vmware.sps.benchmarking.rise",
            "logger.benchmarking.level");
      KeyMap.put("log4j.logger.com.vmware.vim.vmomi.core.tracing",
            "logger.vslitracing.level");
      KeyMap.put("log4j.logger.httpclient.wire", "logger.wire.level");
      KeyMap.put("log4j.logger.httpclient.wire.header", "logger.wireheader.level");
      KeyMap.put("log4j.logger.httpclient.wire.content", "logger.wirecontent.level");
      KeyMap.put("log4j.appender.file.MaxFileSize", "appender.rolling.policies.size.size");
      KeyMap.put("log4j.appender.file.MaxBackupIndex", "appender.rolling.strategy.max");

      return KeyMap;
   }

}
