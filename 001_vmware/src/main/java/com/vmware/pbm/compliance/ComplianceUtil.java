/*
 * Builds, groups and merges the results of storage-policy compliance checks and placement
 * compatibility checks. Inputs arrive as entity subjects or placement hub subjects, are split into
 * valid and error ones by their error field, and are grouped by profile, storage id, namespace,
 * entity key or hub id. Per-subject results are then built, with exceptions converted to vmodl
 * fault types. Compliance results are merged pairwise with an AND or OR rule through
 * ComplianceTable, either per entity or as a roll-up across entities. The only shared state is the
 * logger; every method is static and builds new collections.
 */
package com.vmware.pbm.compliance;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.vmware.pbm.compliance.exception.InvalidEntitySubject;
import com.vmware.pbm.exception.NoAssociatedProfileException;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.spbm.domain.policy.CapabilityInstance;
import com.vmware.spbm.domain.policy.PolicyBlob;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.policy.dozer.DozerBeanMapperSingleton;
import com.vmware.sps.pbm.placement.MatchingResourceUtil;
import com.vmware.sps.pbm.placement.PlacementHubSubject;
import com.vmware.sps.vp.SchemaNamespaceInfo;
import com.vmware.sps.vp.SchemaNamespaceInfo.NamespaceTypeEnum;
import com.vmware.vim.binding.impl.vim.vm.replication.ReplicationGroupIdImpl;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult.ComplianceStatus;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult.ComplianceTaskStatus;
import com.vmware.vim.binding.pbm.compliance.OperationalStatus;
import com.vmware.vim.binding.pbm.compliance.PolicyStatus;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.fault.CompatibilityCheckFault;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.MatchingReplicationResources;
import com.vmware.vim.binding.pbm.placement.MatchingResources;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.ResourceUtilization;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.replication.QueryReplicationGroupResult;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.storage.common.data.policy.placement.MatchingContainerInfo;
import com.vmware.vim.storage.common.data.policy.placement.ProvisioningResourceUsage;
import com.vmware.vim.storage.common.data.policy.placement.QueryMatchingContainerSpec;
import com.vmware.vim.storage.common.fault.InvalidArgument;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.Features;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.SerializationUtils;
import org.dozer.Mapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class contains utility methods and helper functions for compliance handling.
 */
public class ComplianceUtil  {

   private static Logger _logger = LoggerFactory.getLogger(ComplianceUtil.class);

   /**
    * Stamps the result with the current time rather than a time taken from the check, and sets
    * status and task status from enum names. The status is chosen by the caller and is independent
    * of the exception: a non-null exception becomes the sole error cause and switches the task
    * status to failed, but leaves the given status unchanged. The profile id is set only when the
    * subject carries a profile.
    */
   public static ComplianceResult constructComplianceResult(
                                                          EntitySubject subject,
                                                          ComplianceStatus status,
                                                          Exception ex)
   {
      ComplianceResult result = new ComplianceResult();
      result.setEntity(subject.getEntity());
      result.setCheckTime(Calendar.getInstance());
      result.setComplianceStatus(status.name());
      result.setComplianceTaskStatus(ComplianceTaskStatus.success.name());
      if (subject.getProfile() != null) {
         result.setProfile(new ProfileId(subject.getProfile().getProfileId()));
      }

      if (ex != null) {
         result.setErrorCause(new Exception[] {ex});
         result.setComplianceTaskStatus(ComplianceTaskStatus.failed.name());
      }
      return result;
   }

   /**
    * Builds one result per subject, all with the same status. Every result gets the same exception
    * instance, not a copy.
    */
   public static Set<ComplianceResult> constructComplianceResults(
      Set<EntitySubject> subjects, ComplianceStatus status, Exception ex) {
      Set<ComplianceResult> results = new HashSet<>();

      for (EntitySubject subject : subjects) {
         ComplianceResult result = constructComplianceResult(subject, status, ex);
         results.add(result);
      }

      return results;
   }

