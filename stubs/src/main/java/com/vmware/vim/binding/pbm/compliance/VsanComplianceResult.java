/*
 * Stand-in for the PBM binding type pbm.compliance.VsanComplianceResult.
 */
package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;

public class VsanComplianceResult extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ServerObjectRef entity;

   public VsanComplianceResult() {
   }

   public ServerObjectRef getEntity() {
      return entity;
   }

   public void setEntity(ServerObjectRef entity) {
      this.entity = entity;
   }
}
