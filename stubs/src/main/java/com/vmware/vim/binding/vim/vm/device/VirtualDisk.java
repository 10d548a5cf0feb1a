/*
 * Stand-in for the binding data type vim.vm.device.VirtualDisk.
 */
package com.vmware.vim.binding.vim.vm.device;

/**
 * No fields of its own here, unlike the vSphere VirtualDisk, which holds its capacity.
 */
public class VirtualDisk extends VirtualDevice {

   private static final long serialVersionUID = 1L;
}
