/*
 * Fills in and checks the storage policy associations of a VM before it is provisioned.
 * fillPolicyBlobs works through each association in place. Empty or default specs become an empty
 * spec on legacy datastores, or otherwise the hub's default requirement profile. Defined specs
 * without raw data get content from retrieveContentAsString, which asks each registered profile
 * provider in turn. preProvisionValidate runs only when the dataService feature is on. For a
 * RECONFIGURE request it adds the VM's persisted associations of untouched entities, deleting
 * records for disks VC no longer reports, and passes the result to the policy service.
 * Collaborators arrive through setters and must be set before these methods run.
 */
package com.vmware.pbm.prov.impl;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.profile.DefaultProfileService;
import com.vmware.pbm.profile.ProfileProviderRegistryService;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.pbm.prov.PreProvisionService;
import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.PolicyService;
import com.vmware.pbm.util.Properties;
import com.vmware.pbm.util.VmVdiskPair;
import com.vmware.sps.StorageMain;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.util.CommonVpxType;
import com.vmware.vim.binding.impl.vim.vm.DefinedProfileSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.EmptyProfileSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.ProfileRawDataImpl;
import com.vmware.vim.binding.impl.vim.vm.replication.ReplicationSpecImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.fault.NonExistentHubs;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.PolicyAssociation;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.VmAssociations;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProvider;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProviderInfo;
import com.vmware.vim.binding.pbm.replication.QueryReplicationGroupResult;
import com.vmware.vim.binding.pbm.replication.ReplicationManager;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.vm.DefaultProfileSpec;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.EmptyProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileRawData;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.util.DatastoreType;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-call state: each call works on the VmAssociations passed in and the collaborators
 * set below. The setters do no null checks, so an unset collaborator fails with a
 * NullPointerException at first use.
 */
public class PreProvisionServiceImpl implements PreProvisionService {
   private static Logger _log = LoggerFactory.getLogger(PreProvisionServiceImpl.class);

   /**
    * Registry whose entries retrieveContentAsString resolves into remote ProfileProvider objects,
    * in the order the registry returns them.
    */
   private ProfileProviderRegistryService profProviderReg;
   private DefaultProfileService defaultProfileService;
   private PolicyService policyService;
   /**
    * Used for datastore types and VM disk keys; findCurrentPlacementHub does not use this field
    * but takes its VcQuery from StorageMain's profile processor.
    */
   private VcQuery vcQuery;
   private PersistenceManager persistenceManager;
   /**
    * Queried only when a RECONFIGURE request leaves some persisted entities unchanged.
    */
   private ReplicationManager replicationManager;

   public void setProfProviderReg(ProfileProviderRegistryService profProviderReg) {
      this.profProviderReg = profProviderReg;
   }

   public void setDefaultProfileService(DefaultProfileService defaultProfileService) {
      this.defaultProfileService = defaultProfileService;
   }

   public void setPolicyService(PolicyService policyService) {
      this.policyService = policyService;
   }

   public void setVcQuery(VcQuery vcQuery) {
      this.vcQuery = vcQuery;
   }

   public void setPersistenceManager(PersistenceManager persistenceManager) {
      this.persistenceManager = persistenceManager;
   }

   public void setReplicationManager(ReplicationManager replicationManager) {
      this.replicationManager = replicationManager;
   }

