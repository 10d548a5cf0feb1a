/*
 * Stand-in for the binding managed object vim.IoFilterManager.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface IoFilterManager extends ManagedObject {

   void updateIoFilterPolicy(String profileId, IoFilterManager.SpbmIoFilterInfo[] info,
         Future<Void> task);

   public interface SpbmIoFilterInfo extends DataObject {

      String getId();

      void setId(String id);

      String getType();

      void setType(String type);
   }
}
