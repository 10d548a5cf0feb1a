/*
 * Stand-in for SMS's PolicyManager: answers for the VASA providers that SMS has synced, from what
 * the data file gives for each (see VasaProviderData). An unknown provider raises
 * ProviderNotFoundException, one that the data marks inactive ProviderNotActiveException. A
 * provider finds an object compliant when its storage container offers the object's profile; an
 * IO filter provider, for data-service (DSP) compliance, when it offers the profile itself (the
 * objects named as the VC's inventory names them). A storage container matches a placement query
 * when a profile that it offers meets every rule of the query's profile. The providers do not
 * serve associated objects or per-resource profiles (NotSupported / PBMFault); policy
 * reconfigurations posted to a known, active provider are taken (and, as no provider acts on
 * them, not kept). Replication groups and space statistics come from the data.
 */
package com.vmware.vim.sms.policy;

import com.vmware.vim.binding.pbm.ResourceAssociation;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult.ComplianceStatus;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult.ComplianceTaskStatus;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.DefaultCapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vim.binding.pbm.profile.UserAuth;
import com.vmware.vim.binding.pbm.profile.provider.DatastoreSpaceStatistics;
import com.vmware.vim.binding.pbm.version.internal.versions;
import com.vmware.vim.binding.vasa.data.policy.ReconfiguredObjectInfo;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sms.domain.policy.CapabilityProfileAssociation;
import com.vmware.vim.sms.domain.policy.StorageCapabilityAssociation;
import com.vmware.vim.sms.domain.storage.StorageCapability;
import com.vmware.vim.sms.domain.storage.StorageContainer;
import com.vmware.vim.sms.fault.ProviderNotActiveException;
import com.vmware.vim.sms.fault.ProviderNotFoundException;
import com.vmware.vim.sms.util.VasaProviderData;
import com.vmware.vim.storage.common.data.ComplianceSubject;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.storage.common.data.policy.QueryVasaPolicyResult;
import com.vmware.vim.storage.common.data.policy.association.AssociatedObject;
import com.vmware.vim.storage.common.data.policy.association.AssociatedObjectResult;
import com.vmware.vim.storage.common.data.policy.association.AssociatedObjectSpec;
import com.vmware.vim.storage.common.data.policy.association.AssociatedPolicy;
import com.vmware.vim.storage.common.data.policy.association.AssociatedPolicyResult;
import com.vmware.vim.storage.common.data.policy.association.AssociatedPolicySpec;
import com.vmware.vim.storage.common.data.policy.placement.MatchingContainerInfo;
import com.vmware.vim.storage.common.data.policy.placement.QueryMatchingContainerSpec;
import com.vmware.vim.storage.common.vc.server.VcServer;
import com.vmware.vim.vasa.NotSupported;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

import javax.xml.stream.XMLOutputFactory;

public class PolicyManagerImpl implements PolicyManager {

   /** The providers SMS has synced, by id; read afresh on every call */
   private final Supplier<Map<String, VasaProviderData>> _providers;

   public PolicyManagerImpl(Supplier<Map<String, VasaProviderData>> providers) {
      _providers = providers;
   }

   private VasaProviderData provider(String providerId)
         throws ProviderNotFoundException, ProviderNotActiveException {
      VasaProviderData provider = _providers.get().get(providerId);
      if (provider == null) {
         throw new ProviderNotFoundException("No VASA provider " + providerId);
      }
      if (!provider.isActive()) {
         throw new ProviderNotActiveException("VASA provider " + providerId + " is not active");
      }
      return provider;
   }

   @Override
   public boolean isCapabilityProfileSupported(String providerId)
         throws ProviderNotFoundException, ProviderNotActiveException {
      return provider(providerId).isCapabilityProfileSupported();
   }

   @Override
   public boolean isProfileBasedManagementSupported(String providerId)
         throws ProviderNotFoundException, ProviderNotActiveException {
      return provider(providerId).isProfileBasedManagementSupported();
   }

   @Override
   public CapabilityObjectSchema[] queryCapabilitySchema(String providerId)
         throws ProviderNotFoundException, ProviderNotActiveException {
      return dataObjects(provider(providerId), "capabilitySchema", CapabilityObjectSchema.class);
   }

