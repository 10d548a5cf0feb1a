/*
 * Stand-in for the vmomi client runtime: HTTP settings kept as they are set.
 */
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

public class HttpConfigurationImpl implements HttpConfiguration {

   private int _timeoutMs;
   private ThumbprintVerifier _thumbprintVerifier;

   @Override
   public void setTimeoutMs(int timeoutMs) {
      _timeoutMs = timeoutMs;
   }

   @Override
   public void setThumbprintVerifier(ThumbprintVerifier verifier) {
      _thumbprintVerifier = verifier;
   }
}
