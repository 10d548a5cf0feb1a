package com.vmware.pbm.task;

import com.google.common.collect.Sets;
import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.util.ThreadPoolFactory;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;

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
 * Computes compliance for a set of entities by fanning out one task per profile on the shared
 * PROFILE pool and merging the results. run() never throws; every failure is turned into result
 * entries.
 */
public class ComplianceTask {

   private static final Logger _logger =
      LoggerFactory.getLogger(ComplianceTask.class);

   private Set<ServerObjectRef> entityList;
   private ProfileProcessor profileProcessor;
   private ExecutorService _executor =
      ThreadPoolFactory.getThreadPool(ThreadPoolFactory.ThreadPoolTypeEnum.PROFILE);

   public ComplianceTask(
      ProfileProcessor profileProcessor,
      Set<ServerObjectRef> entityList
   ) {
      this.profileProcessor = profileProcessor;
      this.entityList = entityList;
   }

   /**
    * Returns one merged set: results for subjects not found on the server, per-profile results,
    * and error or unknown results for failures. An empty entity set yields an empty result with no
    * tasks submitted.
    */
   public Set<ComplianceResult> run() {

      _logger.debug("Running complianceTask for following entities: {}",
         entityList);

      Set<ComplianceResult> finalResult = new HashSet<ComplianceResult>();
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

         // Build compliance results for the invalid subjects
         Set<ComplianceResult> invalidCompliances =
            ComplianceUtil.getComplianceResultForInvalidSubjects(
               invalidSubjects);

         // Invalid subjects are recorded before any task runs, so they appear in the result even
         // if a later step fails.
         finalResult.addAll(invalidCompliances);

         // Aggregate subjects by profile
         Map<Profile, Set<EntitySubject>> profileSubjectsMap =
            ComplianceUtil.aggregateSubjectByProfile(validSubjects);

         // Futures are keyed by profile so a failed task can be mapped back to its own entities
         // through profileSubjectsMap.
         Map<Profile, Future<Set<ComplianceResult>>> complianceTaskList =
            new HashMap<Profile, Future<Set<ComplianceResult>>>();

         for (Map.Entry<Profile, Set<EntitySubject>> entry : profileSubjectsMap
            .entrySet()) {

            Profile profile = entry.getKey();
            Set<EntitySubject> entitites = entry.getValue();
            // Each profile's entities are evaluated in one call, so a failure in one profile does
            // not affect the others.
            Callable<Set<ComplianceResult>> worker =
               new Callable<Set<ComplianceResult>>() {
                  @Override
                  public Set<ComplianceResult> call() throws Exception {
                     Set<ComplianceResult> complianceResults =
                        profile.getCompliance(
                           profileProcessor,
                           entitites
                        );
                     return complianceResults;
                  }
               };

            // Submit the task to executor service
            Future<Set<ComplianceResult>> submit = _executor.submit(worker);

            // Store the future to complianceTaskList for later retrieval
            complianceTaskList.put(profile, submit);

         }

         // All tasks are submitted before any get() is called, so profiles run in parallel; this
         // loop only waits for them in turn.
         for (Map.Entry<Profile, Future<Set<ComplianceResult>>> entry : complianceTaskList
            .entrySet()) {
            Profile key = entry.getKey();
            try {
               Future<Set<ComplianceResult>> future = entry.getValue();
               finalResult.addAll(future.get());
            }
            catch (Exception e) {
               // This profile's task threw some exception while returning
               // results. We will take this as an error and mark all entities
               // under this profile with unknown status. With execution
               // exception we merely want to show the root cause exception,
               // thereby eliminating a level in the hierarchy
               if (e instanceof ExecutionException) {
                  // The cause is assumed to be an Exception; if a task threw an Error, this cast
                  // would fail and escape to the outer catch.
                  e = (Exception) (e.getCause());
               }
               _logger
                  .error(
                     "Exception occurred during compliance calculation for profile Id {}",
                     key.getProfileId(), e );
               // Only the entities of the failed profile are marked unknown; results already
               // gathered from other profiles stay.
               Set<EntitySubject> entities = profileSubjectsMap.get(key);

               Set<ComplianceResult> complianceResults =
                  ComplianceUtil.constructComplianceResults(
                     entities,
                     ComplianceResult.ComplianceStatus.unknown,
                     e
                  );

               finalResult.addAll(complianceResults);
            }
         }
      }
      catch (Exception e) {
         // An exception with the tasks was encountered. We will return this
         // as an aggregated error compliance result for all the entities.
         if (e instanceof ExecutionException) {
            // When getEntitySubjects, validity checks or aggregation fail, every input entity gets
            // an error result. Results already added to finalResult are kept, so an entity can
            // appear twice.
            e = (Exception) (e.getCause());
         }
         _logger.error(
            "Exception occurred during compliance calculation", e  );
         Set<ComplianceResult> complianceResults =
            ComplianceUtil.getErrorComplianceResultsForEntities(
               entityList, e);
         finalResult.addAll(complianceResults);
      }
      return finalResult;
   }
}
