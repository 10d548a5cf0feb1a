/*
 * Stand-in for SMS's ServiceConfig: told whether an upgrade of the service is ongoing. The SMS
 * stand-in has nothing that waits for an upgrade, so it keeps nothing.
 */
package com.vmware.vim.sms.util;

public final class ServiceConfig {

   public static void setUpgradeOngoing(boolean upgradeOngoing) {
   }
}
