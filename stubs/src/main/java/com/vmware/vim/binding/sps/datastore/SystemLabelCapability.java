/*
 * Stand-in for the binding managed object sps.datastore.SystemLabelCapability.
 */
package com.vmware.vim.binding.sps.datastore;

public interface SystemLabelCapability extends StorageLabelCapability {
}
