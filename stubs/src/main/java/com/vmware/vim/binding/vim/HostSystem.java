/*
 * Stand-in for the binding managed object vim.HostSystem.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface HostSystem extends ManagedObject {

   ConfigManager getConfigManager();
}
