package com.vmware.pbm.capability;

import com.vmware.vim.binding.pbm.capability.CapabilityMetadataManager;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.ResourceType;

import java.util.List;

/**
 * Extends the public metadata manager with lookups used inside the service, each returning lists
 * rather than keyed maps.
 */
public interface CapabilityMetadataManagerService extends CapabilityMetadataManager{
   /**
    * Utility method to fetch the vendor information for a given resource type.
    *
    * @return a <code>List</code> of vendor resource type info
    */
   List<CapabilityObjectSchema.VendorResourceTypeInfo> fetchVendorInfo(ResourceType resourceType);

   /**
    * Utility method to retrieve the CapabilitySchema for the given vendor
    * and line of service.
    *
    * @return a <code>List<CapabilityObjectSchema></code>
    */
   List<CapabilityObjectSchema> fetchCapabilitySchema(final String vendorUuid, final String[] lineOfService);

   /**
    * Fetch the list of resources for which PBM maintains the capability
    * meta data.
    * @return a List of {@link ResourceType}
    */
   List<ResourceType> fetchResourceTypes();

   /**
    * API to fetch the provider's complete metadata for a given resource.
    * @param resourceType    The resource type for which PBM capability
    *                        metadata is realized.
    * @return List<CapabilityObjectMetadataPerCategory>.
    */
   List<CapabilityObjectMetadataPerCategory> fetchCapabilityMetadataPerCategory(ResourceType resourceType, String vendorUUID,
                                                                                boolean shouldSkipServicePluginRestore,
                                                                                CapabilityConstraints providerConstraints);
}