   @Override
   public CapabilityBasedProfile[] queryCapabilityProfile(String providerId)
         throws ProviderNotFoundException, ProviderNotActiveException {
      return dataObjects(provider(providerId), "capabilityProfile", CapabilityBasedProfile.class);
   }

   @Override
   public DefaultCapabilityBasedProfile[] queryDefaultCapabilityProfile(String providerId)
         throws ProviderNotFoundException, ProviderNotActiveException {
      return dataObjects(provider(providerId), "defaultCapabilityProfile",
            DefaultCapabilityBasedProfile.class);
   }

   private static <T> T[] dataObjects(VasaProviderData provider, String element, Class<T> type) {
      try {
         return provider.getDataObjects(element, type);
      } catch (Exception e) {
         throw new IllegalStateException("Cannot read the " + element + " data of VASA provider "
               + provider.getId(), e);
      }
   }

   @Override
   public CapabilityProfileAssociation[] queryCapabilityProfileAssociation(String providerId)
         throws ProviderNotFoundException, ProviderNotActiveException {
      return provider(providerId).getCapabilityProfileAssociations();
   }

   @Override
   public StorageCapability[] queryStorageCapability(String providerId)
         throws ProviderNotFoundException, ProviderNotActiveException {
      return provider(providerId).getStorageCapabilities();
   }

   @Override
   public StorageCapabilityAssociation[] queryStorageCapabilityAssociation(String providerId)
         throws ProviderNotFoundException, ProviderNotActiveException {
      return provider(providerId).getStorageCapabilityAssociations();
   }

   @Override
   public StorageContainer[] queryStorageContainers(String providerId)
         throws ProviderNotFoundException, ProviderNotActiveException {
      return provider(providerId).getStorageContainers();
   }

   @Override
   public Set<String> queryAllProvidersHavingSyncData() {
      Set<String> synced = new TreeSet<String>();
      for (VasaProviderData provider : _providers.get().values()) {
         if (provider.isActive()) {
            synced.add(provider.getId());
         }
      }
      return synced;
   }

   @Override
   public String getProviderUuid(String providerUrl) {
      for (VasaProviderData provider : _providers.get().values()) {
         if (provider.getUrl().equals(providerUrl)) {
            return provider.getId();
         }
      }
      return null;
   }

   @Override
   public MatchingContainerInfo[] queryMatchingContainer(QueryMatchingContainerSpec spec) {
      List<VasaProviderData> active = new ArrayList<VasaProviderData>();
      for (VasaProviderData provider : _providers.get().values()) {
         if (provider.isActive()) {
            active.add(provider);
         }
      }
      return matching(spec, active);
   }

   @Override
   public MatchingContainerInfo[] queryMatchingContainerDsp(QueryMatchingContainerSpec spec,
         String providerId) throws ProviderNotFoundException, ProviderNotActiveException {
      return matching(spec, Arrays.asList(provider(providerId)));
   }

   /**
    * A datastore matches when the data maps it to a storage container of one of the providers
    * and a profile that the container offers (a capabilityProfileAssociation) meets every rule of
    * the spec's profile: the offered profile's rules in the provider's data (capabilityProfile,
    * defaultCapabilityProfile or offeredProfile) hold the same namespace, capability id,
    * property id and value.
    */
   private static MatchingContainerInfo[] matching(QueryMatchingContainerSpec spec,
         Collection<VasaProviderData> providers) {
      List<MatchingContainerInfo> result = new ArrayList<MatchingContainerInfo>();
      if (spec.getDatastores() == null) {
         return new MatchingContainerInfo[0];
      }
      Set<List<Object>> required = rules(spec.getProfile());
      for (VasaProviderData provider : providers) {
         Map<String, String> containers = new HashMap<String, String>();
         provider.collectContainersByDatastore(containers);
         Map<String, CapabilityBasedProfile> offered =
               new HashMap<String, CapabilityBasedProfile>();
         for (String element : new String[] { "capabilityProfile", "defaultCapabilityProfile",
               "offeredProfile" }) {
            for (CapabilityBasedProfile profile
                  : dataObjects(provider, element, CapabilityBasedProfile.class)) {
               offered.put(profile.getProfileId().getUniqueId(), profile);
            }
         }
         for (ManagedObjectReference datastore : spec.getDatastores()) {
            String container = containers.get(datastore.getValue());
            if (container == null) {
               continue;
            }
            for (CapabilityProfileAssociation association
                  : provider.getCapabilityProfileAssociations()) {
               CapabilityBasedProfile profile = offered.get(association.getProfileId());
               if (container.equals(association.getStorageId()) && profile != null
                     && rules(profile).containsAll(required)) {
                  MatchingContainerInfo info = new MatchingContainerInfo();
                  info.setDatastore(datastore);
                  result.add(info);
                  break;
               }
            }
         }
      }
      return result.toArray(new MatchingContainerInfo[result.size()]);
   }

