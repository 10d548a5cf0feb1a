/*
 * Stand-in for the storage common library's VmDiskPair: a virtual machine and the key of one of
 * its disks.
 */
package com.vmware.vim.storage.common.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class VmDiskPair extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private String vmId;
   private String diskKey;

   public VmDiskPair(String vmId, String diskKey) {
      this.vmId = vmId;
      this.diskKey = diskKey;
   }

   public String getVmId() {
      return vmId;
   }

   public String getDiskKey() {
      return diskKey;
   }
}
