/*
 * Stand-in for the binding data type sso.admin.ServiceContent.
 */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServiceContent extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private ManagedObjectReference configurationManagementService;

   public ManagedObjectReference getConfigurationManagementService() {
      return configurationManagementService;
   }

   public void setConfigurationManagementService(ManagedObjectReference configurationManagementService) {
      this.configurationManagementService = configurationManagementService;
   }
}
