/*
 * Forwards each PolicyService call to a profile provider found through the registry, and looks
 * that provider up lazily on the first call. initialize() fetches the provider infos and retrieves
 * each provider object from its location URI. It keeps the first provider that is both a
 * PolicyService and a ProfileProviderImpl in the volatile _policyService field. Every public
 * method calls initialize() before delegating, so once a lookup succeeds it never runs again. If a
 * lookup throws, the field stays null and the next call searches again.
 */
package com.vmware.pbm.util;

import com.vmware.pbm.profile.ProfileProviderRegistryService;
import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.sps.pbm.impl.ProfileProviderImpl;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProvider;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The PolicyService is a wrapper around ProfileProviderImpl.
 */
public class PolicyServiceImpl implements PolicyService {

   private final static Logger _log = LoggerFactory.getLogger(PolicyServiceImpl.class);

   /**
    * Volatile so that the unsynchronized first null check in initialize() sees a reference that
    * another thread published in full.
    */
   private volatile PolicyService _policyService = null;

   private ProfileProviderRegistryService _profileProviderReg = null;

   public PolicyServiceImpl(ProfileProviderRegistryService profileProviderReg) {
      _profileProviderReg = profileProviderReg;
   }

   /**
    * Initialize policy service member instance.
    */
   private void initialize() {
      // Double-checked locking: the outer check skips the lock once the delegate is set, and the
      // inner check stops a thread that waited on the lock from repeating the lookup.
      if (_policyService == null) {
         synchronized (this) {
            if (_policyService == null) {
               List<ProfileProviderInfo> providers = _profileProviderReg.fetchProviderInfo();

               for (ProfileProviderInfo provider : providers) {
                  //
                  // Let's find the default PolicyValidator
                  //
                  ManagedObjectReference providerRef = provider.getProvider();

                  ProfileProvider profProv;
                  try {
                     profProv = PBMUtils.retrieveManagedObject(
                           new URI(provider.getLocation()),
                           ProfileProvider.class, providerRef);

                     // Both type checks must pass, so a provider that implements PolicyService but
                     // is not a ProfileProviderImpl is skipped.
                     if (profProv instanceof PolicyService && profProv instanceof ProfileProviderImpl) {
                        //
                        // We found it!!!
                        //
                        _policyService = (PolicyService)profProv;
                        break;
                     }
                  } catch (Exception e) {
                     // A URI parsing or retrieval failure on any provider before a match aborts
                     // the whole search, not just that entry.
                     throw new RuntimeException("Could not retrieve profile provider!!!", e);
                  }
               }

               // Reached when no provider passed the check, including when the registry returned
               // an empty list.
               if (_policyService == null) {
                  throw new RuntimeException("Could not find PolicyValidator!!!");
               }
            }
         }
      }
   }

   @Override
   public SubProfileOwnerData validateSubProfileAndGetOwnerInfo(
         SubProfileCapabilityConstraints.SubProfile subProfile) throws InvalidArgument {
      initialize();
      return _policyService.validateSubProfileAndGetOwnerInfo(subProfile);
   }

   @Override
   public boolean isVaioCapability(CapabilityInstance capInstance) {
      initialize();
      return _policyService.isVaioCapability(capInstance);
   }

   @Override
   public String getLineOfService(String schemaNamespace) throws InvalidArgument {
      initialize();
      String los = _policyService.getLineOfService(schemaNamespace);
      _log.debug("Line of service of schema namespace {} is {}",
                 schemaNamespace, los);

      return los;
   }

   @Override
   public void preProvisionValidate(ValidationContext context)
         throws ValidationException {
      initialize();
      _policyService.preProvisionValidate(context);
   }
}