   /**
    * Construct compliance result based on whether policy Vib Ids match the Disk Vib Ids
    * Policy VIB Ids is per-disk and Disk VIB Ids is for per-entity
    * @param subject
    * @param policyVibIds Policy VIB Ids
    * @param diskVibIds Disk VIB Ids
    * @return {@link ComplianceResult}
    */
   public static ComplianceResult constructIOFilterComplianceResult(
      EntitySubject subject,
      Map<CapabilityInstance, String> policyVibIds,
      Set<String> diskVibIds) {

      // Compares the distinct policy VIB ids with the disk set, so repeated values collapse. For
      // example, policies {A→"v1", B→"v1"} against disk {"v1"} are compliant. A null disk set
      // never equals a HashSet, so it falls through to the non-compliant path.
      if (Sets.newHashSet(policyVibIds.values()).equals(diskVibIds)) {
         return constructComplianceResult(subject, ComplianceStatus.compliant, null);
      }

      ComplianceResult result = constructComplianceResult(subject,
         ComplianceStatus.nonCompliant, null);

      List<PolicyStatus> violatedPolicies = new ArrayList<>(policyVibIds.size());
      // Dozer maps the domain capability instance to the vmodl type stored as the expected value
      // of each violated policy.
      Mapper mapper = DozerBeanMapperSingleton.getInstance();

      for (Map.Entry<CapabilityInstance, String> entry : policyVibIds.entrySet()) {

         String vibId = entry.getValue();

         // A null disk set marks every policy entry as violated. Otherwise only entries whose VIB
         // id is missing from the disk set are violated.
         if (diskVibIds == null || !diskVibIds.contains(vibId)) {
            PolicyStatus violatedPolicy = new PolicyStatus();
            com.vmware.vim.binding.pbm.capability.CapabilityInstance
               vmodlCapability = mapper.map(entry.getKey(),
               com.vmware.vim.binding.pbm.capability.CapabilityInstance.class);
            violatedPolicy.setExpectedValue(vmodlCapability);

            violatedPolicies.add(violatedPolicy);
         }
      }

      _logger.debug("Policy is non compliant  for entity {}",
         subject.getEntity().getKey());

      _logger.debug("Disk Vib Ids: {}, Policy Vib Ids: {}", diskVibIds, policyVibIds);

      // The list can be empty even though the sets differed. For example, policy {"v1"} against
      // disk {"v1","v2"} is non-compliant, yet no policy's id is missing, so no violated policies
      // are set.
      if (!violatedPolicies.isEmpty()) {
         result.setViolatedPolicies(violatedPolicies.toArray(
            new PolicyStatus[violatedPolicies.size()]));
      }

      return result;
   }

   /**
    * Wraps each entity in an error subject and reports it as unknown with a failed task, carrying
    * the given exception.
    */
   public static Set<ComplianceResult> getErrorComplianceResultsForEntities(
                                    Set<ServerObjectRef> entities,
                                    Exception ex) {
      Set<ComplianceResult> results = new HashSet<>();
      for (ServerObjectRef entity : entities) {
         EntitySubject subject = getErrorEntitySubject(entity, ex);
         ComplianceResult result = constructComplianceResult(subject,
                                                      ComplianceStatus.unknown, ex);
         results.add(result);
      }
      return results;
   }

   /**
    * Groups results into sets keyed by entity key. A result without an entity fails the PBMUtils
    * null assertion before any grouping.
    */
   public static Map<String, Set<ComplianceResult>> aggregateByEntity(
                                    Set<ComplianceResult> complianceResults) {
      Map<String, Set<ComplianceResult>> result = new HashMap<>();

      for (ComplianceResult complianceResult : complianceResults) {
         PBMUtils.assertNotNull(complianceResult.getEntity(), "entity");

         String entityID = complianceResult.getEntity().getKey();
         Set<ComplianceResult> compliances = result.get(entityID);
         if (compliances == null) {
            compliances = new HashSet<>();
            result.put(entityID, compliances);
         }
         compliances.add(complianceResult);
      }
      return result;
   }

   /**
    * Maps each result's entity key to the result; a later result for the same key replaces an
    * earlier one.
    */
   public static Map<String, ComplianceResult> getEntityIdToComplianceResult(
                                    Collection<ComplianceResult> complianceResults) {
      Map<String, ComplianceResult> result = new HashMap<>(complianceResults.size());
      for (ComplianceResult complianceResult : complianceResults) {
         result.put(complianceResult.getEntity().getKey(), complianceResult);
      }
      return result;
   }

   /**
    * Groups results by hub id, keeping input order within each list. A null hub or null hub id
    * makes Preconditions.checkNotNull throw NullPointerException with the given message.
    */
   public static Map<String, List<CompatibilityResult>> aggregateByHubId(
                                    List<CompatibilityResult> compatibilityResults) {
      Map<String, List<CompatibilityResult>> result = new HashMap<>();

      for (CompatibilityResult compatibilityResult : compatibilityResults) {
         Preconditions.checkNotNull(compatibilityResult.getHub(), "Hub is null");
         Preconditions.checkNotNull(compatibilityResult.getHub().getHubId(),
         "Hub Id is null");

         String hubId = compatibilityResult.getHub().getHubId();
         List<CompatibilityResult> compatibility = result.get(hubId);
         if (compatibility == null) {
            compatibility = new ArrayList<>();
            result.put(hubId, compatibility);
         }
         compatibility.add(compatibilityResult);
      }
      return result;
   }

