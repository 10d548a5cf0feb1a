package com.vmware.pbm.profile;

import com.vmware.vim.binding.pbm.profile.ProfileProviderRegistry;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProviderInfo;

import java.util.List;

/**
 * This interface defines profile provider registry service operations.
 * It supports registration and unregistration of profile providers.
 */
public interface ProfileProviderRegistryService extends ProfileProviderRegistry {
   /**
    * Retrieve information about registered profile providers.
    * @return Profiles providers.
    */
   List<ProfileProviderInfo> fetchProviderInfo();

}
