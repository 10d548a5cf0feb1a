package com.vmware.sps.pbm;

import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.ProfileId;

/**
 * Profile authoring allows to create profile which can be returned
 * in {@link PBMProfileFactory} and later used for store provisioning
 * and compliance.
 *
 */
public interface ProfileAuthoring {
   /**
    * Create profile in PBM for the given createSpec
    *
    * @param createSpec
    * @return
    */
   public ProfileId createProfile(CapabilityBasedProfileCreateSpec createSpec);

   /**
    * create default profile createSpec
    *
    * @return
    * @throws ProfileCreationException incase of createSpec creation failure
    */
   public CapabilityBasedProfileCreateSpec createCapCreateSpec()
         throws ProfileCreationException;
}
