/*
 * Stand-in for the binding data type dataservice.tagging.TagInfo.
 */
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.vmodl.DataObject;

public interface TagInfo extends DataObject {

   String getName();

   void setName(String name);

   String getDescription();

   void setDescription(String description);
}
