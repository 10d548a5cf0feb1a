/*
 * Stand-in for the binding managed object vim.VirtualMachine.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface VirtualMachine extends ManagedObject {

   void getConfig(Future<ConfigInfo> config);

   void reconfigure(ConfigSpec spec, Future<ManagedObjectReference> task);
}
