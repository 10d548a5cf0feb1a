/*
 * Removes a provider's cached policy data on its own thread by calling unregister on the given
 * collector, repeating the call after any Throwable until it succeeds or the wait between attempts
 * is interrupted.
 */
package com.vmware.sps.vp;

import com.vmware.sps.util.SpsConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable which removes the cached policy data of a vendor provider, retrying on failure
 */
public class VendorProviderUnregisterThread implements Runnable {
   private static final Logger logger = LoggerFactory.getLogger(VendorProviderUnregisterThread.class);
   private VasaDataCollector vasaDataCollector;
   private String providerId;

   VendorProviderUnregisterThread(VasaDataCollector vasaDataCollector, String providerId) {
      this.vasaDataCollector = vasaDataCollector;
      this.providerId = providerId;
   }

   @Override
   public void run() {
      boolean retry = true;
      while (retry) {
         try {
            logger.info("Starting cleanup for provider {} ", providerId);
            vasaDataCollector.unregister(providerId);
            retry = false;
            logger.info("Successfully cleanedUp policy data for provider {}", providerId);
         } catch (Throwable t) {
            int waitTimeInSecs = SpsConfiguration.getSyncPolicyRetryWaitTimeInSecs();
            logger.warn("Received fault {}. Will sleep for {} seconds and retry cleanup for provider {}", t,
                  waitTimeInSecs, providerId);
            try {
               // The wait uses the same setting as the policy sync, in seconds converted to
               // milliseconds, e.g. 10 gives 10000; with no attempt limit, unregister may be
               // called many times for one provider.
               Thread.sleep(waitTimeInSecs * 1000);
               //Log the interrupted exception and stop the cleanup
            } catch (InterruptedException e) {
                logger.error("InterruptedException occurred. Stopping the cleanup for provider: " + providerId, e);
                retry = false;
            }
         }
      }
   }

}
