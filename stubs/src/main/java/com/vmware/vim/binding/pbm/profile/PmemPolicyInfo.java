/*
 * Stand-in for the PBM binding type pbm.profile.PmemPolicyInfo.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class PmemPolicyInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ProfileId profileId;
   public boolean pmemPolicy;
   public Exception fault;

   public PmemPolicyInfo() {
   }

   public ProfileId getProfileId() {
      return profileId;
   }

   public void setProfileId(ProfileId profileId) {
      this.profileId = profileId;
   }

   public boolean isPmemPolicy() {
      return pmemPolicy;
   }

   public void setPmemPolicy(boolean pmemPolicy) {
      this.pmemPolicy = pmemPolicy;
   }

   public Exception getFault() {
      return fault;
   }

   public void setFault(Exception fault) {
      this.fault = fault;
   }
}
