/*
 * Collects, for each profile spec that carries a replication group id, the fault domains of that
 * group's replication targets, and hands them to the inherited fault-domain rule. Group ids are
 * gathered from defined profile specs. Ids whose device group id is the fixed all-f value are
 * dropped, and the rest go in one batched query to the storage manager, which is waited on
 * synchronously. Every result must be a success: a source group yields one FaultDomains built from
 * its replicas' target fault domain ids, while a target group adds nothing and is accepted only
 * when failed over or in test. Any other outcome ends validation with a ValidationException.
 */
package com.vmware.pbm.prov.validate.impl;

import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.sps.pbm.StorageService;
import com.vmware.vim.binding.impl.sms.ReplicationGroupFilterImpl;
import com.vmware.vim.binding.sms.ReplicationGroupFilter;
import com.vmware.vim.binding.sms.StorageManager;
import com.vmware.vim.binding.sms.storage.replication.GroupInfo;
import com.vmware.vim.binding.sms.storage.replication.GroupOperationResult;
import com.vmware.vim.binding.sms.storage.replication.QueryReplicationGroupSuccessResult;
import com.vmware.vim.binding.sms.storage.replication.ReplicationState;
import com.vmware.vim.binding.sms.storage.replication.SourceGroupInfo;
import com.vmware.vim.binding.sms.storage.replication.TargetGroupInfo;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.replication.DeviceGroupId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates if the replicated source VMs and disks are on the same replication
 * target fault domain.
 */
public class SameTargetFaultDomainRule extends AbstractFaultDomainRule {
   /**
    * Answers the replication group query through its storage manager. It must be set through the
    * setter before getFaultDomains runs, because it is used there without a null check.
    */
   private StorageService storageService;

   private Logger log = LoggerFactory.getLogger(SameTargetFaultDomainRule.class);

   public void setStorageService(StorageService storageService) {
      this.storageService = storageService;
   }

   @Override
   protected String getName() {
      return "target";
   }

