/*
 * Stand-in for the storage common library's KeyStoreConfig: where the key store and certificate
 * of a vCenter extension connection are.
 */
package com.vmware.vim.storage.common.util;

public interface KeyStoreConfig {

   String getKeyStorePassword();

   String getKeyStoreLocation();

   String getCertLocation();
}
