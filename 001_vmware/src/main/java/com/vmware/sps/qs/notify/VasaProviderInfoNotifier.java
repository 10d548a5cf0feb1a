package com.vmware.sps.qs.notify;

import com.vmware.sps.InventoryService;
import com.vmware.sps.datastore.StorageCapabilityService;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.pbm.PBMMetadataFactory;
import com.vmware.sps.pbm.PBMProfileFactory;
import com.vmware.sps.pbm.StorageService;
import com.vmware.vim.sms.provider.vasa.VasaListener;
import com.vmware.vim.storage.common.util.Features;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stores the policy information returned from VP.
 */
public class VasaProviderInfoNotifier implements VasaListener {
   private StorageCapabilityService _storageCapabilityService;
   private PBMMetadataFactory _pbmMetadataFactory;
   private PBMProfileFactory _pbmProfileFactory;
   private static Log _logger = LogFactory.getLog(VasaProviderInfoNotifier.class);
   private StorageService _storageService;
   private InventoryService _inventoryService;

   /**
    * Sets the storage service.
    */
   public void setStorageService(final StorageService storageService) {
      _storageService = storageService;
      // Only listen for VASA provider changes when the RISE feature is disabled
      if (!Features.isEnabled("RISE")) {
         _storageService.addVasaListener(this);
      }
   }

   /**
    * Sets the StorageCapabilityService.
    */
   public void setStorageCapabilityService(
         final StorageCapabilityService storageCapabilityService) {
      _storageCapabilityService = storageCapabilityService;
   }

   /**
    * Sets the PBMMetadataFactory.
    */
   public void setPbmMetadataFactory(final PBMMetadataFactory pbmMetadataFactory) {
      _pbmMetadataFactory = pbmMetadataFactory;
   }

   /**
    * Sets the PBMProfileFactory.
    */
   public void setPbmProfileFactory(final PBMProfileFactory pbmProfileFactory) {
      _pbmProfileFactory = pbmProfileFactory;
   }

   /**
    * Sets InventoryService
    */
   public void setInventoryService(InventoryService inventoryService) {
      _inventoryService = inventoryService;
   }

   /**
    * Updates policy data for the newly registered/synced/unregistered VASA vp.
    */
   private void updateForVasaProviderChange() throws Exception {
      // If a VASA provider unregistered.
      final String unregisteredVp = _storageService.getUnregisteredVp();
      // Unregistration is handled before the sync check, so a call where both values are set
      // removes the old provider's data and then adds or updates the synced one.
      if (unregisteredVp != null) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("[updateForVasaProviderChange] Provider " + unregisteredVp
                  + " is unregistered");
         }
         final Set<String> removedVasaProviders = new HashSet<String>(Arrays
               .asList(unregisteredVp));
         removePolicyData(removedVasaProviders);
      }
      // If a VASA provider(s) was updated
      final String syncedVp = _storageService.getLastSyncTimeUpdatedVp();
      if (syncedVp != null) {
         final Set<String> syncedProviders = new HashSet<String>(Arrays.asList(syncedVp));
         // If VP not in version map, it is a new registration
         if (_inventoryService.getVasaProviderVersion(syncedVp) != null) {
            if (_logger.isDebugEnabled()) {
               _logger.debug("[updateForVasaProviderChange] Provider " + syncedVp
                     + " underwent a sync");
            }
            updatePolicyData(syncedProviders);
         } else {
            if (_logger.isDebugEnabled()) {
               _logger.debug("[updateForVasaProviderChange] Provider " + syncedVp
                     + " is newly " + "registered");
            }
            addPolicyData(syncedProviders);
         }
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void notifyChanges() {
      try {
         if (_logger.isDebugEnabled()) {
            _logger.debug("[notifyChanges] Notification about VASA providers from SMS...");
         }
         updateForVasaProviderChange();
      } catch (final Exception e) {
         _logger.error("Exception during notifyChanges!", e);
      }
   }

   private void addPolicyData(final Set<String> addedVasaProvider) throws Exception {
      for (final String providerUuid : addedVasaProvider) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("Adding policy data for provider " + providerUuid);
         }
         // add vp to version map
         _inventoryService.addToVersionMap(providerUuid, _storageService
               .getProviderVasaVersion(providerUuid));
         _inventoryService.addToNamespaceMap(providerUuid, _storageService
               .getProviderNamespace(providerUuid));
         // add the policy information of the VASA Providers.
         registerPBMData(providerUuid, false);
      }

      // add the system label to each datastore for the new VASA Providers
      _storageCapabilityService.createSystemLabelCapability(addedVasaProvider);

   }

   private void updatePolicyData(final Set<String> updatedVasaProvider) throws Exception {
      for (final String providerUuid : updatedVasaProvider) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("Updating policy data for provider " + providerUuid);
         }
         // Re-adds the policy data for the provider
         registerPBMData(providerUuid, true);
      }
      // Rebuilds the system capability for the synced providers rather than creating a new label
      // as addPolicyData does.
      _storageCapabilityService
            .reInitializeSysCapabilityForProvider(updatedVasaProvider);
   }

   private void removePolicyData(final Set<String> removedVasaProvider) throws Exception {
      for (final String providerUuid : removedVasaProvider) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("Removing policy data for provider " + providerUuid);
         }
         // remove vp from version map
         _inventoryService.removeFromVersionMap(providerUuid);
         _inventoryService.removeFromNamespaceMap(providerUuid);
         // remove the policy information of the VASA Providers.
         unregisterPBMData(providerUuid);
      }
      // remove the system label from each datastore for the removed VASA Providers
      _storageCapabilityService.removeSystemCapabilityForProvider(removedVasaProvider);
   }

   /**
    * Registers the policy information of the provider.
    *
    * @param providerUuid
    * @throws QsQueryException
    */
   private void registerPBMData(final String providerUuid, final boolean isUpdate)
         throws QsQueryException {
      final String vasaVersion = _inventoryService.getVasaProviderVersion(providerUuid);
      // Without a known version, nothing is registered. The error is logged and the method returns
      // without throwing.
      if (vasaVersion == null) {
         _logger.error("can not find vasa version for provider : " + providerUuid);
         return;
      }
      // add the metadata of the VASA Providers for filling the details
      // pane(driven by the summary tab invocation)
      _pbmMetadataFactory.registerMetadata(providerUuid, vasaVersion);
      // add the profile data of the VASA Providers for instantiation of the
      // capability objects in UI
      _pbmProfileFactory.addProvider(providerUuid, vasaVersion, isUpdate);
   }

   /**
    * Unregister the policy information of the provider.
    *
    * @param providerUuid
    */
   private void unregisterPBMData(final String providerUuid) {
      // remove the metadata of the VASA Providers
      _pbmMetadataFactory.unregisterMetadata(providerUuid);
      // remove the profile data of the VASA Providers
      _pbmProfileFactory.removeProvider(providerUuid);
   }
}
