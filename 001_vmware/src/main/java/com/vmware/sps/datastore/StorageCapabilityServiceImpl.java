/*
 * Server-side capability service that keeps label capabilities as registered managed objects and
 * persists system capabilities to the inventory store. Spring calls spsInit first to build this
 * service's reference and validators. initializeService then loads custom capabilities and
 * rebuilds system capabilities from each provider's records. Two shared structures back this:
 * _allCapability lists capability references for the query calls, and _systemCapability maps keys
 * to system capabilities so several providers can share one object. Removing a provider detaches
 * it from its system capabilities, and a capability is dropped only when its isRemovable check
 * passes.
 */
package com.vmware.sps.datastore;

import com.vmware.sps.InventoryService;
import com.vmware.sps.compliance.DatastoreValidator;
import com.vmware.sps.compliance.StoragePodValidator;
import com.vmware.sps.compliance.Validator;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.qs.SpsQsProvider;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.impl.sps.datastore.StorageLabelCapability_Impl;
import com.vmware.vim.binding.sps.datastore.CustomLabelCapability;
import com.vmware.vim.binding.sps.datastore.StorageLabelCapability;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.storage.common.util.SpbmUtil;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class StorageCapabilityServiceImpl  implements StorageCapabilityService {

   /**
    * Markers that split a system capability record string and must appear in this order; the value
    * after one marker runs up to the next one, and the leading space belongs to the last three
    * markers.
    */
   private static final String LABEL_STR = "LABEL=";
   private static final String DESCRIPTION_STR = " DESCRIPTION=";
   private static final String QSID_STR = " QSID=";
   private static final String UNIQUEID_STR = " UNIQUEID=";

   private AdapterServer _adapterServer;
   /**
    * References of registered capabilities in registration order, returned by the capability
    * queries; getCapabilityInt copies it under this object's lock.
    */
   private final List<ManagedObjectReference> _allCapability =
         new ArrayList<ManagedObjectReference>();
   /**
    * System capabilities keyed by schema namespace, a colon and the record's unique id; a further
    * provider reporting the same key is added to the existing object instead of creating another.
    */
   private final Map<String, SystemLabelCapabilityImpl> _systemCapability =
         new HashMap<String, SystemLabelCapabilityImpl>();
   /**
    * Reference of this service itself, set in spsInit and returned by _getRef.
    */
   private ManagedObjectReference _moRef;
   private static final Log _logger = LogFactory.getLog(StorageCapabilityServiceImpl.class);
   private static final String LEGACY_PROVIDER_VERSION = "1.0";
   private Validator _podValidator;
   private Validator<ManagedObjectReference[]> _datastoreValidator;
   private InventoryService _inventoryService;
   private VcQuery _vcQuery;

   @Required
   public void setAdapterServer(AdapterServer adapterServer) {
      _adapterServer = adapterServer;
   }

   @Required
   public void setInventoryService(InventoryService inventoryService) {
      _inventoryService = inventoryService;
   }

   @Required
   public void setVcQuery(VcQuery vcQuery) {
      _vcQuery = vcQuery;
   }

   /**
    * Spring init method
    */
   public void spsInit() throws Exception {
      // Builds the reference _getRef returns from this object's WSDL type name and the fixed value
      // StorageCapabilityService, before the object is registered with the adapter server.
      _moRef = VcInventoryUtil.getMo(VmodlTypeMap.Factory.getTypeMap()
            .getDynamicVmodlType(this).getWsdlName(), "StorageCapabilityService");
      _adapterServer.registerManagedObject(this);
      // The validators are built here, after the setters have run, because both take the injected
      // inventory service.
      _podValidator = new StoragePodValidator(_inventoryService);
      _datastoreValidator = new DatastoreValidator(_inventoryService);
   }

   public void destroy() {
   }

   public void initializeService() throws Exception {
      // Custom capabilities are loaded first; a failure there is logged inside
      // initializeCustomCapability and does not stop the system capability rebuild.
      initializeCustomCapability();
      initializeSystemCapability();
   }

   public void initializeCustomCapability() throws Exception {
      try {
         StorageCapabilityInfo[] capabilityInfo = _inventoryService.queryCustomCapability();
         for (StorageCapabilityInfo info : capabilityInfo) {
            CustomLabelCapabilityImpl customCapability = new CustomLabelCapabilityImpl(this,
                  _inventoryService, info);
            // Datastores come from the stored Information of each persisted custom capability.
            customCapability.associateDatastore(info.getDatastore());
            _adapterServer.registerManagedObject(customCapability);
            _allCapability.add(customCapability._getRef());
         }
      } catch (Exception e) {
         // An exception ends the loop, so capabilities handled before it stay registered and the
         // rest are skipped; it is logged and not rethrown.
         _logger.error("initializeCustomCapability failed with exception: ", e);
      }
   }

   public void initializeSystemCapability() throws Exception {
      // Persisted system entries are deleted before rebuilding because every new system capability
      // gets a fresh random MOID, so old entries would not match the new objects.
      deleteSystemCapability();
      Set<String> providers = getVasaProvider();
      createSystemLabelCapability(providers);
   }

   /**
    * Deletes the persisted entity of each system capability the inventory holds, located by its
    * stored MOID; the in-memory list and map are not touched.
    */
   private void deleteSystemCapability() throws Exception {
      StorageCapabilityInfo[] storageCapabilityInfo = _inventoryService.querySystemCapability();
      StorageCapabilityInfo info;
      String id;
      for (StorageCapabilityInfo aStorageCapabilityInfo : storageCapabilityInfo) {
         info = aStorageCapabilityInfo;
         if (_logger.isDebugEnabled()) {
            _logger.debug("the capability to be removed is: " + info.getLabel());
         }
         // For example, a MOID m and a server GUID g give
         // urn:vmomi:DatastoreSystemLabelCapability:m:g.
         id = String.format("urn:vmomi:DatastoreSystemLabelCapability:%s:%s",
               info.getMoId(), SpsConfiguration.getServerGuid());
         _inventoryService.removeEntity(id);
      }
   }

   @Override
   public void queryLabelCapabilityInfo(ManagedObjectReference[] capability,
                                        Future<StorageLabelCapability.Information[]> result) {

      if (_logger.isDebugEnabled()) {
         _logger.debug("BEGIN queryLabelCapabilityInfo: capability = " + capability);
      }
      ManagedObjectReference[] capabilitiesToQuery;
      boolean propagateTypeError;
      // A null or empty list means all listed capabilities, and then objects of other types are
      // skipped; an explicit list turns any such object into an InvalidArgument fault.
      if (capability == null || capability.length == 0) {
        capabilitiesToQuery = getCapabilityInt();
        propagateTypeError = false;
      } else {
        capabilitiesToQuery = capability;
        propagateTypeError = true;
      }

      List<StorageLabelCapability.Information> infoList =
            new ArrayList<StorageLabelCapability.Information>();
      if (capabilitiesToQuery != null) {
        for (ManagedObjectReference cap : capabilitiesToQuery) {
          // Lookup uses only the MOID value of the reference, not its type.
          ManagedObject obj = _adapterServer.lookupManagedObject(cap.getValue());
          if (obj == null) {
            // One unknown reference fails the whole call with ManagedObjectNotFound and discards
            // the results gathered so far.
            result.setException(new ManagedObjectNotFound(cap));
            _logger.error("Can not find capability object: " + cap);
            return;
          }
          if (obj instanceof StorageLabelCapabilityImpl) {
            infoList.add(((StorageLabelCapabilityImpl) obj).getInformation());
          } else if (propagateTypeError) {
            result.setException(new InvalidArgument("capability"));
            _logger.error(obj + "is not a StorageLabelCapability");
            return;
          }
        }
      }
      // Copied into a sized array for the future; when nothing matched, the caller gets an empty
      // array, not null.
      StorageLabelCapability.Information[] info =
            new StorageLabelCapability.Information[infoList.size()];
      infoList.toArray(info);
      result.set(info);
      if (_logger.isDebugEnabled()) {
         _logger.debug("DONE queryLabelCapabilityInfo: info = " + info);
      }
   }

   public Set<String> getVasaProvider() throws QsQueryException {
      Set<String> vasaProvider = new HashSet<String>();
      // The set removes duplicate provider ids, and a null answer from the inventory yields an
      // empty set.
      String[] result = _inventoryService.getAllVasaProvider();
      if (result != null) {
         for (String provider : result) {
            _logger.debug("Found VASA provider: " + provider);
            vasaProvider.add(provider);
         }
      }
      return vasaProvider;
   }

   @Override
   public Set<String> createSystemLabelCapability(Set<String> vasaProviders) throws Exception {
      // Collects providers that have no system capability records so the caller can act on them;
      // providers without a namespace are only logged and end up in neither group.
      Set<String> emptyVasaProvider = new HashSet<String>();
      for (String provider : vasaProviders) {
         String vasaNamespace = _inventoryService.getVasaProviderNamespace(provider);
         // The namespace is needed both to fetch the records and to derive the schema namespace
         // used in capability keys, so the provider is skipped without it.
         if (vasaNamespace == null) {
            _logger.error("can not find namespace for provider : " + provider);
            continue;
         }
         String[] results =
               _inventoryService.getVasaSystemCapabilityWithProvider(vasaNamespace, provider);
         // A null and an empty answer are treated alike.
         if (results == null || results.length == 0) {
            _logger.info("there is no system capability object for provider: "
                  + provider + " so remove it");
            emptyVasaProvider.add(provider);
         } else {
            if (_logger.isDebugEnabled()) {
               _logger.debug("Provider exposing system labels: " + provider);
            }
            createSystemLabelCapability(vasaNamespace, results);
         }
      }
      return emptyVasaProvider;
   }

   private boolean isLegacyProvider(String provider) throws QsQueryException {
      String vasaVersion = _inventoryService.getVasaProviderVersion(provider);
      // True only for an exact version match; a null version gives false because equals is called
      // on the constant.
      return LEGACY_PROVIDER_VERSION.equals(vasaVersion);
   }

   /**
    * Parses each record, creates or reuses the system capability for its key, links its datastores
    * and persists its Information. Synchronized because it changes _systemCapability and
    * _allCapability, which removeCapability also changes under the same lock.
    */
   public synchronized void createSystemLabelCapability(String vasaNamespace,
      String[] results) throws Exception {
      // construct a system capability to register
      String schemaNamespace = SpbmUtil.getSchemaNamespaceForLegacyProvider(vasaNamespace);
      for (String result : results) {
         int labelIndex = result.indexOf(LABEL_STR);
         int descriptionIndex = result.indexOf(DESCRIPTION_STR);
         int qsIdIndex = result.indexOf(QSID_STR);
         int uniqueIdIndex = result.indexOf(UNIQUEID_STR);

         // Each index is checked against the previous one, so a missing marker (index -1) or one
         // out of order rejects the record, and the loop moves to the next one.
         if (labelIndex < 0 || descriptionIndex < labelIndex || qsIdIndex < descriptionIndex
            || uniqueIdIndex < qsIdIndex) {
            _logger.error("invalid System Capability data from xDB: " + result);
            continue;
         }

         // For example, "LABEL=Gold DESCRIPTION=Fast disks QSID=q UNIQUEID=u1" gives label Gold,
         // description Fast disks, qsId q and uniqueId u1; the unique id runs to the end of the
         // string.
         String label = result.substring(labelIndex + LABEL_STR.length(), descriptionIndex);
         String description =
                result.substring(descriptionIndex + DESCRIPTION_STR.length(), qsIdIndex);
         String qsId = result.substring(qsIdIndex + QSID_STR.length(), uniqueIdIndex);
         // The provider uuid is taken from the QS id by passing index 1 to parseQSId.
         String vasaProviderUuid = SpsQsProvider.parseQSId(qsId, 1);
         String uniqueId = result.substring(uniqueIdIndex + UNIQUEID_STR.length());

         if (_logger.isDebugEnabled()) {
            _logger.debug("the uniqueId is: " + uniqueId);
            _logger.debug("the label is: " + label);
            _logger.debug("the description is: " + description);
            _logger.debug("the vasaProviderUuid is: " + vasaProviderUuid);
         }
         boolean isRedundantSysCap = false;
         SystemLabelCapabilityImpl systemCapability = null;
         // The key joins the schema namespace and the unique id, so a schema namespace s and id u1
         // give s:u1; providers that map to the same key share one capability object.
         String uuid = schemaNamespace + ":" + uniqueId;
         if (_systemCapability.containsKey(uuid)) {
            systemCapability = _systemCapability.get(uuid);
            _logger.debug("Add redundant vasaProvider "
                  + vasaProviderUuid + " for system capability " + systemCapability._getRef());
            systemCapability.addVasaProvider(vasaProviderUuid);
            isRedundantSysCap = true;
         }
         // Datastores are looked up and associated for redundant records as well as new ones.
         ManagedObjectReference[] ds =
             _inventoryService.queryDatastoresWithSysName(vasaNamespace, label);
         if (!isRedundantSysCap) {
            // New capability: generate its MOID from a random UUID
            String moId = SystemLabelCapabilityImpl.generateMoId(UUID.randomUUID()
                    .toString().toUpperCase());
            // A new object is registered, added to _allCapability and put in _systemCapability
            // together; removeCapability relies on the map entry and list entry staying in step.
            systemCapability = new SystemLabelCapabilityImpl(this, _inventoryService,
                vasaProviderUuid, new StorageCapabilityInfo(label, description, moId), uniqueId);
            _adapterServer.registerManagedObject(systemCapability);
            _allCapability.add(systemCapability._getRef());
            _systemCapability.put(uuid, systemCapability);
         }
         systemCapability.associateDatastore(ds);
         StorageLabelCapability_Impl.InformationImpl capabilityInfo =
                                                       systemCapability.getInformation();
         // The entity id is urn:vmomi, then reference type, value and server GUID joined by
         // colons, the same form removeCapability builds to delete the entity.
         String id = "urn:vmomi:" + systemCapability._getRef().getType() + ":" +
                systemCapability._getRef().getValue() + ":" +
                SpsConfiguration.getServerGuid();

         // Persisting also runs for redundant records, writing the shared capability's entry again
         // under the same id.
         _inventoryService.persistEntity(capabilityInfo, "SystemLabelCapability", id);
         _logger.info("the capability to be added is: " + capabilityInfo.getLabel());

      }
   }

   /**
    * Returns a copy made under the lock, so callers iterate an array that later additions or
    * removals cannot change.
    */
   private synchronized ManagedObjectReference[] getCapabilityInt() {
      ManagedObjectReference[] capability =
            new ManagedObjectReference[_allCapability.size()];
      _allCapability.toArray(capability);
      return capability;
   }

   @Override
   public void getCapability(Future<ManagedObjectReference[]> result) {
      result.set(getCapabilityInt());
   }


   /**
    * Gives the same snapshot as getCapability; removeSystemCapabilityForProvider reads it through
    * a BlockingFuture.
    */
   public void queryCapability(Future<ManagedObjectReference[]> result) {
      result.set(getCapabilityInt());
   }

   public ManagedObjectReference _getRef() {
      return _moRef;
   }

   @Override
   public synchronized void removeCapability(ManagedObjectReference moRef) {
      _logger.debug("Removing capability: " + moRef);
      if (moRef != null) {
         // If this is a system capability, see if it is still associated with
         // providers
         Iterator<String> iterator = _systemCapability.keySet().iterator();
         while (iterator.hasNext()) {
            String uuid = iterator.next();
            SystemLabelCapabilityImpl systemCap = _systemCapability.get(uuid);
            // The map is keyed by uuid rather than by reference, so every entry is scanned and
            // compared with equals.
            if (systemCap._getRef().equals(moRef)) {
               // if we still have a valid provider associated with this system
               // capability, then just return back
               // and don't remove the system capability id. If there are no
               // more providers for this system capability,
               // then do the cleanup
               if (!systemCap.isRemovable()) {
                // there are still provider associations
                // so don't remove
                  return;
               } else {
                  // Remove this, and then let code proceed to
                  // _allCapabilities removal
                  iterator.remove();
                  break; // we found the moref, no need to continue
               }
            }
         }
         // Proceed with capability removal
         int indx = _allCapability.indexOf(moRef);
         if (indx >= 0 && indx <= _allCapability.size()) {
            _allCapability.remove(indx);
         } else {
            _logger.info("Storage Capability not found-" + moRef);
          }
      }

      // Any exception from unregistering or from deleting the persisted entity is logged and not
      // rethrown.
      try {
         _adapterServer.unregisterManagedObject(_adapterServer
                                                    .lookupManagedObject(moRef.getValue()));
         String id = "urn:vmomi:" + moRef.getType() + ":" + moRef.getValue() +
                                                    ":" + SpsConfiguration.getServerGuid();
         _inventoryService.removeEntity(id);
      } catch (Exception e) {
         _logger.error("Could not unregister the Capability object: ", e);
      }
   }

   @Override
   public void removeSystemCapabilityForProvider(Set<String> providerUuid) throws Exception {
      // Works from a snapshot of all references, so removeCapability can shrink _allCapability
      // during this loop without disturbing the iteration.
      BlockingFuture<ManagedObjectReference[]> future = new BlockingFuture<ManagedObjectReference[]>();
      queryCapability(future);
      ManagedObjectReference[] mor = future.get();
      for (ManagedObjectReference capabilityMo : mor) {
         Object result = _adapterServer.lookupManagedObject(capabilityMo.getValue());
         // Only system capabilities are considered; custom capabilities never pass this type test.
         if (result instanceof SystemLabelCapabilityImpl) {
            // The providers are detached before removeCapability runs, so its isRemovable check
            // sees the capability without them and keeps it if that check still fails.
            if (((SystemLabelCapabilityImpl)result).isBelongToVasaProvider(providerUuid)) {
               ((SystemLabelCapabilityImpl)result).removeVasaProvider(providerUuid);
               removeCapability(capabilityMo);
            }
         }
      }
   }

   @Override
   public void reInitializeSysCapabilityForProvider(Set<String> providerUuid) throws Exception{
      // Drops the system capabilities of these providers before reading their records again; the
      // set of providers without records that the create call returns is ignored here.
      removeSystemCapabilityForProvider(providerUuid);
      createSystemLabelCapability(providerUuid);
   }

   public DatastoreCapabilityData[] fetchDatastoreCapability(ManagedObjectReference[] datastore) {

      // A null array gives null, and an exception for any datastore also gives null instead of a
      // partial array.
      if (datastore == null) {
         return null;
      }
      try {
         DatastoreCapabilityData[] capabilityData
                 = new DatastoreCapabilityData[datastore.length];
         for (int i = 0; i < datastore.length; i++) {
            StorageCapabilityInfo[] info;
            DatastoreCapabilityData data = new DatastoreCapabilityData();
            data.setDatastore(datastore[i]);
            info = _inventoryService.queryDatastoreCustomCapability(datastore[i]);
            // Scans from the end and keeps the last non-null label, so with several custom
            // capabilities the latest in array order wins; if all are null the label stays null.
            for (int j = info.length-1; j >= 0; j--) {
               if (info[j].getLabel() != null) {
                  data.setCustomLabel(info[j].getLabel());
                  break;
               }
            }
            // The system label follows the same last-non-null rule.
            info = _inventoryService.queryDatastoreSystemCapability(datastore[i]);
            for (int j = info.length-1; j >= 0; j--) {
               if (info[j].getLabel() != null) {
                  data.setSystemLabel(info[j].getLabel());
                  break;
               }
            }
            capabilityData[i] = data;
         }
         return capabilityData;
      } catch (Exception e) {
         _logger.error("Failed to fetch datastore capability data: ", e);
      }
      return null;
   }

   /**
    * Only registers with the adapter server and does not add to _allCapability, so such
    * capabilities are not returned by getCapability.
    */
   public void registerCapability(CustomLabelCapabilityImpl customCapability) {
      _adapterServer.registerManagedObject(customCapability);
   }

   @Override
   public CustomLabelCapability queryDatastoreCustomCapability(ManagedObjectReference datastore) {
      String moId = null;
      CustomLabelCapabilityImpl customCapability = null;
      try {
         StorageCapabilityInfo[] capabilityInfo =
                                  _inventoryService.queryDatastoreCustomCapability(datastore);
         // Each stored custom capability is wrapped and registered again on every call; the last
         // one created is returned, or null when none was built.
         for (StorageCapabilityInfo info : capabilityInfo) {
            customCapability = new CustomLabelCapabilityImpl(this, _inventoryService, info);
            customCapability.associateDatastore(info.getDatastore());
            registerCapability(customCapability);
         }
      } catch (Exception e) {
         _logger.error ("queryDatastoreCustomCapability: exception=", e);
      }

      return customCapability;
   }

}
