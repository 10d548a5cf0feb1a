/*
 * Declares the contract for reading source-side storage policy data during upgrade: VASA
 * providers, capability-based profiles, their entity associations, rollup compliance results and
 * datastore ids. Callers call initialize first, and every read can fail with SourceDataException.
 */
package com.vmware.sps.upgrade.source;

import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.sps.upgrade.UpgradeParameters;
import com.vmware.sps.upgrade.fault.SourceDataException;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.sms.provider.VasaProviderInfo;

import java.util.List;
import java.util.Map;

public interface SpsSourceDataReader {
   
   /**
    * Called before any read so the implementation can locate its source data from params.
    */
   void initialize(UpgradeParameters params);
   
   Map<String, VasaProviderInfo> getAllVasaProviders() throws SourceDataException;

   List<CapabilityBasedProfile> getAllProfiles() throws SourceDataException;

   List<EntityAssociationData> getAssociations(ProfileId profileId) throws SourceDataException;

   List<RollupComplianceResult> getAllRollupComplianceResults() throws SourceDataException;

   List<String> getAllDatastoreIdsForComputeCompliance() throws SourceDataException;
}
