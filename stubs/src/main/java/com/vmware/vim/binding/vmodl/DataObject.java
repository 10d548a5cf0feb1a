/*
 * Stand-in for the vmodl binding runtime: the data object type that every vmodl data type,
 * fault and managed-object reference is.
 */
package com.vmware.vim.binding.vmodl;

import java.io.Serializable;

public interface DataObject extends Serializable {
}
