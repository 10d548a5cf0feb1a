/*
 * Stand-in for the PBM binding type pbm.profile.ProfileId.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ProfileId extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String uniqueId;

   public ProfileId() {
   }

   public ProfileId(String uniqueId) {
      this.uniqueId = uniqueId;
   }

   public String getUniqueId() {
      return uniqueId;
   }

   public void setUniqueId(String uniqueId) {
      this.uniqueId = uniqueId;
   }
}
