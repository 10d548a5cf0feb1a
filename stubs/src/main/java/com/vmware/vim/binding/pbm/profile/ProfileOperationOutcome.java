/*
 * Stand-in for the PBM binding type pbm.profile.ProfileOperationOutcome.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ProfileOperationOutcome extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ProfileId profileId;
   public Exception fault;

   public ProfileOperationOutcome() {
   }

   public ProfileOperationOutcome(ProfileId profileId, Exception fault) {
      this.profileId = profileId;
      this.fault = fault;
   }

   public ProfileId getProfileId() {
      return profileId;
   }

   public void setProfileId(ProfileId profileId) {
      this.profileId = profileId;
   }

   public Exception getFault() {
      return fault;
   }

   public void setFault(Exception fault) {
      this.fault = fault;
   }
}
