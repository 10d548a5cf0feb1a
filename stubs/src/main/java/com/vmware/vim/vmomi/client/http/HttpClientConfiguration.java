/*
 * Stand-in for the vmomi client runtime: what a client is made with: the executor that runs
 * its calls and its HTTP settings.
 */
package com.vmware.vim.vmomi.client.http;

import java.util.concurrent.Executor;

public interface HttpClientConfiguration {

   void setExecutor(Executor executor);

   void setHttpConfiguration(HttpConfiguration httpConfiguration);

   final class Factory {

      private Factory() {
      }

      public static HttpClientConfiguration newInstance() {
         return new HttpClientConfiguration() {

            private Executor _executor;
            private HttpConfiguration _httpConfiguration;

            @Override
            public void setExecutor(Executor executor) {
               _executor = executor;
            }

            @Override
            public void setHttpConfiguration(HttpConfiguration httpConfiguration) {
               _httpConfiguration = httpConfiguration;
            }
         };
      }
   }
}
