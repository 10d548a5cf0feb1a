package com.vmware.sps.pbm.placement;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.vmware.pbm.placement.impl.NotApplicableSubject;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.MatchingReplicationResources;
import com.vmware.vim.binding.pbm.placement.MatchingResources;
import com.vmware.vim.binding.pbm.placement.ResourceUtilization;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MatchingResourceUtil {
   private static Logger _logger = LoggerFactory.getLogger(MatchingResourceUtil.class);

   /**
    * @param isAndRule
    *     true - Indicates the requirement in res1 and res2 should be combined as "And".
    *     false - otherwise
    * @param isPod
    *     true - the matching profiles are for storage pod.
    *     false - otherwise
    */
   public static CompatibilityResult mergeCompatibilityResults(CompatibilityResult res1,
                                                               CompatibilityResult res2,
                                                               boolean isAndRule,
                                                               boolean isPod) {
      /*
       * Handle null inputs first:
       */
      if (res1 == null) {
         // Both inputs are copied before anything is returned or modified, so callers' results are
         // never mutated. If both are null, the clone of null is null.
         return (CompatibilityResult) SerializationUtils.clone(res2);
      }

      if (res2 == null) {
         return (CompatibilityResult) SerializationUtils.clone(res1);
      }

      // The setters below write into res1 and res2, so these copies keep the caller's objects
      // intact.
      res1 = (CompatibilityResult) SerializationUtils.clone(res1);
      res2 = (CompatibilityResult) SerializationUtils.clone(res2);

      if (!isPod) {
         // for out and inline cases, res1.getHub and res2.getHub should be the same
         Preconditions.checkArgument(res1.getHub().getHubId().equals(res2.getHub().getHubId()),
                                     "Hub %s and hub %s should be same for a valid merge",
                                     res1.getHub(), res2.getHub());
      } else {
         // for storage pod, res1 and res2 have different hubs
         Preconditions.checkArgument(!res1.getHub().getHubId().equals(res2.getHub().getHubId()),
                                     "Hub %s and hub %s should be different for storage pods merge.",
                                     res1.getHub(), res2.getHub());
         // Combine rule should be "AND" for storage Pods.
         isAndRule = true;
      }

      // Note - res1 and res2 are different objects at this point,
      // cloned from the parameters
      Exception[] errors = (Exception[]) ArrayUtils.addAll(res1.getError(), res2.getError());
      // Either combined array is null only when both sides had none, and the merge then stays
      // null.
      Exception[] warnings = (Exception[]) ArrayUtils.addAll(res1.getWarning(), res2.getWarning());

      // Remove NotApplicableSubject errors and put the last one found at the end of the array
      if (!isPod && errors != null) {
         List<Exception> errorsList = Lists.newArrayList(errors);
         Iterator<Exception> it = errorsList.iterator();
         NotApplicableSubject notApplicable = null;
         while (it.hasNext()) {
            Exception ex = it.next();
            if (ex instanceof NotApplicableSubject) {
               it.remove();
               notApplicable = (NotApplicableSubject) ex;
            }
         }

         if (notApplicable != null) {
            errorsList.add(notApplicable);
         }
         errors = errorsList.toArray(new Exception[errorsList.size()]);
      }

      // Both instances are different but belong to the same hub.
      // For a non-"And" rule, a result without errors wins; otherwise all
      // errors are combined and set in the final result.
      if (!isAndRule) {
         // This tests the clone's own errors, not the merged array, since res1's error field has
         // not been overwritten yet. The first side without errors wins and only takes the merged
         // warnings.
         if (res1.getError() == null) {
            res1.setWarning(warnings);
            return res1;
         }
         if (res2.getError() == null) {
            res2.setWarning(warnings);
            return res2;
         }
         // Both sides failed, so res1 carries every error and warning.
         res1.setWarning(warnings);
         res1.setError(errors);
         return res1;
      }
      res1.setError(errors);
      res1.setWarning(warnings);
      // Handle incompatible results by returning the error as is
      if (errors != null) {
         // Under AND, any error from either side makes the merge incompatible. Replication,
         // utilization and howMany are then left unmerged.
         return res1;
      }

      // set the replication group to the merged result
      // if there is no common replication group, set error to the merged result.
      try {
         // A failed precondition in the replication intersection becomes the only error of the
         // result and stops the merge.
         res1.setMatchingResources(getIntersectionForReplication(res1, res2, isPod));
      } catch (Exception ex) {
         res1.setError(new Exception[] { ex });
         return res1;
      }
      res1.setUtilization((ResourceUtilization[]) ArrayUtils.addAll(res1
                                                                          .getUtilization(), res2.getUtilization()));

      // An unknown count on either side makes the merged count unknown. Otherwise the smaller one
      // wins, so 3 and 5 give 3.
      if (res1.howMany == null || res2.howMany == null) {
         res1.setHowMany(null);
      } else {
         /*
          * Taking the min of two howMany's. There is only one instance of a
          * howMany per hub.
          */
         res1.setHowMany(Math.min(res1.howMany, res2.howMany));
      }
      _logger.trace("[mergeCompatibilityResults]: merged results is {}", res1);

      return res1;
   }

   /**
    * Outside pods, this keeps whichever side has replication resources and rejects both having
    * them. For pods, both sides must have them, and the result is one MatchingReplicationResources
    * holding the shared group ids.
    */
   private static MatchingResources[] getIntersectionForReplication(CompatibilityResult cr1,
                                                                    CompatibilityResult cr2,
                                                                    boolean isPod) {
      MatchingResources[] res1 = cr1.getMatchingResources();
      MatchingResources[] res2 = cr2.getMatchingResources();
      if (res1 == null && res2 == null) {
         // null is same as replication has nothing to do with the candidates
         return null;
      }

      if (!isPod) {
         // at most one of the results may carry replication resources;
         // return the non-empty one.
         boolean hasReplication1 = res1 != null && res1.length > 0;
         boolean hasReplication2 = res2 != null && res2.length > 0;
         // Non-empty arrays on both sides mean no common group can be chosen, so an
         // IllegalArgumentException is thrown.
         Preconditions.checkArgument(!(hasReplication1 && hasReplication2),
                                     "Hub %s and hub %s don't have a common replication group.", cr1.getHub(),
                                     cr2.getHub());
         return hasReplication1 ? res1 : res2;

      } else {
         // for storage pods, the result is a single MatchingReplicationResources object
         Preconditions.checkArgument(res1 != null && res2 != null,
                                     "No common replication group exists between hub %s and hub %s.", cr1.getHub(), cr2
                                                                                                              .getHub());

         // get intersection of replication IDs
         Set<PbmReplicationGroupId> set1 = getReplicationIds(res1);
         Set<PbmReplicationGroupId> set2 = getReplicationIds(res2);

         // Sets.intersection returns a live view and iterates set1. The ids placed in the result
         // are therefore set1's instances, the ones taken from cr1.
         Set<PbmReplicationGroupId> intersectIds = Sets.intersection(set1, set2);
         Preconditions.checkArgument(!intersectIds.isEmpty(), "No common replication group exists between hub %s and hub %s",
                                     cr1.getHub(), cr2.getHub());
         ReplicationGroupId[] replicationIds = PbmReplicationGroupId.getReplicationGroupIDs(intersectIds).toArray(
                                                                                                                  new ReplicationGroupId[intersectIds.size()]);
         MatchingReplicationResources resource = new MatchingReplicationResources();
         resource.setReplicationGroup(replicationIds);
         return new MatchingResources[] { resource };
      }
   }

   /**
    * Entries that are not MatchingReplicationResources are skipped. A replication entry with a
    * null or empty group array throws IllegalArgumentException.
    */
   private static Set<PbmReplicationGroupId> getReplicationIds(MatchingResources[] resources) {
      Set<PbmReplicationGroupId> result = new HashSet<PbmReplicationGroupId>();
      for (MatchingResources res : resources) {
         if (res instanceof MatchingReplicationResources) {
            MatchingReplicationResources repRes = (MatchingReplicationResources) res;
            ReplicationGroupId[] repIds = repRes.getReplicationGroup();
            result.addAll(PbmReplicationGroupId.getPbmReplicationGroupIDs(repIds));
         }
      }
      return result;
   }
}
