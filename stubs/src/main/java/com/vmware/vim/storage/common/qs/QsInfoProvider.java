/*
 * Stand-in for the storage common library's QsInfoProvider: where the query service is. The
 * query service runs in process (com.vmware.vim.query), so its address only names it: the
 * system property spbm.qs.uri gives it, by default "inproc://query-service".
 */
package com.vmware.vim.storage.common.qs;

import java.net.URI;

public final class QsInfoProvider {

   /** System property with the address of the query service. */
   private static final String QS_URI_PROPERTY = "spbm.qs.uri";

   private static final String DEFAULT_URI = "inproc://query-service";

   /** @return where the query service is */
   public static QsInfo getQsInfo() {
      return new QsInfo(URI.create(System.getProperty(QS_URI_PROPERTY, DEFAULT_URI)));
   }

   /** Address of the query service. */
   public static final class QsInfo {

      private final URI _uri;

      QsInfo(URI uri) {
         _uri = uri;
      }

      public URI getUri() {
         return _uri;
      }
   }
}
