/*
 * Stand-in for the PBM binding type pbm.profile.ProfileType.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ProfileType extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String uniqueId;

   public ProfileType() {
   }

   public ProfileType(String uniqueId) {
      this.uniqueId = uniqueId;
   }

   public String getUniqueId() {
      return uniqueId;
   }

   public void setUniqueId(String uniqueId) {
      this.uniqueId = uniqueId;
   }
}
