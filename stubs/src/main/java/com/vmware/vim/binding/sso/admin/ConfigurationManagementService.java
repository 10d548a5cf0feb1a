/*
 * Stand-in for the binding managed object sso.admin.ConfigurationManagementService.
 */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ConfigurationManagementService extends ManagedObject {

   String[] getTrustedCertificates();
}
