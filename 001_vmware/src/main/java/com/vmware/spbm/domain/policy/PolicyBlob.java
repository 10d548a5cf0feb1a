package com.vmware.spbm.domain.policy;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.vmware.pbm.compliance.ComplianceNode;
import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.placement.impl.NotApplicableSubject;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.spbm.domain.policy.dozer.DozerBeanMapperSingleton;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.spbm.domain.vp.VendorProvider;
import com.vmware.sps.pbm.placement.PlacementHubSubject;
import com.vmware.sps.vp.SchemaNamespaceInfo;
import com.vmware.sps.vp.StorageIdInfo;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.replication.QueryReplicationGroupResult;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.dozer.Mapper;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Representation of a set of capability instances owned by a single schema namespace.
 * A set of capability instances is also a data spec for compliance check of profile.
 */
public class PolicyBlob implements ComplianceNode {

   private Set<CapabilityInstance> capabilityInstances = null;
   private SchemaNamespaceInfo owner = null;

   /** Logger */
   private static final Logger log = LoggerFactory.getLogger(PolicyBlob.class);

   public PolicyBlob(SchemaNamespaceInfo owner, Set<CapabilityInstance> instances) {
      super();
      // The fields are assigned before the null checks, so a failing check still leaves a half-set
      // object only inside the throwing constructor.
      this.capabilityInstances = instances;
      this.owner = owner;

      // Asserts and initializations
      PBMUtils.assertNotNull(owner, "owner");
      PBMUtils.assertNotNull(instances, "CapabilityInstance");
      // An empty set is rejected, so every blob owns at least one capability instance; the set is
      // kept as given, not copied, so later changes by the caller show through
      // getCapabilityInstances.
      Preconditions.checkArgument(instances.size() != 0);
   }

   /**
    * @return namespace owning this blob
    */
   public SchemaNamespaceInfo getOwner() {
      return owner;
   }

   /**
    * @return Non categorized Collection of {@link CapabilityInstance}
    */
   public Set<CapabilityInstance> getCapabilityInstances() {
      return capabilityInstances;
   }

   /** {@inheritDoc} */
   @Override
   public Set<ComplianceResult> getCompliance(ProfileProcessor profileProcessor,
                                              Set<EntitySubject> entitySubject) throws Exception {

      log.trace("Calculating compliance for policy blob: {}", toString());
      // Only VAIO blobs are checked by their vendor provider; any other blob reports every subject
      // as compliant with task status success, one result per subject.
      if (isVaioBlob()) {
         VendorProvider vendorProvider = VendorProvider.getVendorProvider(this);
         log.trace("Invoking  getCompliance with VP {}", vendorProvider);
         // invoke same method on vendor provider
         return vendorProvider.getCompliance(profileProcessor, this, entitySubject);
      } else {
         Set<ComplianceResult> results = new HashSet<ComplianceResult>();
         for (EntitySubject subject : entitySubject) {
            ComplianceResult result = new ComplianceResult();
            result.setEntity(subject.getEntity());
            result.setCheckTime(Calendar.getInstance());
            result.setComplianceTaskStatus(ComplianceResult.ComplianceTaskStatus.success.name());
            result.setComplianceStatus(ComplianceResult.ComplianceStatus.compliant.name());
            // The profile id is copied into a new ProfileId from the subject's profile, so a
            // subject with a null profile fails here.
            result.setProfile(new ProfileId(subject.getProfile().getProfileId()));
            results.add(result);
         }
         return results;
      }
   }

   /** {@inheritDoc} */
   @Override
   public Set<ComplianceResult> aggregateCompliance(ProfileProcessor profileProcessor,
                                                    Set<ComplianceResult> result) throws Exception {
      // No aggregation is done for policy blobs
      return null;
   }

   /**
    * Queries replication groups of the given entities through the vendor provider of this blob.
    */
   public Set<QueryReplicationGroupResult>
          queryReplicationGroups(ProfileProcessor profileProcessor,
                                 Set<EntitySubject> applicableEntities) throws Exception {
      // Get Vp
      VendorProvider vendorProvider = VendorProvider.getVendorProvider(this);
      // A missing provider is reported as an unsupported (vasa 2.0) blob
      if (vendorProvider != null) {
         // invoke same method on vendor provider
         Set<QueryReplicationGroupResult> result =
                  vendorProvider.queryReplicationGroups(profileProcessor, this, applicableEntities);
         return result;
      }
      throw new IllegalArgumentException("Unsupported policy blob. Vendor Provider cannot be"
               + " vasa 2.0 VP for replication support");
   }

