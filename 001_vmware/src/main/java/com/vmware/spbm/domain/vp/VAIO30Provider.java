/*
 * Answers vendor-provider requests by handing each one to the storage service's PolicyManager,
 * addressed by the single owner id of the policy blob. Compliance, replication-group and placement
 * requests are each turned from PBM inputs into PolicyManager request types, sent with that owner
 * id, and the replies are mapped back to PBM binding objects. Every public method except an empty
 * reconfigure call goes through getPolicyManager, which requires the blob's owner set to hold
 * exactly one id. Placement failures come back as per-hub error results, while compliance,
 * replication and reconfigure-notify failures reach the caller as exceptions.
 */
package com.vmware.spbm.domain.vp;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.profile.impl.EntityAssociationOperation;
import com.vmware.spbm.domain.policy.PolicyBlob;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.pbm.placement.PlacementHubSubject;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.profile.UserAuth;
import com.vmware.vim.binding.pbm.replication.QueryReplicationGroupResult;
import com.vmware.vim.binding.pbm.replication.ReplicationManager;
import com.vmware.vim.binding.vasa.data.policy.ReconfiguredObjectInfo;
import com.vmware.vim.binding.vasa.data.policy.ReconfiguredVirtualMachineInfo;
import com.vmware.vim.sms.policy.PolicyManager;
import com.vmware.vim.storage.common.data.ComplianceSubject;
import com.vmware.vim.storage.common.data.policy.QueryVasaPolicyResult;
import com.vmware.vim.storage.common.data.policy.placement.MatchingContainerInfo;
import com.vmware.vim.storage.common.data.policy.placement.ProvisioningEnum;
import com.vmware.vim.storage.common.data.policy.placement.QueryMatchingContainerSpec;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VAIO30Provider extends VendorProvider {

   //Singleton instance
   protected static VAIO30Provider instance = new VAIO30Provider();

   /**
    * A separate logger from the inherited _logger; only postPolicyReconfigureNotify writes to it.
    */
   private static final Logger log = LoggerFactory.getLogger(VAIO30Provider.class);
   
   /**
    * Private, so the static instance field is the only place this class gets constructed.
    */
   private VAIO30Provider() {
      
   }
   
   /**
    * Builds one ComplianceSubject per entity subject, carrying the profile id, its generation id
    * and a single-element object id array, then asks the owning provider for compliance in one
    * queryComplianceResultDSP call.
    */
   @Override
   public Set<ComplianceResult> getCompliance(ProfileProcessor profileProcessor, PolicyBlob blob, Set<EntitySubject> entityEntitySubjects)
         throws Exception {
      
      //Translate EntitySubjects to ComplianceSubjects to be able to pass down to policy manager
      Set<ComplianceSubject> subjects = new HashSet<ComplianceSubject>();
      
      for(EntitySubject entity: entityEntitySubjects) {
         ComplianceSubject subject = new ComplianceSubject();
         
         Profile profile = entity.getProfile();
         subject.setGenerationId(profile.getGenerationId());
         // Virtual-machine entities are identified to the provider by their VM instance UUID;
         // every other object type, such as a virtual disk, is identified by its VM object string.
         if (entity.getEntity().getObjectType().equals(ServerObjectRef.ObjectType.virtualMachine.toString())) {
            subject.setObjectId(new String[]{entity.getVmInstanceUuid()});
         } else {
            subject.setObjectId(new String[]{entity.getVmObject()});
         }
         subject.setProfileId(profile.getProfileId());
         subjects.add(subject);
      }
      
      // The first owner id is the provider key; getPolicyManager on the next line then rejects the
      // call unless that owner set has exactly one id.
      String key = blob.getOwner().getOwnerIds().iterator().next();
      
      PolicyManager manager = getPolicyManager(profileProcessor, blob);
      //call policy manager to get compliance results
      return manager.queryComplianceResultDSP(subjects, key);
   }
   
   /**
    * Sends all entity refs in a single queryPolicyFromVaioVp call to the owning provider and
    * copies the fault, object and replication group id of each reply into a
    * QueryReplicationGroupResult; failures are not caught here.
    */
   @Override
   public Set<QueryReplicationGroupResult> queryReplicationGroups(ProfileProcessor profileProcessor, PolicyBlob blob,
         Set<EntitySubject> entitySubjects) throws Exception {
      PolicyManager manager = getPolicyManager(profileProcessor, blob);
      
      //count == 1 is checked for in getPolicyManager
      String key = blob.getOwner().getOwnerIds().iterator().next();
      // Converts the subjects to a set of ServerObjectRefs, which is then copied into an array
      // sized to that set for the provider call.
      Set<ServerObjectRef>entitySet = ComplianceUtil.getServerObjectRefFromSubjects(entitySubjects);
      
      Set<QueryReplicationGroupResult> results = new HashSet<QueryReplicationGroupResult>();
      
      for (QueryVasaPolicyResult policyResult : manager.queryPolicyFromVaioVp(key, entitySet.toArray(new ServerObjectRef[entitySet.size()]))) {
         QueryReplicationGroupResult r = new QueryReplicationGroupResult();
         r.setFault(policyResult.getFault());
         r.setObject(policyResult.getObject());
         r.setReplicationGroupId(policyResult.getReplicationGroupId());
         results.add(r);
      }

      return results;
   }
   
   /**
    * Retrieves the PolicyManager and ensures that only a single key is being requested
    */
   private PolicyManager getPolicyManager(ProfileProcessor profileProcessor, PolicyBlob blob) {
      // The manager comes from the storage service; the owner check below runs after it is fetched
      // but before the caller uses it.
      PolicyManager manager = profileProcessor.getStorageService().getPolicyManager();
      
      // For example, an owner set of two ids fails this check with an IllegalArgumentException
      // carrying this message.
      Preconditions.checkArgument(blob.getOwner().getOwnerIds().size() == 1, "Only one blob owner allowed for VAIO rules");
      
      return manager;
   }

   /**
    * Asks the owning provider which hubs match the policy, using a spec built with a
    * StorageProvisioning key on a virtual-machine object type.
    */
   @Override
   public List<CompatibilityResult> getCompatibilityResults(ProfileProcessor profileProcessor, PolicyBlob blob,
         List<PlacementHubSubject> hubSubjects) throws Exception {
      //Record start time for logging
      SimpleTimeCounter counter = new SimpleTimeCounter(getClass().getName() + ": [getCompatibilityResults]");

      _logger.debug("[getCompatibilityResults] Requested, for VP: {}, hub subjects: {}", toString(), hubSubjects);

      try {
         ServerObjectRef serverObjectRef = new ServerObjectRef();
         serverObjectRef.setKey(ProvisioningEnum.StorageProvisioning.name());
         serverObjectRef.setObjectType(ServerObjectRef.ObjectType.virtualMachine.toString());

         // Convert to QueryMatchingContainerSpec
         QueryMatchingContainerSpec spec = ComplianceUtil.convertToQueryMatchingContainerSpec(blob, hubSubjects, serverObjectRef, 2048);

         //get PolicyManager client
         PolicyManager policyManager = getPolicyManager(profileProcessor, blob);
         // Read only after getPolicyManager has confirmed there is exactly one owner id.
         String vpUuid = blob.getOwner().getOwnerIds().iterator().next();
         //Call policy on policy manager
         MatchingContainerInfo[] matchingInfo = policyManager.queryMatchingContainerDsp(spec, vpUuid);

         return ComplianceUtil.convertToCompatibilityResult(matchingInfo);
      } catch (Exception ex) {
         _logger.error("Error occurred during getCompatibilityResults", ex);

         return ComplianceUtil.constructCompatibilityResult(hubSubjects, ex, null);
      } finally {
         // Runs on both the normal and the error return, so the timing started at the top of the
         // method is always stopped.
         counter.stop();
      }
   }

   /**
    * Posts policyReconfigureNotify for the given entity associations to the provider owning their policy blob
    * @throws Exception loudly with any error
    */
   @Override
   public void postPolicyReconfigureNotify(ProfileProcessor profileProcessor, ReplicationManager replicationManager,
         Set<EntityAssociationOperation> entityAssociations, UserAuth userAuth) throws Exception {
      // CollectionUtils.isEmpty is true for both null and an empty set, so neither case reaches
      // the PolicyManager.
      if (CollectionUtils.isEmpty(entityAssociations)) {
         log.info("No entity associations to post to VP");
         return;
      }

      // The policy blob of whichever association the set's iterator yields first decides the
      // PolicyManager and provider id for every association in the call.
      PolicyBlob policyBlob = entityAssociations.iterator().next().getPolicyBlob();
      PolicyManager policyManager = getPolicyManager(profileProcessor, policyBlob);
      String providerId = policyBlob.getOwner().getOwnerIds().iterator().next();

      log.info("Posting policyReconfigureNotify of {} entities to provider {}",
            entityAssociations.size(), providerId);
      log.debug("EntityAssociationOperations: {}", entityAssociations);
      log.debug("UserAuth: {}", userAuth);
      // Turns the associations into per-VM reconfiguration details, using the VC query and the
      // replication manager passed in.
      ReconfiguredObjectInfo[] reconfigDetails = buildReconfiguredObjectInfos(entityAssociations,
            profileProcessor.getVcQuery(),
            replicationManager);
      policyManager.postPolicyReconfigureNotify(reconfigDetails, userAuth, providerId);
   }

   /**
    * EntityAssociationOperation builds a set of ReconfiguredVirtualMachineInfo; Iterables.toArray
    * with the supertype class stores them in a ReconfiguredObjectInfo array, the element type
    * postPolicyReconfigureNotify takes.
    */
   private ReconfiguredObjectInfo[] buildReconfiguredObjectInfos(
         Set<EntityAssociationOperation> entityAssociations, VcQuery vcQuery,
         ReplicationManager replicationManager) {
      Set<ReconfiguredVirtualMachineInfo> reconfiguredObjectInfos =
            EntityAssociationOperation.buildReconfiguredObjectInfos(entityAssociations, vcQuery,
                  replicationManager);

      return Iterables.toArray(reconfiguredObjectInfos, ReconfiguredObjectInfo.class);
   }
}