   /**
    * Returns the hubs in input order and keeps duplicates. Only a null hub is rejected.
    */
   public static List<PlacementHub> getAllHubs(List<CompatibilityResult> compatibilityResults) {
      List<PlacementHub> result = new ArrayList<>(compatibilityResults.size());

      for (CompatibilityResult compatibilityResult : compatibilityResults) {
         Preconditions.checkNotNull(compatibilityResult.getHub(), "Hub is null");

         PlacementHub hubId = compatibilityResult.getHub();
         result.add(hubId);
      }
      return result;
   }

   /**
    * Delegates to the single-subject overload, so any error already on a subject replaces the
    * shared fault for that hub.
    */
   public static List<CompatibilityResult> constructCompatibilityResult(
                                                         List<PlacementHubSubject> hubSubjects,
                                                         Exception fault,
                                                         CompatibilityCheckFault warning) {
      List<CompatibilityResult> results = new ArrayList<>(hubSubjects.size());

      for (PlacementHubSubject hub : hubSubjects) {
         CompatibilityResult result = constructCompatibilityResult(hub, fault, warning);
         results.add(result);
      }

      return results;
   }

   /**
    * Gives each hub its own serialized deep copy of the fault and the warning, so no two results
    * share an exception instance. Null arguments leave the error or warning array unset.
    */
   public static List<CompatibilityResult> constructCompatibilityResultForHubs(
                                                        List<PlacementHub> hubs,
                                                        Exception fault,
                                                        CompatibilityCheckFault warning) {
      List<CompatibilityResult> results = new ArrayList<>(hubs.size());

      for (PlacementHub hub : hubs) {
         CompatibilityResult result = new CompatibilityResult();
         result.setHub(hub);
         if (fault != null) {
            result.setError(new Exception[] {(Exception) SerializationUtils.clone(fault)});
         }
         if (warning != null) {
            result.setWarning(new Exception[] {(Exception) SerializationUtils.clone(warning)});
         }
         results.add(result);
      }
      return results;
   }

   /**
    * Rewrites errors and warnings in place on each result. Null arrays stay null.
    */
   public static void convertToVmodlExceptions(CompatibilityResult[] compatibilityResults) {
      for (CompatibilityResult compatibilityResult : compatibilityResults) {
         MethodFault[] errors =
            convertExceptionToCompatibilityCheckFault(compatibilityResult.getError(),
                                                      compatibilityResult.getHub());
         MethodFault[] warnings =
            convertExceptionToCompatibilityCheckFault(compatibilityResult.getWarning(),
                                                      compatibilityResult.getHub());
         compatibilityResult.setError(errors);
         compatibilityResult.setWarning(warnings);
      }
   }

   /**
    * Returns null for null input and an empty array for an empty one. Exceptions that are not
    * CompatibilityCheckFault are converted and tagged with the given hub. Existing
    * CompatibilityCheckFault instances are kept as they are, and their hub is not overwritten.
    */
   public static MethodFault[] convertExceptionToCompatibilityCheckFault(
                                      Exception[] exceptions,
                                      PlacementHub hub) {
      if (exceptions == null) {
         return null;
      }

      List<MethodFault> results = new ArrayList<>();

      for (Exception ex : exceptions) {
         CompatibilityCheckFault fault = null;
         if (!(ex instanceof CompatibilityCheckFault)) {
            fault = (CompatibilityCheckFault) ExceptionUtil.convertToFaultType(ex,
                                                        CompatibilityCheckFault.class);
            fault.setHub(hub);
         } else {
            fault = (CompatibilityCheckFault) ex;
         }
         results.add(fault);
      }
      return results.toArray(new MethodFault[results.size()]);
   }

   /**
    * Together with getValidHubSubjects, splits a list on whether the subject has an error, keeping
    * the original order in both parts.
    */
   public static List<PlacementHubSubject> getErrorHubSubjects(
                                          List<PlacementHubSubject> inputSubjects) {
      List<PlacementHubSubject> result = new ArrayList<>();

      for (PlacementHubSubject hubSubject : inputSubjects) {
         if (hubSubject.getError() != null) {
            result.add(hubSubject);
         }
      }
      return result;
   }

   public static List<PlacementHubSubject> getValidHubSubjects(
                                          List<PlacementHubSubject> inputSubjects) {
      List<PlacementHubSubject> result = new ArrayList<>();

      for (PlacementHubSubject hubSubject : inputSubjects) {
         if (hubSubject.getError() == null) {
            result.add(hubSubject);
         }
      }
      return result;
   }

   /**
    * Extracts hubs in subject order. Null hubs and duplicates are copied through.
    */
   public static List<PlacementHub> getHubsFromHubSubjects(
      List<PlacementHubSubject> inputSubjects) {
      List<PlacementHub> result = new ArrayList<>();

      for (PlacementHubSubject hubSubject : inputSubjects) {
         result.add(hubSubject.getHub());
      }
      return result;
   }

