package com.vmware.pbm.profile;

import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.ProfileId;

/**
 * This interface defines VC notification operation.
 * It supports IOFilter policy update notification.
 */
public interface VCNotificationService {

   /**
    * Reports how a profile's IO filter capabilities moved from the old constraints to the new
    * ones.
    */
   public void updateIOFilterPolicyChange(ProfileId profileId, 
         CapabilityConstraints oldCaps, CapabilityConstraints newCaps);

}
