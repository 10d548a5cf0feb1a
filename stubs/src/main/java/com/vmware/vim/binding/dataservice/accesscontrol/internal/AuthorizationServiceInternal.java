/*
 * Stand-in for the binding managed object dataservice.accesscontrol.internal.AuthorizationServiceInternal.
 */
package com.vmware.vim.binding.dataservice.accesscontrol.internal;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface AuthorizationServiceInternal extends ManagedObject {
}
