/*
 * Declares the storage-side operations a PBM implementation calls: compliance queries of subjects
 * against a capability profile, content fetch for a profile with a replication spec, profile
 * lookups for entity ids, and space statistics for a container and policy ids. It also declares
 * registration of VASA and provider listeners and accessors for the policy, storage and validation
 * managers. The four query methods declare PBMFault for their failures.
 */
package com.vmware.sps.pbm;

import com.vmware.vim.binding.pbm.ResourceAssociation;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.provider.DatastoreSpaceStatistics;
import com.vmware.vim.binding.sms.StorageManager;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
import com.vmware.vim.sms.policy.PolicyManager;
import com.vmware.vim.sms.provider.vasa.ProviderListener;
import com.vmware.vim.sms.provider.vasa.VasaListener;
import com.vmware.vim.sms.provider.vasa.validation.VasaProviderValidationManager;
import com.vmware.vim.storage.common.data.ComplianceSubject;

/**
 * Provides access to storage services that are not directly
 * related to PBM but used by PBM implementation.
 */
public interface StorageService {

   public ComplianceResult[] queryComplianceResult(
         String vcGuid,
         ComplianceSubject[] subjects,
         CapabilityBasedProfile profile) throws PBMFault;


   public String fetchContent(CapabilityBasedProfile profile, ReplicationSpec rSpec)
         throws PBMFault;


   public ResourceAssociation[] queryCapabilityProfileForResource(String[] entityIds)
         throws PBMFault;


   public DatastoreSpaceStatistics[] spaceStatsForStorageContainer(
         String containerId,
         String[] policyIds) throws PBMFault;


   public void addVasaListener(
         VasaListener storageListener);


   public void removeVasaListener(VasaListener listener);


   /**
    * Returns PolicyManager
    * @return
    */
   public PolicyManager getPolicyManager();


   /**
    * Returns StorageManager
    * @return
    */
   public StorageManager getStorageManager();


   public VasaProviderValidationManager getValidationManager();


   /**
    * Add provider listener
    */
   public void addProviderListener(ProviderListener listener);


   public String getLastSyncTimeUpdatedVp();


   /**
    * Returns unregistered VP (uuid) if reg operation terminated abruptly,
    * otherwise null
    *
    * @return
    */
   public String getUnregisteredVp();
    /**
     * Both lookups are keyed by container id and return strings of the kind
     * PBMMetadataFactory.registerMetadata takes as namespace and version.
     */
    public String getProviderNamespace(String containerId);
   public String getProviderVasaVersion(String containerId);

}
