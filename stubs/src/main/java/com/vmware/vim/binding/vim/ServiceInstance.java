/*
 * Stand-in for the binding managed object vim.ServiceInstance.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ServiceInstance extends ManagedObject {

   ServiceInstanceContent getContent();

   void getContent(Future<ServiceInstanceContent> content);

   InternalServiceInstanceContent retrieveInternalContent();
}