   /** @return the profile's rules, each as namespace, capability id, property id and value */
   private static Set<List<Object>> rules(CapabilityBasedProfile profile) {
      Set<List<Object>> rules = new HashSet<List<Object>>();
      if (profile != null && profile.getConstraints() instanceof SubProfileCapabilityConstraints) {
         for (SubProfile subProfile : ((SubProfileCapabilityConstraints) profile.getConstraints())
               .getSubProfiles()) {
            for (CapabilityInstance capability : subProfile.getCapability()) {
               for (ConstraintInstance constraint : capability.getConstraint()) {
                  for (PropertyInstance property : constraint.getPropertyInstance()) {
                     rules.add(Arrays.asList(capability.getId().getNamespace(),
                           capability.getId().getId(), property.getId(), property.getValue()));
                  }
               }
            }
         }
      }
      return rules;
   }

   @Override
   public void postPolicyReconfigureNotify(ReconfiguredObjectInfo[] reconfiguredObjects,
         UserAuth userAuth, String providerId)
         throws ProviderNotFoundException, ProviderNotActiveException {
      provider(providerId);
   }

   @Override
   public AssociatedObject[] getAssociatedObjects(String profileId, String objectType,
         String containerId) throws NotSupported {
      throw new NotSupported("Storage container " + containerId
            + " does not report the objects associated with a policy");
   }

   /**
    * The code names the storage container (e.g. vvol:sc-0001) as the provider. The provider that
    * holds the container answers for each subject, keyed by its first backing object id:
    * compliant when the container offers the subject's profile (a capabilityProfileAssociation),
    * nonCompliant otherwise.
    */
   @Override
   public ComplianceResult[] queryComplianceResult(String providerId,
         ComplianceSubject[] subjects, CapabilityBasedProfile profile) throws NotSupported {
      for (VasaProviderData provider : _providers.get().values()) {
         if (provider.isActive() && provider.holdsContainer(providerId)) {
            ComplianceResult[] results = new ComplianceResult[subjects.length];
            for (int i = 0; i < subjects.length; i++) {
               String profileId = subjects[i].getProfileId();
               ServerObjectRef object = new ServerObjectRef();
               object.setKey(subjects[i].getObjectId()[0]);
               results[i] = new ComplianceResult();
               results[i].setEntity(object);
               results[i].setProfile(profileId == null ? null : new ProfileId(profileId));
               results[i].setCheckTime(Calendar.getInstance());
               results[i].setComplianceStatus((provider.offers(providerId, profileId)
                     ? ComplianceStatus.compliant : ComplianceStatus.nonCompliant).name());
            }
            return results;
         }
      }
      throw new NotSupported("VASA provider " + providerId + " does not compute compliance");
   }

   /** @return the profile in the generic XML form of the vmomi marshaller */
   @Override
   public String fetchContent(CapabilityBasedProfile profile, ReplicationSpec replicationSpec)
         throws PBMFault {
      try {
         StringWriter writer = new StringWriter();
         VmodlContext.getContext().createQSMarshaller(VmodlVersionMap.Factory
               .getVmodlVersionMap().getVersion(versions.PBM_VERSION_STABLE))
               .marshal(null, profile, XMLOutputFactory.newFactory().createXMLStreamWriter(writer));
         return writer.toString();
      } catch (Exception e) {
         PBMFault fault = new PBMFault();
         fault.setMessage("Cannot write the content of the profile: " + e);
         throw fault;
      }
   }