   /**
    * Reports problems through vmAssociations.setFault instead of throwing. The first missing hub
    * or failing lookup sets the fault and ends the loop, so associations already filled stay
    * filled and later ones stay untouched.
    */
   @Override
   public void fillPolicyBlobs(VmAssociations vmAssociations) {
      PolicyAssociation[] policyAssocs = vmAssociations.getPolicyAssociations();
      // A null or empty array changes nothing and sets no fault.
      if (policyAssocs == null || policyAssocs.length == 0) {
         _log.info("No policy associations to fill.");
         return;
      }
      String spsExtKey = getSpsExtensionKey();
      // Keyed by hub id, so default specs on the same datastore cost one query and one fetch, and
      // share one DefinedProfileSpec instance; three disks on hub "ds-1" give one lookup, and all
      // three get the same object.
      Map<String, DefinedProfileSpec> hubIdDrpCache = new HashMap<String, DefinedProfileSpec>(policyAssocs.length);
      for (PolicyAssociation policyAssoc : policyAssocs) {
         // Each visited association is reset first; only the empty/default branch sets the flag
         // back to true, and spec types matching neither branch stay non-default and unchanged.
         policyAssoc.setDefaultPolicy(false);
         PlacementHub hub = policyAssoc.getHub();
         ProfileSpec profileSpec = policyAssoc.getPolicySpec();
         _log.info("Fill policy blob for profile: {} on hub: {}", profileSpec, hub);
         // The fault is set after this association's default flag was already cleared.
         if (hub == null) {
            InvalidArgument invalidArg = new InvalidArgument("hub");
            invalidArg.setMessage("No placement hub given in policy association");
            vmAssociations.setFault(invalidArg);
            break;
         }
         try {
            if (profileSpec instanceof EmptyProfileSpec || profileSpec instanceof DefaultProfileSpec) {
               policyAssoc.setDefaultPolicy(true);
               // A datastore whose type can't be determined counts as non-legacy and takes the
               // default requirement profile path.
               if (isLegacyDatastore(hub)) {
                  policyAssoc.setPolicySpec(new EmptyProfileSpecImpl());
                  _log.info("Filled empty profile spec for legacy datastore: {}", hub.getHubId());
               } else {
                  String hubId = hub.getHubId();
                  if (!hubIdDrpCache.containsKey(hubId)) {
                     String drpId = getDefaultRequirementProfile(hub);
                     // Thrown only to reach the catch below, where it becomes the association
                     // fault.
                     if (drpId == null) {
                        String msg = "Could not fetch default requirement profile for hub: " + hubId;
                        throw new RuntimeException(msg);
                     }
                     ProfileId drpProfileId = new ProfileId(drpId);
                     // No replication spec is passed here; if no provider returns content, the
                     // null blob is stored as it is.
                     String drpBlob = retrieveContentAsString(drpProfileId, hub, null);
                     ProfileRawData drpRawData = new ProfileRawDataImpl(spsExtKey, drpBlob);
                     hubIdDrpCache.put(hubId, new DefinedProfileSpecImpl(drpId, null, drpRawData));
                  }
                  DefinedProfileSpec drpSpec = hubIdDrpCache.get(hubId);
                  policyAssoc.setPolicySpec(drpSpec);
                  _log.info("Filled drp blob for hub {}: {}", hub.getHubId(), ((DefinedProfileSpec) drpSpec).getProfileData().getObjectData());
               }
            } else if (profileSpec instanceof DefinedProfileSpec) {
               DefinedProfileSpec definedSpec = (DefinedProfileSpec) profileSpec;
               ProfileRawData existingRawData = definedSpec.getProfileData();
               // A spec that already carries raw data is kept as given, profile id included, and
               // no provider is contacted for it.
               if (existingRawData != null) {
                  _log.info("Ignoring given ProfileId {} for {}", definedSpec.getProfileId(), policyAssoc.getEntity());
                  _log.debug("Already has associated raw data {}.", existingRawData.getObjectData());
                  continue;
               }
               ProfileId profileId = new ProfileId(definedSpec.getProfileId());
               // The caller's replication spec is forwarded to the providers along with the hub.
               ReplicationSpec replSpec = definedSpec.getReplicationSpec();
               String blob = retrieveContentAsString(profileId, hub, replSpec);
               ProfileRawData rawData = new ProfileRawDataImpl(spsExtKey, blob);
               // The caller's spec object is modified in place, so the blob is visible through the
               // original VmAssociations.
               definedSpec.setProfileData(rawData);
               _log.info("Filled blob for hub {}: {}", hub.getHubId(), blob);
            }
         } catch (Exception e) {
            _log.error("Error when filling policy blobs: {}", e);
            vmAssociations.setFault(ExceptionUtil.convertException(e, MethodFault.class));
            break;
         }
      }
   }

   /**
    * Read once per fillPolicyBlobs call and used as the extension key of every raw data object
    * built in that call.
    */
   private String getSpsExtensionKey() {
      return Properties.getInstance().getProperty("pbm.extensionKey");
   }

