/*
 * Stand-in for the binding data type vim.vm.ConfigSpec.
 */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vmodl.DataObject;

public interface ConfigSpec extends DataObject {

   ProfileSpec[] getVmProfile();

   void setVmProfile(ProfileSpec[] vmProfile);

   VirtualDeviceSpec[] getDeviceChange();

   void setDeviceChange(VirtualDeviceSpec[] deviceChange);
}
