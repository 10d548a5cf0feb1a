package com.vmware.pbm.util;

import com.google.common.base.Preconditions;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.fcd.FcdManager;
import com.vmware.pbm.persist.model.FcdInfo;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.data.ServerObjectSpec;
import com.vmware.vim.storage.common.data.policy.placement.ProvisioningEnum;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A mapping bean to help with dereferencing {@link ServerObjectRef}
 *
 */
@Component("serverObjectRefMapper")
public class ServerObjectRefMapper {

   private FcdManager fcdManager;
   private VcQuery vcQuery;

   @Autowired
   public void setFcdManager(FcdManager fcdManager) {
      this.fcdManager = fcdManager;
   }

   @Autowired
   public void setVcQuery(VcQuery vcQuery) {
      this.vcQuery = vcQuery;
   }

   /**
    * Return the ServerObject Spec for the given ServerObjectRef
    *
    * @param objRef
    *           An ServerObjectRef of type {@link ServerObjectRef}
    *
    * @return Returns a ServerObjectSpec for the given ServerObjectRef
    */
   public ServerObjectSpec createServerObjectSpec(ServerObjectRef objRef) {
      List<ServerObjectSpec> serverObjects = createServerObjectSpec(Collections
            .singletonList(objRef));
      // The list version emits nothing for an FCD that no longer exists and one entry per
      // datastore otherwise. So index 0 can be absent, and a multi-datastore FCD returns only its
      // first datastore.
      return serverObjects.get(0);
   }

   /**
    * Returns the given ServerObjectRefs and their datastores.
    * Non FCD {@link ServerObjectRef} will have a pair with null ManagedObjectReference.
    * FCD {@link ServerObjectRef} will have an entry for each datastore the FCD is located.
    *
    * @param objRefs List of objectRefs
    *
    * @return Returns a list of ServerObjectSpec for the given ServerObjectRefs
    */
   public List<ServerObjectSpec> createServerObjectSpec(List<ServerObjectRef> objRefs) {
      if (objRefs == null) {
         // A null list gives an empty result. An empty list is still passed on to
         // getDatastoreForFcd, which rejects it.
         return Arrays.asList(new ServerObjectSpec[] {});
      }
      Map<String, List<ManagedObjectReference>> sorKeyToDatastore = getDatastoreForFcd(objRefs);
      List<ServerObjectSpec> serverObjects = new ArrayList<ServerObjectSpec>();
      for (ServerObjectRef objRef : objRefs) {
         // Only virtualDiskUUID refs are treated as FCDs; every other type passes through with a
         // null datastore.
         if (!objRef.getObjectType().equals(ServerObjectRef.ObjectType.virtualDiskUUID.toString())) {
            // this is not a FCD so we can use the ServerObjectRef as it is.
            serverObjects.add(new ServerObjectSpec(objRef, null));
            continue;
         }

         // This is a FCD so we construct an entry for each datastore.

         List<ManagedObjectReference> dsMorefs = sorKeyToDatastore.get(objRef.key);
         // A StorageProvisioning key is exempt from the skip. If it has no datastore entry,
         // it is passed through with a null datastore.
         if (!objRef.getKey().equals(ProvisioningEnum.StorageProvisioning.name()) && dsMorefs == null) {
            // the FCD no longer exists, so it is skipped
            continue;
         }
         if (dsMorefs == null) {
            serverObjects.add(new ServerObjectSpec(objRef, null));
            continue;
         }
         for (ManagedObjectReference dsMoref : dsMorefs) {
            serverObjects.add(new ServerObjectSpec(objRef, dsMoref));
         }
      }
      return serverObjects;
   }

   /**
    * Creates a new array of ServerObjectSpec from the given entity subjects.
    *
    * @param entitySubjects Entity subjects, each with a placement hub
    * @return Array of ServerObjectSpec, one per entity subject
    */
   public ServerObjectSpec[] createServerObjectSpec(Set<EntitySubject> entitySubjects) {
      Preconditions.checkNotNull(entitySubjects);
      // The array keeps the set's iteration order, so index i lines up with the i-th subject
      // visited.
      ServerObjectSpec[] serverObjects = new ServerObjectSpec[entitySubjects.size()];
      int i = 0;
      for (EntitySubject entitySubject : entitySubjects) {
         Preconditions.checkNotNull(entitySubject.getHub(),
               "Received EntitySubject with null PlacementHub.");
         Set<ManagedObjectReference> dsMoRefs =
               PBMUtils.convertHubToMoref(Collections.singleton(entitySubject.getHub()));
         // a single hub is converted, so only the first datastore is used.
         ManagedObjectReference dsMoRef = dsMoRefs.toArray(
               new ManagedObjectReference[] {} )[0];
         serverObjects[i] = new ServerObjectSpec(entitySubject.getEntity(), dsMoRef);
         i++;
      }
      return serverObjects;
   }

