/*
 * Stand-in for the vmomi client runtime: the HTTP settings of a client connection.
 */
package com.vmware.vim.vmomi.client.http;

public interface HttpConfiguration {

   void setTimeoutMs(int timeoutMs);

   void setThumbprintVerifier(ThumbprintVerifier verifier);
}
