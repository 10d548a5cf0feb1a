/*
 * Stand-in for the PBM binding type pbm.PbmDebugManager.
 */
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface PbmDebugManager extends ManagedObject {
}
