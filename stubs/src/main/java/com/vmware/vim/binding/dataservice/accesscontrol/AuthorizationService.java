/*
 * Stand-in for the binding managed object dataservice.accesscontrol.AuthorizationService.
 */
package com.vmware.vim.binding.dataservice.accesscontrol;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface AuthorizationService extends ManagedObject {
}
