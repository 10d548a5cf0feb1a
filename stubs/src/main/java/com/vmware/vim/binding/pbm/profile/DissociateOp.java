/*
 * Stand-in for the PBM binding type pbm.profile.DissociateOp.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.ServerObjectRef;

public class DissociateOp extends ChangeAssociationOp {

   private static final long serialVersionUID = 1L;

   public ProfileId profile;

   public DissociateOp() {
   }

   public DissociateOp(ServerObjectRef entity, ProfileId profile) {
      setEntity(entity);
      this.profile = profile;
   }

   public ProfileId getProfile() {
      return profile;
   }

   public void setProfile(ProfileId profile) {
      this.profile = profile;
   }
}
