/*
 * Stand-in for the data class of vim.vm.device.VirtualDeviceSpec.
 */
package com.vmware.vim.binding.impl.vim.vm.device;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;

/**
 * Lacks the fileOperation field that the vSphere VirtualDeviceSpec carries beside operation,
 * device and profile.
 */
public class VirtualDeviceSpecImpl extends DataObjectImpl implements VirtualDeviceSpec {

   private static final long serialVersionUID = 1L;

   private VirtualDeviceSpec.Operation operation;
   private VirtualDevice device;
   private ProfileSpec[] profile;

   @Override
   public VirtualDeviceSpec.Operation getOperation() {
      return operation;
   }

   @Override
   public void setOperation(VirtualDeviceSpec.Operation operation) {
      this.operation = operation;
   }

   @Override
   public VirtualDevice getDevice() {
      return device;
   }

   @Override
   public void setDevice(VirtualDevice device) {
      this.device = device;
   }

   @Override
   public ProfileSpec[] getProfile() {
      return profile;
   }

   @Override
   public void setProfile(ProfileSpec[] profile) {
      this.profile = profile;
   }
}
