/*
 * Stand-in for the data class of vim.vm.ProfileRawData.
 */
package com.vmware.vim.binding.impl.vim.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.ProfileRawData;

public class ProfileRawDataImpl extends DataObjectImpl implements ProfileRawData {

   private static final long serialVersionUID = 1L;

   private String extensionKey;
   private String objectData;

   public ProfileRawDataImpl() {
   }

   public ProfileRawDataImpl(String extensionKey, String objectData) {
      this.extensionKey = extensionKey;
      this.objectData = objectData;
   }

   @Override
   public String getExtensionKey() {
      return extensionKey;
   }

   @Override
   public void setExtensionKey(String extensionKey) {
      this.extensionKey = extensionKey;
   }

   @Override
   public String getObjectData() {
      return objectData;
   }

   @Override
   public void setObjectData(String objectData) {
      this.objectData = objectData;
   }
}
