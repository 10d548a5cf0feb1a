/*
 * Stand-in for the data classes of the binding managed object sps.profile.StorageProfile.
 */
package com.vmware.vim.binding.impl.sps.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.sps.profile.StorageProfile;

public class StorageProfile_Impl {

   public static class ConfigInfoImpl extends DataObjectImpl implements StorageProfile.ConfigInfo {

      private static final long serialVersionUID = 1L;

      private String name;
      private String annotation;

      @Override
      public String getName() {
         return name;
      }

      @Override
      public void setName(String name) {
         this.name = name;
      }

      @Override
      public String getAnnotation() {
         return annotation;
      }

      @Override
      public void setAnnotation(String annotation) {
         this.annotation = annotation;
      }
   }
}