   /**
    * Return TRUE iff the datastore is known to be legacy.
    */
   private boolean isLegacyDatastore(PlacementHub hub) {
      // A hub without an id throws NullPointerException; inside fillPolicyBlobs that ends up as
      // the association fault.
      String hubId = Preconditions.checkNotNull(hub.getHubId());
      _log.debug("Determining whether datastore {} is legacy", hubId);
      String dsType = vcQuery.getDatastoreType(hubId);
      // Returning false here sends the caller to the default requirement profile lookup rather
      // than the empty spec.
      if (dsType == null) {
         _log.warn("Not able to determine datastore type for {}", hubId);
         return false;
      }
      boolean isLegacy = DatastoreType.isLegacy(dsType);
      _log.debug("Determined that datastore {} is {}legacy", hubId, (isLegacy ? "" : "not "));
      return isLegacy;
   }

   /**
    * Each provider is resolved from its location URI and reference, then called with a fresh
    * future, and the call blocks on get. The first non-null result wins and later providers are
    * not contacted. Null means the registry was empty or no provider had content. An exception
    * from any provider, such as a malformed URI, ends the search at once.
    */
   @Override
   public String retrieveContentAsString(ProfileId profileId, PlacementHub hub,
         ReplicationSpec replicationSpec)
               throws Exception {
      _log.trace("Get blob for: {}", profileId.getUniqueId());
      List<ProfileProviderInfo> providers = profProviderReg.fetchProviderInfo();
      for (ProfileProviderInfo provider : providers) {
         ManagedObjectReference providerRef = provider.getProvider();
         ProfileProvider profProv = (ProfileProvider) PBMUtils.retrieveManagedObject(new URI(provider.getLocation()),
               ProfileProvider.class, providerRef);
         // A new future per provider, since each future carries the result of one call.
         Future<String> f = new ClientFutureImpl<String>();
         profProv.fetchContentAsString(profileId, hub, replicationSpec, f);
         String res = f.get();
         _log.trace("Got blob: {}", res);
         if (res != null) {
            return res;
         }
      }
      return null;
   }

   /**
    * Queries a single hub and returns the first key of the result map in its iteration order,
    * ignoring the hub lists it maps to; a null or empty result gives null.
    */
   private String getDefaultRequirementProfile(PlacementHub hub)
         throws InvalidArgument, NonExistentHubs, PBMFault {
      Map<String, List<PlacementHub>> result = defaultProfileService.queryDefaultRequirementProfiles(new PlacementHub[] { hub });
      _log.debug("[getDRP] got drp result of size {} for hub {}", result == null ? 0 : result.size(), hub.getHubId());
      return result == null || result.isEmpty() ? null : result.keySet().iterator().next();
   }

   /**
    * With the feature off, no validation happens at all. Errors while completing the associations
    * are wrapped in ValidationException, while errors from the policy service propagate as that
    * service throws them.
    */
   @Override
   public void preProvisionValidate(VmAssociations vmAssociations)
         throws com.vmware.pbm.prov.validate.ValidationException {
      if (!Features.isEnabled("dataService")) {
         _log.debug("Not running validation since dataService is not enabled.");
         return;
      }
      ValidationContext context = new ValidationContext();
      VmAssociations vmAssocsCopy = null;
      try {
         vmAssocsCopy = fillExistingPolicyAssociations(vmAssociations);
      } catch (Exception e) {
         String msg = "Error when trying to run pre-provision validation";
         _log.warn(msg, e);
         throw new ValidationException(msg, e);
      }
      if (_log.isDebugEnabled()) {
         _log.debug("Running validation with VmAssociations: {}", vmAssocsCopy);
      }
      context.setVmAssociations(vmAssocsCopy);
      policyService.preProvisionValidate(context);
   }