   /**
    * Computes compatibility results of this blob for the given hub subjects.
    */
   public List<CompatibilityResult> getCompatibilityResults(ProfileProcessor profileProcessor,
         List<PlacementHubSubject> hubSubjects) throws Exception {

      // The counter is stopped in the finally block so the timing ends on both return and
      // exception.
      SimpleTimeCounter counter
         = new SimpleTimeCounter(getClass().getName() + ": [getCompatibilityResults]");
      log.debug("[getCompatibilityResults] Requested, for policy blob: {}, hub subjects: {}",
         this.toString(), hubSubjects);
      try {
         if (isVaioBlob()) {
            // For VAIO blobs, all hub subjects are passed directly to the VAIO vendor provider.
            VendorProvider vendorProvider = VendorProvider.getVendorProvider(this);
            // VAIO blobs skip the per-hub grouping; all hubs go to the single provider of this
            // blob in one call.
            return vendorProvider.getCompatibilityResults(
               profileProcessor, this, hubSubjects);
         } else {
            List<CompatibilityResult> result = new ArrayList<CompatibilityResult>();
            Map<VendorProvider, List<PlacementHubSubject>> hubMap =
               aggregateHubsByVp(hubSubjects);
            log.trace("VP to applicable hub map: {}", hubMap);
            // Hubs with no vendor provider sit under the null key; removing it first keeps the
            // loop below from calling a method on a null provider, and gives them a
            // NotApplicableSubject fault instead.
            List<PlacementHubSubject> notApplicableSubjects = hubMap.remove(null);
            if (notApplicableSubjects != null && notApplicableSubjects.size() > 0) {
               log.debug("Policy blob is not applicable to hub subjects: {}",
                  notApplicableSubjects);
               Exception notApplicableFault = new NotApplicableSubject();
               result.addAll(
                  ComplianceUtil.constructCompatibilityResult(
                     notApplicableSubjects, notApplicableFault, null)
               );
            }
            // Each provider gets one call with all of its hubs, so the result order follows the
            // map, not the input list.
            for (Map.Entry<VendorProvider, List<PlacementHubSubject>> entry : hubMap.entrySet()) {
               VendorProvider provider = entry.getKey();
               log.debug("Policy blob is  applicable for VP {}", provider);
               List<PlacementHubSubject> subjects = entry.getValue();
                  result.addAll(provider.getCompatibilityResults(
                     profileProcessor, this, subjects)
                  );
            }
            log.trace("[getCompatibilityResults] Result: {}.", result);
            return result;
         }
      } finally {
         counter.stop();
      }
   }

   /**
    * Aggregates placements hubs by VP that they are applicable to. Note that it is possible that
    * some hubs are not applicable to any VPs and the map will contain entry with null key and them
    * mapped to a list of hubs.
    *
    * @param hubSubjects input list of hub subjects
    * @return map of vps to hubs
    */
   private Map<VendorProvider, List<PlacementHubSubject>>
      aggregateHubsByVp(List<PlacementHubSubject> hubSubjects) {
      Map<VendorProvider, List<PlacementHubSubject>> result
         = new HashMap<VendorProvider, List<PlacementHubSubject>>(3);
      for (PlacementHubSubject hubSubject : hubSubjects) {
         StorageIdInfo storageInfo = hubSubject.getStorageInfo();
         // Hubs with equal storage info resolve per call, so grouping relies on VendorProvider
         // equality and hash code as HashMap keys.
         VendorProvider provider = VendorProvider.getVendorProvider(this, storageInfo);
         List<PlacementHubSubject> existing = result.get(provider);
         if (existing == null) {
            existing = new ArrayList<PlacementHubSubject>();
            result.put(provider, existing);
         }
         existing.add(hubSubject);
      }
      return result;
   }

