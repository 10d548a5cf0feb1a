/*
 * Stand-in for SMS's KeyStoreHelper. The stand-in SMS keeps no local key stores, so there is
 * nothing to move into the certificate store.
 */
package com.vmware.vim.sms.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class KeyStoreHelper {

   private static final Logger _logger = LoggerFactory.getLogger(KeyStoreHelper.class);

   public static void importLocalStoresToVecsStore() {
      _logger.info("SMS has no local key stores to import");
   }
}
