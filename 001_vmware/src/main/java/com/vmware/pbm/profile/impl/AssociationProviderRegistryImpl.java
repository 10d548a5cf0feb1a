/*
 * Keeps association providers in memory, keyed by each provider's unique id, and exposes the
 * registry as a managed object with a fixed reference. The public register and unregister calls
 * delegate to private helpers. Those helpers report success or failure by completing the supplied
 * Future instead of returning a result or throwing. fetchProviderInfo reads the same concurrent
 * map.
 */
package com.vmware.pbm.profile.impl;

import com.vmware.pbm.profile.AssociationProviderRegistryService;
import com.vmware.vim.binding.pbm.association.AssociationProviderRegistry;
import com.vmware.vim.binding.pbm.association.provider.AssociationProviderInfo;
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

/**
 * This class implements AssociationProviderRegistry methods.
 * Also accepts calls for Association providers to register themselves.
 * 
 */
public class AssociationProviderRegistryImpl  implements
      AssociationProviderRegistryService {
   private static Log _log = LogFactory.getLog(AssociationProviderRegistryImpl.class);
   /**
    * Built once in the constructor and handed out as the same instance by _getRef, so a caller
    * that modifies it changes this registry's reference.
    */
   private final ManagedObjectReference _moRef;

   // Map of association provider info
   private Map<String, AssociationProviderInfo> _associationProviderInfoMap;
   
   public AssociationProviderRegistryImpl() {
      _associationProviderInfoMap = new ConcurrentHashMap<String, AssociationProviderInfo>();
      _moRef = new ManagedObjectReference();
      // The type is the WSDL name that the VMODL type map holds for AssociationProviderRegistry,
      // and the value is a fixed string, so every instance carries the same reference.
      _moRef.setType(VmodlTypeMap.Factory.getTypeMap().getVmodlType(
      AssociationProviderRegistry.class).getWsdlName());
      _moRef.setValue("AssociationProviderRegistry");
   }
   
   public ManagedObjectReference _getRef() {
      return _moRef;
   }
   
   /**
    * Method to register association provider with PBM
    * @param providerInfo provider info
    */
   private void registerProvider(AssociationProviderInfo providerInfo, Future<Void> future) {

      // A null providerInfo fails the future with InvalidArgument and returns before the map is
      // touched.
      if (providerInfo == null) {
         String msg = "Invalid argument: providerInfo is null.";
         _log.error(msg);
         InvalidArgument fault = new InvalidArgument();
         fault.setMessage(msg);
         future.setException(fault);
         return;
      }
      try {
         // A second registration with the same unique id replaces the earlier entry without error.
         // A null id makes ConcurrentHashMap throw NullPointerException, which the catch reports
         // as InvalidArgument.
         _associationProviderInfoMap.put(providerInfo.getUniqueId(), providerInfo);
         future.set();
      } catch (Exception e) {
         _log.error("registerAssociationProvider : ", e);
         InvalidArgument fault = new InvalidArgument();
         fault.setMessage(e.getMessage());
         future.setException(fault);
      } 
   }
   
   /**
    * Un-register a provider from PBM
    * @param providerUid of provider
    */
   private void unregisterProvider(String providerUid, Future<Void> future) {
      // As in registration, a null id fails the future with InvalidArgument and leaves the map
      // unchanged.
      if (providerUid == null) {
         String msg = "Invalid argument: providerUid is null.";
         _log.error(msg);
         InvalidArgument fault = new InvalidArgument();
         fault.setMessage(msg);
         future.setException(fault);
         return;
      }
      try {
         AssociationProviderInfo info = _associationProviderInfoMap.get(providerUid);
         // Only a known id is removed and completes the future. An unknown id is logged at info
         // level and fails the future with NotFound.
         if (info != null) {
            _associationProviderInfoMap.remove(providerUid);
            future.set();
         } else {
           
            _log.info("Association provider does not exist, id = " +  providerUid);
            NotFound fault = new NotFound();
            fault.setMessage("Association provider not found, id = " + providerUid);
            future.setException(fault);
         }
      } catch (Exception e) {
         // Any other exception is wrapped in a PBMFault that carries the original message, so
         // callers see it only through the future.
         _log.error("PBM exception: ", e);
         PBMFault fault = new PBMFault();
         fault.setMessage(e.getMessage());
         future.setException(fault);
      }     
      
   }

   /*
    *  (non-Javadoc)
    * @see
    * com.vmware.vim.binding.pbm.association.AssociationProviderRegistry#registerAssociationProvider
    * (com.vmware.vim.binding.pbm.association.provider.AssociationProviderInfo,
    * com.vmware.vim.vmomi.core.Future)
    */
   @Override
public void registerAssociationProvider(final AssociationProviderInfo providerInfo, final Future<Void> future) {
      registerProvider(providerInfo, future);
   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vim.binding.pbm.association.AssociationProviderRegistry#unregisterAssociationProvider
    * (java.lang.String, com.vmware.vim.vmomi.core.Future)
    */
   public void unregisterAssociationProvider(final String providerUid, final Future<Void> future) {
      unregisterProvider(providerUid, future);
   }
   
   /* (non-Javadoc)
    * @see com.vmware.pbm.profile.AssociationProviderRegistryService#fetchProviderInfo()
    */
   @Override
   public List<AssociationProviderInfo> fetchProviderInfo() {
      // Copies the current values into a new list, so later registrations do not change the
      // caller's list. Its order follows the map's iteration order, which is not fixed.
      List<AssociationProviderInfo> infos =
         new ArrayList<AssociationProviderInfo>(_associationProviderInfoMap.values()); 
      return infos;
   }

}
