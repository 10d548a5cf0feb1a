/*
 * Stand-in for the storage common library's QsClientConfiguration: the base of the settings a
 * query-service client is made with; a subclass says how the client signs in again.
 */
package com.vmware.vim.storage.common.qs;

import com.vmware.vim.query.client.ClientFactory;

public abstract class QsClientConfiguration implements ClientFactory.Configuration {
}
