package com.vmware.pbm.persist.provider;

import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.storage.common.kv.KvProvider;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.util.List;

/**
 * Provider for CapabilityBasedProfile records kept in the key-value store. Both lookups scan every
 * stored profile, and a null filter argument means that filter is not applied.
 */
public interface CapabilityBasedProfileProvider extends KvProvider {

   /**
    * Gets list of CapabilityBasedProfile(s). If profileCategory is null then
    * only the resourceType is considered for filtering the profiles. And if resourceType
    * is null then only profileCategory is considered for filtering profiles. Else
    * if both are present then the filtering takes place based on both resourceType and
    * profileCategory.
    * @param resourceType
    * @param profileCategory
    * @return
    */
   List<VersionedObject<CapabilityBasedProfile>> getProfileByResourceTypeProfileCategory(
         ResourceType resourceType, String profileCategory);

   /**
    * Gets the CapabilityBasedProfile corresponding to the profile name
    * @param name
    * @return
    */
   VersionedObject<CapabilityBasedProfile> getProfileByProfileName(String name);

}