   /**
    * A subject's own error takes precedence over the passed fault and is used without copying. The
    * passed fault is cloned by serialization only when it is used. A warning is always cloned, so
    * results built in a loop never share it.
    */
   public static CompatibilityResult constructCompatibilityResult(
      PlacementHubSubject hubSubject, Exception fault, Exception warning) {
      CompatibilityResult result = new CompatibilityResult();
      result.setHub(hubSubject.getHub());

      if (hubSubject.getError() != null) {
         fault = hubSubject.getError();
      } else if (fault != null){
         fault = (Exception) SerializationUtils.clone(fault);
      }

      if (fault != null) {
         result.setError(new Exception[] {fault});
      }
      if (warning != null) {
         result.setWarning(new Exception[] {(Exception) SerializationUtils.clone(warning)});
      }
      return result;
   }

   /**
    * Groups subjects by profile through addEntity. Subjects with a null profile share the
    * HashMap's null key.
    */
   public static Map<Profile, Set<EntitySubject>> aggregateSubjectByProfile(
                                           Set<EntitySubject> subjects) throws Exception {
      _logger.debug("[aggregateSubjectByProfile] Aggregating subjects for {}", subjects);
      Map<Profile, Set<EntitySubject>> result = new HashMap<>();

      for (EntitySubject subject : subjects) {
         Profile profile = subject.getProfile();

         _logger.trace("[aggregateSubjectByProfile] Adding {}:{} to map", profile, subject);
         addEntity(result, profile, subject);
      }
      return result;
   }

   /**
    * Unlike the namespace grouping, this requires a storage id and fails with NullPointerException
    * that names the entity key.
    */
   public static Map<String, Set<EntitySubject>> aggregateByStorageId(
                                            Set<EntitySubject> entitySubjects) {
      Map<String, Set<EntitySubject>> result = new HashMap<>();

      for (EntitySubject entitySubject : entitySubjects) {

         String storageId = entitySubject.getStorageId();
         Preconditions.checkNotNull(storageId, "storageId Id cannot be null for entity:"
            + entitySubject.getEntity().getKey());

         Set<EntitySubject> subject = result.get(storageId);
         if (subject == null) {
            subject = new HashSet<>();
            result.put(storageId, subject);
         }
         subject.add(entitySubject);
      }
      return result;
   }

   /**
    * Aggregate {@link EntitySubject} by container namespace. Storage Id of {@link EntitySubject}
    * could be null. Hence we cannot aggregate by storage Id. But {@link SchemaNamespaceInfo} is
    * stored in {@link EntitySubject}  and can be used for aggregation.
    * @param entitySubjects
    * @return {@link Map} of container namespace to corresponding {@link EntitySubject}
    */
   public static Map<String, Set<EntitySubject>> aggregateByContainerNamespace(
      Set<EntitySubject> entitySubjects) {
      Map<String, Set<EntitySubject>> result = new HashMap<>();

      for (EntitySubject entitySubject : entitySubjects) {

         // A null namespace is grouped under the HashMap's null key rather than rejected.
         String namespace = entitySubject.getSchemaNamespace();

         Set<EntitySubject> subject = result.get(namespace);
         if (subject == null) {
            subject = new HashSet<>();
            result.put(namespace, subject);
         }
         subject.add(entitySubject);
      }
      return result;
   }

   /**
    * Builds a subject that carries only the entity and the error cause. The remaining constructor
    * arguments are null.
    */
   public static EntitySubject getErrorEntitySubject(ServerObjectRef entity, Exception ex) {
      EntitySubject result =
         new EntitySubject(entity, null, null, null);
      result.setErrorCause(ex);
      return result;
   }

   /**
    * Converts each managed object reference to a ServerObjectRef before wrapping it. The same
    * exception instance is attached to every subject.
    */
   public static Set<EntitySubject> getErrorEntitySubjects(
      List<ManagedObjectReference> entities, Exception ex) {
      Set<EntitySubject> errorSubjects = new HashSet<>();
      for (ManagedObjectReference entity : entities) {
         errorSubjects.add(getErrorEntitySubject(PBMUtils.getServerObjectRef(entity), ex));
      }
      return errorSubjects;
   }

   /**
    * Merges two results for the same entity and profile. A null argument returns the other one
    * unchanged.
    */
   public static ComplianceResult mergeComplianceResults(ComplianceResult res1, ComplianceResult res2,
         boolean isAndRule) throws Exception {
      return mergeComplianceResultInt(res1, res2, isAndRule, false);
   }

