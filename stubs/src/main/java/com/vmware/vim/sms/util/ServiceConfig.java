/*
 * Stand-in for SMS's ServiceConfig: the service's upgrade-ongoing flag.
 */
package com.vmware.vim.sms.util;

public final class ServiceConfig {

   private static volatile boolean _upgradeOngoing;

   private ServiceConfig() {
   }

   public static void setUpgradeOngoing(boolean upgradeOngoing) {
      _upgradeOngoing = upgradeOngoing;
   }
}
