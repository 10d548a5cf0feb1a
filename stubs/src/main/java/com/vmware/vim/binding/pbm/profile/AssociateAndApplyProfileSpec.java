/*
 * Stand-in for the PBM binding type pbm.profile.AssociateAndApplyProfileSpec.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vim.vm.ProfileSpec;

public class AssociateAndApplyProfileSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ServerObjectRef entity;
   public ProfileSpec profile;

   public AssociateAndApplyProfileSpec() {
   }

   public AssociateAndApplyProfileSpec(ServerObjectRef entity,
         ProfileSpec profile) {
      this.entity = entity;
      this.profile = profile;
   }

   public ServerObjectRef getEntity() {
      return entity;
   }

   public void setEntity(ServerObjectRef entity) {
      this.entity = entity;
   }

   public ProfileSpec getProfile() {
      return profile;
   }

   public void setProfile(ProfileSpec profile) {
      this.profile = profile;
   }
}