   /**
    * Checks if replication of this blob is applicable for the container namespace.
    *
    * @param profileProcessor to check, does this profile have replication enabled.
    * @param containerNamespace container namespace. Can be VASA Namespace(External data services) or
    * IoFilters namespace (Internal data service)
    * @return true if compatible, false otherwise
    */
   public boolean isReplicationApplicable(ProfileProcessor profileProcessor, String containerNamespace) {

      // Replication is checked before the VASA version, so a blob with no replication capability
      // returns false without reading the provider infos.
      if (!hasReplication(profileProcessor)) {
         // If the profile does not have replication capability, it's not applicable
         return false;
      }

      Set<SchemaNamespaceInfo.ProviderInfo> providerInfo = owner.getProviderInfos();
      boolean isVasa3 = false;
      // The loop does not stop at the first match; any one provider reporting exactly "3.0" is
      // enough, and a provider with a null or other version never clears the flag.
      for (SchemaNamespaceInfo.ProviderInfo info : providerInfo) {
         if ("3.0".equals(info.getVasaVersion())) {
            isVasa3 = true;
         }
      }

      if (!isVasa3) {
         // If not VASA 3.0 provider, return false.
         return false;
      }

      // VAIO blobs are applicable without a matching container namespace;
      // other blobs only when the owner contains the namespace.
      if (containerNamespace == null && isVaioBlob()) {
         return true;
      } else if (!owner.getOwnerIds().contains(containerNamespace) && isVaioBlob()) {
         return true;
      } else if (owner.getOwnerIds().contains(containerNamespace)) {
         return true;
      }
      return false;
   }

   /**
    * Returns boolean indicating that blob is VAIO blob or not.
    *
    * @return the isVaioBlob
    */
   private boolean isVaioBlob() {
      // Both the external and the internal VAIO namespace types count; every other type, including
      // null, is not VAIO.
      if (SchemaNamespaceInfo.NamespaceTypeEnum.EXTERNAL_VAIO_DATA_SERVICE.equals(owner.getNamespaceType())
               || SchemaNamespaceInfo.NamespaceTypeEnum.INTERNAL_VAIO_DATA_SERVICE.equals(owner.getNamespaceType())) {
         return true;
      }
      return false;
   }

   /**
    * Check if this PolicyBlob has any replication capability.
    *
    * @param profileProcessor used to look up the namespaces of the capabilities
    * @return true if any capability belongs to a replication line of service
    */
   public boolean hasReplication(ProfileProcessor profileProcessor) {
      //Iterate through all the capabilities and check if are there any replications capabilities
      for (CapabilityInstance instance : getCapabilityInstances()) {
         // The namespace info is taken from the policy data cache; a namespace missing from the
         // cache gives a null schemaInfo and the line below then fails.
         SchemaNamespaceInfo schemaInfo =
                  profileProcessor.getPolicyDataCache().fetchNamespaceInfo(
                           instance.getNamespace().getValue());
         // The first replication capability ends the scan; order of the set does not change the
         // answer.
         if (LineOfServiceInfo.LineOfServiceEnum.REPLICATION.name().equals(schemaInfo.getLineOfService())) {
            return true;
         }
      }
      return false;
   }
   /**
    * Converts current {@link PolicyBlob} to {@link CapabilityBasedProfile}
    *
    * @return converted profile
    */
   public CapabilityBasedProfile convertToCapabilityProfile() {
      // Prepare subprofile
      SubProfile subprofile =
         new SubProfile.Builder("subprofile", Lists.newArrayList(capabilityInstances)).build();

      // Prepare metadata
      DateTime time = new DateTime();
      // A fresh random id is used both as id and name, so each call yields a distinct profile even
      // for the same blob.
      String profileId = UUID.randomUUID().toString();
      // Prepare profile
      Profile.Builder builder =
         new Profile.Builder(profileId, profileId, time, "user", time, "user",
            Lists.newArrayList(subprofile), Profile.ProfileCategory.REQUIREMENT.name(),
            Profile.ResourceType.STORAGE.name(), this.getOwner().getLineOfService());
      builder.description("Profile from policy blob");
      Profile profile = builder.build();

      // Create mapper and do the mapping
      Mapper mapper = DozerBeanMapperSingleton.getInstance();
      // The Dozer mapper is a shared singleton, so mapping rules set on it apply to every caller.
      return mapper.map(profile, CapabilityBasedProfile.class);
   }

   /**
    * Return String representation for {@link PolicyBlob}
    *
    * @return string representation
    */
   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("PolicyBlob [capabilityInstances=");
      builder.append(capabilityInstances);
      builder.append(", owner=");
      builder.append(owner);
      builder.append("]");
      return builder.toString();
   }
}
