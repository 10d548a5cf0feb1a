/*
 * Stand-in for the data class of dataservice.tagging.TagInfo.
 */
package com.vmware.vim.binding.impl.dataservice.tagging;

import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class TagInfoImpl extends DataObjectImpl implements TagInfo {

   private static final long serialVersionUID = 1L;

   private String name;
   private String description;

   @Override
   public String getName() {
      return name;
   }

   @Override
   public void setName(String name) {
      this.name = name;
   }

   @Override
   public String getDescription() {
      return description;
   }

   @Override
   public void setDescription(String description) {
      this.description = description;
   }
}
