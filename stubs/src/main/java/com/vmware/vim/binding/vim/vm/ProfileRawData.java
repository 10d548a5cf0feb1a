/*
 * Stand-in for the binding data type vim.vm.ProfileRawData.
 */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DataObject;

public interface ProfileRawData extends DataObject {

   String getExtensionKey();

   void setExtensionKey(String extensionKey);

   String getObjectData();

   void setObjectData(String objectData);
}
