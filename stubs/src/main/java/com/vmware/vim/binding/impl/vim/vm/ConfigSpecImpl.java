/*
 * Stand-in for the data class of vim.vm.ConfigSpec.
 */
package com.vmware.vim.binding.impl.vim.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;

/**
 * Only vmProfile and deviceChange are held, while the vSphere ConfigSpec also has name, memoryMB
 * and many others.
 */
public class ConfigSpecImpl extends DataObjectImpl implements ConfigSpec {

   private static final long serialVersionUID = 1L;

   private ProfileSpec[] vmProfile;
   private VirtualDeviceSpec[] deviceChange;

   @Override
   public ProfileSpec[] getVmProfile() {
      return vmProfile;
   }

   @Override
   public void setVmProfile(ProfileSpec[] vmProfile) {
      this.vmProfile = vmProfile;
   }

   @Override
   public VirtualDeviceSpec[] getDeviceChange() {
      return deviceChange;
   }

   @Override
   public void setDeviceChange(VirtualDeviceSpec[] deviceChange) {
      this.deviceChange = deviceChange;
   }
}