   /**
    * Returns the datastore Morefs for the FCDs among the given object references.
    *
    * @param objRefs A list of objectRefs
    * @return Map from FCD key to its datastore morefs
    */
   public Map<String, List<ManagedObjectReference>> getDatastoreForFcd(
         Collection<ServerObjectRef> objRefs) {

      // Empty input is rejected here, so createServerObjectSpec must be given at least one ref.
      Preconditions.checkArgument(objRefs != null && !objRefs.isEmpty(),
            "Null or empty list of ServerObjectRef.");

      // collect FCD info
      Collection<ServerObjectRef> fcdSors = getFcdObjects(objRefs);
      // With no FCDs in the input, FcdManager and VcQuery are never called.
      if (fcdSors.isEmpty()) {
         return Collections.emptyMap();
      }
      // collect datastore urls for the FCDs
      Map<String, Set<String>> urlToSorKey = getDatastoreUrlToSorKeyMap(fcdSors);
      // collect a map for SOR key to datastore moref
      Map<String, List<ManagedObjectReference>> sorKeyToDatastore = getSorKeyToDsMoRefMap(urlToSorKey);

      return sorKeyToDatastore;
   }

   /**
    * Collect datastore URLs for all input FCD objects.
    * Returns a map from datastore URL to a set of FCD IDs.
    *
    * @param objRefs Collection of FCDs
    * @return Map from datastore url to a set of disk keys.
    */
   private Map<String, Set<String>> getDatastoreUrlToSorKeyMap(
         Collection<ServerObjectRef> objRefs)  {

      Map<String, Set<String>> urlToSorKey = new HashMap<>();

      List<String> fcdIds = objRefs.stream().map(e -> e.getKey()).collect(Collectors.toList());
      // The lookup must find at least one of the requested FCDs or the call fails. FCDs missing
      // individually are skipped below and later count as no longer existing.
      Map<String, FcdInfo> sorKeyToFcdInfo = fcdManager.getFcdToFcdInfo(fcdIds);
      Preconditions.checkArgument(!sorKeyToFcdInfo.isEmpty(),
            "FCDs not found {}", objRefs);
      for (ServerObjectRef objRef : objRefs) {
         if (objRef.getObjectType().equals(ServerObjectRef.ObjectType.virtualDiskUUID.toString())) {
            // this is a FCD
            FcdInfo fcdInfo = sorKeyToFcdInfo.get(objRef.getKey());
            if (fcdInfo == null) {
               continue;
            }
            String url = fcdInfo.getDatastoreUrl();
            // Several FCDs on one datastore share a single URL entry, so each URL is resolved only
            // once.
            if (!urlToSorKey.containsKey(url)) {
               urlToSorKey.put(url, new HashSet<String>());
            }
            Set<String> objectKeys = urlToSorKey.get(url);
            objectKeys.add(objRef.getKey());
         }
      }
      return urlToSorKey;
   }

   /**
    * Takes a map from datastore url to set of FCD ids and then returns a
    * map from FCD id to ds moref.
    *
    * @param dsUrlToSorKeyMap Datastore url to set of FCD key map.
    */
   private Map<String, List<ManagedObjectReference>> getSorKeyToDsMoRefMap(
         Map<String, Set<String>> dsUrlToSorKeyMap) {
      Map<String, List<ManagedObjectReference>> sorKeyToDatastore = new HashMap<>();
      if (!dsUrlToSorKeyMap.isEmpty()) {
         // map from datastore url to list of (datastore) ManagedObjectReferences.
         // a datastore url can map to many datastore.
         List<String> notFound = new LinkedList<>();
         Map<String, List<ManagedObjectReference>> datastoreUrlToMoRefs =
         vcQuery.getDatastoreMorefsForUrl(dsUrlToSorKeyMap.keySet(), notFound);

         // Every URL must resolve, otherwise the whole request fails rather than returning a
         // partial map.
         Preconditions.checkArgument(notFound.isEmpty(),
               "Failed to find ManagedObjectReference for these datastore URL: " +
                     notFound.toString());
         for (Map.Entry<String, List<ManagedObjectReference>> entry :
            datastoreUrlToMoRefs.entrySet()) {
            // One URL can map to several datastore morefs. All FCDs on that URL share the same
            // list instance.
            Set<String> objectKeys = dsUrlToSorKeyMap.get(entry.getKey());
            List<ManagedObjectReference> dsMoRefs = entry.getValue();
            for (String objectKey : objectKeys) {
               sorKeyToDatastore.put(objectKey, dsMoRefs);
            }
         }
      }
      return sorKeyToDatastore;
   }

   private Collection<ServerObjectRef> getFcdObjects(
         Collection<ServerObjectRef> objRefs) {
      Collection<ServerObjectRef> fcdSors = new ArrayList<>(objRefs.size());
      for (ServerObjectRef obj : objRefs) {
         // This uses name() while other checks use toString(). The two agree only if the enum does
         // not override toString.
         if (ServerObjectRef.ObjectType.virtualDiskUUID.name().equals(obj.getObjectType())) {
            fcdSors.add(obj);
         }
      }
      return fcdSors;
   }

}
