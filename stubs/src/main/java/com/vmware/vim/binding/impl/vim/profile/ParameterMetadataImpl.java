/*
 * Stand-in for the data class of vim.profile.ParameterMetadata.
 */
package com.vmware.vim.binding.impl.vim.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.ExtendedElementDescription;
import com.vmware.vim.binding.vim.profile.ParameterMetadata;

/**
 * The API type also has type and defaultValue, which this stub does not keep.
 */
public class ParameterMetadataImpl extends DataObjectImpl implements ParameterMetadata {

   private static final long serialVersionUID = 1L;

   private ExtendedElementDescription id;
   private boolean optional;

   @Override
   public ExtendedElementDescription getId() {
      return id;
   }

   @Override
   public void setId(ExtendedElementDescription id) {
      this.id = id;
   }

   @Override
   public boolean isOptional() {
      return optional;
   }

   @Override
   public void setOptional(boolean optional) {
      this.optional = optional;
   }
}
