/*
 * Stand-in for the PBM binding type pbm.ServiceInstance.
 */
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ServiceInstance extends ManagedObject {
}
