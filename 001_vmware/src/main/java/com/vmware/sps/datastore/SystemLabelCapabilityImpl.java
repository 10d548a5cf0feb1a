/*
 * Specializes the storage label capability for capabilities reported by VASA providers. It tags
 * inventory updates with its own object type and tracks the set of provider names that report it.
 * Providers are added or removed by name, and isRemovable turns true once the set is empty.
 * destroy clears the set before handing off to the parent removal.
 */
package com.vmware.sps.datastore;

import com.vmware.sps.InventoryService;
import com.vmware.vim.binding.sps.datastore.SystemLabelCapability;
import com.vmware.vim.vmomi.core.Future;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SystemLabelCapabilityImpl extends StorageLabelCapabilityImpl
      implements SystemLabelCapability {
   private static final String SYSTEM_CAPABILITY = "systemCapability";
   private static final String SYSTEM_CAPABILITY_TAG = "SystemLabelCapability";
   private Set<String> _vasaProviders;
   private String _uniqueId;

   public SystemLabelCapabilityImpl(StorageCapabilityService server,
            InventoryService inventoryService, String vasaProvider,
            StorageCapabilityInfo info, String uniqueId) {
      super(server,inventoryService, info);
      super.setObjType(SYSTEM_CAPABILITY_TAG);
      _vasaProviders = new HashSet<String>();
      // The set starts with the creating provider, so a new instance is not removable until that
      // provider is removed.
      _vasaProviders.add(vasaProvider);
      _uniqueId = uniqueId;
   }

   public static String generateMoId(String objId) {
      // Prefixes the id, e.g. objId 42 yields systemCapability-42.
      return SYSTEM_CAPABILITY + "-" + objId;
   }

   public boolean isBelongToVasaProvider(Set<String> vasaProvider) {
      // True if any tracked provider is in the given set; a null or disjoint set gives false.
      if (vasaProvider != null) {
         for (String provider : _vasaProviders) {
            if (vasaProvider.contains(provider)) {
               return true;
            }
         }
      }
      return false;
   }

   public void removeVasaProvider(Set<String> vasaProvider) {
      if (vasaProvider != null) {
         Iterator<String> iterator = _vasaProviders.iterator();
         while (iterator.hasNext()) {
            String provider = iterator.next();
            if (vasaProvider.contains(provider)) {
               iterator.remove();
            }
         }
      }
   }

   @Override
   public void destroy(Future result) {
      _vasaProviders.clear();
      super.destroy(result);
   }

   public boolean isRemovable() {
      return _vasaProviders.size() == 0;
   }

   public void addVasaProvider(String vasaProvider) {
      _vasaProviders.add(vasaProvider);
   }

   public Set<String> getVasaProvider() {
      // Returns the field itself, so changes made by callers alter this capability's providers and
      // removability.
      return _vasaProviders;
   }
}
