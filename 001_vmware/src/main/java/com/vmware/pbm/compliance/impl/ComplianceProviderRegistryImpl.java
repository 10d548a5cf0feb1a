/*
 * Keeps an in-memory registry of compliance provider infos keyed by their unique id, and answers
 * filtered lookups over it. Register and unregister report their outcome through the supplied
 * Future instead of a return value: set() on success, or setException with an InvalidArgument,
 * NotFound or PBMFault. Fetch scans every registered provider and keeps those whose metadata
 * matches the given entity and profile types. The shared map is a ConcurrentHashMap, so these
 * calls can run on different threads without extra locking.
 */
package com.vmware.pbm.compliance.impl;

import com.vmware.pbm.compliance.ComplianceProviderRegistryService;
import com.vmware.vim.binding.pbm.compliance.ComplianceProviderRegistry;
import com.vmware.vim.binding.pbm.compliance.provider.ComplianceProviderInfo;
import com.vmware.vim.binding.pbm.fault.NotFound;
import com.vmware.vim.binding.pbm.fault.PBMFault;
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

public class ComplianceProviderRegistryImpl implements
      ComplianceProviderRegistryService {
   private static Log _log = LogFactory.getLog(ComplianceProviderRegistryImpl.class);
   /**
    * Built once in the constructor from the WSDL name of ComplianceProviderRegistry and a fixed
    * value, so every instance returns an equal reference.
    */
   private final ManagedObjectReference _moRef;

   /**
    * Keyed by providerInfo.getUniqueId(); a later registration with the same id replaces the
    * earlier entry.
    */
   private Map<String, ComplianceProviderInfo> _providerInfoMap =
         new ConcurrentHashMap<String, ComplianceProviderInfo>();

   public ComplianceProviderRegistryImpl() {
      _moRef = new ManagedObjectReference();
      _moRef.setType(VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(ComplianceProviderRegistry.class).getWsdlName());
      _moRef.setValue("complianceProviderRegistry");
   }

   public ManagedObjectReference _getRef() {
      return _moRef;
   }

   @Override
   public void registerComplianceProvider(
         final ComplianceProviderInfo providerInfo, final Future<Void> _returnValue) {
      registerProvider(providerInfo, _returnValue);
   }

   private void registerProvider(ComplianceProviderInfo providerInfo,
         Future<Void> _returnValue) {
      // A null argument is reported as an InvalidArgument fault and the method returns without
      // touching the map.
      if (providerInfo == null) {
         String msg = "Invalid argument: providerInfo is null.";
         _log.error(msg);
         InvalidArgument fault = new InvalidArgument();
         fault.setMessage(msg);
         _returnValue.setException(fault);
         return;
      }
      try{
         _providerInfoMap.put(providerInfo.getUniqueId(), providerInfo);
         _returnValue.set();
      } catch(Exception e){
         _log.error("registerComplianceProvider : ", e);
         InvalidArgument fault = new InvalidArgument();
         fault.setMessage(e.getMessage());
         _returnValue.setException(fault);
      }
   }

   @Override
   public void unregisterComplianceProvider(final String providerUid,
         final Future<Void> _returnValue) {
      unregisterProvider(providerUid, _returnValue);
   }

   private void unregisterProvider(String providerUid,
         Future<Void> _returnValue) {
      if (providerUid == null) {
         String msg = "Invalid argument: providerUid is null.";
         _log.error(msg);
         InvalidArgument fault = new InvalidArgument();
         fault.setMessage(msg);
         _returnValue.setException(fault);
         return;
      }
      try {
         // Only an id that is present succeeds, so unregistering "p1" twice completes the first
         // Future normally and fails the second with NotFound.
         if (_providerInfoMap.get(providerUid) != null) {
            _providerInfoMap.remove(providerUid);
            _returnValue.set();
         } else {
            _log.info("Compliance provider does not exist, id = " + providerUid);
         NotFound fault = new NotFound();
            fault.setMessage("ComplianceProvider not found, id = "
                  + providerUid);
            _returnValue.setException(fault);
         }
      } catch (Exception e) {
         _log.error("PBM exception: ", e);
         PBMFault fault = new PBMFault();
         fault.setMessage(e.getMessage());
         _returnValue.setException(fault);
      }
   }

   @Override
   public List<ComplianceProviderInfo> fetchComplianceProviderInfo(
         final String associableEntityType,
         final String associableProfileType) {
      return fetchProviderInfo(associableEntityType, associableProfileType);
   }

   /**
    * Always returns a new list, empty when nothing is registered or nothing matches, in the map's
    * unspecified iteration order. For example, entity type "VirtualMachine" with a null profile
    * type returns every provider with that entity type, whatever its profile type.
    */
   private List<ComplianceProviderInfo> fetchProviderInfo(
         String associableEntityType,
         String associableProfileType) {
      List<ComplianceProviderInfo> profs = new ArrayList<ComplianceProviderInfo>();
      for (ComplianceProviderInfo providerInfo : _providerInfoMap.values()) {
         // A null filter matches everything; a non-null one is compared with equals against the
         // provider's metadata value.
         if (associableEntityType != null
               && !providerInfo.getMetadata().getAssociableEntityType().equals(
                     associableEntityType)) {
            continue;
         }
         if (associableProfileType != null
               && !providerInfo.getMetadata().getAssociableProfileType().equals(
                     associableProfileType)) {
            continue;
         }
         profs.add(providerInfo);
      }
      return profs;
   }
}
