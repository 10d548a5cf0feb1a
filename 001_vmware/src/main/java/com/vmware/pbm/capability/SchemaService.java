package com.vmware.pbm.capability;

import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityProviderInfo;
import com.vmware.vim.binding.pbm.profile.ResourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Storage for capability providers and their metadata; each provider is identified by its
 * CapabilityProviderInfo.
 */
public interface SchemaService {

   /**
    * Registers the capability provider and corresponding meta data with
    * PBM CapabilityMetadataManager.
    *
    * @param providerInfo  The CapabilityProviderInfo object used to uniquely
    * identify a provider.
    *
    * @param capabilityMetadata The CapabilityObjectMetadataInfo object that
    * represents the provider's capability meta data.
    */
   void registerCapabilityMetadata(final CapabilityProviderInfo providerInfo,
                                   final CapabilityObjectMetadataInfo capabilityMetadata);

   /**
    * Unregisters a the provider and corresponding meta data identified by the
    * given providerInfo from the PBM CapabilityMetadataManager.
    *
    * @param providerInfo  The CapabilityProviderInfo object used to uniquely
    * identify a provider.
    */
   void unregisterCapabilityMetadata(final CapabilityProviderInfo providerInfo);

   /**
    * Deletes all capability meta data registered in PBM.
    * @return boolean.
    *
    */
   boolean removeAllCapabilityMetadata();

   /**
    * API to fetch the complete metadata for a given resource.
    *
    * @param resourceType    The resource type for which PBM capability
    *                        metadata is realized.
    *@param vendorUuid - Filter capability meta data to include only specific vendor's data.
    * @return the capability metadata per category, keyed by namespace
    */
   Map<String, ArrayList<CapabilityObjectMetadataPerCategory>> fetchCapabilityMetadataPerCategory(final ResourceType resourceType,
                                                                                                  final String vendorUuid,
                                                                                                  final boolean shouldSkipServicePluginRestore);



  /**
   * Utility method to retrieve the CapabilitySchema for the given vendor
   * and line of service.
   *
   * @param vendorUuid - vendor uuid.
   * @param lineOfService - lineOfService.
   * @return the capability schemas
   */
   Map<String, ArrayList<CapabilityObjectSchema>> fetchCapabilitySchema(final String vendorUuid, final String[] lineOfService);

   /**
    * Fetch the list of resources for which PBM maintains the capability
    * meta data.
    * @return a List of ResourceType
    */
   List<ResourceType> fetchResourceTypes();


   /**
    * Returns all the metadata corresponding to the given resource type. If resourceType
    * is null, returns all of the metadata stored.
    *
    * @param resourceType - resource type
    * @return The metadata corresponding to the given resource type.
    */
   List<CapabilityObjectMetadataInfo> fetchCapabilityMetadata(final ResourceType resourceType);

   /**
    * Returns all the provider IDs of the registered providers.
    *
    * @return an Array of String representing the Uids of the registered providers.
    */
   String[] queryProviderIds();

    /**
     * Returns all the atom feed uuid's of the registered providers.
     *
     * @return an Array of String representing the Uids of the registered providers separated by colon
     */
    String[] queryAtomFeedQsProviderIds();

}
