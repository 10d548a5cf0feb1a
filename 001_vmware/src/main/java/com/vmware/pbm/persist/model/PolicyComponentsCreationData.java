package com.vmware.pbm.persist.model;

import java.io.Serializable;

/**
 * Records whether the sample storage policy components were created once. The single record is
 * written together with the components, so they are not created again even after being deleted.
 */
public class PolicyComponentsCreationData implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * The flag is final, so changing it means writing a new record in place of the single one.
    */
   private final boolean policyComponentsCreated;

   public PolicyComponentsCreationData(boolean policyComponentsCreated) {
      this.policyComponentsCreated = policyComponentsCreated;
   }

   public boolean isPolicyComponentsCreated() {
      return policyComponentsCreated;
   }
}
