package com.vmware.pbm.persist.model;

import java.io.Serializable;

/**
 * The single record that says whether the data of a previous version still has to be upgraded
 * into the KV store.
 */
public class UpgradeData implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * Unlike the other records this field is not final, so the flag can be cleared in place through
    * the setter.
    */
   private boolean upgradeRequired;

   public UpgradeData(boolean upgradeRequired) {
      this.upgradeRequired = upgradeRequired;
   }

   public boolean isUpgradeRequired() {
      return upgradeRequired;
   }

   public void setUpgradeRequired(boolean upgradeRequired) {
      this.upgradeRequired = upgradeRequired;
   }
}