   /**
    * Null inputs short-circuit before any validation. Without roll-up, both results must have the
    * same entity key and profile unique id, and a null profile throws at getUniqueId. With
    * roll-up, the entities must differ. The status comes from ComplianceTable. An OR merge returns
    * one of the inputs, while an AND merge builds a new result.
    */
   private static ComplianceResult mergeComplianceResultInt(ComplianceResult res1, ComplianceResult res2,
         boolean isAndRule, boolean isRollUp) throws Exception {
      if (res1 == null) {
         return res2;
      }

      if (res2 == null) {
         return res1;
      }

      Preconditions.checkArgument(res1.getEntity() != null, "entity is null in compliance result %s", res1);
      Preconditions.checkArgument(res2.getEntity() != null, "entity is null in compliance result %s", res2);

      String entity1 = res1.getEntity().getKey();
      String entity2 = res2.getEntity().getKey();

      if (!isRollUp) {
         Preconditions.checkArgument(entity1.equals(entity2),
               "Entity %s and entity %s are not same", entity1, entity2);

         String profielID1 = res1.getProfile().getUniqueId();
         String profielID2 = res2.getProfile().getUniqueId();

         Preconditions.checkArgument(profielID1.equals(profielID2));
      } else {
         Preconditions.checkArgument(!entity1.equals(entity2),
               "Entity %s and entity %s are same", entity1, entity2);
      }

      ComplianceTable complianceTable = ComplianceTable.getInstance();

      String status = complianceTable.computeComplianceStatus(res1.getComplianceStatus(),
            res2.getComplianceStatus(), isAndRule);

      // An OR merge returns whichever input already holds the computed status, with its time,
      // errors and policies untouched. If the computed status equals neither input's status, res2
      // is returned.
      if (!isAndRule) {
         if (status.equals(res1.getComplianceStatus())) {
            return res1;
         } else {
            return res2;
         }
      }

      // Merge result assuming isAndRule
      ComplianceResult result = new ComplianceResult();

      // The entity and profile come from res1. In a roll-up fold, res1 is the accumulated result,
      // so it keeps the first item's entity.
      result.setEntity(res1.getEntity());
      result.setProfile(res1.getProfile());

      String taskStatus = complianceTable.computeComplianceTaskStatus(
            res1.getComplianceTaskStatus(),
            res2.getComplianceTaskStatus(),
            true);

      result.setComplianceTaskStatus(taskStatus);
      result.setComplianceStatus(status);

      // With the dataService feature on, mismatch is set only when the merged status is outOfDate,
      // and the input flags are ignored. With it off, mismatch is the OR of the inputs' flags.
      if (Features.isEnabled("dataService")) {
         if (status.equals(ComplianceStatus.outOfDate.name())) {
            result.setMismatch(true);
         }
      } else if (res1.isMismatch() || res2.isMismatch()) {
         result.setMismatch(true);
      }

      result.setCheckTime(getOldestCheckTime(res1.getCheckTime(), res2.getCheckTime()));

      // Roll-up results belong to different entities, so their violated policies and operational
      // statuses are not combined.
      if (!isRollUp) {
         result.setViolatedPolicies(mergeViolatedPolicies(res1, res2));
         result.setOperationalStatus(mergeOperationalStatus(res1, res2));
      }

      result.setErrorCause(mergeErrorCause(res1, res2));
      return result;
   }

   /**
    * Prefers a non-null status, then one whose healthy flag is known, then an unhealthy one. For
    * example, healthy=true with healthy=false returns the second. When both are healthy, the first
    * is kept.
    */
   private static OperationalStatus mergeOperationalStatus(ComplianceResult res1, ComplianceResult res2) {
      OperationalStatus opStatus1 = res1.getOperationalStatus();
      OperationalStatus opStatus2 = res2.getOperationalStatus();
      if (opStatus1 == null) {
         return opStatus2;
      } else if (opStatus2 == null) {
         return opStatus1;
      }

      if (opStatus1.getHealthy() == null) {
         return opStatus2;
      }
      if (opStatus2.getHealthy() == null) {
         return opStatus1;
      }
      if (opStatus1.getHealthy() == false) {
         return opStatus1;
      }
      if (opStatus2.getHealthy() == false) {
         return opStatus2;
      }
      return opStatus1;
   }

   /**
    * Concatenates both error arrays, res1 first, keeping duplicates. Any non-MethodFault is
    * converted so the array can be stored as vmodl faults. Returns null rather than an empty array
    * when neither result has errors.
    */
   private static MethodFault[] mergeErrorCause(ComplianceResult res1, ComplianceResult res2) {
      List<Exception> errors = new ArrayList<>();
      Exception[] error1 = res1.getErrorCause();
      Exception[] error2 = res2.getErrorCause();

      if (error1 != null) {
         errors.addAll(Arrays.asList(error1));
      }
      if (error2 != null) {
         errors.addAll(Arrays.asList(error2));
      }
      if (!errors.isEmpty()) {
         List<MethodFault> totalFaults = new ArrayList<>();
         for (Exception ex : errors) {
            if (! (ex instanceof MethodFault)) {
               ex = (Exception) ExceptionUtil.convertToFaultType(ex, MethodFault.class);
            }
            totalFaults.add((MethodFault) ex);
         }
         return totalFaults.toArray(new MethodFault[totalFaults.size()]);
      }
      return null;
   }

