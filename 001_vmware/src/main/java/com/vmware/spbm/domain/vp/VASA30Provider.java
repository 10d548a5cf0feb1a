/*
 * Answers replication-group queries by running them per storage container on a shared thread pool,
 * and forwards placement queries to the storage service's PolicyManager. queryReplicationGroups
 * groups subjects by container id and submits one queryPolicy task per container. It then waits on
 * each Future in turn and merges the replies, so a container whose task fails produces error
 * results for its own subjects only. Compliance returns an empty set, and reconfigure notification
 * only logs. Placement builds a matching-container spec for virtual disks and turns any failure
 * into per-hub error results.
 */
package com.vmware.spbm.domain.vp;

import com.google.common.base.Preconditions;
import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.profile.impl.EntityAssociationOperation;
import com.vmware.pbm.util.ThreadPoolFactory;
import com.vmware.spbm.domain.policy.PolicyBlob;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.pbm.placement.PlacementHubSubject;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.profile.UserAuth;
import com.vmware.vim.binding.pbm.replication.QueryReplicationGroupResult;
import com.vmware.vim.binding.pbm.replication.ReplicationManager;
import com.vmware.vim.sms.policy.PolicyManager;
import com.vmware.vim.storage.common.data.policy.QueryVasaPolicyResult;
import com.vmware.vim.storage.common.data.policy.placement.MatchingContainerInfo;
import com.vmware.vim.storage.common.data.policy.placement.ProvisioningEnum;
import com.vmware.vim.storage.common.data.policy.placement.QueryMatchingContainerSpec;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * VASA 3.0 implementation of VendorProvider
 */
public class VASA30Provider extends VendorProvider {

   //Singleton instance
   protected static VASA30Provider instance = new VASA30Provider();

   /**
    * Taken from ThreadPoolFactory once, when the singleton is built, and shared by every
    * queryReplicationGroups call on this instance.
    */
   private ExecutorService _executor;

   private VASA30Provider() {
      _executor = ThreadPoolFactory.getThreadPool(ThreadPoolFactory.ThreadPoolTypeEnum.VENDOR_PROVIDER);
   }

   /**
    * Returns a new empty set on each call; no provider is contacted.
    */
   @Override
   public Set<ComplianceResult> getCompliance(ProfileProcessor profileProcessor, PolicyBlob blob,
         Set<EntitySubject> entitySubjects) throws Exception {
      Set<ComplianceResult> result = new HashSet<ComplianceResult>();

      return result;
   }

