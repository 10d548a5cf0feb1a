package com.vmware.pbm.persist.model;

import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.ProfileId;

import java.io.Serializable;

/**
 * The default profile assigned to a placement hub. Records are keyed by the hub ID.
 */
public class DefaultProfileForHub implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * Both fields are final, so giving a hub a new default means writing a new record under the
    * same hub key.
    */
   private final PlacementHub hub;
   private final ProfileId profileId;

   /**
    * @param hub the placement hub (datastore)
    * @param profileId the default profile of the hub
    */
   public DefaultProfileForHub(PlacementHub hub, ProfileId profileId) {
      this.hub = hub;
      this.profileId = profileId;
   }

   public PlacementHub getHub() {
      return hub;
   }

   public ProfileId getProfileId() {
      return profileId;
   }

   @Override
   public String toString() {
      // Concatenation prints a null hub or profile ID as "null" rather than failing.
      return "DefaultProfileForHub [hub=" + hub + ", profileId=" + profileId + "]";
   }
}
