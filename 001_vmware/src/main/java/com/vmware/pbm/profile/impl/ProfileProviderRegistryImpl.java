/*
 * Keeps an in-memory registry of profile providers keyed by their unique id and exposes it as a
 * managed object. The constructor builds the managed object reference once from the VMODL type
 * name, the class's simple name and the server GUID. Results of registration, removal and id
 * queries go back through VMOMI futures rather than return values.
 */
package com.vmware.pbm.profile.impl;

import com.vmware.pbm.profile.ProfileProviderRegistryService;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.vim.binding.pbm.fault.NotFound;
import com.vmware.vim.binding.pbm.profile.ProfileProviderRegistry;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation for ProfileProviderRegistry
 */
public class ProfileProviderRegistryImpl implements ProfileProviderRegistryService {

   private static final Log _log = LogFactory.getLog(ProfileProviderRegistry.class);
   private final ManagedObjectReference _moRef = new ManagedObjectReference();
   /**
    * Static and concurrent, so every instance shares one map; registering an id that is already
    * present replaces the earlier entry.
    */
   private static final Map<String, ProfileProviderInfo> _profileProviders = new ConcurrentHashMap<String, ProfileProviderInfo>();

   private ProfileProviderRegistryImpl() {
      _moRef.setType(VmodlTypeMap.Factory.getTypeMap()
                                   .getVmodlType(ProfileProviderRegistry.class).getWsdlName());
      _moRef.setValue(getClass().getSimpleName());
      _moRef.setServerGuid(PBMUtils.getServerGuid());
   }

   public ManagedObjectReference _getRef() {
      return _moRef;
   }

   @Override
   public List<ProfileProviderInfo> fetchProviderInfo() {
      // Returns a copy, so later registrations do not change a list already handed out.
      return new ArrayList<ProfileProviderInfo>(_profileProviders.values());
   }

   @Override
   public void registerProfileProvider(ProfileProviderInfo providerInfo,
                                       Future<Void> f) {
      try {
         // A null unique id makes ConcurrentHashMap.put throw; the catch reports that to the
         // caller as InvalidArgument carrying the exception message.
         _profileProviders.put(providerInfo.getUniqueId(), providerInfo);
         _log.info("Profile provider with uuid: " + providerInfo.getUniqueId() + " registered with PBM");
         f.set();
      } catch (Exception e) {
         _log.error("Exception while registering provider: " + providerInfo.getUniqueId(), e);
         InvalidArgument fault = new InvalidArgument();
         fault.setMessage(e.getMessage());
         f.setException(fault);
      }
   }

   @Override
   public void unregisterProfileProvider(String providerUid, Future<Void> f) {
      // An unknown id completes the future with NotFound and leaves the map unchanged.
      if (!_profileProviders.containsKey(providerUid)) {
         String errMsg = "Provider with uuid: " + providerUid
               + " not foudn to be currently registered with PBM";
         _log.error(errMsg);
         f.setException(new NotFound());
      } else {
         _profileProviders.remove(providerUid);
         f.set();
      }
   }

   public void queryProviderIds(Future<String[]> f) {
      Set<String> providerUids = new HashSet<String>(_profileProviders.keySet());
      // The ids are copied first, and the array order is unspecified.
      f.set(providerUids.toArray(new String[0]));
   }
}