   @Override
   public Set<QueryReplicationGroupResult> queryReplicationGroups(ProfileProcessor profileProcessor, PolicyBlob policyBlob,
         Set<EntitySubject> entitySubjects) throws Exception {
      //Create work queue for entitySubjects, but first aggregate by storage ID
      Map<String, Set<EntitySubject>> input = ComplianceUtil.aggregateByStorageId(entitySubjects);
      // Captured by each worker below, so every container task uses the same PolicyManager client.
      PolicyManager manager = profileProcessor.getStorageService().getPolicyManager();

      // Keyed by container id so that a failed task can be traced back to that container's
      // subjects in input.
      Map<String, Future<QueryVasaPolicyResult[]>> taskList = new HashMap<String, Future<QueryVasaPolicyResult[]>>();
      for (final Map.Entry<String, Set<EntitySubject>> entry : input.entrySet()) {
         final String containerId = entry.getKey();

         //Get entities for each storage ID
         Set<ServerObjectRef> entityValue = ComplianceUtil.getServerObjectRefFromSubjects(entry.getValue());
         final Set<ServerObjectRef> entitySet = entityValue;
         // Runs on a pool thread; a null or empty reply is treated as a failure, so, for example,
         // a container that returns zero results has its subjects reported as errors.
         Callable<QueryVasaPolicyResult[]> worker = new Callable<QueryVasaPolicyResult[]>() {
            @Override
            public QueryVasaPolicyResult[] call() throws Exception {
               ServerObjectRef[] input = entitySet.toArray(new ServerObjectRef[0]);
               QueryVasaPolicyResult[] result = manager.queryPolicy(containerId, input);
               Preconditions.checkNotNull(result, "QueryVasaPolicyResult array cannot be null");
               Preconditions
                     .checkArgument(result.length > 0, "QueryVasaPolicyResult array cannot be empty");
               return result;
            }

         };

         //Submit tasks to thread pool
         Future<QueryVasaPolicyResult[]> submit = _executor.submit(worker);
         // Every task is submitted before any result is awaited, so the containers are queried in
         // parallel, up to what the pool allows.
         taskList.put(containerId, submit);
      }

      Set<QueryReplicationGroupResult> result = new HashSet<QueryReplicationGroupResult>();
      for (Map.Entry<String, Future<QueryVasaPolicyResult[]>> entry : taskList.entrySet()) {
         String containerId = entry.getKey();
         Future<QueryVasaPolicyResult[]> future = entry.getValue();

         //Get replication groups for each container Id
         try {
            // Blocks with no timeout until this container's task finishes; an exception thrown
            // inside the task comes out here wrapped in an ExecutionException.
            QueryVasaPolicyResult[] queryVasaPolicyResults = future.get();

            for (QueryVasaPolicyResult policyResult : queryVasaPolicyResults) {
               QueryReplicationGroupResult r = new QueryReplicationGroupResult();
               r.setFault(policyResult.getFault());
               r.setObject(policyResult.getObject());
               r.setReplicationGroupId(policyResult.getReplicationGroupId());
               result.add(r);
            }
         } catch (Exception e) {
            // The cause is taken out of the ExecutionException, so the logged error and the error
            // results carry the worker's own failure, such as the empty-array
            // IllegalArgumentException; other exceptions are kept as they are.
            if (e instanceof ExecutionException) {
               //Outer exception is ExecutionException which is thrown by Java while inner is actual exception
               e = new Exception(e.getCause());
            }

            // Construct error replication group results for the container's entities
            _logger.error("Exception occurred getting compliance results", e);
            // Only this container's subjects are marked failed; results already gathered from
            // other containers are kept.
            Set<EntitySubject> errorEntities = input.get(containerId);
            result.addAll(ComplianceUtil.getReplicationGroupResultForInvalidSubjects(errorEntities, e));
         }
      }

      // Holds replies from containers that succeeded together with error entries for containers
      // that failed.
      return result;
   }

   /**
    * Unlike the VAIO 3.0 path, the spec uses a virtual-disk object type, goes to
    * queryMatchingContainer with no provider id, and no owner-count check is made.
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
         serverObjectRef.setObjectType(ServerObjectRef.ObjectType.virtualDiskId.toString());

         // Convert to QueryMatchingContainerSpec
         QueryMatchingContainerSpec spec = ComplianceUtil.convertToQueryMatchingContainerSpec(blob, hubSubjects, serverObjectRef, 2048);

         //get PolicyManager client
         PolicyManager policyManager = profileProcessor.getStorageService().getPolicyManager();
         //Call policy on policy manager
         MatchingContainerInfo[] matchingInfo = policyManager.queryMatchingContainer(spec);

         // Maps each MatchingContainerInfo reply to a PBM CompatibilityResult.
         return ComplianceUtil.convertToCompatibilityResult(matchingInfo);
      } catch (Exception ex) {
         _logger.error("Error occurred during getCompatibilityResults", ex);

         // Any failure while building the spec or querying is logged and answered with error
         // results for the hub subjects instead of being thrown.
         return ComplianceUtil.constructCompatibilityResult(hubSubjects, ex, null);
      } finally {
         // Stops the timer on both the success and the error path.
         counter.stop();
      }
   }

   /**
    * Only writes a debug log line; nothing is sent to the provider.
    */
   @Override
   public void postPolicyReconfigureNotify(ProfileProcessor profileProcessor, ReplicationManager replicationManager,
         Set<EntityAssociationOperation> entityAssociations, UserAuth userAuth) {
      _logger.debug("VASA30Provider does not implement postPolicyReconfigureNotify");
   }
}
