/*
 * Stand-in for the PBM binding type pbm.profile.provider.ProfileProviderInfo.
 */
package com.vmware.vim.binding.pbm.profile.provider;

import com.vmware.vim.binding.pbm.profile.ProfileType;
import com.vmware.vim.binding.pbm.provider.ProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ProfileProviderInfo extends ProviderInfo {

   private static final long serialVersionUID = 1L;

   public ProfileType[] supportedProfileType;

   public ProfileProviderInfo() {
   }

   public ProfileProviderInfo(String uniqueId, String location, String description,
         ProfileType[] supportedProfileType, ManagedObjectReference provider) {
      setUniqueId(uniqueId);
      setLocation(location);
      setDescription(description);
      this.supportedProfileType = supportedProfileType;
      setProvider(provider);
   }

   public ProfileType[] getSupportedProfileType() {
      return supportedProfileType;
   }

   public void setSupportedProfileType(ProfileType[] supportedProfileType) {
      this.supportedProfileType = supportedProfileType;
   }
}
