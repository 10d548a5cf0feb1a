/*
 * Stand-in for the PBM binding type pbm.compliance.EntityHealthStatus.
 */
package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class EntityHealthStatus extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public EntityHealthStatus() {
   }
}
