/*
 * Stand-in for the PBM binding type pbm.profile.SubProfileCapabilityConstraints.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.placement.PlacementHub;

public class SubProfileCapabilityConstraints extends CapabilityConstraints {

   private static final long serialVersionUID = 1L;

   public SubProfile[] subProfiles;

   public SubProfileCapabilityConstraints() {
   }

   public SubProfileCapabilityConstraints(SubProfile[] subProfiles) {
      this.subProfiles = subProfiles;
   }

   public SubProfile[] getSubProfiles() {
      return subProfiles;
   }

   public void setSubProfiles(SubProfile[] subProfiles) {
      this.subProfiles = subProfiles;
   }

   public static class SubProfile extends DataObjectImpl {

      private static final long serialVersionUID = 1L;

      public String name;
      public CapabilityInstance[] capability;
      public Boolean forceProvision;

      public SubProfile() {
      }

      public SubProfile(String name, CapabilityInstance[] capability, Boolean forceProvision) {
         this.name = name;
         this.capability = capability;
         this.forceProvision = forceProvision;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public CapabilityInstance[] getCapability() {
         return capability;
      }

      public void setCapability(CapabilityInstance[] capability) {
         this.capability = capability;
      }

      public Boolean getForceProvision() {
         return forceProvision;
      }

      public void setForceProvision(Boolean forceProvision) {
         this.forceProvision = forceProvision;
      }

      public Boolean isForceProvision() {
         return forceProvision;
      }
   }

   public static class SubProfileWithCandidates extends SubProfile {

      private static final long serialVersionUID = 1L;

      public PlacementHub[] candidateHubs;

      public SubProfileWithCandidates() {
      }

      public PlacementHub[] getCandidateHubs() {
         return candidateHubs;
      }

      public void setCandidateHubs(PlacementHub[] candidateHubs) {
         this.candidateHubs = candidateHubs;
      }
   }
}
