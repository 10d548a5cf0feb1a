/*
 * Stand-in for the data class of vim.ExtendedElementDescription.
 */
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.ExtendedElementDescription;

/**
 * Has no key field, unlike the vSphere type, which inherits one.
 */
public class ExtendedElementDescriptionImpl extends DataObjectImpl
      implements ExtendedElementDescription {

   private static final long serialVersionUID = 1L;

   private String label;
   private String summary;

   @Override
   public String getLabel() {
      return label;
   }

   @Override
   public void setLabel(String label) {
      this.label = label;
   }

   @Override
   public String getSummary() {
      return summary;
   }

   @Override
   public void setSummary(String summary) {
      this.summary = summary;
   }
}