   /**
    * Ensures each entity of given VM has a PolicyAssociation. The method accepts
    * VmAssociations for RECONFIGURE, with only few of the entities, and then
    * completes it by adding associations for the remaining known entities of VM,
    * taken from persistence. Associations of entities that can no longer be
    * found on VC are thrown away.
    *
    * @throws Exception
    */
   private VmAssociations fillExistingPolicyAssociations(VmAssociations src)
         throws Exception {
      // Any operation other than RECONFIGURE is validated as given; a null operation throws here
      // and is wrapped by the caller.
      if (src.getOperation().compareTo(VmAssociations.Operation.RECONFIGURE.name()) != 0) {
         return src;
      }
      // This lookup also deletes stale persisted records, even when the method later returns src
      // unchanged.
      List<VersionedObject<EntityAssociationData>> eaDataList = fetchExistingEntityAssociations(src.getVm());
      if (eaDataList.isEmpty()) {
         _log.debug("No profile association exists for {}", src.getVm());
         return src;
      }
      PolicyAssociation[] policyAssocs = src.getPolicyAssociations();
      // Lists.transform returns a lazy view, so each contains call reads the keys from the array
      // again.
      List<String> changingEntities = getEntityIds(policyAssocs);
      // The first pass only decides whether any persisted entity is untouched, so the replication
      // query and the copy are skipped when all of them are being reconfigured.
      List<ServerObjectRef> unchangedEntities = new ArrayList<ServerObjectRef>(
            eaDataList.size());
      for (VersionedObject<EntityAssociationData> eaDataVo : eaDataList) {
         EntityAssociationData eaData = eaDataVo.getValue();
         String entityId = eaData.getEntity().getKey();
         // Example: persisted disks A, B and C with a request for B give unchanged entities A and
         // C.
         if (!changingEntities.contains(entityId)) {
            unchangedEntities.add(eaData.getEntity());
         }
      }
      if (unchangedEntities.isEmpty()) {
         _log.debug("All known entities of VM are being reconfigured");
         return src;
      }
      // The copy keeps operation, vm and fault but starts with no associations; src itself is
      // never modified.
      VmAssociations copy = new VmAssociations(src.operation, src.vm, null, src.fault);
      // One batched query for all unchanged entities; an entity without a replication group is
      // absent from the map, so its spec below is null.
      Map<String, ReplicationSpec> replSpecOfEntities = getReplicationSpecOfEntities(unchangedEntities);
      List<PolicyAssociation> allPolicyAssocs = new ArrayList<PolicyAssociation>();
      // The caller's associations come first, and the persisted ones are appended after them.
      if (policyAssocs != null) {
         allPolicyAssocs.addAll(Arrays.asList(policyAssocs));
      }
      for (VersionedObject<EntityAssociationData> eaDataVo : eaDataList) {
         EntityAssociationData eaData = eaDataVo.getValue();
         String entityId = eaData.getEntity().getKey();
         if (!changingEntities.contains(entityId)) {
            ReplicationSpec replSpec = replSpecOfEntities.get(entityId);
            // Only the persisted profile id is carried, with no raw data.
            DefinedProfileSpecImpl impl = new DefinedProfileSpecImpl(eaData.getProfileId().getUniqueId(), replSpec, null);
            PolicyAssociation pa = new PolicyAssociation(eaData.getEntity(), impl, eaData.isDefaulPolicy(),
                  findCurrentPlacementHub(eaData.getEntity()));
            allPolicyAssocs.add(pa);
         }
      }
      copy.setPolicyAssociations((PolicyAssociation[]) Iterables.toArray(allPolicyAssocs, PolicyAssociation.class));
      return copy;
   }

   /**
    * A record is kept only if its disk key is among the disk keys VC currently reports for the VM.
    * If VC has no entry for the VM, every record counts as stale. Stale records are removed in one
    * delete call, and only when there are any.
    */
   private List<VersionedObject<EntityAssociationData>> fetchExistingEntityAssociations(
         ServerObjectRef vmRef) {
      List<VersionedObject<EntityAssociationData>> eaDataList = persistenceManager.getAssociationDataForDisks(vmRef);
      List<String> validVirtualDisks = getValidVirtualDisks(vmRef);
      List<VersionedObject<EntityAssociationData>> validEaDataList = new ArrayList<VersionedObject<EntityAssociationData>>(
            eaDataList.size());
      List<VersionedObject<? extends Serializable>> staleEaDataList = new ArrayList<VersionedObject<? extends Serializable>>();
      for (VersionedObject<EntityAssociationData> eaDataVo : eaDataList) {
         EntityAssociationData eaData = eaDataVo.getValue();
         String entityId = eaData.getEntity().getKey();
         // The entity key is parsed into a KeyValue whose value is compared with the disk keys
         // from VC.
         KeyValue diskKey = PBMUtil.parseVirtualDiskKey(entityId);
         String diskKeyString = diskKey.getValue();
         if (validVirtualDisks == null || !validVirtualDisks.contains(diskKeyString)) {
            staleEaDataList.add(eaDataVo);
            continue;
         }
         validEaDataList.add(eaDataVo);
      }
      if (!staleEaDataList.isEmpty()) {
         persistenceManager.delete(staleEaDataList);
      }
      return validEaDataList;
   }

