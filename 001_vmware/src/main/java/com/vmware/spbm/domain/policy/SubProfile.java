/*
 * Models a named sub-profile: a list of capability instances plus an optional forceProvision flag,
 * placed in a profile tree below a parent node and above its capability instances. Instances are
 * made through the nested Builder, which copies the supplied list. Equality and the hash, computed
 * once at construction, rest only on the set of capabilities and the flag. Most queries first
 * regroup the capabilities into one PolicyBlob per owner through the ProfileProcessor, query each
 * blob, and merge the answers per entity or per hub. Compliance runs the blobs in parallel on a
 * pool from ThreadPoolFactory and turns a failing blob into unknown results.
 */
package com.vmware.spbm.domain.policy;

import com.vmware.pbm.compliance.ComplianceNode;
import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.profile.impl.EntityAssociationOperation;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.Properties;
import com.vmware.pbm.util.SubProfileOwnerInfo;
import com.vmware.pbm.util.ThreadPoolFactory;
import com.vmware.spbm.domain.policy.validation.VaioLOSChecker;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.spbm.domain.util.SubProfileValidationRule;
import com.vmware.spbm.domain.util.SubProfileValidationTable;
import com.vmware.sps.pbm.placement.PlacementHubSubject;
import com.vmware.sps.vp.SchemaNamespaceInfo;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.profile.IofilterInfo;
import com.vmware.vim.binding.pbm.replication.QueryReplicationGroupResult;
import com.vmware.vim.storage.common.security.privilege.PrivilegeChecker;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubProfile implements ProfileNode, ComplianceNode {

   /**
    * Appears in toString but not in equals or hashCode, so two sub-profiles with different names
    * but the same capabilities and flag are equal.
    */
   private final String name;
   /**
    * May be null, and null is kept distinct from false in both equals and the hash.
    */
   private final Boolean forceProvision;
   /**
    * The list the Builder created; both getters hand out read-only views of it, never the list
    * itself.
    */
   private final List<CapabilityInstance> capabilityInstances;
   /**
    * The only field that is not final; it is set through setParent and is left out of equals and
    * hashCode.
    */
   private ProfileNode parent;
   private final int hashCode;
   private final Logger log = LoggerFactory.getLogger(SubProfile.class);
   /**
    * Pool taken from ThreadPoolFactory for the POLICY_BLOB type; getCompliance submits one task
    * per policy blob to it.
    */
   private ExecutorService _executor =
         ThreadPoolFactory.getThreadPool(ThreadPoolFactory.ThreadPoolTypeEnum.POLICY_BLOB);

   public String getName() {
      return name;
   }

   public List<CapabilityInstance> getCapabilityInstances() {
      return Collections.unmodifiableList(capabilityInstances);
   }

   public Boolean getForceProvision() {
      return forceProvision;
   }

   @Override
   public List<CapabilityInstance> getChildren() {
      return Collections.unmodifiableList(this.capabilityInstances);
   }

   /************************ Begin Builder class **********************/

   public static class Builder {

      private final String name;
      private final List<CapabilityInstance> capabilityInstances;

      private Boolean forceProvision = null;

      /**
       * Starts a builder with the same name and forceProvision but an empty list, so callers can
       * refill it with a chosen subset of capabilities, as filterByNamespace and flattenSubProfile
       * do.
       */
      public static Builder cloneWithoutCapabilityInstances(SubProfile subProfile) {

         return new Builder(subProfile.name, (List<CapabilityInstance>) null)
                  .forceProvision(subProfile.forceProvision);
      }

      /**
       * The built SubProfile takes this same list object, so capabilities should be added only
       * before build is called.
       */
      public void addCapabilityInstance(CapabilityInstance capabilityInstance) {
         capabilityInstances.add(capabilityInstance);
      }

      /**
       * Copy constructor
       *
       */
      public Builder(SubProfile subProfile) {
         // The list is copied by the two-argument constructor; forceProvision is set only when it
         // is non-null, because otherwise the builder's default of null already matches.
         this(subProfile.name, subProfile.capabilityInstances);
         if (subProfile.forceProvision != null) {
            forceProvision(subProfile.forceProvision);
         }
      }

      public Builder(String name, List<CapabilityInstance> capabilityInstances) {
         super();
         this.name = name;

         // defensive copy for mutable fields
         this.capabilityInstances = new ArrayList<>();
         if (capabilityInstances != null) {
            this.capabilityInstances.addAll(capabilityInstances);
         }
      }

      /**
       * Returns the builder, so the call can be chained before build.
       */
      public Builder forceProvision(Boolean val) {
         this.forceProvision = val;
         return this;
      }

      public SubProfile build() {
         // Passes the builder's own list to the new SubProfile rather than copying it again.
         return new SubProfile(this);
      }
   }

   /************************ End Builder class **********************/


   private SubProfile(Builder builder) {

      this.name = builder.name;
      this.capabilityInstances = builder.capabilityInstances;
      this.forceProvision = builder.forceProvision;

      this.hashCode = populateHashCode();
   }

   public static SubProfile newInstance(SubProfile subProfile) {

      // The new object gets a fresh list holding the same capability instance references as this
      // one, plus the same name and flag.
      return new Builder(subProfile)
                  .build();
   }

   private final SubProfileOwnerInfo populateSubProfileOwner() {
      if (CollectionUtils.isEmpty(capabilityInstances)) {
         String errorMessage = "No capability-instances in sub-profile";
         log.error(errorMessage);
         throw new IllegalArgumentException(errorMessage);
      }

      Set<String> legacyNamespaces = new HashSet<String>();
      Set<String> nonLegacyNamespaces = new HashSet<String>();
      boolean hasTag = false;
      boolean hasVMW = false;
      boolean hasIOF = false;
      boolean hasDSP = false;
      for (CapabilityInstance capabilityInstance : capabilityInstances) {
         if (capabilityInstance.hasLegacyCapability()) {
            legacyNamespaces.add(capabilityInstance.getNamespace().getValue());
         } else if (capabilityInstance.hasVMWCommonNamespace()) {
            hasVMW = true;
         } else if (capabilityInstance.hasIOFilterNamespace()) {
            hasIOF = true;
         } else if (capabilityInstance.hasTagNamespace()) {
            hasTag = true;
         } else if (capabilityInstance.hasDataServiceNamespace()) {
            hasDSP = true;
         } else {
            nonLegacyNamespaces.add(capabilityInstance.getNamespace().getValue());
         }
      }

      if (legacyNamespaces.size() > 1) {
         String errorMessage = "More than one legacy namespace in the same SubProfile";
         log.error(errorMessage);
         throw new IllegalArgumentException(errorMessage);
      }
      if (nonLegacyNamespaces.size() > 1) {
         String errorMessage = "More than one non-legacy namespace in the same SubProfile";
         log.error(errorMessage);
         throw new IllegalArgumentException(errorMessage);
      }

      int subProfileBitMap = 0;
      subProfileBitMap |= hasTag ? 0x001 : 0x000;
      subProfileBitMap |= hasVMW ? 0x002 : 0x000;
      subProfileBitMap |= hasIOF ? 0x004 : 0x000;
      subProfileBitMap |= (legacyNamespaces.isEmpty()) ? 0x000 : 0x008;
      subProfileBitMap |= (nonLegacyNamespaces.isEmpty()) ? 0x000 : 0x010;

      if (!SubProfileValidationTable.rules.containsKey(subProfileBitMap)) {
         String errorMessage = "No validation rules for the SubProfile: " + this.toString();
         log.error(errorMessage);
         throw new IllegalArgumentException(errorMessage);
      }

      SubProfileValidationRule rule = SubProfileValidationTable.rules.get(subProfileBitMap);
      if (rule.isValid()) {
         String owner = rule.getOwner();

         if (owner.equals(SubProfileValidationTable.OwnerType.TAG.toString())) {
            return new SubProfileOwnerInfo("http://www.vmware.com/storage/tag", false);
         } else if (owner.equals(SubProfileValidationTable.OwnerType.IOFILTER.toString())) {
            return new SubProfileOwnerInfo("IOFilter", true);
         } else if (owner.equals(SubProfileValidationTable.OwnerType.LEGACY.toString())) {
            return new SubProfileOwnerInfo(legacyNamespaces.toArray()[0].toString(), false);
         } else if (owner.equals(SubProfileValidationTable.OwnerType.VENDOR.toString())) {
            return new SubProfileOwnerInfo(nonLegacyNamespaces.toArray()[0].toString(), true);
         }
      }

      log.error(rule.getErrorMessage());
      throw new IllegalArgumentException(rule.getErrorMessage());
   }

   public SubProfile filterByNamespace(String namespace) {
      // Wraps the plain string in a Namespace through its Builder and delegates to the Namespace
      // overload.
      Namespace namespaceObj =  new Namespace.Builder(namespace).build();
      return filterByNamespace(namespaceObj);

   }
   /**
    * Keeps a capability when it has an IOFilter namespace and the requested namespace is an
    * IOFilter namespace, or when its namespace equals the requested one. A sub-profile left empty
    * may fail to build, and then null is returned.
    */
   public SubProfile filterByNamespace(Namespace namespace) {

      // Name and forceProvision are carried over; only the matching capabilities are added back
      // below.
      Builder builder = Builder.cloneWithoutCapabilityInstances(this);
      for (CapabilityInstance capability : capabilityInstances) {
         if (namespace.isIOFilter() && capability.hasIOFilterNamespace()) {
            builder.addCapabilityInstance(capability);
         } else if (namespace.equals(capability.getNamespace())) {
            builder.addCapabilityInstance(capability);
         }
      }

      try {
         return builder.build();
      } catch (IllegalArgumentException ex) {
         return null;
      }

   }

   private final int populateHashCode() {
      // A set makes the hash ignore order and duplicate counts, in line with equals, which
      // ignores both.
      return Objects.hash(new HashSet<CapabilityInstance>(capabilityInstances),
               forceProvision);
   }

   @Override
   public int hashCode() {
      return hashCode;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      SubProfile other = (SubProfile) obj;

      // Name and parent are not compared. Each containsAll check walks the other list, so the cost
      // grows with the product of the two list sizes.
      return capabilityInstances.containsAll(other.capabilityInstances)
                  && other.capabilityInstances.containsAll(capabilityInstances)
                  && Objects.equals(forceProvision, other.forceProvision);
   }

   @Override
   public String toString() {
      return "SubProfile [" + "name=" + name + ", forceProvision=" + forceProvision
               + ", capabilityInstances=" + capabilityInstances + "]";
   }

   public boolean isReplicationApplicable(ProfileProcessor profileProcessor,
            String containerNamespace) throws Exception {

      // Returns true as soon as one policy blob reports replication as applicable for the
      // container namespace, and false when there are no blobs.
      Set<PolicyBlob> blobs = getPolicyBlobs(profileProcessor);

      for (PolicyBlob blob : blobs) {
         boolean isReplicationApplicable = blob.isReplicationApplicable(profileProcessor,
                  containerNamespace);
         if (isReplicationApplicable) {
            return true;
         }
      }
      return false;
   }

   private Set<PolicyBlob> getPolicyBlobs(ProfileProcessor profileProcessor)
            throws Exception {
      Set<PolicyBlob> result = new HashSet<PolicyBlob>();
      // The processor groups this sub-profile's capabilities by their owning schema namespace.
      // Each group is wrapped in one PolicyBlob, so there is one blob per owner. Every caller
      // rebuilds these blobs, and because the result is a HashSet, the order in which blobs are
      // iterated is unspecified.
      Map<SchemaNamespaceInfo, Set<CapabilityInstance>> map = profileProcessor.aggregateByOwnerID(this);
      for (Map.Entry<SchemaNamespaceInfo, Set<CapabilityInstance>> entry : map.entrySet()) {
         SchemaNamespaceInfo owner = entry.getKey();
         Set<CapabilityInstance> instances = entry.getValue();
         PolicyBlob policyBlob = new PolicyBlob(owner, instances);
         result.add(policyBlob);
      }
      return result;
   }

   @Override
   public Set<ComplianceResult> getCompliance(ProfileProcessor profileProcessor,
            final Set<EntitySubject> entitySubjects) throws Exception {
      Set<PolicyBlob> blobs = getPolicyBlobs(profileProcessor);

      List<Future<Set<ComplianceResult>>> taskList = new ArrayList<>();
      // All tasks are submitted before any result is awaited, so the blobs are evaluated
      // concurrently rather than one after another.
      for (final PolicyBlob blob : blobs) {
         Callable<Set<ComplianceResult>> worker =
                  new Callable<Set<ComplianceResult>>() {
                     @Override
                     public Set<ComplianceResult> call() throws Exception {
                        return blob.getCompliance(profileProcessor, entitySubjects);
                     }
                  };

         Future<Set<ComplianceResult>> submit = _executor.submit(worker);
         taskList.add(submit);
      }

      Set<ComplianceResult> result = new HashSet<>();
      // Futures are read in submission order, and get blocks, so the method returns only after the
      // slowest blob has finished.
      for (Future<Set<ComplianceResult>> task : taskList) {
         try {
            Set<ComplianceResult> value = task.get();
            result.addAll(value);
         } catch (Exception e) {
            // The ExecutionException is replaced by a plain Exception around its cause, so the log
            // and the unknown results record the blob's own failure rather than the wrapper.
            if (e instanceof ExecutionException) {
               e = new Exception(e.getCause());
            }
            log.error("Exception occurred getting compliance results", e);
            // construct "Unknown" result entries for each of the entities, so
            // that these entities don't get missed out in the final result
            result.addAll(ComplianceUtil.constructComplianceResults(entitySubjects,
                     ComplianceResult.ComplianceStatus.unknown, e));
         }
      }

      // One entity may now have a result from each blob, or an unknown result from a failed one;
      // these are merged into a single result per entity.
      return aggregateCompliance(profileProcessor, result);
   }

   @Override
   public Set<ComplianceResult> aggregateCompliance(ProfileProcessor profileProcessor,
            Set<ComplianceResult> results) throws Exception {
      // Groups the results by entity key and merges each group into one result, so the output has
      // exactly one entry per entity key; empty input gives an empty set.
      Map<String, Set<ComplianceResult>> inputMap = ComplianceUtil.aggregateByEntity(results);
      Set<ComplianceResult> netCompliances = new HashSet<>();
      for (Map.Entry<String, Set<ComplianceResult>> entry : inputMap.entrySet()) {
         Set<ComplianceResult> compliances = entry.getValue();
         ComplianceResult netCompliance = ComplianceUtil.mergeComplianceResults(compliances,
                  true);
         netCompliances.add(netCompliance);
      }
      return netCompliances;
   }

   public Set<QueryReplicationGroupResult> queryReplicationGroups(
            ProfileProcessor profileProcessor,
            Set<EntitySubject> applicableEntities) throws Exception {
      // Empty when no blob has replication.
      Set<QueryReplicationGroupResult> result = new HashSet<>();
      Set<PolicyBlob> blobs = getPolicyBlobs(profileProcessor);
      for (PolicyBlob blob : blobs) {
         if (blob.hasReplication(profileProcessor)) {
            // The set from a replicating blob replaces the current result rather than being added
            // to it.
            result = blob.queryReplicationGroups(profileProcessor, applicableEntities);
         }
      }
      return result;
   }

   /**
    * Computes the compatibility of this sub-profile with the given hub subjects.
    * @param profileProcessor
    * @param hubSubjects
    * @throws Exception
    */
   public List<CompatibilityResult> getCompatibilityResults(ProfileProcessor profileProcessor,
            List<PlacementHubSubject> hubSubjects) throws Exception {

      // Stopped in the finally block, so the elapsed time is recorded whether the method returns
      // or throws.
      SimpleTimeCounter counter = new SimpleTimeCounter(getClass().getName() + ": "
               + "[getCompatibilityResults]");
      log.debug("[getCompatibilityResults] Requested, for subprofile: {}, "
               + "hub subjects: {}", this.toString(), hubSubjects);

      try {
         Set<PolicyBlob> blobs = getPolicyBlobs(profileProcessor);

         // List parent capacity of size max possible, so no need to copy objects later
         List<CompatibilityResult> result = new ArrayList<CompatibilityResult>(hubSubjects.size()
                  * blobs.size());

         // hook into compatibility code path to return the "invalid" hubs right
         // away with "invalid"compat

         // get the error hubs and the valid hubs
         List<PlacementHubSubject> invalidSubjects = ComplianceUtil.getErrorHubSubjects(hubSubjects);

         // if there are some "invalid" hubs, then they must result into
         // an "invalid" compat report
         if (!invalidSubjects.isEmpty()) {
            log.warn("Got invalid hub subjects: {}", invalidSubjects);
            List<CompatibilityResult> invalidResult = ComplianceUtil.constructCompatibilityResult(
                     invalidSubjects, null, null);
            result.addAll(invalidResult);
         }

         // get the valid hubs to process further for compatibility
         List<PlacementHubSubject> validSubjects = ComplianceUtil.getValidHubSubjects(hubSubjects);

         // process valid hub subjects only
         for (PolicyBlob blob : blobs) {
            // Each blob is asked only about the valid hubs, so one hub can collect a result from
            // every blob; for example, two blobs and three valid hubs give six results here.
            result.addAll(blob.getCompatibilityResults(profileProcessor, validSubjects));
         }

         // Merges all collected results, invalid ones included, by hub id into one result per hub,
         // so the six results in the example above become three.
         return aggregateCompatibilityResults(result);
      }
      finally {
         counter.stop();
      }
   }

   private List<CompatibilityResult> aggregateCompatibilityResults(
            List<CompatibilityResult> compatibilityResults) throws Exception {
      Map<String, List<CompatibilityResult>> inputMap = 
            ComplianceUtil.aggregateByHubId(compatibilityResults);
      List<CompatibilityResult> netResult = new ArrayList<CompatibilityResult>();

      for (Map.Entry<String, List<CompatibilityResult>> entry : inputMap.entrySet()) {
         List<CompatibilityResult> compatibility = entry.getValue();
         CompatibilityResult netCompatibility =
                  ComplianceUtil.mergeCompatibilityResults(compatibility,
                           true /* hub mo ref */, false /* pbmplacementhub*/);
         netResult.add(netCompatibility);
      }
      return netResult;
   }

   @Override
   public ProfileNode getParent() {
      return parent;
   }

   @Override
   public void setParent(ProfileNode parent) {
      // Setting the parent also points every capability instance back at this sub-profile, so the
      // child links are refreshed on each call.
      this.parent = parent;

      List<CapabilityInstance> children = getChildren();
      if (children == null) {
         return;
      }

      for (CapabilityInstance ci : children) {
         ci.setParent(this);
      }
   }

   /**
    * Method to derive a sub-profile's owner from the sub-profile's policy blobs
    *
    * @param profileProcessor
    * @return
    * @throws Exception
    */
   public SchemaNamespaceInfo getOwnerInfo(ProfileProcessor profileProcessor) throws Exception {
      Map<SchemaNamespaceInfo.NamespaceTypeEnum, SchemaNamespaceInfo>
            nsTypeToSchNsInfoMap =
                  new HashMap<SchemaNamespaceInfo.NamespaceTypeEnum,
                        SchemaNamespaceInfo>();
      // Keeps one owner per namespace type; when two blobs have owners of the same type, the later
      // one in the unordered blob iteration replaces the earlier one.
      Set<PolicyBlob> policyBlobs = getPolicyBlobs(profileProcessor);
      for (PolicyBlob policyBlob : policyBlobs) {
         SchemaNamespaceInfo schNsInfo = policyBlob.getOwner();
         nsTypeToSchNsInfoMap.put(schNsInfo.getNamespaceType(), schNsInfo);
      }

      // order of owner preference
      SchemaNamespaceInfo schNsInfo;
      // Owners are tried in the order PERSISTENCE, PERSISTENCE_DATA_SERVICE,
      // EXTERNAL_VAIO_DATA_SERVICE, INTERNAL_VAIO_DATA_SERVICE and TAG; an owner of any other type
      // is never returned.
      schNsInfo = nsTypeToSchNsInfoMap.get(SchemaNamespaceInfo.NamespaceTypeEnum.PERSISTENCE);
      if (schNsInfo != null) {
         return schNsInfo;
      }

      schNsInfo = nsTypeToSchNsInfoMap.get(SchemaNamespaceInfo.NamespaceTypeEnum.PERSISTENCE_DATA_SERVICE);
      if (schNsInfo != null) {
         return schNsInfo;
      }

      schNsInfo = nsTypeToSchNsInfoMap.get(SchemaNamespaceInfo.NamespaceTypeEnum.EXTERNAL_VAIO_DATA_SERVICE);
      if (schNsInfo != null) {
         return schNsInfo;
      }

      schNsInfo = nsTypeToSchNsInfoMap.get(SchemaNamespaceInfo.NamespaceTypeEnum.INTERNAL_VAIO_DATA_SERVICE);
      if (schNsInfo != null) {
         return schNsInfo;
      }

      schNsInfo = nsTypeToSchNsInfoMap.get(SchemaNamespaceInfo.NamespaceTypeEnum.TAG);
      if (schNsInfo != null) {
         return schNsInfo;
      }

      // Reached when no blob owner has one of the five preferred types, including when there are
      // no blobs at all.
      return null;
   }

   /**
    * Expand any sub-profile reference if there are any
    *
    * @param profileProcessor
    * @return
    * @throws Exception
    */
   public SubProfile flattenSubProfile(ProfileProcessor profileProcessor) throws Exception {
      // The processor returns the expanded capabilities as a Set, so duplicates collapse and the
      // new list follows that set's iteration order; name and forceProvision are carried over from
      // this sub-profile.
      Set<CapabilityInstance> capInstances = profileProcessor.flattenSubProfile(this);

      Builder subProfileBuilder = Builder.cloneWithoutCapabilityInstances(this);
      for (CapabilityInstance capInstance : capInstances) {
         subProfileBuilder.addCapabilityInstance(capInstance);
      }

      return subProfileBuilder.build();
   }

   /**
    * Derives the IOFilter info(vibId, IOFilterType) from the capability instances on
    * this subprofile
    *
    * @param profileProcessor
    * @return List<IofilterInfo>
    * @throws Exception
    */
   public List<IofilterInfo> getIOFilterInfos(ProfileProcessor profileProcessor) throws Exception {
      List<IofilterInfo> ioFilterInfoList = new ArrayList<IofilterInfo>();

      // Works on the flattened copy, so capabilities reached only through references are also
      // checked.
      SubProfile subProfileDomain = flattenSubProfile(profileProcessor);

      List<CapabilityInstance> capabilityInstances = subProfileDomain.getCapabilityInstances();
      if (capabilityInstances != null) {
         for (CapabilityInstance capInstance : capabilityInstances) {
            if (capInstance.isInternalVaioCapability(profileProcessor)) {
               String capabilityId = capInstance.getId();

               // The vib id is looked up by capability id. A capability whose lookup returns null
               // is logged and skipped, so the list can be shorter than the number of internal
               // VAIO capabilities.
               String vibId = profileProcessor.getVibId(capabilityId);
               // The filter type is derived from the capability id alone, without the vib id.
               String filterType = PBMUtils.getIOFilterTypeCapabilityWithoutVibId(capabilityId);

               if (vibId != null) {
                  ioFilterInfoList.add(new IofilterInfo(vibId, filterType));
               } else {
                  // We should have been able to find vibId for this capability
                  // This should not really happen
                  log.error("VibId for capabilityId {} does not exist!", capabilityId);
               }
            }
         }
      }

      log.debug("Returning IoFilterInfo objects {}", ioFilterInfoList);
      return ioFilterInfoList;
   }

   /**
    * If the subprofile has internal IoFilter capabilities in it, returns a new
    * subprofile with all its capabilities converted; otherwise returns this one.
    *
    * @return SubProfile
    */
   public SubProfile convertIOFilterCapabilitiesIfExists(ProfileProcessor profileProcessor) {
      boolean needSubProfileChange = false;
      // Only tests whether any capability is an internal VAIO capability; when none is, the same
      // object is returned unchanged.
      for (CapabilityInstance ci : capabilityInstances) {
         if (ci.isInternalVaioCapability(profileProcessor)) {
            needSubProfileChange = true;
         }
      }

      if (! needSubProfileChange) {
         return this;
      }

      List<CapabilityInstance> capInstances = new ArrayList();
      // Once a change is needed, every capability goes through convertIOFilterCapability, not only
      // the internal VAIO ones, and the original order is kept.
      for (CapabilityInstance ci: capabilityInstances) {
         CapabilityInstance convertedCapabilityInstace
                  = ci.convertIOFilterCapability(profileProcessor);
         capInstances.add(convertedCapabilityInstace);
      }

      return new SubProfile.Builder(getName(), capInstances).build();
   }

   // A list of PrivilegeCheckers to perform Privilege checks (if needed) on a SubProfile.
   // The privilege checks depend on features that are enabled/disabled
   public static List<PrivilegeChecker<SubProfile>> getSubProfilePrivCheckers() {
      // With the VMcrypt feature off, no privilege checks apply, and the returned empty list
      // cannot be modified.
      if (!Features.isEnabled("VMcrypt")) {
         return Collections.emptyList();
      }

      // The single required privilege name is read from the CryptoPrivilege.Manage property at
      // each call.
      Set<String> vmCryptPrivileges = Collections.singleton(
            Properties.getInstance().getProperty(
                  "CryptoPrivilege.Manage"));

      PrivilegeChecker<SubProfile> subProfilePrivChecker =
            new VaioLOSChecker(IofilterInfo.FilterType.ENCRYPTION.name(),
                  vmCryptPrivileges);

      // Arrays.asList over the one-element raw array gives a fixed-size list holding only the
      // encryption checker.
      return Arrays.asList(new PrivilegeChecker[] { subProfilePrivChecker });
   }

   // Builds one (entity, policyBlob) association operation for each policy blob
   // of this subprofile, for the given operation.

   public Set<EntityAssociationOperation> computeEntityAssociationOperations(Entity entity, 
            EntityAssociationOperation.Operation operation, 
            String hubNamespace,
            ProfileProcessor profileProcessor) throws Exception {
      // the policyblobs created based on the given subprofile
      Set<PolicyBlob> policyBlobs = getPolicyBlobs(profileProcessor);

      // Sized to the number of blobs, because exactly one operation is built per blob.
      Set<EntityAssociationOperation> entitySet = new HashSet<EntityAssociationOperation>(policyBlobs.size());

      for (PolicyBlob policyBlob : policyBlobs) {
         // get isReplicationApplicable state for each policyBlob
         boolean isReplicationApplicable = policyBlob.isReplicationApplicable(profileProcessor, hubNamespace);
         entitySet.add(new EntityAssociationOperation(entity, policyBlob, operation, isReplicationApplicable));
      }

      return entitySet;
   }
}
