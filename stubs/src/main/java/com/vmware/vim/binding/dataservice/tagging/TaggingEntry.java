/*
 * Stand-in for the binding data type dataservice.tagging.TaggingEntry.
 */
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class TaggingEntry extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private String key;
   private String parentCategoryName;
   private String tagName;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public String getParentCategoryName() {
      return parentCategoryName;
   }

   public void setParentCategoryName(String parentCategoryName) {
      this.parentCategoryName = parentCategoryName;
   }

   public String getTagName() {
      return tagName;
   }

   public void setTagName(String tagName) {
      this.tagName = tagName;
   }
}
