/*
 * Stand-in for the storage common library's VpxdClientManagerFactory: the source of vCenter
 * client managers that CommonActivationValidator is given.
 */
package com.vmware.vim.storage.common.serviceclient.vpxd;

public class VpxdClientManagerFactory {
}
