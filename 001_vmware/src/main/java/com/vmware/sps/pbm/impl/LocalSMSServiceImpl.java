/*
 * Implements StorageService on top of the in-process SMS local service. The constructor always
 * keeps the SmsLocalService singleton. It fetches the policy, storage and validation managers only
 * when the sms.config system property is set and non-empty, and otherwise leaves them null. Policy
 * calls and the manager getters check their manager and throw VASAServiceNotRunException when it
 * is null. The provider, sync-time and listener methods go straight to the local service whatever
 * the property says. The property is read only in the constructor, so changing it later has no
 * effect on an existing instance.
 */
package com.vmware.sps.pbm.impl;

import com.vmware.sps.fault.VASAServiceNotRunException;
import com.vmware.sps.pbm.StorageService;
import com.vmware.vim.binding.pbm.ResourceAssociation;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.provider.DatastoreSpaceStatistics;
import com.vmware.vim.binding.sms.StorageManager;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
import com.vmware.vim.sms.policy.PolicyManager;
import com.vmware.vim.sms.provider.vasa.ProviderListener;
import com.vmware.vim.sms.provider.vasa.VasaListener;
import com.vmware.vim.sms.provider.vasa.validation.VasaProviderValidationManager;
import com.vmware.vim.sms.util.SmsLocalService;
import com.vmware.vim.storage.common.data.ComplianceSubject;
import com.vmware.vim.storage.common.util.ExceptionUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalSMSServiceImpl implements StorageService {
   private static Logger _logger = LoggerFactory.getLogger(LocalSMSServiceImpl.class);

   /**
    * Null unless sms.config was set at construction; a null value here is how each policy method
    * detects that the VASA service is not running.
    */
   private PolicyManager _smsPolicyManager = null;
   private StorageManager _smsStorageManager = null;
   private VasaProviderValidationManager _smsValidationManager = null;
   /**
    * Always set; unlike the three managers, it does not depend on sms.config.
    */
   private SmsLocalService _smsLocalService = null;

   public LocalSMSServiceImpl() {
      _smsLocalService = SmsLocalService.getInstance();

      boolean runSms = false;
      // An unset or empty value leaves all three managers null, while any non-empty value makes
      // the constructor fetch them.
      String smsConfigFileName = System.getProperty("sms.config");
      if (smsConfigFileName == null || smsConfigFileName.isEmpty()) {
         runSms = false;
      } else {
         runSms = true;
      }

      if (runSms) {
         _smsPolicyManager = _smsLocalService.getPolicyManager();
         _smsStorageManager = _smsLocalService.getStorageManager();
         _smsValidationManager = _smsLocalService.getValidationManager();
      }
   }

   @Override
   public ComplianceResult[] queryComplianceResult(String providerUuid,
            ComplianceSubject[] subject,
            CapabilityBasedProfile profile) throws PBMFault {
      // This is the only policy call that wraps errors: any exception from the policy manager is
      // logged and converted to a PBMFault through ExceptionUtil before being thrown.
      if (null != _smsPolicyManager) {
         ComplianceResult[] res = null;
         try {
             res = _smsPolicyManager.queryComplianceResult(providerUuid,
                                                           subject,
                                                           profile);
         } catch (Exception ex) {
            _logger.error("Exception occurred during compliance calculation" + ex);
            throw (PBMFault) ExceptionUtil.convertToFaultType(ex, PBMFault.class);
         }
         return res;
      } else {
         _logger.error("The underlying VASA service is not running!");
         // VASAServiceNotRunException is thrown even though only PBMFault is declared, so callers
         // see it as the not-running signal rather than a compliance fault.
         throw new VASAServiceNotRunException("The underlying VASA service is not running!");
      }
   }

   @Override
   public String fetchContent(CapabilityBasedProfile profile,
            ReplicationSpec replSpec)throws PBMFault {
      if (null != _smsPolicyManager) {
         // Exceptions from the policy manager pass through unchanged here, unlike in
         // queryComplianceResult.
         return _smsPolicyManager.fetchContent(profile, replSpec);
      } else {
         _logger.error("The underlying VASA service is not running!");
         throw new VASAServiceNotRunException("The underlying VASA service is not running!");
      }
   }

   @Override
   public ResourceAssociation[] queryCapabilityProfileForResource(String[]resourceId)
            throws PBMFault {
      if (null != _smsPolicyManager ) {
         // The resource ids go to the policy manager untouched, and its array is returned as is.
         return _smsPolicyManager.queryCapabilityProfileForResource(resourceId);
      } else {
         _logger.error("The underlying VASA service is not running!");
         throw new VASAServiceNotRunException("The underlying VASA service is not running!");
      }
   }

   @Override
   public DatastoreSpaceStatistics[] spaceStatsForStorageContainer(String containerId,
            String[] capabilityProfileId) throws PBMFault {
      if (null != _smsPolicyManager) {
         // Both arguments are passed straight through; the result comes only from the policy
         // manager.
         return _smsPolicyManager.spaceStatsForStorageContainer(containerId,
                  capabilityProfileId);
      } else {
         _logger.error("The underlying VASA service is not running!");
         throw new VASAServiceNotRunException("The underlying VASA service is not running!");
      }
   }

   @Override
    public String getLastSyncTimeUpdatedVp() {
      // Delegates without the null-manager check, so no VASAServiceNotRunException comes from here
      // whatever sms.config held.
      return _smsLocalService.getLastSyncTimeUpdatedVp();
   }

   @Override
   public String getUnregisteredVp() {
      return _smsLocalService.getUnregisteredVp();
   }

   @Override
   public String getProviderNamespace(String providerId) {
      return _smsLocalService.getProviderNamespace(providerId);
   }

   @Override
   public String getProviderVasaVersion(String providerId) {
      return _smsLocalService.getProviderVasaVersion(providerId);
   }

   @Override
   public void addVasaListener(VasaListener listener) {
      // Listener registration goes straight to the local service and does not depend on the
      // managers having been fetched.
      _smsLocalService.addVasaListener(listener);
   }

   @Override
   public void removeVasaListener(VasaListener listener) {
      _smsLocalService.removeVasaListener(listener);
   }

   @Override
   public PolicyManager getPolicyManager() {
      if (null != _smsPolicyManager) {
         // Returns the same manager instance this class uses, not a separate one, so callers act
         // on shared state.
         return _smsPolicyManager;
      } else {
         _logger.error("The underlying VASA service is not running!");
         throw new VASAServiceNotRunException("The underlying VASA service is not running!");
      }
   }

   @Override
   public StorageManager getStorageManager() {
      // Same null check as getPolicyManager, but on the storage manager, which is fetched under
      // the same sms.config condition.
      if (null != _smsStorageManager) {
         return _smsStorageManager;
      } else {
         String msg = "The underlying VASA service is not running!";
         _logger.error(msg);
         throw new VASAServiceNotRunException(msg);
      }
   }

   @Override
   public void addProviderListener(ProviderListener listener) {
      // Like the VASA listener methods, this skips the manager check.
      _smsLocalService.addProviderListener(listener);
   }

   @Override
   public VasaProviderValidationManager getValidationManager() {
      // The validation manager is also fetched only when sms.config is set, so this throws in the
      // same cases as the other manager getters.
      if (null != _smsValidationManager) {
         return _smsValidationManager;
      } else {
         String msg = "The underlying VASA service is not running!";
         _logger.error(msg);
         throw new VASAServiceNotRunException(msg);
      }
   }
}
