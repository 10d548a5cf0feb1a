/*
 * Stand-in for the PBM binding type pbm.placement.CapabilityProfileRequirement.
 */
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.pbm.profile.ProfileId;

public class CapabilityProfileRequirement extends Requirement {

   private static final long serialVersionUID = 1L;

   public ProfileId profileId;

   public CapabilityProfileRequirement() {
   }

   public ProfileId getProfileId() {
      return profileId;
   }

   public void setProfileId(ProfileId profileId) {
      this.profileId = profileId;
   }
}
