/*
 * Stand-in for the binding data type sps.profile.VirtualMachineDisk.
 */
package com.vmware.vim.binding.sps.profile;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface VirtualMachineDisk extends DataObject {

   ManagedObjectReference getVm();

   void setVm(ManagedObjectReference vm);

   int getDiskKey();

   void setDiskKey(int diskKey);
}
