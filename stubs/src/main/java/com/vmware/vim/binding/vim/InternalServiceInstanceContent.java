/*
 * Stand-in for the binding data type vim.InternalServiceInstanceContent.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class InternalServiceInstanceContent extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private ManagedObjectReference proxyService;

   public ManagedObjectReference getProxyService() {
      return proxyService;
   }

   public void setProxyService(ManagedObjectReference proxyService) {
      this.proxyService = proxyService;
   }
}
