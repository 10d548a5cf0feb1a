/*
 * Receives provider sync and removal callbacks and hands each one to a new background thread, so
 * the caller returns without waiting for the policy work. A sync runs
 * VendorProviderPolicySyncThread with both data collectors and the PolicyManager taken from the
 * storage service. A removal runs VendorProviderUnregisterThread with the legacy collector only.
 * Each runnable is wrapped by TaskDecoratorUtil.wrapOpContext as a CHILD submission before its
 * thread starts.
 */
package com.vmware.sps.vp;

import com.vmware.sps.pbm.StorageService;
import com.vmware.vim.sms.policy.PolicyManager;
import com.vmware.vim.sms.provider.vasa.ProviderListener;
import com.vmware.vim.sms.provider.vasa.ProviderSyncInfo;
import com.vmware.vim.storage.common.task.TaskDecoratorUtil;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;
import com.vmware.vim.storage.common.util.Features;

/**
 * This class implements ProviderListener
 */
public class VasaProviderListenerImpl implements ProviderListener
{
   private PolicyManager policyManager;
   private LegacyVasaDataCollector legacyVasaDataCollector;
   private NonLegacyVasaDataCollector nonLegacyVasaDataCollector;

  /**
    * Constructor.
    * Initializes VasaProviderListenerImpl object.
    *
    * @param    storageService                    storageService object
    * @param    legacyVasaDataCollector           legacyVasaDataCollector object
    * @param    nonLegacyVasaDataCollector        nonLegacyVasaDataCollector object
    */
   public VasaProviderListenerImpl(StorageService storageService, LegacyVasaDataCollector legacyVasaDataCollector,
                                   NonLegacyVasaDataCollector nonLegacyVasaDataCollector)
   {
      assert(storageService != null);
      assert(legacyVasaDataCollector != null);
      assert(nonLegacyVasaDataCollector != null);

      policyManager = storageService.getPolicyManager();
      this.legacyVasaDataCollector = legacyVasaDataCollector;
      this.nonLegacyVasaDataCollector = nonLegacyVasaDataCollector;

      // The listener registers itself with the storage service only when the RISE feature is on;
      // otherwise it stays unregistered, though its fields are still set.
      if (Features.isEnabled("RISE")) {
         storageService.addProviderListener(this);
      }
   }

   @Override
   public void syncVasaProvider(ProviderSyncInfo vpSyncInfo)
   {
      new Thread(TaskDecoratorUtil.wrapOpContext(new VendorProviderPolicySyncThread(policyManager,
                                                                  legacyVasaDataCollector,
                                                                  nonLegacyVasaDataCollector,
                                                                  vpSyncInfo),
                               TaskSubmitType.CHILD,
                               null))
                               .start();
   }


   @Override
   public void removeVasaProvider(String providerId)
   {
      // Nothing orders this thread against a sync thread for the same provider, so cleanup may run
      // while that provider's sync is still in progress or retrying.
      new Thread(TaskDecoratorUtil.wrapOpContext(new VendorProviderUnregisterThread(legacyVasaDataCollector, providerId),
                               TaskSubmitType.CHILD,
                               null))
                               .start();
   }
}
