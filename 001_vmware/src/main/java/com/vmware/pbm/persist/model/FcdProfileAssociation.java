package com.vmware.pbm.persist.model;

import com.vmware.vim.binding.pbm.profile.ProfileId;

import java.io.Serializable;
import java.util.UUID;

/**
 * The profile associated with a First Class Disk. A null profile ID marks an FCD that is known
 * but not associated with any profile yet. Records are keyed by the FCD UUID.
 */
public class FcdProfileAssociation implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * The key is final, so an FCD's record cannot be moved to another UUID.
    */
   private final UUID fcdUuid;
   /**
    * This can be null for an FCD with no profile yet, so readers must check it before use.
    */
   private final ProfileId profileId;

   /**
    * @param fcdUuid the invariant ID of the FCD
    * @param profileId the associated profile, or null if none
    */
   public FcdProfileAssociation(UUID fcdUuid, ProfileId profileId) {
      this.fcdUuid = fcdUuid;
      this.profileId = profileId;
   }

   public UUID getFcdUuid() {
      return fcdUuid;
   }

   public ProfileId getProfileId() {
      return profileId;
   }
}
