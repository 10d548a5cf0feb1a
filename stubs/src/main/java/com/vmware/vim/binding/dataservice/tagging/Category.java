/*
 * Stand-in for the binding managed object dataservice.tagging.Category.
 */
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface Category extends ManagedObject {

   CategoryInfo getInfo();

   void getInfo(Future<CategoryInfo> info);

   ManagedObjectReference createTag(TagInfo info) throws AlreadyExistsFault;

   void delete();
}
