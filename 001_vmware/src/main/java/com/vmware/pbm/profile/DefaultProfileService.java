/*
 * Declares the operations on default requirement profiles for placement hubs: assigning a
 * capability-based profile to hubs, querying and searching the profiles that apply to hubs,
 * checking a policy or a hub list, and clearing stale entries. Bad input and unknown or legacy
 * hubs are reported through the declared faults.
 */
package com.vmware.pbm.profile;

import com.vmware.vim.binding.pbm.fault.LegacyHubsNotSupported;
import com.vmware.vim.binding.pbm.fault.NonExistentHubs;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.fault.ProfileStorageFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.List;
import java.util.Map;

/*
 * This interface defines default profile operations.
 * It supports operations like assigning, searching, validating a 
 * default profile.
 */
public interface DefaultProfileService {
   
   void assignDefaultRequirementProfile(CapabilityBasedProfile profile,
         PlacementHub[] targetHubs) throws InvalidArgument,
         LegacyHubsNotSupported, NonExistentHubs, PBMFault;

   /**
    * The result maps String keys to lists of placement hubs.
    */
   Map<String, List<PlacementHub>> queryDefaultRequirementProfiles(
         PlacementHub[] targetHubs) throws InvalidArgument,
         NonExistentHubs, PBMFault;

   void validateDefaultPolicyForHubs(CapabilityBasedProfile policy,
         PlacementHub[] targetHubs) throws InvalidArgument, PBMFault;

   /**
    * Verifies that every hub is a datastore.
    */
   void validateHubsAreDatastores(PlacementHub[] hubs) throws InvalidArgument;

   /**
    * Returns the hubs that the given default profile id is assigned to. Storage failures come back
    * as ProfileStorageFault.
    */
   PlacementHub[] getAssignedHubs(ProfileId defaultProfile)
         throws ProfileStorageFault;

   void deleteStaleEntries() throws ProfileStorageFault;
   
   /**
    * Takes profiles that have already been matched, together with the target hubs, and returns
    * profiles. Besides the named faults it may throw any Exception.
    */
   public Profile[] searchApplicableDefaultProfile(Profile[] matchedProfiles,
         PlacementHub[] targetHubs) throws InvalidArgument, NonExistentHubs,
         LegacyHubsNotSupported, PBMFault, Exception;
}
