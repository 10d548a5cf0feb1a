/*
 * Registers four local PBM providers (profile, compliance, placement hub finder and association)
 * with an injected PBMService. The setters store the service and the provider instances. spsInit
 * then registers them in that fixed order: each step builds a provider-info record from the
 * provider's managed object reference and passes the record and the instance to registerProvider.
 * Every setter must run before spsInit, because each step dereferences its field and a missing one
 * throws NullPointerException. A PBMFault from any step ends spsInit, so the later providers are
 * left unregistered.
 */
package com.vmware.sps.pbm;

import com.vmware.sps.util.CommonVpxType;
import com.vmware.vim.binding.pbm.association.AssociationMetadata;
import com.vmware.vim.binding.pbm.association.provider.AssociationProvider;
import com.vmware.vim.binding.pbm.association.provider.AssociationProviderInfo;
import com.vmware.vim.binding.pbm.compliance.provider.ComplianceProvider;
import com.vmware.vim.binding.pbm.compliance.provider.ComplianceProviderInfo;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.PlacementHubFinder;
import com.vmware.vim.binding.pbm.profile.ProfileType;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProvider;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PBM and Placement Hub provider factory. It gets the instances of PBM provider and
 * placement hub provider interface and registers the providers.
 *
 */

public class PBMProviderFactory {

   private static Log _logger = LogFactory.getLog(PBMProviderFactory.class);

   private PBMService _pbmService;
   private ProfileProvider _profileProvider;
   private PlacementHubFinder _placementHubFinder;
   private ComplianceProvider _complianceProvider;
   private AssociationProvider _associationProvider;

   /**
    * Set service instance providing access to pbm services
    *
    * @param pbmService
    */
   public void setPbmService(PBMService pbmService) {
      _pbmService = pbmService;
   }


   /**
    * Set instance of placement hub finder implementation.
    *
    * @param placementHubFinder
    */
   public void setPlacementHubFinder(PlacementHubFinder placementHubFinder) {
      _placementHubFinder = placementHubFinder;
   }


   /**
    * Set instance of profile provider
    *
    * @param profileProvider
    */
   public void setProfileProvider(ProfileProvider profileProvider) {
      _profileProvider = profileProvider;
   }


   /**
    * Set instance of compliance provider
    *
    * @param complianceProvider
    */
   public void setComplianceProvider(ComplianceProvider complianceProvider) {
      _complianceProvider = complianceProvider;
   }


   /**
    * Set instance of association provider
    *
    * @param associationProvider
    */
   public void setAssociationProvider(AssociationProvider associationProvider) {
      _associationProvider = associationProvider;
   }


   public void spsInit() throws PBMFault {
      registerProfileProvider();
      registerComplianceProvider();
      registerPlacementFinder();
      registerAssociationProvider();
   }


   /**
    * Register profile provider to PBM.
    */
   private void registerProfileProvider() throws PBMFault {
      ManagedObjectReference providerMoRef = _profileProvider._getRef();

      // The id is the runtime class name of the injected provider. Only the CapabilityBased
      // profile type is advertised, which is the same type the compliance metadata associates
      // with.
      ProfileProviderInfo providerInfo =
            new ProfileProviderInfo(
                  _profileProvider.getClass().getName(),
                  "local", "SPBM Profile Provider",
                  new ProfileType[]
                  { new ProfileType("CapabilityBased") },
                  providerMoRef);

      // Success is logged only after registerProvider returns; a PBMFault skips the log line.
      _pbmService.registerProvider(providerInfo, _profileProvider);
      _logger.info("Successfully registered profile provider to PBM.");
   }


   /**
    * Register compliance provider to PBM.
    */
   private void registerComplianceProvider() throws PBMFault {
      ManagedObjectReference providerMoRef = _complianceProvider._getRef();

      // Compliance covers entities given as ServerObjectRef and CapabilityBased profiles, matching
      // the profile type advertised by registerProfileProvider.
      AssociationMetadata metaData = new AssociationMetadata();
      metaData.setAssociableEntityType("ServerObjectRef");
      metaData.setAssociableProfileType("CapabilityBased");

      // Unlike the other three providers, the id here is a fixed class name string, not taken from
      // the injected instance, so changing the implementation class does not change it.
      ComplianceProviderInfo providerInfo =
            new ComplianceProviderInfo(
                  "com.vmware.sps.compliance.ComplianceProviderImpl",
                  "local", "SPBM Compliance Provider for Entity", metaData,
                  providerMoRef);

      _pbmService.registerProvider(providerInfo, _complianceProvider);
   }


   /**
    * Register placement Hub finder to PBM.
    */
   public void registerPlacementFinder() throws PBMFault {
      // Public, so it can also be called outside spsInit; it needs only the service and the
      // placement hub finder to be set.
      ManagedObjectReference finderMoRef = _placementHubFinder._getRef();
      // Registered with hub type Storage and the datastore type from CommonVpxType, alongside the
      // finder's own managed object reference.
      PlacementHubFinder.Info dsInfo = new PlacementHubFinder.Info(
            _placementHubFinder.getClass().getName(),
            "local", "SPBM Placement Hub Finder",
            "Storage",
            CommonVpxType.DATASTORE_TYPE, finderMoRef);
      _pbmService.registerProvider(dsInfo, _placementHubFinder);
      _logger.info("Successfully registered placement finder to PBM.");
   }


   /**
    * Also public; it needs only the service and the association provider to be set, and it takes
    * the id from the provider's runtime class name like the profile and finder steps.
    */
   public void registerAssociationProvider() throws PBMFault {
      ManagedObjectReference finderMoRef = _associationProvider._getRef();

      AssociationProviderInfo info = new AssociationProviderInfo(
            _associationProvider.getClass().getName(),
            "local", "SPBM Association Provider",
            finderMoRef);
      _pbmService.registerProvider(info, _associationProvider);

      _logger.info("Successfully registered association provider to PBM.");
   }
}
