package com.vmware.spbm.domain.vp;

import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.profile.impl.EntityAssociationOperation;
import com.vmware.spbm.domain.policy.CapabilityInstance;
import com.vmware.spbm.domain.policy.PolicyBlob;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.pbm.placement.PlacementHubSubject;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.profile.UserAuth;
import com.vmware.vim.binding.pbm.replication.QueryReplicationGroupResult;
import com.vmware.vim.binding.pbm.replication.ReplicationManager;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotSupported;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * VendorProvider implementation for VAIO version 1.5
 */
public class VAIO15Provider extends VendorProvider {

   //Singleton instance
   protected static VAIO15Provider instance = new VAIO15Provider();
   
   /**
    * Private so the static instance is the only one.
    */
   private VAIO15Provider() {
   }

   /**
    * Virtual machines are always reported compliant; virtual disks are checked
    * against the IO filters required by the policy.
    */
   @Override
   public Set<ComplianceResult> getCompliance(ProfileProcessor profileProcessor, PolicyBlob blob,
         Set<EntitySubject> entitySubjects) throws Exception {

      // The result set is sized to the subject count because each subject yields exactly one
      // compliance result, whether it is a VM or a disk.
      Set<ComplianceResult> results = new HashSet<ComplianceResult>(entitySubjects.size());

      //captures virtual machines for which compliance must be verified
      Set<ManagedObjectReference> vmMorefs = new HashSet<ManagedObjectReference>(
            entitySubjects.size());
      for (EntitySubject subject : entitySubjects) {
         ServerObjectRef entity = subject.getEntity();
         // Only virtual disks add their owning VM here, so the IO filter query below covers just
         // the VMs whose disks need checking; VM subjects alone lead to an empty query set.
         if (entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualDiskId.toString())) {
            //entity is virtual disk. So, VAIO 1.5 compatibility is needed.
            KeyValue kv = PBMUtil.parseVirtualDiskKey(entity.getKey());
            // The key of the parsed disk key is used as the VirtualMachine moref value; several
            // disks of one VM collapse into a single entry because the set ignores duplicates.
            ManagedObjectReference vm = new ManagedObjectReference("VirtualMachine", kv.getKey());
            vmMorefs.add(vm);
         }
      }

      //Get Vib Ids of policy
      Map<CapabilityInstance, String> policyVibIds = profileProcessor.getVibIds(blob
            .getCapabilityInstances());
      
      _logger.trace("Policy Vib Ids are: {}", policyVibIds.values());
      
      //Get Vib Ids of filters associated with the disk
      Map<String, Set<String>> diskToIoFilter = profileProcessor.getVcQuery().getIOFiltersForVm(
            vmMorefs);
      
      _logger.trace("Disk Id to Vib Id map: {}", diskToIoFilter);

      for (EntitySubject subject : entitySubjects) {
         
         ServerObjectRef entity = subject.getEntity();
         // Any subject that is not a virtual machine falls into the disk branch, so a new object
         // type would be checked as a disk.
         if (entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualMachine.toString())) {
            
            //Virtual Machine level compliance in VAIO15 is always SUCCESS.
            ComplianceResult result = ComplianceUtil.constructComplianceResult(subject,
                  ComplianceResult.ComplianceStatus.compliant, null);
            results.add(result);
         } else {
            
            //Compliance verification of virtual disks
            String diskId = entity.getKey();
            // A disk with no attached filters is absent from the map and gets null here;
            // constructIOFilterComplianceResult receives that null as it is.
            Set<String> diskVibIds = diskToIoFilter.get(diskId);
            
            //Construct compliance result for subject. Checks are done to see if disk has all filters in policy
            ComplianceResult result = ComplianceUtil.constructIOFilterComplianceResult(subject,
                  policyVibIds, diskVibIds);
            results.add(result);
         }

      }

      return results; 
   }

   /**
    * Operation not supported for VAIO 1.5
    */
   @Override
   public Set<QueryReplicationGroupResult> queryReplicationGroups(ProfileProcessor profileProcessor, PolicyBlob blob,
         Set<EntitySubject> entitySubjects) throws Exception {
      throw new NotSupported();
   }

   /**
    * Operation not supported for VAIO 1.5
    */
   @Override
   public List<CompatibilityResult> getCompatibilityResults(ProfileProcessor profileProcessor, PolicyBlob blob,
         List<PlacementHubSubject> hubSubjects) throws Exception {
      throw new NotSupported();
   }

   /**
    * Operation not required for VAIO 1.5
    */
   @Override
   public void postPolicyReconfigureNotify(ProfileProcessor profileProcessor, ReplicationManager replicationManager,
         Set<EntityAssociationOperation> entityAssociations, UserAuth userAuth) {
      // No-op
   }
}
