/*
 * Stand-in for the binding managed object sps.profile.StorageProfile.
 */
package com.vmware.vim.binding.sps.profile;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface StorageProfile extends ManagedObject {

   public interface ConfigInfo extends DataObject {

      String getName();

      void setName(String name);

      String getAnnotation();

      void setAnnotation(String annotation);
   }
}
