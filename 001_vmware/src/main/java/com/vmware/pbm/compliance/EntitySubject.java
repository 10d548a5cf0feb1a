package com.vmware.pbm.compliance;

import com.google.common.base.Preconditions;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.sps.pbm.TagInformation;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.placement.PlacementHub;

/**
 *
 * Wrapper class which holds all pertinent metadata for an entity during
 * compliance computation.
 *
 */
public class EntitySubject {

   /**
    * Managed object ID for the storage that contains the entity.
    */
   private String storageId;

   /**
    * Namespace of the capability schema used when computing compliance for this entity.
    */
   private String schemaNamespace;

   /**
    * Reference for the entity such as virtual machine.
    */
   private ServerObjectRef entity;

   /**
    * Profile object.
    */
   private Profile profile;

   /**
    * Correspondent cause if any error occurred during compliance check.
    */
   private Exception errorCause;

   /**
    * Hub reference which represent entity's datastore infrastructure.
    */
   private PlacementHub hub;

   /**
    * VMs tag info
    */
   private TagInformation[] tagInfo;

   /**
    * Correspondent VMware Managed Object name for entities from vSphere inventory if any.
    */
   private String vmObject;
   /**
    * Correspondent VM instance UUID for entity if any.
    */
   private String vmInstanceUuid;

   /**
    * Is entity placed on Object Based storage
    */
   private boolean isOnObjectBasedStorage;

   /**
    * @param entity
    * @param storageId
    * @param schemaNamespace
    * @param profile
    */
   public EntitySubject(ServerObjectRef entity, String storageId,
         String schemaNamespace, Profile profile) {
      // Fields are assigned before the null checks, but a failed check throws, so no object is
      // ever created with a null entity or entity key.
      this.storageId = storageId;
      this.schemaNamespace = schemaNamespace;
      this.entity = entity;
      this.profile = profile;
      Preconditions.checkNotNull(entity, "entity");
      // hashCode and equals use the entity key directly, so it must not be null.
      Preconditions.checkNotNull(entity.getKey(), "entityKey");
   }

   /**
    * @return Storage ID
    */
   public String getStorageId() {
      return storageId;
   }

   /**
    * @param storageId
    *           Storage ID
    */
   public void setStorageId(String storageId) {
      this.storageId = storageId;
   }

   /**
    * @return Entity
    */
   public ServerObjectRef getEntity() {
      return entity;
   }

   /**
    * @param entity
    *           Entity
    */
   public void setEntity(ServerObjectRef entity) {
      // No null check here. Setting a null entity, or one with a null key, breaks hashCode, equals
      // and toString later. Changing the key while the subject is in a hash set also breaks
      // lookups in that set.
      this.entity = entity;
   }

   /**
    * @return Profile
    */
   public Profile getProfile() {
      return profile;
   }

   /**
    * @param profile
    *           Profile
    */
   public void setProfile(Profile profile) {
      this.profile = profile;
   }

   /**
    * @return Cause
    */
   public Exception getErrorCause() {
      return errorCause;
   }

   /**
    * @param errorCause
    *           Cause
    */
   public void setErrorCause(Exception errorCause) {
      this.errorCause = errorCause;
   }

   /**
    * @return vmObject
    */
   public String getVmObject() {
      return vmObject;
   }

   /**
    * @param vmObject
    *           the vmObject to set
    */
   public void setVmObject(String vmObject) {
      this.vmObject = vmObject;
   }

   /**
    * @return vmInstanceUuid
    */
   public String getVmInstanceUuid() {
      return vmInstanceUuid;
   }

   /**
    * @param vmInstanceUuid
    */
   public void setVmInstanceUuid(String vmInstanceUuid) {
      this.vmInstanceUuid = vmInstanceUuid;
   }

   /**
    * @return PlacementHub
    */
   public PlacementHub getHub() {
      return hub;
   }

   /**
    * @param hub
    *           PlacementHub
    */
   public void setHub(PlacementHub hub) {
      this.hub = hub;
   }

   /**
    * @return TagInformation[]
    */
   public TagInformation[] getTagInfo() {
      return tagInfo;
   }

   /**
    * @param tagInfo
    *           The TagInformation[] to set
    */
   public void setTagInfo(TagInformation[] tagInfo) {
      this.tagInfo = tagInfo;
   }

   /**
    * @return schemaNamespace
    */
   public String getSchemaNamespace() {
      return schemaNamespace;
   }

   /**
    * @param schemaNamespace
    *           the schemaNamespace to set
    */
   public void setSchemaNamespace(String schemaNamespace) {
      this.schemaNamespace = schemaNamespace;
   }

   /**
    * @return isOnObjectBasedStorage
    */
   public boolean isOnObjectBasedStorage() {
      return isOnObjectBasedStorage;
   }

   /**
    * @param isOnObjectBasedStorage
    *           the ObjectBasedStorage to set
    */
   public void setOnObjectBasedStorage(boolean isOnObjectBasedStorage) {
      this.isOnObjectBasedStorage = isOnObjectBasedStorage;
   }

   @Override
   public int hashCode() {
      // Identity depends only on the entity key, so two subjects for the same entity with
      // different profiles or storage count as equal. In a Set only one of them is kept.
      return entity.getKey().hashCode();
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      // Exact class match, so subclasses never compare equal to this class.
      if (getClass() != obj.getClass()) {
         return false;
      }
      String entityID = entity.getKey();
      EntitySubject other = (EntitySubject) obj;
      String entityIdOther = other.getEntity().getKey();
      if (!entityID.equals(entityIdOther)) {
         return false;
      }

      return true;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("EntitySubject [storageId=");
      builder.append(storageId);
      builder.append(", schemaNamespace=");
      builder.append(schemaNamespace);
      builder.append(", entity=");
      builder.append(entity.getKey());
      builder.append(", profileId=");
      String profileId = null;
      // Profile is optional here, so a missing profile prints as null instead of throwing.
      if (profile != null) {
         profileId = profile.getProfileId();
      }
      builder.append(profileId);
      builder.append(", errorCause=");
      builder.append(errorCause);
      builder.append(", vmObject=");
      builder.append(vmObject);
      builder.append(", vmInstanceUuid=");
      builder.append(vmInstanceUuid);
      builder.append(", isOnObjectBasedStorage=");
      builder.append(isOnObjectBasedStorage);
      builder.append("]");
      return builder.toString();
   }

}
