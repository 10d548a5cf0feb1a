/*
 * Stand-in for SMS's UpgradeCheck: told that the upgrade of the service's data completed. The
 * SMS stand-in has no data to upgrade and nothing that waits for it, so it keeps nothing.
 */
package com.vmware.vim.sms.upgrade;

public final class UpgradeCheck {

   public static void setUpgradeComplete() {
   }
}
