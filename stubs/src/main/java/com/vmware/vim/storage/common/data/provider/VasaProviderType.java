/*
 * Stand-in for the storage common library's VasaProviderType: whether a VASA provider keeps
 * storage (persistence) or offers data services.
 */
package com.vmware.vim.storage.common.data.provider;

public enum VasaProviderType {
   PERSISTENCE,
   DATASERVICE
}
