/*
 * Stand-in for the binding data type vim.vm.device.VirtualDeviceSpec.
 */
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vmodl.DataObject;

public interface VirtualDeviceSpec extends DataObject {

   VirtualDeviceSpec.Operation getOperation();

   void setOperation(VirtualDeviceSpec.Operation operation);

   VirtualDevice getDevice();

   void setDevice(VirtualDevice device);

   ProfileSpec[] getProfile();

   void setProfile(ProfileSpec[] profile);

   /**
    * Only edit exists here; the real enum also has add and remove.
    */
   public enum Operation {
      edit
   }
}
