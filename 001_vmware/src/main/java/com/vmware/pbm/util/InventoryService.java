package com.vmware.pbm.util;

import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;

import java.util.List;

/**
 * QS Inventory Service interface
 */
public interface InventoryService {

   /**
    * Get a list of qsIds of all Vsan and Vvol Datastores.
    *
    * @return A list of qsIds.
    */
   public List<String> getAllObjectStorageDatastoresQsIds();

   /**
    * Get a list of ServerObjectRef of deleted entities.
    * @return A list of ServerObjectRef of deleted entities.
    */
   public List<ServerObjectRef> getDeletedEntities(ServerObjectRef[] entities);

   /**
    * Each listed lookup reads persisted PBM data from the query service.
    */
   public List<CapabilityBasedProfile> getAllProfiles();

   public List<EntityAssociationData> getAssociations(ProfileId profileId);

   public List<RollupComplianceResult> getAllRollupComplianceResults();

   public List<String> getAllDatastoreQsIdsForComputeCompliance();

   /**
    * Returns null when the datastore type cannot be resolved to exactly one value.
    */
   public String getDatastoreType(String datastoreMoref);
}
