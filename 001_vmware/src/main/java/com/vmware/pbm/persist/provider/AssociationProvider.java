package com.vmware.pbm.persist.provider;

import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.storage.common.kv.KvProvider;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.util.List;

/**
 * Provider for EntityAssociationData records kept in the key-value store. Lookups by profile scan
 * every stored record, so their cost grows with the whole table rather than with the number of
 * matches.
 */
public interface AssociationProvider extends KvProvider {

   /**
    * Returns the EntityAssociationData objects for the specified profile Id.
    * If entityType is not null then only those  entity association data objects will be returned
    * for the specified entity type. Else if entityType is null then all the EntityAssociationData
    * objects referring the profile will be returned
    *
    * @param profileId
    * @param entityType
    * @return
    */
   List<VersionedObject<EntityAssociationData>> getAssociationData(ProfileId profileId,
               String entityType);

   /**
    * Retrieve all the EA data entries corresponding to a virtual machine and its disks.
    *
    * @param vmEntityRef - The vm for which the disks are queried
    * @return list of EA data objects
    */
   List<VersionedObject<EntityAssociationData>> getAssociationDataForDisks(
               ServerObjectRef vmEntityRef);

}
