/*
 * Pairs a resolved Profile with a domain Entity and turns that pair into the entity-association
 * operations for the entity's placement hub. The Builder accepts either a profile or a profile id
 * resolved through a ProfileProcessor. It builds the Entity from a ServerObjectRef plus optional
 * hub, hub id and VcQuery. computeEntityAssociationOperations maps the entity's hub to a
 * persistence namespace using vCenter storage ids and the policy data cache. It then picks the
 * profile's subprofile for that namespace and delegates to it. Equality and a hash cached at
 * construction depend only on the profile and the entity.
 */
package com.vmware.spbm.domain.policy;

import com.google.common.base.Strings;
import com.vmware.pbm.profile.impl.EntityAssociationOperation;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.vp.PolicyDataCache;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Domain specific representation that represents the association of a Profile to an Entity 
 * for a specific Provider Hub
 */
public class PolicyAssociation {
   
   private Entity entity;
   private Profile profile;
   /**
    * Computed once in the constructor from profile and entity, which no member reassigns
    * afterwards.
    */
   private int hashCode;
   /**
    * Built on the first toString call and reused.
    */
   private String toStringRep;
   
   public Profile getProfile() {
      return profile;
   }
   
   public Entity getEntity() {
      return entity;
   }
   
   /**
    * Every input comes through a setter; build checks which combination is present. The entity
    * reference, hub, hubId and vcQuery are passed on to Entity.Builder.
    */
   public static class Builder {
      private Profile profile;
      private String profileId;
      private ProfileProcessor profileProcessor;
      private ServerObjectRef entity;
      private PlacementHub hub;
      private String hubId;
      private VcQuery vcQuery;
      
      public Builder setProfileId(String profileId) {
         this.profileId = profileId;
         return this;
      }
      
      public Builder setProfile(Profile profile) {
         this.profile = profile;
         return this;
      }
      
      public Builder setProfileProcessor(ProfileProcessor profileProcessor) {
         this.profileProcessor = profileProcessor;
         return this;
      }
      
      public Builder setEntity(ServerObjectRef entity) {
         this.entity = entity;
         return this;
      }
      
      public Builder setHubId(String hubId) {
         this.hubId = hubId;
         return this;
      }
      
      public Builder setHub(PlacementHub hub) {
         this.hub = hub;
         return this;
      }
      
      public Builder setVcQuery(VcQuery vcQuery) {
         this.vcQuery = vcQuery;
         return this;
      }
      
      public PolicyAssociation build() {
         if (this.entity == null) {
            final String msg = "Entity is null in ProfileAssociation";
            log.error(msg);
            throw new IllegalArgumentException(msg);
         }
         // At least one of profile or profileId is required. When both are set, the given profile
         // is used and profileId is ignored.
         if (this.profileId == null && this.profile == null) {
            final String msg = "profileId and profile are null in ProfileAssociation";
            log.error(msg);
            throw new IllegalArgumentException(msg);
         }
         // Resolving a profile by id requires a ProfileProcessor.
         if (this.profile == null) {
            if (profileProcessor == null) {
               final String msg = "";
               log.error(msg);
               throw new IllegalArgumentException(msg);
            } 
            // Looks up a one-element id set and takes that id's entry. Any exception, including
            // one from a null map, is rethrown as IllegalArgumentException naming the id. An id
            // merely absent from the returned map leaves profile null, and
            // computeEntityAssociationOperations later answers it with an empty set.
            Map<String, Profile> profileIdsToProfiles = null;
            try {
               profileIdsToProfiles = profileProcessor.getProfileIdsToProfiles(Collections.singleton(profileId));
               profile = profileIdsToProfiles.get(profileId);
            } catch(Exception e) {
               final String msg = "Invalid profileId: " + profileId;
               log.error(msg);
               throw new IllegalArgumentException(msg, e);
            }
         }
         // Both hub and hubId are forwarded. Entity.Builder uses hub if non-null, else hubId, else
         // a query through vcQuery, so vcQuery matters only when neither hub input is set.
         Entity domainEntity = new Entity.Builder(entity)
                 .setHub(hub)
                 .setHubId(hubId)
                 .setVcQuery(vcQuery)
                 .build();
         return new PolicyAssociation(profile, domainEntity);
      }
   }
   
