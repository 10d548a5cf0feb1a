/*
 * Stand-in for SMS's ComplianceAlarmListener: observers are told the id of a storage container
 * whose compliance alarm a VASA provider raised.
 */
package com.vmware.vim.sms.provider.vasa.alarm;

import java.util.Observable;

@SuppressWarnings("deprecation")
public final class ComplianceAlarmListener extends Observable {

   private static final ComplianceAlarmListener INSTANCE = new ComplianceAlarmListener();

   private ComplianceAlarmListener() {
   }

   public static ComplianceAlarmListener getInstance() {
      return INSTANCE;
   }

   /** Tells the observers of a compliance alarm on the storage container. */
   public void raiseAlarm(String containerId) {
      setChanged();
      notifyObservers(containerId);
   }
}
