/*
 * Gives PBMService callers in-process access to PBM through the PbmLocalService singleton. The two
 * getters read a managed object reference from the service instance content and resolve it to the
 * managed object through the same singleton. registerProvider passes a provider to the local
 * service and logs the outcome.
 */
package com.vmware.sps.pbm.impl;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.sps.pbm.PBMService;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadataManager;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.provider.Provider;
import com.vmware.vim.binding.pbm.provider.ProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalPBMServiceImpl implements PBMService {
   private static Log _logger = LogFactory.getLog(LocalPBMServiceImpl.class);

   @Override
   public CapabilityMetadataManager getCapabilityMetadataManager(){
      // Any exception, including a failed cast, is logged and turned into a null return, so
      // callers must check for null.
      try {
         ServiceInstanceContent pbmServiceInstance = PbmLocalService.getInstance().getPbmServiceInstanceContent();
         ManagedObjectReference metadataMgrMoRef = pbmServiceInstance.getCapabilityMetadataManager();
         return (CapabilityMetadataManager) PbmLocalService.getInstance().getManagedObject(metadataMgrMoRef);
      } catch (Exception ex) {
         _logger.error("Failed to retrieve PBM CapabilityMetadataManager: ", ex);
         return null;
      }
   }

   @Override
   public ProfileManager getProfileManager(){
      try {
         // Same lookup path as getCapabilityMetadataManager, using the profile manager reference
         // instead.
         ServiceInstanceContent pbmServiceInstance = PbmLocalService.getInstance().getPbmServiceInstanceContent();
         ManagedObjectReference profileMgrMoRef = pbmServiceInstance.getProfileManager();
         return (ProfileManager) PbmLocalService.getInstance().getManagedObject(profileMgrMoRef);
      } catch (Exception ex) {
         _logger.error("Failed to retrieve PBM ProfileManager: ", ex);
         return null;
      }
   }

   @Override
   public void registerProvider(ProviderInfo providerInfo, Provider provider) throws PBMFault {
      try {
         PbmLocalService pbmLocalService = PbmLocalService.getInstance();
         pbmLocalService.registerLocalProvider(providerInfo, provider);
         // Logged only after registerLocalProvider returns without throwing.
         _logger.info("Successfully registered provider: " + providerInfo.getUniqueId());
      } catch (Exception ex) {
         _logger.error("Failed to register provider " + providerInfo.getUniqueId() + " into PBM:", ex);
         // PBMFault and runtime exceptions are thrown again. Any other exception is logged and
         // swallowed, so the caller sees success.
         if(ex instanceof PBMFault){
            throw (PBMFault)ex;
         }
         if(ex instanceof RuntimeException){
            throw (RuntimeException)ex;
         }
      }
   }
}