   /**
    * The HashSet drops duplicates by PolicyStatus equality and does not keep order. The array is
    * deep-copied by serialization, so the merged result shares no policy objects with its inputs.
    * Returns null when neither result has violations.
    */
   private static PolicyStatus[] mergeViolatedPolicies(ComplianceResult res1, ComplianceResult res2) {
      Set<PolicyStatus> violatedPolicies = new HashSet<>();
      PolicyStatus[] policyStatus1 = res1.getViolatedPolicies();
      PolicyStatus[] policyStatus2 = res2.getViolatedPolicies();
      if (policyStatus1 != null) {
         violatedPolicies.addAll(Arrays.asList(policyStatus1));
      }
      if (policyStatus2 != null) {
         violatedPolicies.addAll(Arrays.asList(policyStatus2));
      }

      if (!violatedPolicies.isEmpty()) {
         return SerializationUtils.clone(
            violatedPolicies.toArray(new PolicyStatus[violatedPolicies.size()]));
      }
      return null;
   }

   /**
    * Folds the set from null, so an empty set yields null and a single-element set returns that
    * element itself. The set's iteration order decides which result acts as res1, which matters
    * for OR ties and for the entity and profile copied.
    */
   public static ComplianceResult mergeComplianceResults(Set<ComplianceResult> input,
         boolean isAndRule) throws Exception {
      ComplianceResult result = null;
      for (ComplianceResult item : input) {
         result = mergeComplianceResults(result, item, isAndRule);
      }
      return result;
   }

   /**
    * Null or empty input produces an unknown, failed roll-up with no results.
    */
   public static RollupComplianceResult mergeRollUpComplianceResults(Set<ComplianceResult> input,
         ServerObjectRef entity) throws Exception {
      if (input == null || input.isEmpty()) {
         return constructRollupComplianceResult(input, entity, null);
      }

      RollupComplianceResult rollupComplianceResult = new RollupComplianceResult();
      rollupComplianceResult.setEntity(entity);
      ComplianceResult mergedComplianceResult = null;
      for (ComplianceResult item : input) {
         // The accumulated result always keeps the first item's entity, so the roll-up check
         // requires each later item's entity key to differ from the first item's entity key. With
         // a single item, the merged result is that item unchanged.
         mergedComplianceResult = mergeComplianceResultInt(mergedComplianceResult, item, true, true);
      }

      rollupComplianceResult.setOldestCheckTime(mergedComplianceResult.getCheckTime());
      rollupComplianceResult.setErrorCause(mergedComplianceResult.getErrorCause());
      rollupComplianceResult.setOverallComplianceStatus(mergedComplianceResult.getComplianceStatus());
      rollupComplianceResult.setOverallComplianceTaskStatus(mergedComplianceResult.getComplianceTaskStatus());
      // The individual per-entity results are attached as given, not the merged one.
      rollupComplianceResult.setResult(input.toArray(new ComplianceResult[input.size()]));
      rollupComplianceResult.setProfileMismatch(mergedComplianceResult.isMismatch());

      return rollupComplianceResult;
   }

   /**
    * Returns the earlier time. When one time is null the other is used, and when both are null the
    * current time is used.
    */
   private static Calendar getOldestCheckTime(Calendar time1, Calendar time2) {
      if (time1 == null && time2 == null) {
         return Calendar.getInstance();
      }
      if (time1 == null) {
         return time2;
      }
      if (time2 == null) {
         return time1;
      }
      if (time1.compareTo(time2) < 0) {
         return time1;
      } else {
         return time2;
      }
   }

   /**
    * Status is always unknown with a failed task, whatever the input holds. A non-null exception
    * is converted to a single MethodFault. Input results are attached only when non-empty,
    * otherwise the result array stays null.
    */
   public static RollupComplianceResult constructRollupComplianceResult(Set<ComplianceResult> input,
         ServerObjectRef entity, Exception ex) {
      RollupComplianceResult rollupComplianceResult = new RollupComplianceResult();
      rollupComplianceResult.setEntity(entity);
      rollupComplianceResult.setOldestCheckTime(Calendar.getInstance());
      rollupComplianceResult.setOverallComplianceStatus(ComplianceStatus.unknown.toString());
      rollupComplianceResult.setOverallComplianceTaskStatus(ComplianceTaskStatus.failed.toString());

      if (ex != null) {
         MethodFault[] faults = {(MethodFault) ExceptionUtil.convertToFaultType(ex, MethodFault.class)};
         rollupComplianceResult.setErrorCause(faults);
      }

      ComplianceResult[] entityResults = null;
      if (input != null && !input.isEmpty()) {
         entityResults = input.toArray(new ComplianceResult[input.size()]);
      }
      rollupComplianceResult.setResult(entityResults);
      return rollupComplianceResult;
   }


