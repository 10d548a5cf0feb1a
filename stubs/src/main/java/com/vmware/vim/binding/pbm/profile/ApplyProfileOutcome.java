/*
 * Stand-in for the PBM binding type pbm.profile.ApplyProfileOutcome.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ApplyProfileOutcome extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ProfileId profileId;
   public ReconfigOutcome[] reconfigOutcome;
   public AssociateAndApplyPolicyStatus[] status;
   public Exception fault;

   public ApplyProfileOutcome() {
   }

   public ApplyProfileOutcome(ProfileId profileId, ReconfigOutcome[] reconfigOutcome,
         AssociateAndApplyPolicyStatus[] status, Exception fault) {
      this.profileId = profileId;
      this.reconfigOutcome = reconfigOutcome;
      this.status = status;
      this.fault = fault;
   }

   public ProfileId getProfileId() {
      return profileId;
   }

   public void setProfileId(ProfileId profileId) {
      this.profileId = profileId;
   }

   public ReconfigOutcome[] getReconfigOutcome() {
      return reconfigOutcome;
   }

   public void setReconfigOutcome(ReconfigOutcome[] reconfigOutcome) {
      this.reconfigOutcome = reconfigOutcome;
   }

   public AssociateAndApplyPolicyStatus[] getStatus() {
      return status;
   }

   public void setStatus(AssociateAndApplyPolicyStatus[] status) {
      this.status = status;
   }

   public Exception getFault() {
      return fault;
   }

   public void setFault(Exception fault) {
      this.fault = fault;
   }
}
