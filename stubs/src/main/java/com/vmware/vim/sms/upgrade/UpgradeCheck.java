/*
 * Stand-in for SMS's UpgradeCheck: records that the upgrade of the service's data completed.
 */
package com.vmware.vim.sms.upgrade;

public final class UpgradeCheck {

   private static volatile boolean _upgradeComplete;

   private UpgradeCheck() {
   }

   public static void setUpgradeComplete() {
      _upgradeComplete = true;
   }
}
