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

      private String vibId;
      private String filterType;

      public SpbmIoFilterInfoImpl() {
      }

      public SpbmIoFilterInfoImpl(String vibId, String filterType) {
         this.vibId = vibId;
         this.filterType = filterType;
      }

      @Override
      public String getVibId() {
         return vibId;
      }

      @Override
      public void setVibId(String vibId) {
         this.vibId = vibId;
      }

      @Override
      public String getFilterType() {
         return filterType;
      }

      @Override
      public void setFilterType(String filterType) {
         this.filterType = filterType;
      }
   }
}
