package com.vmware.pbm.profile;

import com.vmware.spbm.domain.policy.Profile;
import com.vmware.vim.binding.pbm.fault.DuplicateName;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.fault.ProfileStorageFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileUpdateSpec;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileOperationOutcome;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProvider;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.List;

/**
 * This interface defines profile creator service operations.
 * It supports creation of a default or storage profile.
 */
public interface CapabilityBasedProfileCreatorService extends ProfileProvider {

   /**
    * Create a profile based on the associated profile schema and
    * profile creation spec.
    * Associated profile name space is used to find registered profile schema
    * @param spec profile creation spec
    * @param schemaVersion schema version id
    * @return ProfileId
    * @throws InvalidArgument
    * @throws DuplicateName
    * @throws ProfileStorageFault 
    */
   ProfileId create(CapabilityBasedProfileCreateSpec spec, String schemaVersion)
         throws InvalidArgument, DuplicateName, ProfileStorageFault;

   /**
    * Persist a profile in db
    * @param profile profile to be persisted
    * @param commit true to flush immediate followed by update in memory else 
    *          false to only update in memory.
    */
   void persist(Profile profile, boolean commit) throws DuplicateName, ProfileStorageFault;

   /**
    * Delete a given profiles.
    * @param profiles array of profiles to be deleted
    * @param outcomes outcome of the operations
    */
   void delete(ProfileId[] profiles, List<ProfileOperationOutcome> outcomes);

   /**
    * Create system defined profiles.
    */
   void createSystemProfiles();

   /**
    * Create sample profile components used in PBM profile
    */
   void createSamplePolicyComponents();
   
   /**
    * This method used to update existing profile.
    *
    * @param profileId - ProfileId for which update has to be done.
    * @param spec - Capability based profile update spec.
    * @param schemaId - Profile schema id.
    * @throws DuplicateName
    * @throws InvalidArgument
    * @throws ProfileStorageFault 
    */
void update(ProfileId profileId, CapabilityBasedProfileUpdateSpec spec, 
String schemaId) throws DuplicateName, InvalidArgument, ProfileStorageFault;
   
   /**
    * Reset the system defined vSAN default profile.
    * 
    * @throws PBMFault
    */
   void resetVsanDefaultProfile() throws PBMFault;
   
   /**
    * Method to update parent-storage policy for given profile-ids
    * @param policies
    * @throws InvalidArgument
    * @throws ProfileStorageFault
    */
   void updateParentStoragePolicies(ProfileId[] policies) throws InvalidArgument, ProfileStorageFault;

}
