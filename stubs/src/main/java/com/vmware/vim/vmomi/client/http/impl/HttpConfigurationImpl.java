/*
 * Stand-in for the vmomi client runtime: HTTP settings. The stand-in client makes no HTTP
 * connection, so nothing reads them and they are not kept.
 */
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

public class HttpConfigurationImpl implements HttpConfiguration {

   @Override
   public void setTimeoutMs(int timeoutMs) {
   }

   @Override
   public void setThumbprintVerifier(ThumbprintVerifier verifier) {
   }
}
