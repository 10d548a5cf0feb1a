/*
 * Stand-in for the binding data type sps.profile.ComplianceResultForVmDisk.
 */
package com.vmware.vim.binding.sps.profile;

import com.vmware.vim.binding.vim.profile.ComplianceResult;

public interface ComplianceResultForVmDisk extends ComplianceResult {

   VirtualMachineDisk getVmDisk();

   void setVmDisk(VirtualMachineDisk vmDisk);
}
