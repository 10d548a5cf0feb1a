/*
 * Stand-in for the data classes of the binding managed object vim.host.VsanInternalSystem.
 */
package com.vmware.vim.binding.impl.vim.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.VsanInternalSystem;

public class VsanInternalSystem_Impl {

   public static class NewPolicyBatchImpl extends DataObjectImpl
         implements VsanInternalSystem.NewPolicyBatch {

      private static final long serialVersionUID = 1L;

      private long[] size;
      private String policy;

      @Override
      public long[] getSize() {
         return size;
      }

      @Override
      public void setSize(long[] size) {
         this.size = size;
      }

      @Override
      public String getPolicy() {
         return policy;
      }

      @Override
      public void setPolicy(String policy) {
         this.policy = policy;
      }
   }
}
