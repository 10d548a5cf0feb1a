package com.vmware.pbm.task;

import com.google.common.collect.Sets;
import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.util.ThreadPoolFactory;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.replication.QueryReplicationGroupResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queries replication groups per profile in parallel, the same way ComplianceTask works. Unlike
 * ComplianceTask, a failure during setup is rethrown instead of being turned into results.
 */
public class ReplicationGroupTask {

   private static final Logger _logger =
      LoggerFactory.getLogger(ReplicationGroupTask.class);

   private Set<ServerObjectRef> entityList;
   private ProfileProcessor profileProcessor;
   private ExecutorService _executor =
      ThreadPoolFactory.getThreadPool(ThreadPoolFactory.ThreadPoolTypeEnum.PROFILE);

   public ReplicationGroupTask(
      ProfileProcessor profileProcessor,
      Set<ServerObjectRef> entityList) {
      this.profileProcessor = profileProcessor;
      this.entityList = entityList;
   }

   /**
    * Subjects not found on the server and profiles whose task fails become error entries. Any
    * other failure throws, with an ExecutionException unwrapped to its cause.
    */
   public Set<QueryReplicationGroupResult> run() throws Exception {
      _logger.debug("Running ReplicationGroupTask for following entities: {}",
         entityList);

      Set<QueryReplicationGroupResult> finalResult =
         new HashSet<QueryReplicationGroupResult>();
      try {
         // Construct the entity subjects from input server objects
         Set<EntitySubject> subjects =
            profileProcessor.getEntitySubjects(entityList);

         // Filter the valid subjects, which exist on the server
         Set<EntitySubject> validSubjects =
            ComplianceUtil.getValidEntitySubjects(subjects);

         // Construct the invalid subjects
         Set<EntitySubject> invalidSubjects =
            Sets.difference(subjects, validSubjects);

         // Build QueryReplicationGroupResult for the invalid subjects
         Set<QueryReplicationGroupResult> invalidResults =
            ComplianceUtil.getReplicationGroupResultForInvalidSubjects(
               invalidSubjects,
               null
            );

         finalResult.addAll(invalidResults);

         // Aggregate subjects by profile
         Map<Profile, Set<EntitySubject>> profileSubjectsMap =
            ComplianceUtil.aggregateSubjectByProfile(validSubjects);

         Map<Profile, Future<Set<QueryReplicationGroupResult>>> taskList =
            new HashMap<Profile, Future<Set<QueryReplicationGroupResult>>>();

         for (Map.Entry<Profile, Set<EntitySubject>> entry : profileSubjectsMap
            .entrySet()) {

            Profile profile = entry.getKey();
            Set<EntitySubject> entitites = entry.getValue();
            Callable<Set<QueryReplicationGroupResult>> worker =
               new Callable<Set<QueryReplicationGroupResult>>() {
                  @Override
                  public Set<QueryReplicationGroupResult> call()
                     throws Exception {
                     Set<QueryReplicationGroupResult> results =
                        profile.queryReplicationGroups(profileProcessor,
                           entitites);
                     return results;
                  }
               };

            // Submit the task to executor service
            Future<Set<QueryReplicationGroupResult>> submit =
               _executor.submit(worker);

            // Store the future to taskList for later retrieval
            taskList.put(profile, submit);

         }

         // All tasks are already running; this loop collects them one at a time, and a failure is
         // limited to its own profile.
         for (Map.Entry<Profile, Future<Set<QueryReplicationGroupResult>>> entry : taskList
            .entrySet()) {
            Profile key = entry.getKey();
            try {
               Future<Set<QueryReplicationGroupResult>> future = entry.getValue();
               finalResult.addAll(future.get());
            }
            catch (Exception e) {
               // This profile's task threw some exception while returning
               // results. We will record this error for all entities under
               // this profile. With execution exception we merely want to
               // show the root cause exception, thereby eliminating a level
               // in the hierarchy
               if (e instanceof ExecutionException) {
                  // An Error cause would make this cast fail and escape to the outer catch, which
                  // then rethrows.
                  e = (Exception) (e.getCause());
               }
               _logger
                  .error(
                     "Exception occurred during QueryReplicationGroupResult for profile Id {}",
                     key.getProfileId(), e );
               // The failing profile's entities get error entries carrying the root cause, while
               // other profiles' results are kept.
               Set<EntitySubject> entities = profileSubjectsMap.get(key);

               Set<QueryReplicationGroupResult> errorResults =
                  ComplianceUtil.getReplicationGroupResultForInvalidSubjects(
                     entities,
                     e
                  );

               finalResult.addAll(errorResults);
            }
         }
      }
      catch (Exception e) {
         // An exception with the tasks was encountered. Unwrap execution
         // exceptions to their root cause.
         if (e instanceof ExecutionException) {
            e = (Exception) (e.getCause());
         }
         _logger.error(
            "Exception occurred during QueryReplicationGroupResult calculation",
            e);
         // No partial result is returned, so throw the exception
         throw e;
      }

      _logger.debug("ReplicationGroupTask finalResult = {}", finalResult);
      return finalResult;
   }
}
