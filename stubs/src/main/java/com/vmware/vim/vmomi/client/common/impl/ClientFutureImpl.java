/*
 * Stand-in for the vmomi client runtime: the future that a caller hands to a managed-object
 * method and blocks on until the method delivers its result or fault.
 */
package com.vmware.vim.vmomi.client.common.impl;

import com.vmware.vim.vmomi.core.impl.BlockingFuture;

public class ClientFutureImpl<T> extends BlockingFuture<T> {
}
