package com.vmware.pbm.persistence;

import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.util.Collection;
import java.util.List;

/**
 * Reads the profile associations of entities. An implementation may combine the associations kept
 * in the persistence store with those that storage providers keep themselves.
 */
public interface AssociationPersistenceManager {

   /**
    * @return the association of the entity, or null if it has none
    */
   VersionedObject<EntityAssociationData> getAssociationData(ServerObjectRef entity);

   /**
    * @return the associations of the disks of the given VM
    */
   List<VersionedObject<EntityAssociationData>> getAssociationDataForDisks(ServerObjectRef vm);

   /**
    * @return the associations found for the given entities; entities without one are left out
    */
   Collection<EntityAssociationData> getEntityAssociationData(
         Collection<ServerObjectRef> entities);

   /**
    * @param entityType the entity type to look for, or null for every type
    * @return the associations of the given profile
    */
   List<VersionedObject<EntityAssociationData>> getAssociationData(ProfileId profileId,
         String entityType);

   /**
    * @return every association
    */
   List<VersionedObject<EntityAssociationData>> getAllEntityAssociationData();

   /**
    * @return every association, read from the store page by page
    */
   List<VersionedObject<EntityAssociationData>> getAllEntityAssociationDataByPagination();
}
