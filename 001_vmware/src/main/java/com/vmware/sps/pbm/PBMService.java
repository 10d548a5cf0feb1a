package com.vmware.sps.pbm;

import com.vmware.vim.binding.pbm.capability.CapabilityMetadataManager;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.provider.Provider;
import com.vmware.vim.binding.pbm.provider.ProviderInfo;

/**
 * Provides access to the PBM services.
 * <p>
 * PBM services consist of Profile/Capability manager and ability to register providers.
 * Registering profiles and capabilities in PBM is done by registering local providers.
 */
public interface PBMService {

   /**
    * Returns CapabilityMetaManager
    * @return
    */
   public CapabilityMetadataManager getCapabilityMetadataManager();


   /**
    * Returns ProfileManager
    *
    * @return Managed Object Reference of the profile manager.
    */
   public ProfileManager getProfileManager();


   /**
    * Register PBM provider properties and instanceOfProvider and with vCenter.
    * Provider is identified by its unique Id
    *
    * All providers should be registered using this interface. The implementation is responsible
    * for associating ProviderInfo and instance of provider implementation. Note that Provider info
    * information is communicated to Client via APIs
    *
    * @param providerInfo  Provider properties as {@link 'ProviderInfo'}
    * @param instanceOfProvider  Instance of actual provider interface. The instanceOfProvider returned
    * will be bound by server provider framework to call correct service and is preferred to use it
    * over specifying service directly.
    *
    * @throws PBMFault
    */
   public void registerProvider(ProviderInfo providerInfo, Provider instanceOfProvider)
         throws PBMFault;
}
