package com.vmware.pbm.profile;

import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ChangeAssociationOp;
import com.vmware.vim.binding.pbm.profile.DataServiceToPoliciesMap;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.QueryProfileResult;
import com.vmware.vim.binding.pbm.profile.UserAuth;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;

import java.util.List;

/**
 * This interface defines association service operations.
 */
public interface AssociationService {

   /**
    * Associate a given profile with an entity.
    *
    * @param entity entity to be associated.
    * @param profile profile to associate with given entity
    * @param replicationSpec replication specification instance
    * @throws Exception
    */
   void associate(ServerObjectRef entity, ProfileId profile,
         ReplicationSpec replicationSpec) throws Exception;
   
   /**
    * Fetch profiles associated with a set entities.
    *
    * @param entity list of entities whose associated policies are required.
    * @return List of QueryProfileResult for associated entities.
    * @throws Exception
    */
   QueryProfileResult[] queryAssociatedProfiles(ServerObjectRef[] entity)
         throws Exception;

   /**
    * Fetch profile associated with a given entity.
    *
    * @param entity entity whose associated profile is required.
    * @return Return list of associated policies with given entity.
    * @throws Exception
    */
   ProfileId[] queryAssociatedProfile(ServerObjectRef entity) throws Exception;

   /**
    * Fetch entities associated with profile and entity type.
    *
    * @param profileId profile whose associated entities are required
    * @param entityType entity type whose associated entities to be fetched.
    * @return Entities associated with given profile and having entity type.
    * @throws Exception
    */
   ServerObjectRef[] queryAssociatedEntity(ProfileId profileId, String entityType)
         throws Exception;

   /**
    * Dissociate a profile from an entity.
    *
    * @param entity entity whose profile to be dissociated.
    * @param profile profile to dissociate.
    * @throws Exception
    */
   void dissociate(ServerObjectRef entity, ProfileId profile) throws Exception;
   
   /**
    * Change the associations of VMs and related entities.
    * 
    * @param associationOp Entity that has to change associations
    * @param user user authentication
    * @throws Exception
    */
   void changeAssociations(ChangeAssociationOp[] associationOp, UserAuth user) throws Exception;

   /**
    * Migrate the associations of VMs and related entities from old model to new model while upgrading
    * 
    * @param assocOp Entity that has to migrate associations
    * @throws Exception
    */
   void migrateAssociationsForUpgrade(ChangeAssociationOp[] assocOp)
         throws Exception;
   
   /**
    * Returns the identifiers of the providers behind the Atom feed query service. The name and the
    * signature are all that define this; callers get an array of ids, not provider objects.
    */
   String[] queryAtomFeedQsProviderIds();
   
   /**
    *
    * @return List of allAssociated entities
    */
   List<ServerObjectRef>  getAllAssociatedEntities();

   /**
    * Get all entity association data from profile-storage.
    *
    * @return List of EntityAssociationData
    */
   List<EntityAssociationData> getAllEntityAssociationData();

   /**
    * get entities association data for given profileId
    *
    * @param profileId
    * @return - returns association data for given profile id
    */
   List<EntityAssociationData> getEntityAssociationData(ProfileId profileId);
   
   /**
    * Get parent SPBM data service-id to storage policies map
    */
   List<DataServiceToPoliciesMap> queryParentStoragePolicies(ProfileId[] policies);

}
