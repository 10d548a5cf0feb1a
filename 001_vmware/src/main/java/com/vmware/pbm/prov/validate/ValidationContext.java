/*
 * Carries the inputs that the pre-provision validators share: the VM's policy associations, a map
 * from profile id to domain profile, and the replication subprofiles that apply, keyed by profile
 * id and hub id joined with "#". getProfileIdHubIdKey builds that key from a policy association,
 * so code that fills the map through addApplicableReplicationSubProfile and code that reads it
 * through getApplicableReplicationSubProfile must both use that same key format.
 */
package com.vmware.pbm.prov.validate;

import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.vim.binding.pbm.profile.PolicyAssociation;
import com.vmware.vim.binding.pbm.profile.VmAssociations;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;

import java.util.HashMap;
import java.util.Map;

public class ValidationContext {
   private VmAssociations vmAssociations;
   /**
    * Null until set; no shown code here reads it.
    */
   private Map<String, Profile> profileIdToDomainProfile;

   // map of "profileId#hubId" key to applicable replication subprofile
   private Map<String, SubProfile> applicableReplicationSubProfileMap =
                        new HashMap<String, SubProfile>();
   private final static String HASH = "#";

   public VmAssociations getVmAssociations() {
      return vmAssociations;
   }

   public void setVmAssociations(VmAssociations vmAssociations) {
      this.vmAssociations = vmAssociations;
   }

   public Map<String, Profile> getProfileIdToDomainProfile() {
      return profileIdToDomainProfile;
   }

   public void setProfileIdToDomainProfile(Map<String, Profile> profileIdToDomainProfile) {
      this.profileIdToDomainProfile = profileIdToDomainProfile;
   }

   public Map<String, SubProfile> getApplicableReplicationSubProfileMap() {
      return applicableReplicationSubProfileMap;
   }

   public void setApplicableReplicationSubProfileMap(Map<String, SubProfile> applicableReplicationSubProfileMap) {
      this.applicableReplicationSubProfileMap = applicableReplicationSubProfileMap;
   }

   /**
    * Returns null when no subprofile is registered for the key; hasReplicationRules treats that as
    * no replication.
    */
   public SubProfile getApplicableReplicationSubProfile(String profileIdHubIdKey) {
      return applicableReplicationSubProfileMap.get(profileIdHubIdKey);
   }

   public void addApplicableReplicationSubProfile(String policyHubIdKey,
                                                    SubProfile replSubProfile) {
      applicableReplicationSubProfileMap.put(policyHubIdKey, replSubProfile);
   }

   /**
    * A defined profile p1 on hub h1 gives "p1#h1"; for any other spec type profileId stays null,
    * so concatenation gives "null#h1". getHub() is dereferenced, so a null hub throws.
    */
   public static String getProfileIdHubIdKey(PolicyAssociation policyAssoc) {
      String profileId = null;
      ProfileSpec profileSpec = policyAssoc.getPolicySpec();
      if (profileSpec instanceof DefinedProfileSpec) {
         profileId = ((DefinedProfileSpec) profileSpec).getProfileId();
      }
      String hubId = policyAssoc.getHub().getHubId();
      return profileId + HASH + hubId;
   }
}
