/*
 * Stand-in for SMS's PolicyManager: what SPS asks SMS about the VASA providers' policies,
 * capabilities and storage.
 */
package com.vmware.vim.sms.policy;

import com.vmware.vim.binding.pbm.ResourceAssociation;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.DefaultCapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.UserAuth;
import com.vmware.vim.binding.pbm.profile.provider.DatastoreSpaceStatistics;
import com.vmware.vim.binding.vasa.data.policy.ReconfiguredObjectInfo;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
import com.vmware.vim.sms.domain.policy.CapabilityProfileAssociation;
import com.vmware.vim.sms.domain.policy.StorageCapabilityAssociation;
import com.vmware.vim.sms.domain.storage.StorageCapability;
import com.vmware.vim.sms.domain.storage.StorageContainer;
import com.vmware.vim.sms.fault.ProviderNotActiveException;
import com.vmware.vim.sms.fault.ProviderNotFoundException;
import com.vmware.vim.storage.common.data.ComplianceSubject;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.storage.common.data.policy.QueryVasaPolicyResult;
import com.vmware.vim.storage.common.data.policy.association.AssociatedObject;
import com.vmware.vim.storage.common.data.policy.association.AssociatedObjectResult;
import com.vmware.vim.storage.common.data.policy.association.AssociatedObjectSpec;
import com.vmware.vim.storage.common.data.policy.association.AssociatedPolicy;
import com.vmware.vim.storage.common.data.policy.association.AssociatedPolicyResult;
import com.vmware.vim.storage.common.data.policy.association.AssociatedPolicySpec;
import com.vmware.vim.storage.common.data.policy.placement.MatchingContainerInfo;
import com.vmware.vim.storage.common.data.policy.placement.QueryMatchingContainerSpec;
import com.vmware.vim.vasa.NotSupported;

import java.util.Set;

public interface PolicyManager {

   boolean isCapabilityProfileSupported(String providerId)
         throws ProviderNotFoundException, ProviderNotActiveException;

   boolean isProfileBasedManagementSupported(String providerId)
         throws ProviderNotFoundException, ProviderNotActiveException;

   CapabilityObjectSchema[] queryCapabilitySchema(String providerId)
         throws ProviderNotFoundException, ProviderNotActiveException;

   CapabilityBasedProfile[] queryCapabilityProfile(String providerId)
         throws ProviderNotFoundException, ProviderNotActiveException;

   DefaultCapabilityBasedProfile[] queryDefaultCapabilityProfile(String providerId)
         throws ProviderNotFoundException, ProviderNotActiveException;

   CapabilityProfileAssociation[] queryCapabilityProfileAssociation(String providerId)
         throws ProviderNotFoundException, ProviderNotActiveException;

   StorageCapability[] queryStorageCapability(String providerId)
         throws ProviderNotFoundException, ProviderNotActiveException;

   StorageCapabilityAssociation[] queryStorageCapabilityAssociation(String providerId)
         throws ProviderNotFoundException, ProviderNotActiveException;

   StorageContainer[] queryStorageContainers(String providerId)
         throws ProviderNotFoundException, ProviderNotActiveException;

   /** @return the ids of the providers SMS has synced */
   Set<String> queryAllProvidersHavingSyncData();

   /** @return the id of the provider at the given URL, or null */
   String getProviderUuid(String providerUrl);

   /** @return the given datastores whose storage container offers the spec's profile */
   MatchingContainerInfo[] queryMatchingContainer(QueryMatchingContainerSpec spec);

   /** As {@link #queryMatchingContainer}, for the containers of one provider only. */
   MatchingContainerInfo[] queryMatchingContainerDsp(QueryMatchingContainerSpec spec,
         String providerId) throws ProviderNotFoundException, ProviderNotActiveException;

   void postPolicyReconfigureNotify(ReconfiguredObjectInfo[] reconfiguredObjects,
         UserAuth userAuth, String providerId)
         throws ProviderNotFoundException, ProviderNotActiveException;

   AssociatedObject[] getAssociatedObjects(String profileId, String objectType,
         String containerId) throws NotSupported;

   ComplianceResult[] queryComplianceResult(String providerId, ComplianceSubject[] subjects,
         CapabilityBasedProfile profile) throws NotSupported;

   String fetchContent(CapabilityBasedProfile profile, ReplicationSpec replicationSpec)
         throws PBMFault;

   ResourceAssociation[] queryCapabilityProfileForResource(String[] resourceIds)
         throws PBMFault;

   DatastoreSpaceStatistics[] spaceStatsForStorageContainer(String containerId,
         String[] profileIds) throws PBMFault;

   /** @return the policies of the given objects (file shares) that the providers hold */
   AssociatedPolicyResult[] getAssociatedPolicyV2(AssociatedPolicySpec[] specs);

   /** @return the objects (file shares) that the providers hold with the given policy */
   AssociatedObjectResult[] getAssociatedObjectsV2(String profileId, String containerId,
         AssociatedObjectSpec[] specs);

   AssociatedPolicy[] getAssociatedPolicy(String[] objectIds, String containerId)
         throws NotSupported;

   /** @return the policy data (replication group) of each object in the container */
   QueryVasaPolicyResult[] queryPolicy(String containerId, ServerObjectRef[] objects);

   /** @return the policy data (replication group) of each object, from an IO filter provider */
   QueryVasaPolicyResult[] queryPolicyFromVaioVp(String providerId, ServerObjectRef[] objects)
         throws ProviderNotFoundException, ProviderNotActiveException;

   /** @return the compliance of each subject with its data service policy, from that provider */
   Set<ComplianceResult> queryComplianceResultDSP(Set<ComplianceSubject> subjects,
         String providerId) throws ProviderNotFoundException, ProviderNotActiveException;
}