   @Override
   public ResourceAssociation[] queryCapabilityProfileForResource(String[] resourceIds)
         throws PBMFault {
      throw notSupported("the capability profiles of resources");
   }

   @Override
   public DatastoreSpaceStatistics[] spaceStatsForStorageContainer(String containerId,
         String[] profileIds) throws PBMFault {
      List<DatastoreSpaceStatistics> result = new ArrayList<DatastoreSpaceStatistics>();
      for (VasaProviderData provider : _providers.get().values()) {
         provider.collectSpaceStatistics(containerId, profileIds, result);
      }
      return result.toArray(new DatastoreSpaceStatistics[result.size()]);
   }

   /** The providers hold no file shares. */
   @Override
   public AssociatedPolicyResult[] getAssociatedPolicyV2(AssociatedPolicySpec[] specs) {
      return new AssociatedPolicyResult[0];
   }

   /** The providers hold no file shares. */
   @Override
   public AssociatedObjectResult[] getAssociatedObjectsV2(String profileId, String containerId,
         AssociatedObjectSpec[] specs) {
      return new AssociatedObjectResult[0];
   }

   @Override
   public AssociatedPolicy[] getAssociatedPolicy(String[] objectIds, String containerId)
         throws NotSupported {
      throw new NotSupported("Storage container " + containerId
            + " does not report the policies of its objects");
   }

   /** Each object's replication group in the container, if the data puts it in one. */
   @Override
   public QueryVasaPolicyResult[] queryPolicy(String containerId, ServerObjectRef[] objects) {
      return policyResults(_providers.get().values(), containerId, objects);
   }

   @Override
   public QueryVasaPolicyResult[] queryPolicyFromVaioVp(String providerId,
         ServerObjectRef[] objects) throws ProviderNotFoundException, ProviderNotActiveException {
      return policyResults(Arrays.asList(provider(providerId)), null, objects);
   }

   private static QueryVasaPolicyResult[] policyResults(Collection<VasaProviderData> providers,
         String containerId, ServerObjectRef[] objects) {
      QueryVasaPolicyResult[] results = new QueryVasaPolicyResult[objects.length];
      for (int i = 0; i < objects.length; i++) {
         results[i] = new QueryVasaPolicyResult();
         results[i].setObject(objects[i]);
         for (VasaProviderData provider : providers) {
            if (results[i].getReplicationGroupId() == null) {
               results[i].setReplicationGroupId(
                     provider.getReplicationGroup(containerId, objects[i].getKey()));
            }
         }
      }
      return results;
   }

   /**
    * The code names the IO filter provider (the owner of a data service policy). It answers for
    * each subject, a VM by its instance uuid or a disk by its backing object id: compliant when it
    * offers the subject's profile (a capabilityProfileAssociation whose storageId is the
    * provider's id), nonCompliant otherwise. Each result names the entity as PBM does (vm-1,
    * vm-1:2000), found in the VC's inventory; subjects of objects that it does not hold are left
    * out.
    */
   @Override
   public Set<ComplianceResult> queryComplianceResultDSP(Set<ComplianceSubject> subjects,
         String providerId) throws ProviderNotFoundException, ProviderNotActiveException {
      VasaProviderData provider = provider(providerId);
      Set<ComplianceResult> results = new HashSet<ComplianceResult>();
      for (ComplianceSubject subject : subjects) {
         String profileId = subject.getProfileId();
         ServerObjectRef entity = VcServer.get().findEntity(subject.getObjectId()[0]);
         if (entity == null) {
            continue;
         }
         ComplianceResult result = new ComplianceResult();
         result.setEntity(entity);
         result.setProfile(new ProfileId(profileId));
         result.setCheckTime(Calendar.getInstance());
         result.setComplianceStatus((provider.offers(providerId, profileId)
               ? ComplianceStatus.compliant : ComplianceStatus.nonCompliant).name());
         result.setComplianceTaskStatus(ComplianceTaskStatus.success.name());
         results.add(result);
      }
      return results;
   }

   private static PBMFault notSupported(String what) {
      PBMFault fault = new PBMFault();
      fault.setMessage("The VASA providers do not report " + what);
      return fault;
   }
}
