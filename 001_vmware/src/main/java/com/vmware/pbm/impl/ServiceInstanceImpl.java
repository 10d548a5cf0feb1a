/*
 * Acts as the root managed object of the PBM service. It holds collaborators injected through
 * setters and builds a cached ServiceInstanceContent from their managed object references. It also
 * routes atom feed QS provider id queries by type name to the association service, the compliance
 * manager, the capability metadata manager or the registered profile providers. Every result and
 * failure is delivered through the caller's Future rather than returned or thrown, so callers must
 * read the outcome from the future.
 */
package com.vmware.pbm.impl;

import com.vmware.pbm.profile.AssociationService;
import com.vmware.pbm.profile.ProfileProviderRegistryService;
import com.vmware.pbm.profile.impl.CapabilityBasedProfileCreatorImpl;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.vim.binding.pbm.AboutInfo;
import com.vmware.vim.binding.pbm.ServiceInstance;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.association.AssociationProviderRegistry;
import com.vmware.vim.binding.pbm.auth.SessionManager;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadataManager;
import com.vmware.vim.binding.pbm.compliance.ComplianceManager;
import com.vmware.vim.binding.pbm.compliance.ComplianceProviderRegistry;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.HubFinderRegistry;
import com.vmware.vim.binding.pbm.placement.PlacementSolver;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ProfileProviderRegistry;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProvider;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProviderInfo;
import com.vmware.vim.binding.pbm.provider.AtomFeedQsProviderType;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ServiceInstanceImpl implements ServiceInstance {

   /**
    * Fixed identity of this object: the type is the WSDL name that the VMODL type map gives for
    * ServiceInstance, and the value is the literal set in the constructor.
    */
   private final ManagedObjectReference _moRef = new ManagedObjectReference();
   /**
    * Built lazily by the first getContent call and then reused, so setters called afterwards do
    * not change what clients see.
    */
   private ServiceInstanceContent _content;
   private SessionManager _sessionManager;
   private ProfileProviderRegistry _profileProviderRegistry;
   private ProfileManager _profleManager;
   private CapabilityMetadataManager _capabilityMetadataManager;
   private ComplianceManager _complianceManager;
   private ComplianceProviderRegistry _complianceProviderRegistry;
   private HubFinderRegistry _hubFinderRegistry;
   private PlacementSolver _placementSolver;
   private AssociationProviderRegistry _associationProviderRegistry;
   /**
    * Unlike the other query targets, this service returns its ids directly instead of completing a
    * future.
    */
   private AssociationService _associationService;

   public void setAssociationProviderRegistry(
         AssociationProviderRegistry associationProviderRegistry) {
      _associationProviderRegistry = associationProviderRegistry;
   }

   public AssociationProviderRegistry getAssociationProviderRegistry() {
      return _associationProviderRegistry;
   }

   public void setPlacementSolver(PlacementSolver placementSolver) {
      _placementSolver = placementSolver;
   }

   public void setSessionManager(SessionManager sessionManager) {
      _sessionManager = sessionManager;
   }

   public void setProfileProviderRegistry(
         ProfileProviderRegistry profileProviderRegistry) {
      _profileProviderRegistry = profileProviderRegistry;
   }

   public ProfileProviderRegistry getProfileProviderRegistry() {
      return _profileProviderRegistry;
   }

   public void setProfileManager(ProfileManager profleManager) {
      _profleManager = profleManager;
   }

   public void setCapabilityMetadataManager(
         CapabilityMetadataManager capabilityMetadataManager) {
      _capabilityMetadataManager = capabilityMetadataManager;
   }

   public void setHubFinderRegistry(HubFinderRegistry hubFinderRegistry) {
      _hubFinderRegistry = hubFinderRegistry;
   }

   public HubFinderRegistry getHubFinderRegistry() {
      return _hubFinderRegistry;
   }

   public ComplianceManager getComplianceManager() {
      return _complianceManager;
   }

   public void setComplianceManager(ComplianceManager complianceManager) {
      _complianceManager = complianceManager;
   }
   
   public ComplianceProviderRegistry getComplianceProviderRegistry() {
     return _complianceProviderRegistry;
   }

   public void setComplianceProviderRegistry(ComplianceProviderRegistry complianceProviderRegistry) {
     _complianceProviderRegistry = complianceProviderRegistry;
   }

   public AssociationService getAssociationService() {
      return _associationService;
   }

   public void setAssociationService(AssociationService associationService) {
      this._associationService = associationService;
   }


   public ServiceInstanceImpl() {
      super();
      // The type map lookup runs once per instance, so every reference to this object carries the
      // same WSDL type name.
      _moRef.setType(VmodlTypeMap.Factory.getTypeMap().getVmodlType(ServiceInstance.class).getWsdlName());
      _moRef.setValue("ServiceInstance");
   }

   public ManagedObjectReference _getRef() {
      return _moRef;
   }

   /**
    * Synchronized so that concurrent first calls build the content only once; each later call gets
    * the same object. The session manager, profile manager, capability metadata manager,
    * compliance manager and placement solver must all be set first, because each one is
    * dereferenced here.
    */
   public synchronized void getContent(Future<ServiceInstanceContent> future) {
      if (_content == null) {
         _content = new ServiceInstanceContent();
         _content.aboutInfo = new AboutInfo();
         _content.aboutInfo.name = "PBM";
         _content.aboutInfo.version = "1.0";
         _content.aboutInfo.instanceUuid = PBMUtils.getServerGuid();
         _content.sessionManager = _sessionManager._getRef();
         _content.profileManager = _profleManager._getRef();
         _content.capabilityMetadataManager = _capabilityMetadataManager
               ._getRef();
         _content.complianceManager = _complianceManager._getRef();
         _content.placementSolver = _placementSolver._getRef();
      }
      future.set(_content);
   }

   /**
    * getContent synchronizes on the same monitor; Java locks are reentrant, so calling it while
    * holding that lock does not deadlock.
    */
   public synchronized void retrieveContent(
         Future<ServiceInstanceContent> content) {
      getContent(content);
   }

   public void queryAtomFeedQsProviderIds(String providerType,
         Future<String[]> future) {
      PBMUtils.assertArgNotBlank(providerType, "providerType");
      try {
         // Enum lookup is exact and case-sensitive: "COMPLIANCE" matches, but "compliance" throws
         // IllegalArgumentException, which the catch below turns into an InvalidArgument on the
         // future.
         AtomFeedQsProviderType providerTypeEnum = AtomFeedQsProviderType
               .valueOf(providerType);
         switch (providerTypeEnum) {
         case ASSOCIATION:
            // Completed here because the service answers synchronously; in the other branches the
            // delegate completes the future itself.
            future.set(_associationService.queryAtomFeedQsProviderIds());
            break;
         case COMPLIANCE:
            _complianceManager.queryAtomFeedQsProviderIds(future);
            break;
         case CAPABILITY_METADATA:
            _capabilityMetadataManager.queryAtomFeedQsProviderIds(future);
            break;
         case REQUIREMENTS_PROFILE:
            queryRequirementsProfileAtomFeedQsProviderIds(future);
            break;
         case CAPABILITY_PROFILE:
            queryCapabilityProfileAtomFeedQsProviderIds(future);
            break;
         // Reached only if the enum has a constant that the cases above do not list.
         default:
            future.setException(new InvalidArgument(
                  "Unsupported ProviderTypeEnum: " + providerType));
            break;
         }
      } catch (IllegalArgumentException iae) {
         // This catch also covers IllegalArgumentException thrown from inside the delegated calls,
         // not only from valueOf.
         future.setException(new InvalidArgument(iae.getMessage()));
      }
   }

   /**
    * Only the capability-based profile provider answers for requirements profiles; the future is
    * completed by that provider. If no registered provider matches, the future is set to an empty array.
    */
   private void queryRequirementsProfileAtomFeedQsProviderIds(
         Future<String[]> future) {
      try {
         // The registry must implement ProfileProviderRegistryService; otherwise the
         // ClassCastException is caught below and reported as a PBMFault.
         List<ProfileProviderInfo> providerInfos = ((ProfileProviderRegistryService) _profileProviderRegistry)
               .fetchProviderInfo();
         for (ProfileProviderInfo profileProviderInfo : providerInfos) {
            if (profileProviderInfo.getUniqueId().equals(
                  CapabilityBasedProfileCreatorImpl.CAPABILITY_PROFILE_CREATOR_UID)) {
               ManagedObjectReference providerRef = profileProviderInfo
                     .getProvider();
               // The provider's location string is parsed as a URI; a malformed location raises
               // URISyntaxException, which also becomes a PBMFault.
               ProfileProvider provider = PBMUtils.retrieveManagedObject(
                     new URI(profileProviderInfo.getLocation()),
                     ProfileProvider.class,
                     providerRef);
               provider.queryAtomFeedQsProviderIds(future);
               // Stops at the first matching provider, so any later entry with the same unique id
               // is never queried.
               return;
            }
         }
         future.set(new String[] {});
      } catch (Exception e) {
         PBMFault fault = new PBMFault();
         fault.setMessage("Exception while querying capability profile QS provider : "
               + e.getMessage());
         future.setException(fault);
      }
   }

   /**
    * Queries every registered profile provider except the capability-based creator, waiting on
    * each in turn, and concatenates their ids in registry order with duplicates kept. For example,
    * if A returns ["a1"] and B returns ["b1","b2"], the result is ["a1","b1","b2"]. Any failure
    * discards the ids collected so far and sets a PBMFault instead.
    */
   private void queryCapabilityProfileAtomFeedQsProviderIds(
         Future<String[]> future) {
      try {
         List<String> providerQsIds = new ArrayList<String>();
         List<ProfileProviderInfo> providerInfos = ((ProfileProviderRegistryService) _profileProviderRegistry)
               .fetchProviderInfo();
         for (ProfileProviderInfo profileProviderInfo : providerInfos) {
            if (!profileProviderInfo.getUniqueId().equals(
                  CapabilityBasedProfileCreatorImpl.CAPABILITY_PROFILE_CREATOR_UID)) {
               ManagedObjectReference providerRef = profileProviderInfo
                     .getProvider();
               ProfileProvider provider = PBMUtils.retrieveManagedObject(
                     new URI(profileProviderInfo.getLocation()),
                     ProfileProvider.class,
                     providerRef);
               // A BlockingFuture lets get() wait for the provider's answer, so the providers are
               // handled one after another. A provider that never completes its future blocks this
               // call.
               Future<String[]> providerQsIdsFuture = new BlockingFuture<String[]>();
               provider.queryAtomFeedQsProviderIds(providerQsIdsFuture);
               // If a provider completes with an exception, get() throws and the catch below
               // reports it. If a provider sets a null array, Arrays.asList throws and the result
               // is the same fault.
               providerQsIds.addAll(Arrays.asList(providerQsIdsFuture.get()));
            }
         }
         // Passing a zero-length array makes toArray allocate a String[] of exactly the collected
         // size. With no eligible providers, the result is an empty array.
         future.set(providerQsIds.toArray(new String[] {}));
      } catch (Exception e) {
         PBMFault fault = new PBMFault();
         fault.setMessage("Exception while querying capability profile QS provider : "
               + e.getMessage());
         future.setException(fault);
      }

   }
}
