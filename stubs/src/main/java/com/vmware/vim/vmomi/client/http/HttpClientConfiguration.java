/*
 * Stand-in for the vmomi client runtime: what a client is made with: the executor that runs
 * its calls and its HTTP settings. The stand-in client (see Client) runs its calls in the
 * VC stand-in and makes no HTTP connection, so nothing reads them and they are not kept.
 */
package com.vmware.vim.vmomi.client.http;

import java.util.concurrent.Executor;

public interface HttpClientConfiguration {

   void setExecutor(Executor executor);

   void setHttpConfiguration(HttpConfiguration httpConfiguration);

   final class Factory {

      public static HttpClientConfiguration newInstance() {
         return new HttpClientConfiguration() {

            @Override
            public void setExecutor(Executor executor) {
            }

            @Override
            public void setHttpConfiguration(HttpConfiguration httpConfiguration) {
            }
         };
      }
   }
}