   /**
    * Folds the results with MatchingResourceUtil using the given rule and pod flag, starting from
    * null.
    */
   public static CompatibilityResult mergeCompatibilityResults(
      List<CompatibilityResult> input, boolean isAndRule, boolean isPod) {
      CompatibilityResult result = null;
      for (CompatibilityResult item : input) {
         result = MatchingResourceUtil.mergeCompatibilityResults(result, item, isAndRule, isPod);
      }

      // Once the merged result carries any error, matching resources, count and utilization are
      // cleared so the hub reports only the failure.
      if (result.getError() != null && result.getError().length > 0) {
         _logger.trace("Merged CompatibilityResult result has error. " +
                       "Setting other fields to null for hub {}.", result.getHub());
         result.setMatchingResources(null);
         result.setHowMany(null);
         result.setUtilization(null);
      }

      return result;
   }

   /**
    * Turns each container match into a result for the datastore's hub, copying the count. A null
    * array or null datastore throws NullPointerException.
    */
   public static List<CompatibilityResult> convertToCompatibilityResult(
      MatchingContainerInfo[] matchingInfo) {
      Preconditions.checkNotNull(matchingInfo, "MatchingContainerInfo array cannot be null");

      List<CompatibilityResult> results = new ArrayList<>(matchingInfo.length);
      Mapper mapper = com.vmware.spbm.domain.policy.dozer.DozerBeanMapperSingleton.getInstance();

      for (MatchingContainerInfo info : matchingInfo) {
         CompatibilityResult compatibilityResult = new CompatibilityResult();
         ManagedObjectReference datastoreMoref = info.getDatastore();
         Preconditions.checkNotNull(datastoreMoref, "datastoreMoref cannot be null");
         PlacementHub hub = PBMUtils.convertMorefToHub(datastoreMoref);

         compatibilityResult.setHub(hub);
         compatibilityResult.setHowMany(info.getHowMany());

         // The index is reset for each container info and only advances while replication group
         // ids are copied.
         int i = 0;
         ReplicationGroupId[] replicationGroup = null;

         // Replication group ids are mapped with Dozer into ReplicationGroupIdImpl and wrapped in
         // one MatchingReplicationResources. Without group ids, matching resources stay unset.
         if (info.getGroupId() != null) {
            replicationGroup = new ReplicationGroupId[info.getGroupId().length];

            for (com.vmware.vim.storage.common.data.replication.ReplicationGroupId groupId
                                                            : info.getGroupId()) {
               replicationGroup[i++] = mapper.map(groupId, ReplicationGroupIdImpl.class);
            }

            MatchingReplicationResources matchingResources = new MatchingReplicationResources();
            matchingResources.setReplicationGroup(replicationGroup);
            compatibilityResult.setMatchingResources(
                                          new MatchingResources[] {matchingResources});
         }

         com.vmware.vim.storage.common.fault.MethodFault error = info.getError();

         if (error != null) {
            MethodFault fault = (MethodFault) ExceptionUtil.convertToFaultType(
                info.getError(), MethodFault.class);
            // The source error's message is set explicitly on the converted fault.
            fault.setMessage(error.getMessage());
            compatibilityResult.setError(new MethodFault[] {fault});
         }
         results.add(compatibilityResult);
      }
      return results;
   }

   /**
    * Maps each usage to a ResourceUtilization, placing the provisioning resource id in the name's
    * summary. Null input returns null.
    */
   private static ResourceUtilization[] convertToVmodl(
      ProvisioningResourceUsage[] usages) {
      if (usages == null) {
         return null;
      }

      List<ResourceUtilization> result = new ArrayList<>();

      for (ProvisioningResourceUsage usage : usages) {
         ResourceUtilization utilization = new ResourceUtilization();
         utilization.setAvailableAfter(usage.getAvailableAfter());
         utilization.setAvailableBefore(usage.getAvailableBefore());
         utilization.setTotal(usage.getTotal());
         ExtendedElementDescription desc = new ExtendedElementDescription();
         desc.setSummary(usage.getProvisioningResourceId());
         utilization.setName(desc);
         result.add(utilization);
      }

      return result.toArray(new ResourceUtilization[result.size()]);
   }

