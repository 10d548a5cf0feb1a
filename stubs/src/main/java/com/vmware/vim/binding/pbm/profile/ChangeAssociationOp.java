/*
 * Stand-in for the PBM binding type pbm.profile.ChangeAssociationOp.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;

public class ChangeAssociationOp extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ServerObjectRef entity;

   public ChangeAssociationOp() {
   }

   public ServerObjectRef getEntity() {
      return entity;
   }

   public void setEntity(ServerObjectRef entity) {
      this.entity = entity;
   }
}
