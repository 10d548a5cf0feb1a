/*
 * Holds the connection retry settings, read once from upgrade.properties when the class loads.
 */
package com.vmware.sps.upgrade.util;

import com.vmware.vim.storage.common.util.PropertiesWrapper;

public class UpgradeConfig {

   private static final String PROPERTY_FILE_NAME = "upgrade.properties";

   private static int CONNECTION_RETRY_ATTEMPTS;
   private static int CONNECTION_RETRY_INTERVAL;
   
   private static PropertiesWrapper properties = new PropertiesWrapper(PROPERTY_FILE_NAME);
   
   static {
      // Missing keys leave both settings at 0, and the values are not read again after class
      // loading.
      CONNECTION_RETRY_ATTEMPTS = properties.getIntProperty("connectionRetryAttempts", 0);
      CONNECTION_RETRY_INTERVAL = properties.getIntProperty("connectionRetryInterval", 0);
   }
   
   public static int getConnectionRetryAttempts() {
      return CONNECTION_RETRY_ATTEMPTS;
   }

   public static int getConnectionRetryInterval() {
      return CONNECTION_RETRY_INTERVAL;
   }

}
