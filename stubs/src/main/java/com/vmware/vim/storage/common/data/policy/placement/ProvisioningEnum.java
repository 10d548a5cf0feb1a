/*
 * Stand-in for the storage common library's ProvisioningEnum: the kinds of provisioning a
 * placement query is made for.
 */
package com.vmware.vim.storage.common.data.policy.placement;

public enum ProvisioningEnum {
   StorageProvisioning
}