   @Override
   protected List<FaultDomains> getFaultDomains(List<ProfileSpec> profileSpecs)
         throws ValidationException {

      // Sized to the spec count because each spec gives at most one id. Specs that yield no id, or
      // an id with the fixed all-f device group id, are skipped, so five specs where two lack a
      // replication spec give three ids.
      List<ReplicationGroupId> replicationIds =
            new ArrayList<ReplicationGroupId>(profileSpecs.size());
      for (ProfileSpec profileSpec : profileSpecs) {
         ReplicationGroupId replicationGroupId = getReplicationGroupId(profileSpec);
         if (replicationGroupId != null && !hasAutoRgDeviceId(replicationGroupId)) {
            replicationIds.add(replicationGroupId);
         }
      }

      // With no ids the storage manager is never called, so specs without replication cost no
      // remote query.
      if (replicationIds.isEmpty()) {
         // Fast path: there are no RG ids for any of the specs
         return Collections.emptyList();
      }

      ReplicationGroupId[] replicationIdsArray =
            replicationIds.toArray(new ReplicationGroupId[replicationIds.size()]);

      // call sms query replication group info
      ReplicationGroupFilter replGroupFilter = new ReplicationGroupFilterImpl();
      replGroupFilter.setGroupId(replicationIdsArray);
      StorageManager storageManager = storageService.getStorageManager();
      // The query is asynchronous: the manager completes this future, and get() below blocks the
      // validating thread until a result or a failure arrives.
      Future<GroupOperationResult[]> future = new ClientFutureImpl<GroupOperationResult[]>();
      storageManager.queryReplicationGroupInfo(replGroupFilter, future);
      GroupOperationResult[] groupOperationResults = null;
      try {
         groupOperationResults = future.get();
      } catch (InterruptedException e) {
         // Interruption while waiting is reported as a validation failure, with the same message
         // as a failed fetch.
         final String msg = "Exception when fetching target fault domains";
         log.error(msg, e);
         throw new ValidationException(msg, e);
      } catch (ExecutionException e) {
         // Unwraps the execution exception so that the manager's own failure, not the wrapper, is
         // logged and kept as the cause.
         Exception ex = ExceptionUtil.unwrapExecutionException(e);
         final String msg = "Exception when fetching target fault domains";
         log.error(msg, ex);
         throw new ValidationException(msg, ex);
      }
      // Guarded so that Arrays.toString over the whole result array is built only when debug
      // logging is on.
      if (log.isDebugEnabled()) {
         log.debug("Got replication group info {}", Arrays.toString(groupOperationResults));
      }

      /*
       * process result
       */
      if (ArrayUtils.isEmpty(groupOperationResults)) {
         // A null or empty result means no group could be checked, so validation fails instead of
         // passing with nothing compared.
         final String msg = "Cannot validate due to empty replication group info";
         log.error("{} for: {}", msg, replicationIds);
         throw new ValidationException(msg);
      }

      // Find the list of target fault domains for this spec
      List<FaultDomains> targetFaultDomains =
            new ArrayList<FaultDomains>(groupOperationResults.length);
      // Any result that is not a success fails the whole validation. The output gets one
      // FaultDomains per source group, so it can be shorter than the result array when target
      // groups are skipped.
      for (GroupOperationResult result : groupOperationResults) {
         if (!(result instanceof QueryReplicationGroupSuccessResult)) {
            final String msg = "Error fetching target replication group info";
            log.error("{}: {}", msg, result);
            throw new ValidationException(msg);
         }
         QueryReplicationGroupSuccessResult replGrpResult = (QueryReplicationGroupSuccessResult) result;
         GroupInfo groupInfo = replGrpResult.getRgInfo();

         if (groupInfo instanceof SourceGroupInfo) {
            SourceGroupInfo.ReplicationTargetInfo[] replicas =
                  ((SourceGroupInfo) groupInfo).getReplica();
            // A source group with no replica array cannot be checked, so it fails validation
            // instead of adding an empty entry.
            if (replicas == null) {
               final String msg = "Could not find target replication info";
               log.error("{} from: {}", msg, groupInfo);
               throw new ValidationException(msg);
            }
            FaultDomains targetFaultDomain = new FaultDomains();
            // Every replica's target fault domain id goes into the same FaultDomains, so a group
            // replicated to two targets gives one entry with two ids.
            for (SourceGroupInfo.ReplicationTargetInfo replica : replicas) {
               targetFaultDomain.addFaultDomainId(replica.getTargetGroupId().getFaultDomainId()
                     .getId());
            }
            targetFaultDomains.add(targetFaultDomain);
         } else if (groupInfo instanceof TargetGroupInfo) {
            // A target group is only tolerated while failed over or in test
            String replicationState =((TargetGroupInfo) groupInfo).getState();

            ReplicationState currentReplState = null;
            try {
               // valueOf throws NullPointerException for a null state and IllegalArgumentException
               // for a name not in ReplicationState. Both become a ValidationException that
               // carries the state text.
               currentReplState = ReplicationState.valueOf(replicationState);
            } catch (NullPointerException | IllegalArgumentException e) {
               String msg = "Invalid replication state in TargetGroupInfo " + replicationState;
               log.error(msg);
               throw new ValidationException(msg, e);
            }
            // Only FAILEDOVER and INTEST let a target group pass, and it still adds no entry. Any
            // other parsed state fails.
            if (ReplicationState.FAILEDOVER.equals(currentReplState)
                  || ReplicationState.INTEST.equals(currentReplState)) {
               log.debug("Skipping validation during replication state {}", currentReplState);
            } else {
               String msg = "TargetGroupInfo received when target in " + currentReplState + " state";
               log.error(msg);
               throw new ValidationException(msg);
            }

         } else {
            // A group info that is neither a source nor a target, including null, is rejected.
            final String msg = "Unknown type of GroupInfo";
            log.error("{}: {}", msg, groupInfo);
            throw new ValidationException(msg);
         }
      }
      return targetFaultDomains;
   }

   /**
    * True only when the id has a device group whose id equals the fixed all-f value.
    * getFaultDomains leaves such ids out of the query.
    */
   private boolean hasAutoRgDeviceId(ReplicationGroupId replicationGroupId) {
      DeviceGroupId deviceGroupId = replicationGroupId.getDeviceGroupId();
      return deviceGroupId != null && "ffffffff-ffff-ffff-ffff-ffffffffffff".equals(deviceGroupId
            .getId());
   }

   /**
    * Returns null for a null spec, for a spec that is not a DefinedProfileSpec, or for one with no
    * replication spec, and the caller then skips that spec. Otherwise it returns the replication
    * spec's group id, which can itself be null.
    */
   private ReplicationGroupId getReplicationGroupId(ProfileSpec profileSpec) {
      if (profileSpec == null) {
         log.debug("No profile spec");
         return null;
      }
      if (!(profileSpec instanceof DefinedProfileSpec)) {
         log.debug("Ignoring non-DefinedProfileSpec {}", profileSpec);
         return null;
      }
      DefinedProfileSpec definedProfile = (DefinedProfileSpec) profileSpec;
      ReplicationSpec replSpec = definedProfile.getReplicationSpec();
      if (replSpec == null) {
         log.debug("No replication spec present in profile {}", definedProfile.getProfileId());
         return null;
      }
      return replSpec.getReplicationGroupId();
   }
}
