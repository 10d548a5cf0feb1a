/*
 * Builds one compliance EntitySubject for a single server object reference as a Callable task.
 * call() resolves the reference into an Entity using the processor's VC query and FCD manager. It
 * then looks up the profile id and the profile in the two supplied maps and fills the subject with
 * datastore type, hub, backing object, storage id and schema namespace. Exceptions raised after
 * the subject is created are stored on it as its error cause instead of being thrown.
 */
package com.vmware.spbm.domain.util;

import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.compliance.exception.InvalidEntitySubject;
import com.vmware.pbm.exception.NoAssociatedProfileException;
import com.vmware.pbm.fcd.FcdManager;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.spbm.domain.policy.Entity;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;

public class EntitySubjectBuilder implements Callable<EntitySubject> {

   private static Logger                     _logger = SPSLoggerFactory.getLogger(EntitySubjectBuilder.class);
   private final ServerObjectRef             sor;
   private final VcQuery                     _vcQuery;
   private final FcdManager                  fcdManager;
   private final Map<String, String>         profileIDMap;
   private final Map<String, Profile>        profileMap;
   private final ProfileProcessor            profileProcessor;

   /**
    * May be null, since the four-argument constructor passes null. It is handed unchanged to the
    * Entity builder.
    */
   private Map<String, ManagedObjectReference>       vmHomeToDatastoreMap = null;


   public EntitySubjectBuilder(
         ServerObjectRef sor,
         ProfileProcessor profileProcessor,
         Map<String, String> profileIDMap,
         Map<String, Profile> profileMap) {
      // Delegates with no VM-home-to-datastore map.
      this(sor, profileProcessor, profileIDMap, profileMap, null);
   }

   public EntitySubjectBuilder(
         ServerObjectRef sor,
         ProfileProcessor profileProcessor,
         Map<String, String> profileIDMap,
         Map<String, Profile> profileMap,
         Map<String, ManagedObjectReference> vmHomeToDatastoreMap) {
      this.sor = sor;
      // The query and FCD manager are read from the processor here, so the processor must be
      // non-null at construction.
      this._vcQuery = profileProcessor.getVcQuery();
      this.fcdManager = profileProcessor.getFcdManager();
      this.profileIDMap = profileIDMap;
      this.profileMap = profileMap;
      this.profileProcessor = profileProcessor;
      this.vmHomeToDatastoreMap = vmHomeToDatastoreMap;
   }

   @Override
   public EntitySubject call() throws Exception {
      // The Entity is built outside the try block, so a failure here propagates out of call()
      // instead of being recorded on a subject.
      Entity entity = new Entity.Builder(sor)
         .setVcQuery(_vcQuery)
         .setFcdManager(fcdManager)
         .setVmHomeToDatastoreMap(vmHomeToDatastoreMap)
         .build();
      ManagedObjectReference vm = null;
      // The subject starts with only the object reference, and the steps below add fields one at a
      // time. On error it keeps whatever was set before the failing step.
      EntitySubject subject = new EntitySubject(entity.asServerObjectRef(), null, null, null);
      try {
         if (entity.isVm()) {
            subject.setVmInstanceUuid(entity.getVmInstanceUuid());
         }

         // The lookup has two steps: entity id to profile id, then profile id to Profile. A miss
         // at either step throws NoAssociatedProfileException, which the catch turns into the
         // subject's error cause.
         String profileId = profileIDMap.get(entity.getEntityId());
         if (profileId == null) {
            throw new NoAssociatedProfileException("profileID is null for entity " + entity.getEntityId());
         }
         Profile profile = profileMap.get(profileId);
         if (profile == null) {
            throw new NoAssociatedProfileException("profile is null for entity " + entity.getEntityId()
                  + " profileId " + profileId);
         }
         subject.setProfile(profile);
         subject.setDatastoreType(entity.getDatastoreType());
         boolean isObjectBasedStorage = !entity.isObjectOnLegacyStorage();
         subject.setOnObjectBasedStorage(isObjectBasedStorage);
         // The entity's hub id is used as a datastore managed object id and converted into the
         // subject's hub.
         ManagedObjectReference dsMoRef = VcInventoryUtil.getMo(
            VcInventoryUtil.Type.Datastore.name(), entity.getHub().getHubId());
         subject.setHub(PBMUtils.convertMorefToHub(dsMoRef));

         // The backing object id is set only when the object is not on legacy storage.
         if (isObjectBasedStorage) {
            subject.setVmObject(entity.getBackingObjectInfoId());
         }
         List<String> storageIds = entity.getStorageIds();
         // Stop at the first storage id that resolves to a container namespace
         for (String storageId : storageIds) {
            // The storage id is set before the namespace check. If no id resolves, the subject
            // keeps the last id tried and no namespace. An empty list sets neither.
            subject.setStorageId(storageId);
            String namespace = PBMUtil.getContainerNamespace(profileProcessor, storageId);
            if (namespace != null) {
               subject.setSchemaNamespace(namespace);
               break;
            }
         }
      } catch (Exception ex) {
         InvalidEntitySubject iesException = getInvalidEntitySubjectException(ex);
         subject.setErrorCause(iesException);
         _logger.error("Invalid entity subject: {}", subject, ex);
      }
      return subject;
   }


   /**
    * An InvalidEntitySubject is reused as is. Any other exception is wrapped in a new
    * InvalidEntitySubject that keeps only its message.
    */
   private InvalidEntitySubject getInvalidEntitySubjectException(Exception ex) {
      InvalidEntitySubject iesException = null;
      if (ex instanceof InvalidEntitySubject) {
         iesException = (InvalidEntitySubject) ex;
      } else {
         iesException = new InvalidEntitySubject(ex.getMessage());
      }
      return iesException;
   }
}