   /**
    * Builds a VM-type reference from the entity key and server uuid and queries that single VM;
    * the result is null when VC returns no entry for it.
    */
   private List<String> getValidVirtualDisks(ServerObjectRef vmRef) {
      List<ManagedObjectReference> vmList = new ArrayList<ManagedObjectReference>(1);
      ManagedObjectReference vmMoref = new ManagedObjectReference(CommonVpxType.VM_TYPE, vmRef.getKey(),
            vmRef.getServerUuid());
      vmList.add(vmMoref);
      Map<String, List<String>> virtualDisks = vcQuery.getDiskKeysForVms(vmList);
      return virtualDisks.get(vmMoref.getValue());
   }

   /**
    * Convenience method to fetch list of entities from policy associations.
    * Returns an empty list for null policy associations.
    */
   private List<String> getEntityIds(PolicyAssociation[] policyAssocs) {
      // The empty list is mutable, while the non-null case returns a read-only lazy view that
      // fails when an association has a null entity.
      if (policyAssocs == null) {
         return Lists.newArrayList();
      }
      return Lists
            .transform(Arrays.asList(policyAssocs), new Function<PolicyAssociation, String>() {

               @Override
               public String apply(PolicyAssociation input) {
                  return input.getEntity().getKey();
               }
            });
   }

   /**
    * Find the datastore hub the given entity is currently placed on. If entity
    * cannot be found on any datastore, throws RuntimeException.
    */
   private PlacementHub findCurrentPlacementHub(ServerObjectRef entity) {
      // Only virtualMachine entities (home datastore) and virtualDiskId entities (the disk's
      // datastore) are handled; any other type leaves the reference null and throws. The hub is
      // built from the datastore reference's type and value.
      ManagedObjectReference dsMoref = null;
      String vmType = VcInventoryUtil.Type.VirtualMachine.name();
      VcQuery spsVcQuery = StorageMain.getprofileProcessor().getVcQuery();
      if (entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualMachine.name())) {
         ManagedObjectReference vm = new ManagedObjectReference(vmType, entity.getKey(), entity.getServerUuid());
         dsMoref = spsVcQuery.queryVmHomeDatastore(vm);
      } else if (entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualDiskId.name())) {
         VmVdiskPair vmVdiskPair = PBMUtils.parseVirtualDiskKey(entity.getKey());
         ManagedObjectReference vm = new ManagedObjectReference(vmType, vmVdiskPair.getVmId(),
               entity.getServerUuid());
         String diskKey = vmVdiskPair.getvDiskKey();
         dsMoref = spsVcQuery.queryVmDiskDatastore(vm, diskKey);
      }
      if (dsMoref == null) {
         String msg = "Not able to find current placement hub of entity: " + entity;
         _log.error(msg);
         throw new RuntimeException(msg);
      }
      return new PlacementHub(dsMoref.getType(), dsMoref.getValue());
   }

   /**
    * Blocks on one batched query. The first result carrying a fault is thrown, discarding the map
    * built so far. Results without a group id are skipped, and if an entity key repeats, the later
    * result overwrites the earlier one.
    */
   private Map<String, ReplicationSpec> getReplicationSpecOfEntities(
         List<ServerObjectRef> entities) throws Exception {
      Future<QueryReplicationGroupResult[]> f = new ClientFutureImpl<QueryReplicationGroupResult[]>();
      replicationManager.queryReplicationGroups((ServerObjectRef[]) Iterables.toArray(entities, ServerObjectRef.class), f);
      Map<String, ReplicationSpec> result = new HashMap<String, ReplicationSpec>();
      for (QueryReplicationGroupResult r : f.get()) {
         if (r.getFault() != null) {
            throw (r.getFault());
         }
         if (r.getReplicationGroupId() != null) {
            ReplicationSpec replSpec = new ReplicationSpecImpl(r.getReplicationGroupId());
            String entityId = r.getObject().getKey();
            result.put(entityId, replSpec);
         }
      }
      _log.debug("Got replication groups: {}", result);
      return result;
   }

}
