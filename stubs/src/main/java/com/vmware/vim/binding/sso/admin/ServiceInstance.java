/*
 * Stand-in for the binding managed object sso.admin.ServiceInstance.
 */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ServiceInstance extends ManagedObject {

   ServiceContent retrieveServiceContent();
}
