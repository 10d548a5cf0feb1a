/*
 * Converts profile-to-entity association and dissociation maps into entity association operations,
 * groups them by the owner ids of each operation's policy blob, and sends one post-reconfigure
 * notification per group to that group's vendor provider. The notifications run in parallel on a
 * pool, and call waits for them all. All setters must run before call. Errors while building or
 * submitting the work are logged and call returns null. The first notification that fails has its
 * cause rethrown.
 */
package com.vmware.pbm.task;

import com.google.common.collect.Sets;
import com.vmware.pbm.profile.impl.EntityAssociationOperation;
import com.vmware.pbm.util.ThreadPoolFactory;
import com.vmware.spbm.domain.policy.PolicyAssociation;
import com.vmware.spbm.domain.policy.PolicyBlob;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.spbm.domain.vp.VendorProvider;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.UserAuth;
import com.vmware.vim.binding.pbm.replication.ReplicationManager;
import com.vmware.vim.storage.common.task.TaskDecoratorUtil;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostPolicyReconfigureNotifyTask implements Callable<Void> {
   // Data members
   private static final Logger log = LoggerFactory
      .getLogger(PostPolicyReconfigureNotifyTask.class);

   // Members initialized by setters
   private Map<String, List<ServerObjectRef>> associationMap;
   private Map<String, List<ServerObjectRef>> dissociationMap;
   private UserAuth userAuth;
   private ProfileProcessor profileProcessor;
   private ReplicationManager replicationManager;
   /**
    * The pool comes from ThreadPoolFactory when the object is built, and call never shuts it down.
    */
   private ExecutorService executor =
      ThreadPoolFactory
         .getThreadPool(ThreadPoolFactory.ThreadPoolTypeEnum.POLICY_BLOB);

   /**
    * Set the profileId to association entities mapping. This is the map of
    * current data in the current task.
    *
    * @param associationMap
    */
   public void setAssociationMap(
      Map<String, List<ServerObjectRef>> associationMap
   ) {
      this.associationMap = associationMap;
   }

   /**
    * Set the profileId to dissociation entities mapping. This is the map of
    * current data in the current task.
    *
    * @param dissociationMap
    */
   public void setDissociationMap(
      Map<String, List<ServerObjectRef>> dissociationMap
   ) {
      this.dissociationMap = dissociationMap;
   }

   public void setUserAuth(
      UserAuth userAuth
   ) {
      this.userAuth = userAuth;
   }

   public void setProfileProcessor(
      ProfileProcessor profileProcessor
   ) {
      this.profileProcessor = profileProcessor;
   }

   public void setReplicationManager(
      ReplicationManager replicationManager
   ) {
      this.replicationManager = replicationManager;
   }


   @Override
   public Void call() throws Exception {
      List<Future<Void>> tasks = null;

      // This line is outside the try, so a map that was never set throws NullPointerException to
      // the caller instead of being logged as a setup error.
      log.info("Starting task with associations {}, dissociations {}",
             associationMap.keySet(), dissociationMap.keySet());
      try {
         Set<EntityAssociationOperation> associationOps =
            computeEntityAssociationOperations(associationMap,
               EntityAssociationOperation.Operation.ASSOCIATE,
               profileProcessor);

         Set<EntityAssociationOperation> dissociationOps =
            computeEntityAssociationOperations(dissociationMap,
               EntityAssociationOperation.Operation.DISSOCIATE,
               profileProcessor);

         // Sets.union gives an unmodifiable view, so an operation that is equal to one in the
         // other set is seen only once when iterated.
         Set<EntityAssociationOperation> allOps =
            Sets.union(associationOps, dissociationOps);
         // Returning here submits no work, so nothing is awaited.
         if (allOps.isEmpty()) {
            log.debug("No association change to post to VP");
            return null;
         }
         log.debug("Posting these association changes to VP: {}", allOps);

         // For example, operations A and B owned by {x} and C owned by {x, y} form two groups,
         // which become two tasks.
         Map<Set<String>, Set<EntityAssociationOperation>>
            entityAssociationsByOwner =
            aggregateEntityAssociationsByOwner(allOps);

         tasks = new ArrayList<Future<Void>>(entityAssociationsByOwner.size());

         for (final Set<EntityAssociationOperation> entityAssocOps : entityAssociationsByOwner
            .values()) {
            Callable<Void> task = new Callable<Void>() {
               @SuppressWarnings("synthetic-access")
               @Override
               public Void call() throws Exception {

                  // For one call to postPolicyReconfigureNotify, the PolicyBlob
                  // is the same for all the specs, because they all have same
                  // owners. So just use the first entityAssoc.
                  PolicyBlob policyBlob =
                     entityAssocOps.iterator().next().getPolicyBlob();

                  // next() cannot fail because a group is only created when its first operation is
                  // added to it.
                  VendorProvider vp = VendorProvider
                     .getVendorProvider(policyBlob);
                  if (vp != null) {
                     vp.postPolicyReconfigureNotify(profileProcessor,
                        replicationManager, entityAssocOps, userAuth);
                  }
                  else {
                     // With no matching provider the group is skipped, and its future still
                     // completes normally.
                     log.info("No relevant VendorProvider for {}",
                        policyBlob.getOwner());
                  }

                  return null;
               }
            };

            // Every group is submitted before any future is awaited, so the notifications for
            // different owner sets run concurrently.
            tasks.add(executor.submit(TaskDecoratorUtil.wrapOpContext(task,
               TaskSubmitType.CHILD)));
         }
      }
      // Catch all exceptions during setup and just log the error
      catch (Exception e) {
         // Tasks that were already submitted keep running but are not awaited on this path.
         log.error("Error during setup for postPolicyReconfigureNotify", e);
         return null;
      }

      if (tasks != null) {
         try {
            // Futures are awaited in submission order. The first failure leaves the loop, so later
            // tasks are not waited on.
            for (Future<Void> taskFuture : tasks) {
               taskFuture.get();
            }
         }
         catch (ExecutionException ex) {
            // Log the error and rethrow the root cause
            log.warn("Error when postPolicyReconfigureNotify", ex);
            throw (Exception) ex.getCause();
         }
      }

      log.trace("Done with all tasks");
      return null;
   }

   /**
    * Builds one PolicyAssociation for each entity under each profile id and merges the operations
    * each one computes. For example, {"p1": [vm1, vm2]} gives two builds with operation type
    * `operation`, and the HashSet drops equal operations.
    */
   private Set<EntityAssociationOperation> computeEntityAssociationOperations(
      Map<String, List<ServerObjectRef>> assocDissocMap,
      EntityAssociationOperation.Operation operation, ProfileProcessor profileProcessor
   ) throws Exception {
      Set<EntityAssociationOperation> ops =
         new HashSet<EntityAssociationOperation>();
      // The VcQuery is fetched once and shared by every builder in the loop.
      VcQuery vcQuery = profileProcessor.getVcQuery();
      for (Map.Entry<String, List<ServerObjectRef>> entry : assocDissocMap
         .entrySet()) {
         for (ServerObjectRef entity : entry.getValue()) {
            PolicyAssociation.Builder builder =
               new PolicyAssociation.Builder();
            PolicyAssociation profileAssociation =
               builder.setEntity(entity).setProfileId(entry.getKey())
                  .setProfileProcessor(profileProcessor).setVcQuery(vcQuery)
                  .build();
            ops.addAll(profileAssociation.computeEntityAssociationOperations(
                  operation, profileProcessor));
         }
      }
      return ops;
   }

   /**
    * Groups operations by the set of owner ids of their policy blob. The key relies on Set
    * equality, so {a, b} and {b, a} map to the same group.
    */
   private Map<Set<String>, Set<EntityAssociationOperation>>
   aggregateEntityAssociationsByOwner(
      Set<EntityAssociationOperation> entityAssocOps
   ) {
      Map<Set<String>, Set<EntityAssociationOperation>> entityAssocsByOwner =
         new HashMap<Set<String>, Set<EntityAssociationOperation>>(
            entityAssocOps.size());
      for (EntityAssociationOperation entityAssocOp : entityAssocOps) {
         Set<String> owners =
            entityAssocOp.getPolicyBlob().getOwner().getOwnerIds();
         Set<EntityAssociationOperation> operations =
            entityAssocsByOwner.get(owners);
         if (operations == null) {
            // The input size is an upper bound on how many operations a single group can hold.
            operations =
               new HashSet<EntityAssociationOperation>(entityAssocOps.size());
            entityAssocsByOwner.put(owners, operations);
         }
         operations.add(entityAssocOp);
      }

      return entityAssocsByOwner;
   }
}