   /**
    * Converts the policy blob to a capability profile and the subjects' hubs into a de-duplicated
    * set of datastore references. The query is then built for that object and size in MB.
    */
   public static QueryMatchingContainerSpec convertToQueryMatchingContainerSpec(
      PolicyBlob blob, List<PlacementHubSubject> hubSubjects,
      ServerObjectRef serverObjectRef, long sizeInMB) throws InvalidArgument {

      CapabilityBasedProfile profile = blob.convertToCapabilityProfile();

      List<PlacementHub> hubs = getHubsFromHubSubjects(hubSubjects);
      Set<ManagedObjectReference> datastores = PBMUtils.convertHubToMoref(Sets.newHashSet(hubs));

      QueryMatchingContainerSpec spec =
         new QueryMatchingContainerSpec(profile, serverObjectRef, sizeInMB, datastores);

      return spec;
   }

   /**
    * Keeps only subjects with no error cause, mirroring getComplianceResultForInvalidSubjects.
    */
   public static Set<EntitySubject> getValidEntitySubjects(Set<EntitySubject> subjects) {
      Set<EntitySubject> result = new HashSet<>();
      for (EntitySubject subject : subjects) {
         if (subject.getErrorCause() == null) {
            result.add(subject);
         }
      }
      return result;
   }

   /**
    * Every subject must already have an error cause, otherwise IllegalArgumentException is thrown.
    * The cause is wrapped in InvalidEntitySubject, and the result is unknown with a failed task.
    */
   public static Set<ComplianceResult> getComplianceResultForInvalidSubjects(
      Set<EntitySubject> subjects) {
      Set<ComplianceResult> result = new HashSet<>();
      for (EntitySubject subject : subjects) {
         Preconditions.checkArgument(subject.getErrorCause() != null,
            "error cause should not be null");

         ComplianceResult compliance =
            ComplianceUtil.constructComplianceResult(subject,
               ComplianceStatus.unknown, new InvalidEntitySubject(
                                          subject.getErrorCause()));
         result.add(compliance);
      }
      return result;
   }

   /**
    * A subject's own error is preferred over the shared exception.
    */
   public static Set<QueryReplicationGroupResult> getReplicationGroupResultForInvalidSubjects(
      Set<EntitySubject> subjects, Exception ex) {
      Set<QueryReplicationGroupResult> result = new HashSet<>();

      for (EntitySubject subject : subjects) {
         QueryReplicationGroupResult errorResult = new QueryReplicationGroupResult();
         errorResult.setObject(subject.getEntity());
         Exception error = subject.getErrorCause();

         if (error == null) {
            error = ex;
         }

         Exception fault = null;

         // No error, or NoAssociatedProfileException, leaves the fault null, so the result carries
         // only the object. InvalidEntitySubject becomes an invalid-argument fault naming the
         // entity. Any other error is converted to a MethodFault.
         if (error == null || error instanceof NoAssociatedProfileException) {
            fault = null;
         } else if (error != null) {
            if (error instanceof InvalidEntitySubject) {
               fault = ExceptionUtil.createInvalidArgumentException("Invalid entity",
                  subject.getEntity().toString());
            } else {
                  fault = (Exception) ExceptionUtil.convertToFaultType(error,
                  MethodFault.class);
            }
         }

         errorResult.setFault(fault);
         result.add(errorResult);
      }
      return result;
   }

   /**
    * Each result names the subject's entity and has no fault.
    */
   public static Set<QueryReplicationGroupResult>
         getEmptyReplicationGroupResult(Set<EntitySubject> subjects) {
      Set<QueryReplicationGroupResult> results = new HashSet<>();
      for (EntitySubject subject : subjects) {
         QueryReplicationGroupResult result = new QueryReplicationGroupResult();
         result.setObject(subject.getEntity());
         results.add(result);
      }
      return results;
   }

   /**
    * Collects each subject's entity. Duplicates are collapsed by ServerObjectRef equality.
    */
   public static Set<ServerObjectRef> getServerObjectRefFromSubjects(Set<EntitySubject> subjects) {
      Set<ServerObjectRef> result = new HashSet<>();
      for (EntitySubject subject : subjects) {
         result.add(subject.getEntity());
      }
      return result;
   }

   /**
    * Creates the set on the first use of a key and puts it back each time; re-putting an existing
    * set has no effect. A null key works with the HashMap used by its caller.
    */
   private static <K, V> void addEntity(Map<K, Set<V>> map, K key, V entity) {
      Set<V> list = null;
      if (map.containsKey(key)) {
         list = map.get(key);
      } else {
         list = new HashSet<>();
      }
      list.add(entity);
      map.put(key, list);
   }

   /**
    * True for either the external or the internal VAIO data-service type, false for every other
    * type. A null type throws NullPointerException at equals.
    */
   public static boolean isVaioNamespaceType(NamespaceTypeEnum nsType) {
      if ((!nsType.equals(NamespaceTypeEnum.EXTERNAL_VAIO_DATA_SERVICE))
         && (!nsType.equals(NamespaceTypeEnum.INTERNAL_VAIO_DATA_SERVICE))) {
         return false;
      }
      return true;
   }
}
