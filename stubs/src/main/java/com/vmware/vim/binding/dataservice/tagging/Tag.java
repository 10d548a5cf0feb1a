/*
 * Stand-in for the binding managed object dataservice.tagging.Tag.
 */
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface Tag extends ManagedObject {

   TagInfo getInfo();

   void getInfo(Future<TagInfo> info);

   void getCategory(Future<ManagedObjectReference> category);

   void delete();
}
