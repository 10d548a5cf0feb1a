/*
 * Pulls the sub-profiles that a profile create, update or delete call involves out of that call's
 * argument array, choosing the case by the call's WSDL name. Create reads the new spec's
 * constraints. Update returns the stored profile's sub-profiles followed by the new spec's. Delete
 * returns one list per stored profile id. Stored profiles are read through the persistence manager
 * and converted with the Dozer mapper via ProfileUtils; both are fixed at construction. Argument
 * positions come from PROFILE_ARG_POSITION_MAP, whose key set ProfileChangePreValidator also uses
 * to decide which calls it handles.
 */
package com.vmware.spbm.domain.policy.validation;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.util.ProfileUtils;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileUpdateSpec;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dozer.Mapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Grab the SubProfiles from the passed in parameters depending on the
 * wsdlname
 *
 */
public class ProfileArgumentFetcher {

   private static final Logger log = LoggerFactory.getLogger(ProfileArgumentFetcher.class);

   /**
    * These three names are the only values getSubProfilesList accepts, and they are the keys of
    * the position map.
    */
   public static final String PROFILE_CREATE = "PbmCreate";
   public static final String PROFILE_UPDATE = "PbmUpdate";
   public static final String PROFILE_DELETE = "PbmDelete";

   /* Positions of the profile arguments for each intercepted method */
   static final Map<String, int[]> PROFILE_ARG_POSITION_MAP =
                                    ImmutableMap.of(PROFILE_CREATE, new int[]{0},
                                                    PROFILE_UPDATE, new int[]{0, 1},
                                                    PROFILE_DELETE, new int[]{0});

   private final Mapper mapper;
   private final PersistenceManager persistenceManager;

   /**
    *
    * Constructor
    *
    * @param mapper
    * @param persistenceManager
    *
    */
   public ProfileArgumentFetcher(final Mapper mapper, final PersistenceManager persistenceManager) {
      // Both collaborators must be non-null; otherwise IllegalArgumentException is thrown here
      // rather than a NullPointerException during a later lookup.
      Preconditions.checkArgument(mapper != null && persistenceManager != null,
          "mapper or persistenceManager cannot be null");

      this.mapper = mapper;
      this.persistenceManager = persistenceManager;
   }

   /**
    *
    * @param wsdlName
    * @param args
    * @return List<List<SubProfile>>
    */
   public List<List<SubProfile>> getSubProfilesList(final String wsdlName, final Object[] args) {
      // The outer list holds one inner list per profile involved. An unknown name reaches the
      // default case and throws IllegalArgumentException, and a null name makes the string switch
      // throw NullPointerException.
      switch (wsdlName) {
         case PROFILE_CREATE: {
            // Position 0 of a create call must hold the create spec; any other type throws
            // ClassCastException.
            final CapabilityBasedProfileCreateSpec createSpec =
                                                                (CapabilityBasedProfileCreateSpec) args[PROFILE_ARG_POSITION_MAP
                                                                    .get(wsdlName)[0]];
            final List<SubProfile> subProfiles =
                ProfileUtils.getSubProfiles(createSpec.getConstraints(), this.mapper);
            // A create involves one profile, so the result has exactly one inner list.
            return Collections.singletonList(subProfiles);
         }

         case PROFILE_UPDATE: {
            // For an update, position 0 holds the id of the profile being changed and position 1
            // holds the update spec.
            final ProfileId profileId = (ProfileId) args[PROFILE_ARG_POSITION_MAP.get(wsdlName)[0]];
            // The stored sub-profiles are included, so privileges are collected for the current
            // rules as well as the new ones; an unknown id contributes an empty list.
            final List<SubProfile> oldSubProfiles = getSubProfiles(profileId, this.mapper);

            final CapabilityBasedProfileUpdateSpec updateSpec =
                                                                (CapabilityBasedProfileUpdateSpec) args[PROFILE_ARG_POSITION_MAP
                                                                    .get(wsdlName)[1]];
            final List<SubProfile> subProfiles =
                ProfileUtils.getSubProfiles(updateSpec.getConstraints(), this.mapper);
            // The order is fixed: index 0 holds the stored sub-profiles and index 1 the requested
            // ones.
            return Arrays.asList(oldSubProfiles, subProfiles);
         }

         case PROFILE_DELETE: {
            // A delete passes an array of ids at position 0.
            final ProfileId[] profileIds = (ProfileId[]) args[PROFILE_ARG_POSITION_MAP.get(wsdlName)[0]];

            // A null or empty id array yields an empty outer list, so no sub-profiles are
            // reported.
            if (profileIds == null || profileIds.length == 0) {
               return Collections.emptyList();
            }

            // There is one inner list per id, in id order; a duplicate id is looked up again and
            // its list appears twice.
            final List<List<SubProfile>> subProfilesList = new ArrayList<List<SubProfile>>(profileIds.length);
            for (int i = 0; i < profileIds.length; i++) {
               subProfilesList.add(getSubProfiles(profileIds[i], this.mapper));
            }
            return subProfilesList;
         }

         default:
            throw new IllegalArgumentException("Invalid wsdl name");
      }
   }

   /**
    * Loads the stored profile for one id and converts its constraints with the given mapper.
    */
   private List<SubProfile> getSubProfiles(final ProfileId profileId, final Mapper mapper) {
      final VersionedObject<CapabilityBasedProfile> cbpObject =
                                                                this.persistenceManager.getCapabilityBasedProfile(profileId);
      // A missing profile is logged at info level and treated as having no sub-profiles rather
      // than as an error.
      if (cbpObject == null) {
         log.info("Cannot find Profile by id {}", profileId);
         return Collections.emptyList();
      }
      return ProfileUtils.getSubProfiles(cbpObject.getValue().getConstraints(), mapper);
   }

}
