/*
 * Runs the policy data sync for one provider on its own thread. It passes the ProviderSyncInfo to
 * the legacy collector when the provider supports capability profiles and to the non-legacy
 * collector when it supports profile-based management. The pass repeats until it completes, the
 * provider is reported inactive or not found, or the wait between attempts is interrupted. Any
 * other Throwable leads to a wait of the configured retry time and then another full pass.
 */
package com.vmware.sps.vp;

import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.sms.fault.ProviderNotActiveException;
import com.vmware.vim.sms.fault.ProviderNotFoundException;
import com.vmware.vim.sms.policy.PolicyManager;
import com.vmware.vim.sms.provider.vasa.ProviderSyncInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable which syncs and caches the policy data of a vendor provider, retrying on failure
 */
public class VendorProviderPolicySyncThread implements Runnable {
   private static final Logger logger = LoggerFactory.getLogger(VendorProviderPolicySyncThread.class);
   private PolicyManager policyManager;
   private LegacyVasaDataCollector legacyVasaDataCollector;
   private NonLegacyVasaDataCollector nonLegacyVasaDataCollector;
   private ProviderSyncInfo providerSyncInfo;

   VendorProviderPolicySyncThread(PolicyManager policyManager,
                                  LegacyVasaDataCollector legacyVasaDataCollector,
                                  NonLegacyVasaDataCollector nonLegacyVasaDataCollector,
                                  ProviderSyncInfo providerInfo) {
      this.policyManager = policyManager;
      this.legacyVasaDataCollector = legacyVasaDataCollector;
      this.nonLegacyVasaDataCollector = nonLegacyVasaDataCollector;
      this.providerSyncInfo = providerInfo;
   }

   @Override
   public void run() {
      boolean retry = true;
      while (retry) {
         try {
            logger.info("Starting sync policy for provider {} namespace {}",
                  providerSyncInfo.getProviderId(), providerSyncInfo.getNamespace());

            // The two checks are independent and made on every pass: a provider supporting both is
            // processed by both collectors, legacy first, and one supporting neither is logged as
            // synced with nothing processed. A retry repeats the whole pass, so the legacy
            // collector runs again even after it succeeded.
            if (policyManager.isCapabilityProfileSupported(providerSyncInfo.getProviderId())) {
               legacyVasaDataCollector.process(providerSyncInfo);
            }

            if (policyManager.isProfileBasedManagementSupported(providerSyncInfo.getProviderId())) {
               nonLegacyVasaDataCollector.process(providerSyncInfo);
            }

            retry = false;

            logger.info("Successfully synced policy for provider {} namespace {}",
                  providerSyncInfo.getProviderId(), providerSyncInfo.getNamespace());
          //If we have encountered a fault that we cannot fix, retrying will not help
          //In this case, we will stop the sync for this particular provider
          } catch (ProviderNotActiveException e) {
              retry = false;
              logger.error("Received ProviderNotActiveException. Stopping the VP sync for provider: " + providerSyncInfo.getProviderId(), e);
          } catch (ProviderNotFoundException e) {
              retry = false;
              logger.error("Received ProviderNotFoundException. Stopping the VP sync for provider: " + providerSyncInfo.getProviderId(), e);
          } catch (Throwable t) {
            logger.warn("Received fault {}. Will sleep for 5 seconds and retry sync for provider {} namespace {}",
                  t, providerSyncInfo.getProviderId(), providerSyncInfo.getNamespace());
            try {
               // The configured wait is in seconds and is converted to milliseconds, e.g. 5 gives
               // 5000. There is no retry limit, so a lasting fault keeps this thread looping until
               // it is interrupted.
               Thread.sleep(SpsConfiguration.getSyncPolicyRetryWaitTimeInSecs() * 1000);
            //Log the interrupted exception and stop the sync
            } catch (InterruptedException e) {
               logger.error("InterruptedException occurred. Stopping the VP sync for provider: " + providerSyncInfo.getProviderId(), e);
               retry = false;
            }
         }
      }
   }
}
