package com.vmware.sps.upgrade.destination.upgrade;

import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.sps.upgrade.fault.DestinationDataException;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.sms.provider.VasaProviderInfo;

import java.util.List;
import java.util.Map;

/**
 * Writes source data into the destination store. Every method reports failure only as
 * DestinationDataException.
 */
public interface SpsDestinationDataUpgrader {

   /**
    * Upgrade VASA provider data that is not yet stored
    *
    * @param vasaProviders
    * @throws DestinationDataException
    */
   public void upgradeVasaProviders(Map<String, VasaProviderInfo> vasaProviders) throws DestinationDataException;

   /**
    * Upgrade only capability based profiles data and metadata
    *
    * @param profiles
    * @throws DestinationDataException
    */
   public void upgradeProfiles(List<CapabilityBasedProfile> profiles) throws DestinationDataException;

   /**
    * Use for upgrading existing version profile association data
    *
    * @param entityAssociationData
    * @throws DestinationDataException
    */
   public void upgradeAssociations(List<EntityAssociationData> entityAssociationData) throws DestinationDataException;

   /**
    * Writes rollup compliance results into the destination store.
    */
   public void upgradeRollupComplianceResults(List<RollupComplianceResult> rollupComplianceResults) throws DestinationDataException;

   /**
    * Use for upgrading existing version datastore QS id data
    *
    * @param datastoreQsIdList
    * @throws DestinationDataException
    */
   public void upgradeAllDatastoreIdsForComputeCompliance(List<String> datastoreQsIdList) throws DestinationDataException;

   /**
    * Takes no input, so the implementation works from data already in the destination.
    */
   public void upgradeIoFilterPolicies() throws DestinationDataException;

   /**
    * Takes no input, so the implementation works from data already in the destination.
    */
   public void upgradeOutOfDateCompliance() throws DestinationDataException;
}
