/*
 * Models a storage policy profile as a validated node that holds metadata and an ordered list of
 * sub-profiles, and evaluates it against storage entities. Profiles are put together through
 * Builder. Its constructor checks the required fields and parses the category, resource type and
 * line of service into enums. The private Profile constructor then caches the hash, runs the data
 * service checks and points every sub-profile's parent at the new profile. Compliance and
 * replication queries fan out to every sub-profile and merge the results per entity. The
 * policy-blob methods pick the one sub-profile owned by a persistence namespace and render it
 * through the storage service.
 */
package com.vmware.spbm.domain.policy;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.vmware.pbm.compliance.ComplianceNode;
import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.spbm.domain.policy.dozer.DozerBeanMapperSingleton;
import com.vmware.spbm.domain.policy.validation.ProfileChangePreValidator;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.vp.SchemaNamespaceInfo;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.replication.QueryReplicationGroupResult;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.security.privilege.PreValidationHandler;
import com.vmware.vim.storage.common.security.privilege.PrivilegeChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.dozer.Mapper;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Profile implements ProfileNode, ComplianceNode {
   private final String profileId;
   private final String name;
   private final DateTime creationTime;
   private final String createdBy;
   private final DateTime lastUpdatedTime;
   private final String lastUpdatedBy;
   private final List<SubProfile> subProfiles;
   private final String profileCategory;
   private final String resourceType;
   private final String lineOfService;
   /**
    * Computed once by the constructor and returned by hashCode; parent and lineOfService take no
    * part in it or in equals.
    */
   private final int hashCode;

   /**
    * Builder checks the name length against this: an 80-character name passes, an 81-character
    * name throws IllegalArgumentException.
    */
   private static final int MAX_PROFILE_NAME_LENGTH = 80;
   private static final Logger log = LoggerFactory
         .getLogger(Profile.class);
   private final String description;
   private final Long generationId;
   private final String systemCreatedProfileType;
   /**
    * The only field not set from the builder; setParent changes it, and equals, hashCode and
    * toString ignore it.
    */
   private ProfileNode parent;
   public enum ProfileCategory {
      REQUIREMENT,
      DATA_SERVICE_POLICY;

      /**
       * Compares ignoring case, so "requirement" matches REQUIREMENT here although Builder's
       * valueOf would reject that spelling.
       */
      public boolean is(String category) {
         return name().equalsIgnoreCase(category);
      }
   }

   public enum SystemCreatedProfileType {
      VsanDefaultProfile,
      VVolDefaultProfile,
      PmemDefaultProfile
   }

   public enum ResourceType {
      STORAGE;
   }

   @Override
   public List<SubProfile> getChildren() {
      return Collections.unmodifiableList(subProfiles);
   }

   public String getProfileId() {
      return profileId;
   }

   public String getName() {
      return name;
   }

   public String getDescription() {
      return description;
   }

   public String getCreatedBy() {
      return createdBy;
   }

   public String getLastUpdatedBy() {
      return lastUpdatedBy;
   }

   public String getProfileCategory() {
      return profileCategory;
   }

   public Long getGenerationId() {
      return generationId;
   }

   public String getSystemCreatedProfileType() {
      return systemCreatedProfileType;
   }

   public List<SubProfile> getSubProfiles() {
      return Collections.unmodifiableList(subProfiles);
   }

   public String getResourceType() {
      return resourceType;
   }

   public DateTime getCreationTime() {
      return creationTime;
   }

   public DateTime getLastUpdatedTime() {
      return lastUpdatedTime;
   }

   /**
    * The ten-argument constructor performs every mandatory check, logging and throwing
    * IllegalArgumentException on the first failure; description, generationId,
    * systemCreatedProfileType and lineOfService can then be set by chained calls before build.
    */
   public static class Builder {
      private final String profileId;
      private final String name;
      private final DateTime creationTime;
      private final String createdBy;
      private final DateTime lastUpdatedTime;
      private final String lastUpdatedBy;
      private final List<SubProfile> subProfiles;
      private final ProfileCategory profileCategory;
      private final ResourceType resourceType;
      private String description;
      /**
       * Stays 0 when the caller never sets it; generationId(null) can still clear it.
       */
      private Long generationId = 0L;
      private String systemCreatedProfileType;
      private LineOfServiceInfo.LineOfServiceEnum lineOfService;

      /**
       * Checks run in parameter order, so with both an empty id and an empty name only the id
       * error is reported; createdBy and lastUpdatedBy may be empty strings, since only null is
       * rejected.
       */
      public Builder(String profileId,
                     String name,
                     DateTime creationTime,
                     String createdBy,
                     DateTime lastUpdatedTime,
                     String lastUpdatedBy,
                     List<SubProfile> subProfiles,
                     String profileCategory,
                     String resourceType,
                     String lineOfService) {

         if (profileId == null || profileId.isEmpty()) {
            String errorMessage = "profileId is null or empty in Profile";
            log.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
         } else {
            this.profileId = profileId;
         }

         if (name == null || name.isEmpty()) {
            String errorMessage = "name is null or empty in Profile";
            log.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
         } else if (name.length() > MAX_PROFILE_NAME_LENGTH) {
            String errorMessage = "name too long in Profile: " + name;
            log.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
         } else {
            this.name = name;
         }

         if (creationTime == null) {
            String errorMessage = "creationTime is null in Profile";
            log.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
         } else {
            this.creationTime = creationTime;
         }

         if (createdBy == null) {
            String errorMessage = "createdBy is null in Profile";
            log.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
         } else {
            this.createdBy = createdBy;
         }

         if (lastUpdatedTime == null) {
            String errorMessage = "lastUpdatedTime is null in Profile";
            log.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
         } else {
            this.lastUpdatedTime = lastUpdatedTime;
         }

         if (lastUpdatedBy == null) {
            String errorMessage = "lastUpdatedBy is null in Profile";
            log.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
         } else {
            this.lastUpdatedBy = lastUpdatedBy;
         }

         // The caller's list is copied into a new ArrayList, so later changes to it do not reach
         // the builder; a null list gives a profile with no sub-profiles.
         this.subProfiles = new ArrayList<>();
         if (subProfiles != null) {
            this.subProfiles.addAll(subProfiles);
         }

         // valueOf is case-sensitive: "REQUIREMENT" passes but "Requirement" throws; a null string
         // makes valueOf throw NullPointerException, which this catch does not turn into the
         // logged error.
         try {
            this.profileCategory = ProfileCategory.valueOf(profileCategory);
         } catch (IllegalArgumentException ex) {
            String errorMessage =
                  "Unknown profileCategory in Profile: " + profileCategory;
            log.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
         }

         try {
            this.resourceType = ResourceType.valueOf(resourceType);
         } catch (IllegalArgumentException ex) {
            String errorMessage = "Unknown resourceType in Profile: "
                                  + resourceType;
            log.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
         }

         // Line of service is optional: null leaves the field unset, while a non-null name that is
         // not an enum constant is rejected.
         if (lineOfService != null) {
            try {
               this.lineOfService = LineOfServiceInfo.LineOfServiceEnum.valueOf(lineOfService);
            } catch (IllegalArgumentException ex) {
               String errorMessage = "Unknown lineOfService in Profile: "
                     + lineOfService;
               log.error(errorMessage, ex);
               throw new IllegalArgumentException(errorMessage);
            }
         }
      }

      /**
       * Re-runs every constructor check on the profile's values, parsing its stored category and
       * resource type strings back into enums; optional fields are copied only when non-null, so a
       * profile whose generationId is null yields a builder holding 0.
       */
      public Builder(Profile profile) {
         this(profile.profileId, profile.name, profile.creationTime,
              profile.createdBy, profile.lastUpdatedTime,
              profile.lastUpdatedBy, profile.subProfiles,
              profile.profileCategory, profile.resourceType,
              profile.lineOfService);
         if (profile.description != null) {
            description(profile.description);
         }
         if (profile.generationId != null) {
            generationId(profile.generationId);
         }
         if (profile.systemCreatedProfileType != null) {
            systemCreatedProfileType(profile.systemCreatedProfileType);
         }
      }

      /**
       * Unlike the copy constructor, this passes the optional fields through unconditionally, so a
       * null generationId stays null; it starts with an empty sub-profile list for callers such as
       * filterByNamespace to fill.
       */
      public static Builder cloneWithoutSubProfiles(Profile profile) {
         return new Builder(
               profile.profileId,
               profile.name,
               profile.creationTime,
               profile.createdBy,
               profile.lastUpdatedTime,
               profile.lastUpdatedBy,
               null,
               profile.profileCategory,
               profile.resourceType,
               profile.lineOfService)
               .description(profile.description)
               .generationId(profile.generationId)
               .systemCreatedProfileType(profile.systemCreatedProfileType);
      }

      /**
       * No null or duplicate check is made; duplicates also leave equals and hashCode unchanged.
       */
      public void addSubProfile(SubProfile subProfile) {
         this.subProfiles.add(subProfile);
      }

      public Builder description(String val) {
         this.description = val;
         return this;
      }

      public Builder generationId(Long val) {
         this.generationId = val;
         return this;
      }

      public Builder systemCreatedProfileType(String val) {
         this.systemCreatedProfileType = val;
         return this;
      }

      /**
       * Unlike the constructor, an unknown name here surfaces valueOf's IllegalArgumentException
       * without logging, and null throws NullPointerException.
       */
      public Builder lineOfSerivce(String lineOfService) {
         this.lineOfService = LineOfServiceInfo.LineOfServiceEnum.valueOf(lineOfService);
         return this;
      }

      public Profile build() {
         return new Profile(this);
      }
   }

   /**
    * The copy holds the same SubProfile objects, and its constructor re-parents them, so after
    * this call their getParent returns the copy, not the source profile.
    */
   public static Profile newInstance(Profile profile) {
      return new Builder(profile).build();
   }

   /**
    * Order matters here: the hash is taken before validation, a failed data service check aborts
    * construction, and setParent runs last so children are wired only on a profile that passed the
    * checks.
    */
   private Profile(Builder builder) {
      this.profileId = builder.profileId;
      this.name = builder.name;
      this.creationTime = builder.creationTime;
      this.createdBy = builder.createdBy;
      this.lastUpdatedTime = builder.lastUpdatedTime;
      this.lastUpdatedBy = builder.lastUpdatedBy;
      this.subProfiles = builder.subProfiles;
      this.profileCategory = builder.profileCategory.toString();
      this.resourceType = builder.resourceType.toString();
      this.description = builder.description;
      this.generationId = builder.generationId;
      this.systemCreatedProfileType = builder.systemCreatedProfileType;
      this.lineOfService = builder.lineOfService == null ? null
            : builder.lineOfService.toString();
      this.hashCode = populateHashCode();
      // Only data service policies are checked, by comparing the stored category name with the
      // vmodl enum's string form.
      if (CapabilityBasedProfile.ProfileCategoryEnum.DATA_SERVICE_POLICY.toString()
            .equals(this.profileCategory)) {
         validateDataService();
      }
      setParent(null);
   }

   /**
    * A data service policy must have exactly one sub-profile, contain no tag
    * rules, and all its capability instances must share one namespace.
    */
   private void validateDataService(){
      // Example: a data service policy with zero or two sub-profiles is rejected here.
      if (subProfiles.size() != 1) {
         String errorMessage = "One sub-profile is expected in a data service policy";
         log.error(errorMessage);
         throw new IllegalArgumentException(errorMessage);
      }
      List<CapabilityInstance> capabilityInstances = subProfiles.get(0).getCapabilityInstances();

      // The first capability instance's namespace becomes the policy namespace that every later
      // instance must equal; a tag instance in a later position therefore fails the match loop
      // below, because the first one has already been shown not to be the tag namespace.
      String dspNamespace =
            capabilityInstances.get(0).getNamespace().getValue();
      if (dspNamespace.equals("http://www.vmware.com/storage/tag")) {
         String errMsg = "Tag rules are not allowed " +
               "in data service policy";
         log.error(errMsg);
         throw new IllegalArgumentException(errMsg);
      }
      log.debug("Data service policy namespace: {}", dspNamespace);

      for(int i = 1; i < capabilityInstances.size(); i++){
         CapabilityInstance capInstance = capabilityInstances.get(i);
         if(!capInstance.getNamespace().getValue().equals(dspNamespace)){
            String errMsg =
                  String.format("Capability instance with ID %s and namespace %s " +
                  "does not belong to data service policy namespace %s",
                  capInstance.getId(), capInstance.getNamespace().getValue(), dspNamespace);
            log.error(errMsg);
            throw new IllegalArgumentException(errMsg);
         }
      }
   }

   /**
    * Filter the profile node by the given namespace. Returns a new Profile
    * object which only contains the sub-profiles filtered to the specified
    * namespace. If the filtered profile is not valid, null is returned.
    */
   public Profile filterByNamespace(String namespace) {
      // Each sub-profile filters itself and those returning null are dropped; build repeats the
      // data service checks, so a data service policy whose only sub-profile filters to null ends
      // with zero sub-profiles and yields null.
      Builder builder = Builder.cloneWithoutSubProfiles(this);
      for (SubProfile subProfile : subProfiles) {
         SubProfile filteredSubProfile = subProfile.
               filterByNamespace(namespace);
         if (filteredSubProfile != null) {
            builder.addSubProfile(filteredSubProfile);
         }
      }

      try {
         return builder.build();
      }
      catch (IllegalArgumentException ex) {
         return null;
      }
   }

   /**
    * The sub-profiles are hashed as a set, so neither the order of the list nor duplicates affect
    * the hash, matching equals.
    */
   private final int populateHashCode() {
      return Objects.hash(
            createdBy,
            creationTime,
            description,
            generationId,
            lastUpdatedBy,
            lastUpdatedTime,
            name,
            profileCategory,
            profileId,
            resourceType,
            ImmutableSet.copyOf(subProfiles),
            systemCreatedProfileType);
   }

   @Override
   public int hashCode() {
      return this.hashCode;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (getClass() != obj.getClass()) {
         return false;
      }
      Profile other = (Profile) obj;
      // The two-way containsAll ignores order and duplicate counts, like the hash.
      return Objects.equals(this.profileId, other.profileId)
            && Objects.equals(this.name, other.name)
            && Objects.equals(this.creationTime, other.creationTime)
            && Objects.equals(this.createdBy, other.createdBy)
            && Objects.equals(this.lastUpdatedTime, other.lastUpdatedTime)
            && Objects.equals(this.lastUpdatedBy, other.lastUpdatedBy)
            && this.subProfiles.containsAll(other.subProfiles)
            && other.subProfiles.containsAll(this.subProfiles)
            && Objects.equals(this.profileCategory, other.profileCategory)
            && Objects.equals(this.resourceType, other.resourceType)
            && Objects.equals(this.description, other.description)
            && Objects.equals(this.generationId, other.generationId)
            && Objects.equals(
                  this.systemCreatedProfileType, other.systemCreatedProfileType);
   }

   @Override
   public String toString() {
      // lineOfService and parent are not printed.
      return "Profile [profileId=" + this.profileId
            + ", name=" + this.name
            + ", creationTime=" + this.creationTime
            + ", createdBy=" + this.createdBy
            + ", lastUpdatedTime=" + this.lastUpdatedTime
            + ", lastUpdatedBy=" + this.lastUpdatedBy
            + ", subProfiles=" + this.subProfiles
            + ", profileCategory=" + this.profileCategory
            + ", resourceType=" + this.resourceType
            + ", description=" + this.description
            + ", generationId=" + this.generationId
            + ", systemCreatedProfileType=" + this.systemCreatedProfileType
            + "]";
   }

   /** {@inheritDoc} */
   @Override
   public Set<ComplianceResult> getCompliance(ProfileProcessor profileProcessor,
                                              Set<EntitySubject> subjects)
         throws Exception {
      // Results from all sub-profiles are pooled before merging: if two sub-profiles each return a
      // result for entity A, the caller gets one merged result for A.
      List<SubProfile> subprofiles = getChildren();
      Set<ComplianceResult> combinedCompliance = new HashSet<>();
      for (SubProfile subprofile : subprofiles) {
         Set<ComplianceResult> temResult =
               subprofile.getCompliance(profileProcessor, subjects);

         combinedCompliance.addAll(temResult);
      }

      Set<ComplianceResult> netCompliances = aggregateCompliance(
            profileProcessor, combinedCompliance);

      return netCompliances;
   }

   /** {@inheritDoc} */
   @Override
   public Set<ComplianceResult> aggregateCompliance(
         ProfileProcessor profileProcessor,
         Set<ComplianceResult> results)
         throws Exception {
      // Groups results by entity, then collapses each group with mergeComplianceResults (second
      // argument false), giving one result per entity in the input; an empty input gives an empty
      // set.
      Map<String, Set<ComplianceResult>> inputMap =
            ComplianceUtil.aggregateByEntity(results);

      Set<ComplianceResult> netCompliances = new HashSet<>();
      for (Map.Entry<String, Set<ComplianceResult>> entry : inputMap.entrySet()) {
         Set<ComplianceResult> compliances = entry.getValue();
         ComplianceResult netCompliance = ComplianceUtil
               .mergeComplianceResults(compliances, false);
         netCompliances.add(netCompliance);
      }

      return netCompliances;
   }

   public Set<QueryReplicationGroupResult> queryReplicationGroups(
         ProfileProcessor profileProcessor,
         Set<EntitySubject> subjects)
         throws Exception {
      Set<QueryReplicationGroupResult> queryReplicationGroupResult =
            new HashSet<>();
      // Contains only sub-profiles for which some container namespace is replication-applicable,
      // each mapped to its subjects.
      Map<SubProfile, Set<EntitySubject>> subprofileMap =
            findReplicableEntities(profileProcessor, subjects);
      for (SubProfile subprofile : subprofileMap.keySet()) {
         Set<EntitySubject> applicableEntities = subprofileMap.get(subprofile);
         Set<QueryReplicationGroupResult> temResult =
               subprofile.queryReplicationGroups(profileProcessor, applicableEntities);
         queryReplicationGroupResult.addAll(temResult);
      }

      // Example: for subjects A and B, if the sub-profiles return results only for A, B gets an
      // empty replication group result below, so every input subject ends with at least one
      // result.
      Set<String> entityKeys = new HashSet<>();
      for (QueryReplicationGroupResult result : queryReplicationGroupResult) {
         entityKeys.add(result.getObject().getKey());
      }
      Set<EntitySubject> missingSubjects = new HashSet<>();
      for (EntitySubject subject : subjects) {
         if (!entityKeys.contains(subject.getEntity().getKey())) {
            // entities without a result get an empty replication group result
            missingSubjects.add(subject);
         }
      }

      queryReplicationGroupResult.addAll(ComplianceUtil
            .getEmptyReplicationGroupResult(missingSubjects));

      return queryReplicationGroupResult;
   }

   /**
    * Find subprofile from a profile, and reassociate subjects so that each
    * applicable subprofile contains exactly the correct set of applicable
    * entities. Applicable entity means the container namespace of the
    * entity exists in the input subprofile.
    *
    * @param profileProcessor
    * @param subjects
    * @return map of subprofile to entities.
    * @throws Exception
    */
   private Map<SubProfile, Set<EntitySubject>> findReplicableEntities(
         ProfileProcessor profileProcessor,
         Set<EntitySubject> subjects)
         throws Exception {
      // Create a map for entities aggregated on their containing
      // namespaces.
      Map<String, Set<EntitySubject>> entityMap =
            ComplianceUtil.aggregateByContainerNamespace(subjects);
      // The iteration order of this key set decides which namespace counts as first in the loop
      // below, so a sub-profile applicable to two namespaces receives only the entities of
      // whichever comes first. A sub-profile with no applicable namespace gets no map entry, and
      // several sub-profiles can receive the same entities.
      Set<String> namespaces = entityMap.keySet();

      Map<SubProfile, Set<EntitySubject>> subProfileEntityMap = new HashMap<>();
      List<SubProfile> subprofiles = getChildren();
      for (SubProfile subprofile : subprofiles) {
         // Assign the entities of the first namespace for which replication
         // applies to this sub-profile.
         for (String containerNamespace : namespaces) {
            if (subprofile.isReplicationApplicable(
                  profileProcessor, containerNamespace)) {
               Set<EntitySubject> subProfileSubjects =
                     entityMap.get(containerNamespace);
               Set<EntitySubject> oldSubjects =
                     subProfileEntityMap.get(subprofile);
               if (oldSubjects == null) {
                  oldSubjects = new HashSet<>();
                  subProfileEntityMap.put(subprofile, oldSubjects);
               }
               oldSubjects.addAll(subProfileSubjects);
               break;
            }
         }
      }

      return subProfileEntityMap;
   }

   public static Profile convertToDomainProfile(
         com.vmware.vim.binding.pbm.profile.Profile vmodlProfile) {
      // The vmodl profile and its id must be non-null for this check. For the fixed id, only the
      // creation and update times and users come from the vmodl profile; the name, description,
      // empty sub-profile list, REQUIREMENT category, STORAGE resource type and VVol default type
      // are fixed. Every other id is mapped by the shared Dozer mapper.
      if("f4e5bade-15a2-4805-bf8e-52318c4ce443".equals(
            vmodlProfile.getProfileId().getUniqueId())) {
         // The blank VVol policy is built directly instead of being mapped.
         Profile.Builder builder = new Profile.Builder(
               "f4e5bade-15a2-4805-bf8e-52318c4ce443", "VVol No Requirements Policy",
               new DateTime(vmodlProfile.getCreationTime()),
               vmodlProfile.getCreatedBy(),
               new DateTime(vmodlProfile.getLastUpdatedTime()),
               vmodlProfile.getLastUpdatedBy(), null,
               ProfileCategory.REQUIREMENT.name(), ResourceType.STORAGE.name(),
               null);
         builder.description("Allow the datastore to determine the best placement strategy for storage objects");
         builder.systemCreatedProfileType(SystemCreatedProfileType.VVolDefaultProfile.name());
         return builder.build();
      }
      Mapper mapper = DozerBeanMapperSingleton.getInstance();
      return mapper.map(vmodlProfile, Profile.class);
   }

   /**
    * Retrieves the sub-profile which owns the given namespace
    *
    * @param persistenceNamespace persistence namespace (Hostd, VSAN, VVOL) to
    * check for ownership of sub-profiles
    * @param profileProcessor
    * @return sub-profile which is owned by given namespace, else the last
    * sub-profile with a vaio owner; Null if none found
    * @throws Exception
    */
   public SubProfile getApplicableSubProfile(String persistenceNamespace,
         ProfileProcessor profileProcessor) throws Exception {
      List<SubProfile> subProfiles = getChildren();

      // A sub-profile owned by the persistence namespace is returned right
      // away; otherwise the sub-profile with a vaio namespace owner is used.
      SubProfile vaioOwnerSubProfile = null;
      for (SubProfile subProfile : subProfiles) {
         SchemaNamespaceInfo owner = subProfile.getOwnerInfo(profileProcessor);
         // Guava's checkNotNull throws NullPointerException naming the sub-profile when an owner
         // cannot be resolved, so the search stops there.
         Preconditions.checkNotNull(owner,
               "SubProfile owner is null for subProfile %s", subProfile);

         log.trace("Owner of sub-profile {} is {}", subProfile.getName(),
               owner);

         // This is recorded before the ownership test and overwritten on each hit, so the fallback
         // is the last vaio-owned sub-profile in list order.
         if (ComplianceUtil.isVaioNamespaceType(owner.getNamespaceType())) {
            vaioOwnerSubProfile = subProfile;
         }

         // Example: for sub-profiles [X owned by a vaio namespace, Y owned by N], asking for N
         // returns Y and asking for any other namespace returns X; a null persistenceNamespace
         // never matches, so only the vaio fallback or null can come back.
         if (persistenceNamespace != null &&
               owner.getOwnerIds().contains(persistenceNamespace)) {
            return subProfile;
         }
      }
      return vaioOwnerSubProfile;
   }

   /**
    * Retrieves the policy blob that is owned by the given namespace. Also take
    * care of IO Filter cap conversion for a sub-profile if it exists.
    *
    * @param persistenceNamespace
    *           persistence namespace (Hostd, VSAN, VVOL) to check for
    *           ownership of sub-profiles
    * @return sub-profile which is owned by given namespace; null if none found
    */
   public SubProfile getApplicablePolicyBlob(String persistenceNamespace,
         ProfileProcessor profileProcessor) throws Exception {
      SubProfile applicableSubProfile = getApplicableSubProfile(persistenceNamespace,
            profileProcessor);

      if (applicableSubProfile == null) {
         return null;
      }
      // Flatten the sub-profile, then convert IO filter capabilities if present.
      applicableSubProfile = applicableSubProfile.flattenSubProfile(profileProcessor);
      applicableSubProfile = applicableSubProfile.convertIOFilterCapabilitiesIfExists(
            profileProcessor);

      return applicableSubProfile;
   }

   /**
    * Renders, through the storage service, the policy blob of the sub-profile owned by the given
    * namespace (see getApplicablePolicyBlob), without its tag and legacy rules, as the profile
    * provider renders it for a hub of that namespace.
    *
    * @return the policy blob; null if no sub-profile, or no rule of it, applies to the namespace
    */
   public String getSubProfilePolicyBlobAsAString(ProfileProcessor profileProcessor,
         String persistenceNamespace) throws Exception {
      SubProfile applicablePolicyBlob = getApplicablePolicyBlob(persistenceNamespace,
            profileProcessor);
      if (applicablePolicyBlob == null) {
         return null;
      }
      // The domain sub-profile is converted to its vmodl form so PBMUtil can strip tag and legacy
      // rules; null means no rule was left.
      Mapper mapper = DozerBeanMapperSingleton.getInstance();
      SubProfileCapabilityConstraints.SubProfile filteredSubProfile =
            PBMUtil.filterTagsAndLegacyRules(mapper.map(applicablePolicyBlob,
                  SubProfileCapabilityConstraints.SubProfile.class));
      if (filteredSubProfile == null) {
         return null;
      }
      // The whole profile is mapped for its metadata, then its constraints are replaced by the
      // single filtered sub-profile, so the other sub-profiles never reach fetchContent.
      CapabilityBasedProfile vmodlProfile = mapper.map(this, CapabilityBasedProfile.class);
      vmodlProfile.setConstraints(new SubProfileCapabilityConstraints(
            new SubProfileCapabilityConstraints.SubProfile[] { filteredSubProfile }));
      return profileProcessor.getStorageService().fetchContent(vmodlProfile, null);
   }

   @Override
   public ProfileNode getParent() {
      return parent;
   }

   @Override
   public void setParent(ProfileNode parent) {
      this.parent = parent;
      List<SubProfile> children = getChildren();
      if (children == null) {
         return;
      }
      // Each sub-profile's parent becomes this profile whatever argument was passed, including
      // null from the constructor.
      for (SubProfile subprofile : children) {
         subprofile.setParent(this);
      }

   }

   /**
    * @return the lineOfService
    */
   public String getLineOfService() {
      return lineOfService;
   }

   public static PreValidationHandler getProfileChangesPreValidator(
         PersistenceManager persistenceManager) {
      List<PrivilegeChecker<SubProfile>> subProfilePrivCheckers = SubProfile.getSubProfilePrivCheckers();
      // With no registered sub-profile privilege checkers, null is returned instead of a
      // validator, and callers must handle that.
      if (subProfilePrivCheckers.isEmpty()) {
         return null;
      }
      return ProfileChangePreValidator.create(subProfilePrivCheckers,
            persistenceManager);
   }

   /**
    * Determines if this Profile has a Persistent memory subprofile.
    * Iterates over the subprofiles to check if the capabilityInstances belong to the PMEM namespace
    * @return true if it has a pmem subprofile false otherwise
    */
   public boolean hasPMemSubProfile(){
      boolean pmem = false;
      // A profile with no sub-profiles logs this and reports false.
      if(subProfiles.isEmpty()) {
         log.debug("No subprofiles- capabilityconstraints:{}", profileId);
         return pmem;
      }
      for (SubProfile subProfile : subProfiles) {
         // Namespace.PMEM_NS.any checks the sub-profile's capability instances; the loop stops at
         // the first match, so one PMEM sub-profile is enough for true.
         pmem = Namespace.PMEM_NS.any(subProfile.getCapabilityInstances());
         if (pmem) {
            log.debug("Found PMEM Sub-profile:{}", subProfile.getName());
            break;
         }
      }
      return pmem;
   }

   /**
    * Determine if the profile is a requirement profile.
    *
    * @param invalidArg
    *           Output argument whose message will be modified in some cases.
    * @return true if it is a requirement profile, false otherwise.
    */
   public boolean isRequirementProfile(InvalidArgument invalidArg) {
        // invalidArg must be non-null, which is asserted before any check; the category is
        // compared ignoring case, and the message is set only when the result is false.
        boolean isRequirementsProfile = false;
        PBMUtils.assertArgNotNull(invalidArg, "invalidArg");

        if (!ProfileCategory.REQUIREMENT.is(profileCategory)) {
           invalidArg.setMessage("Profile is not a requirement profile.");
        }
        else {
           isRequirementsProfile = true;
        }
        return isRequirementsProfile;
   }
}
