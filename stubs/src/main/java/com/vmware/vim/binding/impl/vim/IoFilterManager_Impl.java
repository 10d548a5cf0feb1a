/*
 * Stand-in for the data classes of the binding managed object vim.IoFilterManager.
 */
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.IoFilterManager;

public class IoFilterManager_Impl {

   public static class SpbmIoFilterInfoImpl extends DataObjectImpl
         implements IoFilterManager.SpbmIoFilterInfo {

      private static final long serialVersionUID = 1L;

      private String id;
      private String type;

      public SpbmIoFilterInfoImpl() {
      }

      public SpbmIoFilterInfoImpl(String id, String type) {
         this.id = id;
         this.type = type;
      }

      @Override
      public String getId() {
         return id;
      }

      @Override
      public void setId(String id) {
         this.id = id;
      }

      @Override
      public String getType() {
         return type;
      }

      @Override
      public void setType(String type) {
         this.type = type;
      }
   }
}