   private static final Logger log = LoggerFactory.getLogger(PolicyAssociation.class);
   
   /**
    * Instances are created only by Builder.build.
    */
   private PolicyAssociation(Profile profile, Entity entity) {
      this.profile = profile;
      this.entity = entity;
      this.hashCode = populateHashCode();
   }
   
   private int populateHashCode() {
      return Objects.hash(this.profile, this.entity);
   }

   @Override
   public int hashCode() {
      return hashCode;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      PolicyAssociation other = (PolicyAssociation) obj;
      // Delegates to Entity.equals, which compares hub id and type rather than hub objects, and to
      // Profile.equals.
      return Objects.equals(entity, other.entity) 
             && Objects.equals(profile, other.profile);
   }
   
   @Override
   public String toString() {
      if (toStringRep != null) {
         return toStringRep;
      }
      final StringBuilder builder = new StringBuilder();
      builder.append("[").append("Entity: ").append(entity);
      builder.append(", Profile: ").append(profile).append("]");
      toStringRep = builder.toString();
      return toStringRep;
   }
   
   /**
    * Unlike toString, it prints only the entity, hub and profile ids, writes empty strings for a
    * missing profile or hub, and is rebuilt on each call.
    */
   public String toSummary() {
      final StringBuilder builder = new StringBuilder();
      builder.append("[").append("Entity: ").append(entity != null ? entity.getEntityId() : "");
      builder.append(", Hub: ").append(entity.getHub() != null ? entity.getHub().getHubId() : "");
      builder.append(", Profile: ").append(profile != null ? profile.getProfileId() : "").append("]");
      return builder.toString();
   }
   
   /**
    * Returns an empty set when there is no profile or when the profile has no subprofile for the
    * hub's namespace. Otherwise the subprofile computes the operations for this entity. The
    * namespace may be null when the hub is unknown, and it is still handed to
    * getApplicableSubProfile.
    */
   public Set<EntityAssociationOperation> computeEntityAssociationOperations(EntityAssociationOperation.Operation operation,
                                                                            ProfileProcessor profileProcessor) 
                                                                            throws Exception {
      if (profile == null) {
         log.debug("No profile resolved for entity {}", entity);
         return Collections.emptySet();
      }
      VcQuery vcQuery = profileProcessor.getVcQuery();
      PolicyDataCache policyDataCache = profileProcessor.getPolicyDataCache();
      String hubNamespace = fetchHubNamespace(vcQuery, policyDataCache);
      SubProfile subProfile = profile.getApplicableSubProfile(hubNamespace, profileProcessor);
      if (subProfile == null) {
         log.debug("No applicable subprofile found for profile {} on hub namespace {}", profile.getProfileId(), hubNamespace);
         return Collections.emptySet();
      }
      return subProfile.computeEntityAssociationOperations(entity, operation, hubNamespace, profileProcessor);
   }

   /**
    * Builds a moref from the hub's type and id with no server id, asks vCenter for its storage
    * ids, and returns the first non-null persistence namespace in list order. For example, storage
    * ids [s1, s2], where s1 has no namespace and s2 maps to N, give N. No hub, an empty hub id, or
    * no match gives null.
    */
   private String fetchHubNamespace(VcQuery vcQuery, PolicyDataCache policyDataCache) {
      PlacementHub hub = this.entity.getHub();
      if (hub == null || Strings.isNullOrEmpty(hub.getHubId())) {
         return null;
      }
      ManagedObjectReference datastoreMoref = new ManagedObjectReference(
               hub.getHubType(), hub.getHubId(), null);
      List<String> storageIds = vcQuery.getStorageIds(datastoreMoref);
      String persistenceNamespace = null;
      for (String storageId : storageIds) {
         persistenceNamespace = 
                  policyDataCache.fetchPersistenceNamespace(storageId);
         if (persistenceNamespace != null) {
            return persistenceNamespace;
         }
      }
      return null;
   }
}
