package com.vmware.pbm.fcd;

import com.vmware.vim.binding.pbm.profile.ProfileId;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * FcdHelper manages the profile associations of FCDs.
 */
public interface FcdHelper {

   /**
    * Gets all FCDs in the VC
    *
    * @return List of all Fcd ids
    */
   List<UUID> getAllFcdsInVc();

   /**
    * Gets all profile associations
    *
    * @return Map of all the Fcd profile associations
    */
   Map<UUID, ProfileId> getAllProfileAssociations();

   /**
    * Gets the profile associated with the FCD
    *
    * @param fcdId Fcd id
    * @return Profile associated with the FCD
    */
   ProfileId getAssociatedProfile(final UUID fcdId);

   /**
    * Creates new profile associations for the FCDs.
    *
    * @param fcdIds List of Fcd ids
    */
   void addNewFcdProfileAssociations(final List<UUID> fcdIds);

   /**
    * Sets the profile associations for FCDs
    *
    * @param fcdProfileAssociations FCDs profile associations
    */
   void setFcdProfileAssociations(Map<UUID, ProfileId> fcdProfileAssociations);

   /**
    * Deletes profile associations for FCDs
    *
    * @param fcdIds List of Fcd ids
    */
   void deleteProfileAssociations(final List<UUID> fcdIds);

   /**
    * Gets the FCDs associated with profileId
    *
    * @param profileId profile id
    * @return List of FCDs associated with the profile
    */
   List<UUID> getAssociatedFcds(final ProfileId profileId);
}
