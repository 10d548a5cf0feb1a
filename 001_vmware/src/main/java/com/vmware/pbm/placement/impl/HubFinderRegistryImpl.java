/*
 * Keeps an in-memory registry of placement hub finder descriptors, keyed by their unique id, in a
 * concurrent map shared by all callers. Registration and unregistration report their outcome
 * through the supplied future instead of throwing: argument faults are passed on as they are, and
 * other failures are wrapped in a PBMFault. Lookups filter the registered descriptors by supported
 * hub type, treat storage pods as datastores, and return null when nothing matches. Each instance
 * exposes a fixed managed object reference so it can be addressed as the HubFinderRegistry.
 */
package com.vmware.pbm.placement.impl;

import com.vmware.pbm.placement.HubFinderRegistryService;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.vim.binding.pbm.fault.NotFound;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.HubFinderRegistry;
import com.vmware.vim.binding.pbm.placement.PlacementHubFinder;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The PBM Hub Finder Registry
 */
public class HubFinderRegistryImpl implements
HubFinderRegistryService {
   private static Log _log = LogFactory.getLog(HubFinderRegistryImpl.class);
   private final ManagedObjectReference _moRef;
   /**
    * Hub type strings are the simple class names of the binding types, and
    * fetchPlacementHubFinders compares them with each finder's supported hub type.
    */
   public final static String DATASTORE_TYPE = Datastore.class.getSimpleName();
   public final static String  STORAGEPOD_TYPE = StoragePod.class.getSimpleName();

   /**
    * Keyed by the descriptor's unique id, so a second registration with the same id replaces the
    * first.
    */
   private Map<String, PlacementHubFinder.Info> _hubFinderInfoMap =
         new ConcurrentHashMap<String, PlacementHubFinder.Info>();

   public HubFinderRegistryImpl() {
      // The reference type is the WSDL name of the HubFinderRegistry binding and the value is a
      // fixed string, so every instance reports the same reference.
      _moRef = new ManagedObjectReference();
      _moRef.setType(VmodlTypeMap.Factory.getTypeMap().getVmodlType(
            HubFinderRegistry.class).getWsdlName());
      _moRef.setValue("HubFinderRegistry");
   }

   @Override
   public void registerPlacementHubFinder(final PlacementHubFinder.Info info,
         final Future<Void> _future) {
      try {
         // A null or empty descriptor fails the future with InvalidArgument, and nothing is
         // stored.
         PBMUtils.checkNullOrEmptyArgument(info, "HubFinderInfo");
      } catch (InvalidArgument e) {
         _future.setException(e);
         return;
      }
      try {
         // put overwrites any descriptor already stored under this id, so registering again
         // updates the entry instead of failing.
         _hubFinderInfoMap.put(info.getUniqueId(), info);
         _future.set();
      } catch (Exception e) {
         _log.error("registerPlacementHubFinder : ", e);
         PBMFault ex = new PBMFault();
         ex.setMessage (e.getMessage());
         _future.setException(ex);
      }
   }

   @Override
   public void unregisterPlacementHubFinder(final String uniqueId,
         final Future<Void> _future) {
      try {
         PBMUtils.checkNullOrEmptyArgument(uniqueId, "HubFinderInfo Id");
      } catch (InvalidArgument e) {
         _future.setException(e);
         return;
      }
      try {
         // An id that was never registered, or that was already removed, completes the future with
         // NotFound instead of succeeding silently.
         if (_hubFinderInfoMap.get(uniqueId) != null) {
            _hubFinderInfoMap.remove(uniqueId);
            _future.set();
         } else {
            _log.info("PlacementHubFinder does not exist, id = " + uniqueId);
            NotFound e = new NotFound();
            e.setMessage("PlacementHubFinder not found, id = " + uniqueId);
            _future.setException(e);
         }
      } catch (Exception e) {
         _log.error("PBM exception: ", e);
         PBMFault ex = new PBMFault();
         ex.setMessage(e.getMessage());
         _future.setException(ex);
      }
   }

   @Override
   public ManagedObjectReference _getRef() {
      return _moRef;
   }

   @Override
   public PlacementHubFinder.Info[] fetchPlacementHubFinders(String supportedHubType) throws PBMFault {
      List<PlacementHubFinder.Info> infoList = new ArrayList<PlacementHubFinder.Info>();
      // A null hub type turns filtering off, so every registered finder is returned. A storage pod
      // type is rewritten to the datastore type, so pod hubs are served by datastore finders.
      if (supportedHubType != null) {
         supportedHubType = supportedHubType.equals(STORAGEPOD_TYPE) ?
                                                    DATASTORE_TYPE : supportedHubType;
      }
      for (PlacementHubFinder.Info info : _hubFinderInfoMap.values()) {
         // Do not include the hub finder if the hub type does not match.
         if (supportedHubType != null && !info.getSupportedHubType().equals(supportedHubType)) {
            continue;
         }
         infoList.add(info);
      }
      // When no finder matches, callers get null rather than an empty array, and
      // checkCompatibility reads null as an unsupported hub type.
      if (infoList.size() == 0) {
         return null;
      }
      return infoList.toArray(new PlacementHubFinder.Info[0]);
   }

}
