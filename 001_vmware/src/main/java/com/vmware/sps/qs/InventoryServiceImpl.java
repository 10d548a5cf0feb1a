/*
 * Implements InventoryService by turning each call into a named query run through QsQueryTemplate,
 * with an array of variable names paired by position with an array of values, and a callback
 * (ItemContentGetter, EntityValidnessChecker, or an extractor from QsQueryResultCallbackFactory)
 * that shapes the raw result into strings, booleans or objects. Most entity ids are built as
 * urn:vmomi:<Type>:<moid>:<VC GUID> and turned back into references with
 * QsQueryTemplate.getMoRefFromQsId. Writes go the other way: objects are serialized and added or
 * deleted under a URI through SpsQsProvider. Two synchronized maps keyed by provider id hold VASA
 * namespaces and versions. Several lookups retry once with sync-provider options when the first
 * answer is false or empty, and many methods log a failure and return null, false, 0 or an empty
 * collection instead of throwing.
 */
package com.vmware.sps.qs;

import com.vmware.sps.InventoryService;
import com.vmware.sps.datastore.StorageCapabilityInfo;
import com.vmware.sps.fault.FeedAcquisitionException;
import com.vmware.sps.fault.PersistenceException;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.fault.RemoveException;
import com.vmware.sps.pbm.util.SerializedObjectExtractor;
import com.vmware.sps.profile.StorageProfileData;
import com.vmware.sps.profile.StorageProfileExtractor;
import com.vmware.sps.profile.StorageProfileHelperImpl;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.impl.sps.profile.RollupComplianceResultImpl;
import com.vmware.vim.binding.impl.sps.profile.VirtualMachineDiskImpl;
import com.vmware.vim.binding.impl.vim.profile.ComplianceResultImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.DefaultCapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.sps.datastore.StorageLabelCapability;
import com.vmware.vim.binding.sps.profile.VirtualMachineDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.query.client.QueryDispatcher;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.impl.QueryDispatcherImpl;
import com.vmware.vim.query.core.provider.pull.PullAtomFeed;
import com.vmware.vim.storage.common.qs.QsProxyStrategy;
import com.vmware.vim.storage.common.util.ProxyStrategy;
import com.vmware.vim.storage.common.util.ServiceProxyFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * InventoryServiceImpl provides implementation for query from inventory
 * service
 * 
 */
public class InventoryServiceImpl implements InventoryService {

   private static final Log _logger = LogFactory.getLog(InventoryServiceImpl.class);
   
   /**
    * Datastore id prefix, 20 characters long; getContainerDatastoreId strips it and
    * getDatastoreTypes prepends it to each moid.
    */
   static private final String DATASTORE_QSID_PREFIX = "urn:vmomi:Datastore:";

   /**
    * Stripped from the front of container ids by getAssociatedContainersForProfile; the match is
    * case-sensitive.
    */
   static private final String VVOL_PREFIX = "vvol:";

   /**
    * Also stripped by getAssociatedContainersForProfile; only the upper-case form matches, which
    * is the form queryContainerId produces.
    */
   static private final String VSAN_PREFIX = "VSAN:";

   /**
    * One factory per instance supplies the entity-property, item-content, storage-capability and
    * pod-id extractors used by most queries here.
    */
   private final QsQueryResultCallbackFactory _callbackFactory = new QsQueryResultCallbackFactory();

   /**
    * Searched for in datastore URLs by queryContainerId; the container id starts 8 characters
    * after its first occurrence, past the 7 letters and the following slash.
    */
   private static final String VOLUMES = "volumes";

   /**
    * Provider id to namespace; the synchronized wrapper makes each single put, get and remove
    * atomic, but nothing here locks across calls.
    */
   private final Map<String, String> _namespaceMap = Collections.synchronizedMap(new HashMap<String, String>());

   /**
    * Provider id to version; getVasaProviderVersion reads only this map, so a provider never added
    * yields null.
    */
   private final Map<String, String> _versionMap = Collections.synchronizedMap(new HashMap<String, String>());

   public InventoryServiceImpl() {
   }

   /**
    * A second add for the same provider id replaces the earlier version.
    */
   public void addToVersionMap(String providerId, String version) {
      _versionMap.put(providerId, version);
   }

   public void removeFromVersionMap(String providerId) {
      _versionMap.remove(providerId);
   }

   /**
    * This map is filled only here; getVasaProviderNamespace does not store what it queries, so
    * each miss runs the query again.
    */
   public void addToNamespaceMap(String providerId, String namespace) {
      _namespaceMap.put(providerId, namespace);
   }

   public void removeFromNamespaceMap(String providerId) {
      _namespaceMap.remove(providerId);
   }

   /**
    * The VASA version variable is fixed at "3.0" in this and every other VASA query in this class.
    */
   public String[] getVasaSystemCapabilityWithProvider(String vasaNamespace, String provider)
         throws QsQueryException {
      return (String[]) QsQueryTemplate.query("VASASystemCapabilityWithProvider",
            new String[] { "VASA_VERSION", "VENDOR_NAMESPACE", "VENDOR_PROVIDER" }, new String[] {
            "3.0", vasaNamespace, provider }, new ItemContentGetter());
   }

   public String[] getAllVasaProvider() throws QsQueryException {
      return (String[]) QsQueryTemplate.query("QueryAllProviderUuid",
            new String[] { "VASA_VERSION" }, new String[] { "3.0" }, new ItemContentGetter());
   }

   /**
    * Sends the URL in both its https and http form so the query can match a provider registered
    * under either scheme; a null URL is passed through as null for both.
    */
   public String getVasaProviderUuid(String providerHttpsUrl) throws QsQueryException {
      String providerHttpUrl = null;
      if (providerHttpsUrl != null) {
         // replaceFirst changes only the first "https:", so the rest of the URL is left as it is.
         providerHttpUrl = providerHttpsUrl.replaceFirst("https:", "http:");
      }
      String[] result = (String[]) QsQueryTemplate.query("QueryProviderUuid",
            new String[] { "VASA_VERSION", "PROVIDER-HTTPS-URL", "PROVIDER-HTTP-URL" }, new String[] {
                  "3.0", providerHttpsUrl, providerHttpUrl }, new ItemContentGetter());

      // Returns only the first UUID when several providers match.
      if (result == null || result.length == 0) {
         return null;
      }

      return result[0];
   }

   public String getVasaProviderVersion(String provider) {
      return _versionMap.get(provider);
   }

   /**
    * The cache is checked first; only on a miss is QueryProviderNamespace run against the provider
    * UUID, and its result may still be null.
    */
   public String getVasaProviderNamespace(String provider) throws QsQueryException {
      String namespace = null;
      namespace = _namespaceMap.get(provider);
      if (namespace == null) {
         namespace = (String) QsQueryTemplate.query("QueryProviderNamespace",
               new String[] { "VASA_VERSION", "PROVIDER-UUID" }, new String[] { "3.0", provider },
               _callbackFactory.getEntityPropertyGetter());
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("Namespace for VASA provider: " + provider + " is " + namespace);
      }
      return namespace;
   }

   /**
    * Builds the id as urn:vmomi:Datastore:<moid>:<VC GUID>, for example "datastore-12" becomes
    * urn:vmomi:Datastore:datastore-12:<guid>, and asks the query whether that entity exists.
    */
   public boolean isDatastorePresent(ManagedObjectReference ds) {
      String[] queryValues = { String.format("urn:vmomi:Datastore:%s:%s",
                                             ds.getValue(),
                                             SpsConfiguration.getVcGuid())
                               };
      try {
         return (Boolean) QsQueryTemplate.query("IsDatastorePresent",
                                                new String[] { "DATASTORE-QS-ID" },
                                                queryValues,
                                                new EntityValidnessChecker());
      } catch (QsQueryException ex) {
         // A failed query is reported as false, so callers cannot tell "absent" from "could not
         // check".
         _logger.error("Checking whether datastore exist failed: ", ex);
         return false;
      }
   }

   /**
    * Same pattern as isDatastorePresent with the StoragePod type; query failure also yields false.
    */
   public boolean isStoragePodPresent(ManagedObjectReference pod) {
      String[] queryValues = { String.format("urn:vmomi:StoragePod:%s:%s",
            pod.getValue(), SpsConfiguration.getVcGuid()) };
      try {
         return (Boolean) QsQueryTemplate.query("IsStoragePodPresent",
               new String[] { "POD-QS-ID" }, queryValues, new EntityValidnessChecker());
      } catch (QsQueryException ex) {
         _logger.error("Checking whether storage pod exist failed: ", ex);
         return false;
      }
   }

   @Override
   public boolean isSystemLabelPresent(String label) {
      return isLabelPresent("IsSystemLabelPresent", label);
   }

   /**
    * Shared by label checks; queryName picks the query while the value is always bound to the
    * LABEL variable.
    */
   private boolean isLabelPresent(String queryName, String label) {
      String[] queryValues = { label };
      try {
         return (Boolean) QsQueryTemplate.query(queryName,
                                                new String[] { "LABEL" },
                                                queryValues,
                                                new EntityValidnessChecker());
      } catch (QsQueryException ex) {
         _logger.error("Checking whether label exist failed: ", ex);
         return false;
      }
   }

   @Override
   public boolean isValidVirtualMachine(ManagedObjectReference vm) {
      return isValidVirtualMachineInt(vm, /*retryWithSyncProvider*/ false);
   }

   @Override
   public boolean isValidVirtualMachineWithRetry(ManagedObjectReference vm) {
      return isValidVirtualMachineInt(vm, /*retryWithSyncProvider*/ true);
   }

   /**
    * Runs IsVirtualMachinePresent once; when it says false and retryWithSyncProvider is set, runs
    * the same query again with the options from constructOptionsForSyncProvider and returns that
    * second answer instead.
    */
   private boolean isValidVirtualMachineInt(ManagedObjectReference vm, boolean retryWithSyncProvider) {
      String[] queryValues = { String.format("urn:vmomi:VirtualMachine:%s:%s",
            vm.getValue(), SpsConfiguration.getVcGuid()) };
      try {
         Boolean result = (Boolean) QsQueryTemplate.query("IsVirtualMachinePresent",
               new String[] { "VM-QS-ID" }, queryValues, new EntityValidnessChecker());
         // A true first answer or a disabled retry skips the second query, so the plain variant
         // costs one round trip.
         if (!result && retryWithSyncProvider) {
            _logger.info("IsVirtualMachinePresent returned false for vm:" + vm + ". Retrying by enabling sync_provider.");
            result = (Boolean)QsQueryTemplate.queryWithOptions("IsVirtualMachinePresent",
                                                               new String[] { "VM-QS-ID" },
                                                               queryValues,
                                                               constructOptionsForSyncProvider(),
                                                               new EntityValidnessChecker());
            _logger.info("IsVirtualMachinePresent completed for vm:" + vm);
         }
         return result;
      } catch (QsQueryException ex) {
         // Failures in either attempt end here and yield false.
         _logger.error("Checking whether virtual machine exist failed: ", ex);
         return false;
      }
   }

   /**
    * Checks only that the disk's VM is present; the disk key is not sent. The argument must be a
    * VirtualMachineDiskImpl, and the cast runs before the try, so a ClassCastException reaches the
    * caller.
    */
   public boolean isValidVirtualMachineDisk(VirtualMachineDisk vmDisk) {
      String[] queryValues = {
            String.format("urn:vmomi:VirtualMachine:%s:%s",
                          ((VirtualMachineDiskImpl) vmDisk).getVm().getValue(),
                          SpsConfiguration.getVcGuid()) };
      try {
         return (Boolean) QsQueryTemplate.query("IsVirtualMachinePresent",
                                                new String[] { "VM-QS-ID" },
                                                queryValues,
                                                new EntityValidnessChecker());
      } catch (QsQueryException ex) {
         _logger.error("checkIfValidVirtualMachineDisk failed with exception: ", ex);
         return false;
      }
   }

   @Override
   public boolean isValidVirtualMachineDiskWithRetry(String vmId, String diskKey) {
      return isValidVirtualMachineDiskWithInt(vmId, diskKey, /*retryWithSyncProvider*/ true);
   }

   /**
    * Like isValidVirtualMachineInt but keyed by VM and device key; vmId is a bare moid on entry
    * and is rewritten to the full urn form, which is also what the log lines show.
    */
   private boolean isValidVirtualMachineDiskWithInt(String vmId, String diskKey, boolean retryWithSyncProvider) {
      vmId = "urn:vmomi:VirtualMachine:" + vmId + ":" + SpsConfiguration.getVcGuid();
      // Order must match the variable names: VM-QS-ID first, then VM-DEVICE-KEY.
      String[] queryValues = { vmId, diskKey };
      try {
         Boolean result = (Boolean) QsQueryTemplate.query("IsVirtualMachineDiskPresent",
               new String[] { "VM-QS-ID", "VM-DEVICE-KEY" }, queryValues,
               new EntityValidnessChecker());
         // Only a false first answer triggers the sync-provider retry, whose result replaces the
         // first.
         if (!result && retryWithSyncProvider) {
            _logger.info("IsValidVirtualMachineDisk returned false for vmId:" + vmId + 
                                                                " and diskKey:" + diskKey + 
                                                                ". Retrying by enabling sync_provider.");
            result = (Boolean) QsQueryTemplate.queryWithOptions("IsVirtualMachineDiskPresent",
                                                                new String[] { "VM-QS-ID", "VM-DEVICE-KEY" },
                                                                queryValues,
                                                                constructOptionsForSyncProvider(),
                                                                new EntityValidnessChecker());
            _logger.info("IsValidVirtualMachineDisk completed for vmId:" + vmId + 
                                                   " and diskKey:" + diskKey);
         }
         return result;
      } catch (QsQueryException ex) {
         _logger.error("checkIfValidVirtualMachineDisk failed with exception: ", ex);
         return false;
      }
   }

   /**
    * Runs the StorageProfile query with no variables; any exception is logged and null is
    * returned, so callers must handle null as well as an array.
    */
   @Override
   public StorageProfileData[] getAllStorageProfile() {
      StorageProfileData[] profileDatas = null;
      try {
         profileDatas = (StorageProfileData[]) QsQueryTemplate.query("StorageProfile",
               new String[] {}, new String[] {}, new StorageProfileExtractor());
      } catch (Exception e) {
         _logger.error("Query all storage profile failed with exception", e);
      }
      return profileDatas;

   }

   /**
    * Variables are the raw datastore moid and the VC GUID, not a urn-form id.
    */
   @Override
   public StorageCapabilityInfo[] queryDatastoreCustomCapability(ManagedObjectReference datastore)
         throws QsQueryException {
      String[] queryValues = { datastore.getValue(), SpsConfiguration.getVcGuid() };

      StorageCapabilityInfo[] storageCapabilityInfos = (StorageCapabilityInfo[]) QsQueryTemplate
            .query("DatastoreCustomCapability", new String[] { "DATASTORE_MOID", "VC_GUID" },
                  queryValues, _callbackFactory.getStorageCapExtractor());
      return storageCapabilityInfos;
   }

   @Override
   public StorageCapabilityInfo[] queryDatastoreSystemCapability(ManagedObjectReference datastore)
         throws QsQueryException {
      String[] queryValues = { datastore.getValue(), SpsConfiguration.getVcGuid() };

      StorageCapabilityInfo[] storageCapabilityInfos = (StorageCapabilityInfo[]) QsQueryTemplate
            .query("DatastoreSystemCapability", new String[] { "DATASTORE_MOID", "VC_GUID" },
                  queryValues, _callbackFactory.getStorageCapExtractor());
      return storageCapabilityInfos;
   }

   @Override
   public StorageCapabilityInfo[] queryCustomCapability() throws QsQueryException {
      StorageCapabilityInfo[] storageCapabilityInfos = (StorageCapabilityInfo[]) QsQueryTemplate
            .query("CustomCapability", new String[] {}, new String[] {},
                  _callbackFactory.getStorageCapExtractor());
      return storageCapabilityInfos;
   }

   @Override
   public StorageCapabilityInfo[] querySystemCapability() throws QsQueryException {
      StorageCapabilityInfo[] storageCapabilityInfos = (StorageCapabilityInfo[]) QsQueryTemplate
            .query("SystemCapability", new String[] {}, new String[] {},
                  _callbackFactory.getStorageCapExtractor());
      return storageCapabilityInfos;
   }

   /**
    * When several capabilities carry the label, the last one in the result array is returned; none
    * gives null.
    */
   @Override
   public StorageCapabilityInfo querySystemCapability(String label) throws QsQueryException {
      StorageCapabilityInfo[] result = (StorageCapabilityInfo[]) QsQueryTemplate
            .query("GetSystemCapabilityWithLabel", new String[] { "SYSTEM-LABEL" },
                  new String[] { label }, _callbackFactory.getStorageCapExtractor());
      if (result == null || result.length == 0) {
         return null;
      }
      return result[result.length - 1];
   }

   /**
    * Looks up the pod by its urn id and returns what the pod-id extractor gives, without further
    * checks.
    */
   @Override
   public ManagedObjectReference[] queryDatastoresForPod(ManagedObjectReference storagePod)
         throws QsQueryException {
      String[] queryValues = { String.format("urn:vmomi:StoragePod:%s:%s",
            storagePod.getValue(), SpsConfiguration.getVcGuid()) };
      ManagedObjectReference[] result = (ManagedObjectReference[]) QsQueryTemplate.query(
            "GetStoragePod", new String[] { "POD-QS-ID" }, queryValues,
            _callbackFactory.getStoragePodIdExtractor());
      return result;
   }

   /**
    * Runs the VMFS query and then the NFS query with the same namespace and label, and
    * concatenates the converted references in that order; a datastore returned by both appears
    * twice.
    */
   @Override
   public ManagedObjectReference[] queryDatastoresWithSysName(String namespace, String label)
         throws QsQueryException {
      final String[] VASADATASTORE_QUERY_VARIABLES = { "VASA_VERSION", "VENDOR_NAMESPACE",
            "LABEL" };
      ArrayList<ManagedObjectReference> dsToBeAdded = new ArrayList<ManagedObjectReference>();

      String[] vmfsDatastoreQsIds = (String[]) QsQueryTemplate.query("VASAVMFSDatastore",
            VASADATASTORE_QUERY_VARIABLES, new String[] { "3.0", namespace, label },
            new ItemContentGetter());

      for (String id : vmfsDatastoreQsIds) {
         dsToBeAdded.add(QsQueryTemplate.getMoRefFromQsId(id));
      }

      String[] nfsDatastoreQsIds = (String[]) QsQueryTemplate.query("VASANFSDatastore",
            VASADATASTORE_QUERY_VARIABLES, new String[] { "3.0", namespace, label },
            new ItemContentGetter());

      for (String id : nfsDatastoreQsIds) {
         dsToBeAdded.add(QsQueryTemplate.getMoRefFromQsId(id));
      }

      return dsToBeAdded.toArray(new ManagedObjectReference[dsToBeAdded.size()]);
   }

   /**
    * Serializes the capability, stores it under urn:vmomi:<type>:<value>:<server GUID>, which uses
    * the server GUID rather than the VC GUID; any failure, including a bad URI, is logged and not
    * rethrown.
    */
   @Override
   public void updateStorageCapability(StorageLabelCapability.Information info,
         ManagedObjectReference storageCapability, String storageCapabilityType) {

      try {
         String serializeCapability = QsQueryTemplate.serializeStorageContent(info);

         if (_logger.isDebugEnabled()) {
            _logger.debug("SerializeCapability=" + serializeCapability);
         }

         String id = "urn:vmomi:" + storageCapability.getType() + ":" + storageCapability.getValue()
               + ":" + SpsConfiguration.getServerGuid();
         URI uri = new URI(id);
         SpsQsProvider.addContent(
               SpsQsProvider.getRootNode(storageCapabilityType, id, serializeCapability), uri);
      } catch (Exception e) {
         _logger.error("Catch exception during updating storage capability: ", e);
      }
   }

   @Override
   public ComplianceResultImpl queryComplianceResult(String qsId) {
      return getComplianceResultInternal("GetComplianceResultForVM", qsId);
   }

   @Override
   public RollupComplianceResultImpl queryRollupComplianceResultForVM(String qsId) {
      return getComplianceResultInternal("GetRollupComplianceResultForVM", qsId);
   }

   /**
    * Shared by the per-VM compliance lookups; the element type T is inferred from the caller's
    * return type and the list cast is unchecked, so a mismatched element only fails when the
    * caller uses it.
    */
   private static <T> T getComplianceResultInternal(String queryName, String qsId) {
      try {
         List<T> result = (List<T>) QsQueryTemplate.query(queryName,
               new String[] { "RESULT-QS-ID" }, new String[] { qsId },
               new StorageDataExtractor<T>(true));
         // Empty or null results give null; otherwise only the first element is returned.
         if (result == null || result.size() == 0) {
            return null;
         } else {
            return result.get(0);
         }
      } catch (Exception e) {
         _logger.error("getComplianceResult failed with exception: ", e);
         return null;
      }
   }

   /**
    * For each VM, reads its disk keys and creates one VirtualMachineDiskImpl per key; a null array
    * gives an empty list.
    */
   @Override
   public List<VirtualMachineDiskImpl> queryVmDisk(ManagedObjectReference[] vm) {
      List<VirtualMachineDiskImpl> disks = new ArrayList<VirtualMachineDiskImpl>();
      if (vm == null) {
         return disks;
      }
      // One try wraps the whole loop, so a failure on any VM or a key that is not an integer stops
      // processing and returns only the disks gathered so far.
      try {
         for (ManagedObjectReference singleVm : vm) {
            String[] keys = (String[]) QsQueryTemplate.query("GetAllDiskKey",
                  new String[] { "VM-QS-ID" },
                  new String[] { StorageProfileHelperImpl.getVirtualMachineQsIdWithoutXlink(singleVm) },
                  _callbackFactory.getItemContentGetter());
            for (String key : keys) {
               VirtualMachineDiskImpl disk = new VirtualMachineDiskImpl();
               disk.setVm(singleVm);
               // Keys arrive as strings and must parse as int, for example "2000" becomes disk key
               // 2000.
               disk.setDiskKey(Integer.parseInt(key));
               disks.add(disk);
            }
         }
      } catch (Exception e) {
         _logger.error("queryVmDisk failed with exception: ", e);
      }
      return disks;
   }

   /**
    * Converts each VM id returned by GetAllVM into a reference; only QsQueryException is caught,
    * and on it the references gathered so far are returned.
    */
   @Override
   public ManagedObjectReference[] getAllVM() {
      ArrayList<ManagedObjectReference> vms = new ArrayList<ManagedObjectReference>();
      try {
         String[] vmQsIds = (String[]) QsQueryTemplate.query("GetAllVM",
               new String[] {}, new String[] {}, _callbackFactory.getItemContentGetter());
         for (String qsId : vmQsIds) {
            vms.add(QsQueryTemplate.getMoRefFromQsId(qsId));
         }
      } catch (QsQueryException e) {
         _logger.error("Get all VM fail with exception", e);
      }
      return vms.toArray(new ManagedObjectReference[vms.size()]);
   }

   /**
    * Same shape as getAllVM, but catches any Exception.
    */
   @Override
   public ManagedObjectReference[] getAllStoragePod() {
      ArrayList<ManagedObjectReference> pod = new ArrayList<ManagedObjectReference>();
      try {
         String[] podQsIds = (String[]) QsQueryTemplate.query("GetAllStoragePod", new String[] {},
               new String[] {}, _callbackFactory.getItemContentGetter());
         for (String qsId : podQsIds) {
            pod.add(QsQueryTemplate.getMoRefFromQsId(qsId));
         }
      } catch (Exception e) {
         _logger.error("getAllStoragePod exception=", e);
      }
      return pod.toArray(new ManagedObjectReference[pod.size()]);
   }

   /**
    * Same shape as getAllVM for datastores; only QsQueryException is caught.
    */
   @Override
   public ManagedObjectReference[] getAllDatastore() {
      ArrayList<ManagedObjectReference> ds = new ArrayList<ManagedObjectReference>();
      try {
         String[] datastoreQsIds = (String[]) QsQueryTemplate.query("GetAllDatastore",
               new String[] {}, new String[] {}, _callbackFactory.getItemContentGetter());
         for (String qsId : datastoreQsIds) {
            ds.add(QsQueryTemplate.getMoRefFromQsId(qsId));
         }
      } catch (QsQueryException e) {
         _logger.error("getAllDatastore exception=", e);
      }
      return ds.toArray(new ManagedObjectReference[ds.size()]);
   }

   @Override
   public String getSystemLabelCapabilityForVM(ManagedObjectReference vm) {
      return getLabelCapabilityForVM("GetSysDSCapabilityForVM", vm);
   }

   @Override
   public String getCustomLabelCapabilityForVM(ManagedObjectReference vm) {
      return getLabelCapabilityForVM("GetCustDSCapabilityForVM", vm);
   }

   /**
    * Returns the single property the query yields for the VM, or null when it finds none or fails.
    */
   private String getLabelCapabilityForVM(String queryName, ManagedObjectReference vm) {
      String dsLabel = null;
      try {
         String[] queryValues = { StorageProfileHelperImpl.getVirtualMachineQsIdWithoutXlink(vm) };
         dsLabel = (String) QsQueryTemplate.query(queryName, new String[] { "VM-QS-ID" },
               queryValues, _callbackFactory.getEntityPropertyGetter());
      } catch (QsQueryException e) {
         _logger.error(queryName + " failed with exception ", e);
      }
      return dsLabel;
   }

   @Override
   public String getSystemLabelCapabilityForVMDisk(VirtualMachineDisk disk) {
      return getLabelCapabilityForVMDisk("GetSysDSCapabilityForVMDisk", disk);
   }

   @Override
   public String getCustomLabelCapabilityForVMDisk(VirtualMachineDisk disk) {
      return getLabelCapabilityForVMDisk("GetCustDSCapabilityForVMDisk", disk);
   }

   /**
    * The disk argument must be a VirtualMachineDiskImpl; the cast happens inside the try but only
    * QsQueryException is caught, so a ClassCastException reaches the caller.
    */
   private String getLabelCapabilityForVMDisk(String queryName, VirtualMachineDisk disk) {
      String dsLabel = null;
      try {
         // The VM id and the disk key as a decimal string fill VM-QS-ID and VM-DEVICE-KEY in that
         // order.
         String[] queryValues = {
               StorageProfileHelperImpl
                     .getVirtualMachineQsIdWithoutXlink(((VirtualMachineDiskImpl) disk).getVm()),
               Integer.toString(((VirtualMachineDiskImpl) disk).getDiskKey()) };
         dsLabel = (String) QsQueryTemplate.query(queryName, new String[] { "VM-QS-ID",
               "VM-DEVICE-KEY" }, queryValues, _callbackFactory.getEntityPropertyGetter());
      } catch (QsQueryException e) {
         _logger.error(queryName + "failed with exception ", e);
      }
      return dsLabel;
   }

   /**
    * Serializes the object and hands the string to persistEntityAsString; a serialization failure
    * is wrapped as PersistenceException before anything is stored.
    */
   @Override
   public void persistEntity(Object entity, String type, String id) throws PersistenceException {
      String serializeObject = null;
      try {
         serializeObject = QsQueryTemplate.serializeStorageContent(entity);
      } catch (Exception e) {
         throw new PersistenceException("Persistence failed with exception ", e);
      }
      persistEntityAsString(serializeObject, type, id);
   }

   /**
    * The id must parse as a URI; both a URISyntaxException and a failure while adding content
    * become PersistenceException.
    */
   @Override
   public void persistEntityAsString(String entity, String type, String id) throws PersistenceException {
      try {
         if (_logger.isDebugEnabled()) {
            _logger.debug("SerializeObject=" + entity);
         }
         URI uri = new URI(id);
         SpsQsProvider.addContent(SpsQsProvider.getRootNode(type, id, entity), uri);
      } catch (Exception e) {
         throw new PersistenceException("Persistence failed with exception ", e);
      }
   }

   /**
    * Logs and rethrows as RemoveException; an id that is not a valid URI fails here too.
    */
   @Override
   public void removeEntity(String id) throws RemoveException {
      try {
         URI uri = new URI(id);
         SpsQsProvider.deleteContent(uri);
      } catch (Exception e) {
        _logger.error("Failed to delete XML document from inventory service:", e);
        throw new RemoveException("Removing storage entity failed with exception: ", e);
      }
   }

   /**
    * Obtains a QueryDispatcher proxy through the shared proxy strategy on every call and pulls the
    * provider feed for serverGuid starting at generation gen; a ClientException is logged and
    * wrapped.
    */
   @Override
   public PullAtomFeed getFeed(long gen, String serverGuid) throws FeedAcquisitionException {

      ProxyStrategy _proxyStrategy = QsProxyStrategy.getInstance();
      QueryDispatcher dispatcher = (QueryDispatcher)
              ServiceProxyFactory.getServiceObject(QueryDispatcher.class, "QueryDispatcher", _proxyStrategy); 
      try {
         return dispatcher.getProviderFeed(serverGuid, gen);
      } catch (ClientException e) {
         _logger.error("Failed to pull atom feed from QS: ", e);
         throw new FeedAcquisitionException("Getting PullAtomFeed from QS failed: ", e);
      }
   }

   /**
    * Looks up the provider's namespace first, then runs the metadata query pinned to that provider
    * UUID through the TARGET_SPECIFIC_UUID option.
    */
   @Override
   public CapabilityObjectSchema[] queryCapabilityMetadata(String providerUuid)
         throws QsQueryException {
      final String namespace = getVasaProviderNamespace(providerUuid);
      Map<String, Object> options = new HashMap<String, Object>();
      options.put(QueryDispatcher.QueryOption.TARGET_SPECIFIC_UUID.toString(), providerUuid);

      List<CapabilityObjectSchema> schemaList = new ArrayList<CapabilityObjectSchema>();

      Object[] schemaObjList = (Object[]) QsQueryTemplate.queryWithOptions(
            "QueryProviderMetadata", 
            new String[] { "VASA_VERSION", "VENDOR_NAMESPACE" },
            new String[] { "3.0", namespace }, 
            options,
            new SerializedObjectExtractor());
      // Each item is cast to CapabilityObjectSchema; null items are dropped, so the returned array
      // can be shorter than the query result.
      for (Object schemaObj : schemaObjList) {
         CapabilityObjectSchema schema = (CapabilityObjectSchema) schemaObj;
         if (schema != null) {
            schemaList.add(schema);
         }
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("Found " + schemaList.size() + " schemas for provider " + providerUuid);
      }
      return schemaList.toArray(new CapabilityObjectSchema[schemaList.size()]);
   }

   /**
    * Same flow as queryCapabilityMetadata with the profile query; null profiles are dropped.
    */
   @Override
   public CapabilityBasedProfile[] queryCapabilityProfile(String providerUuid)
         throws QsQueryException {
      final String namespace = getVasaProviderNamespace(providerUuid);
      Map<String, Object> options = new HashMap<String, Object>();
      options.put(QueryDispatcher.QueryOption.TARGET_SPECIFIC_UUID.toString(), providerUuid);

      List<CapabilityBasedProfile> profileList = new ArrayList<CapabilityBasedProfile>();

      Object[] profileObjList = (Object[]) QsQueryTemplate.queryWithOptions(
            "QueryProviderProfile", 
            new String[] { "VASA_VERSION", "VENDOR_NAMESPACE" },
            new String[] { "3.0", namespace }, 
            options,
            new SerializedObjectExtractor());

      for (Object profileObj : profileObjList) {
         CapabilityBasedProfile profile = (CapabilityBasedProfile) profileObj;
         if (profile != null) {
            profileList.add(profile);
         }
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("Found " + profileList.size() + " profiles for provider " + providerUuid);
      }
      return profileList.toArray(new CapabilityBasedProfile[profileList.size()]);
   }

   /**
    * Same flow again with the default-profile query, casting each item to
    * DefaultCapabilityBasedProfile.
    */
   @Override
   public DefaultCapabilityBasedProfile[] queryDefaultCapabilityProfile(String providerUuid)
         throws QsQueryException {
      final String namespace = getVasaProviderNamespace(providerUuid);
      Map<String, Object> options = new HashMap<String, Object>();
      options.put(QueryDispatcher.QueryOption.TARGET_SPECIFIC_UUID.toString(), providerUuid);

      List<DefaultCapabilityBasedProfile> profileList = new ArrayList<DefaultCapabilityBasedProfile>();

      Object[] profileObjList = (Object[]) QsQueryTemplate.queryWithOptions(
            "QueryDefaultProviderProfile", 
            new String[] { "VASA_VERSION", "VENDOR_NAMESPACE" },
            new String[] { "3.0", namespace }, 
            options,
            new SerializedObjectExtractor());

      for (Object profileObj : profileObjList) {
         DefaultCapabilityBasedProfile profile = (DefaultCapabilityBasedProfile) profileObj;
         if (profile != null) {
            profileList.add(profile);
         }
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("Found " + profileList.size() + " default profiles for provider " + providerUuid);
      }
      return profileList.toArray(new DefaultCapabilityBasedProfile[profileList.size()]);
   }

   public String[] queryVasaProviderForServerObjRef(ServerObjectRef entity) {
      // TODO : actually implement query
      return null;
   }

   /**
    * Takes the id from getContainerId and keeps only what follows its last colon, for example
    * "vsan:52ab" becomes "52ab"; an id without a colon is returned whole.
    */
   @Override
   public String getDatastoreContainerId(String datastoreMoId) throws QsQueryException {
      String result = getContainerId(datastoreMoId);
      if (result == null || result.length() == 0) {
         return null;
      } else {
         if (result.lastIndexOf(":") != -1) {
            return result.substring((result.lastIndexOf(":") + 1), result.length());
         }
         return result;
      }
   }

   @Override
   public String getContainerId(String datastoreMoId) throws QsQueryException {

      String[] queryValues = { datastoreMoId , SpsConfiguration.getVcGuid() };

      String result = (String) QsQueryTemplate.query("QueryDatastoreUrl",
                                                    new String[] { "DATASTORE_MOID" , "VC_GUID"},
                                                    queryValues,
                                                    _callbackFactory.getEntityPropertyGetter());

      if (_logger.isTraceEnabled()) {
         _logger.trace("[getDatastoreContainerId] Query Result: " + result);
      }
      if (result == null || result.length() == 0) {
         return null;
      } else {
         String datastorePrefix = "ds:///vmfs/volumes/";
         // Both the 19-character prefix and a trailing slash are required; any other URL shape is
         // logged at debug level and gives null.
         if (result.startsWith(datastorePrefix) && result.endsWith("/")) {
            return result.substring(datastorePrefix.length(), result.length() - 1);
         } else {
            if (_logger.isDebugEnabled()) {
               _logger.debug("Can not find datastore url: " + result);
            }
            return null;
         }
      }
   }

   @Override
   public boolean isVMHomeOnObjectBasedStorage(ManagedObjectReference vm)
         throws QsQueryException {
      return isVMHomeOnObjectBasedStorageInt(vm, /*retryWithSyncProvider*/ false);
   }

   @Override
   public boolean isVMHomeOnObjectBasedStorageWithRetry(ManagedObjectReference vm)
         throws QsQueryException {
      return isVMHomeOnObjectBasedStorageInt(vm, /*retryWithSyncProvider*/ true);
   }

   /**
    * Builds a new options map on each call that targets the "vpx" product with the VC GUID and
    * sets the SYNC_PROVIDER flag to true; used by every retry in this class.
    */
   private Map<String, Object> constructOptionsForSyncProvider() {
      Map<String, Object> options = new HashMap<String, Object>();
      options.put(QueryDispatcher.QueryOption.TARGET_SPECIFIC_PRODUCT.name(), "vpx");
      options.put(QueryDispatcher.QueryOption.TARGET_SPECIFIC_UUID.name(), SpsConfiguration.getVcGuid());
      options.put(QueryDispatcherImpl.InternalOption.SYNC_PROVIDER.name(), true);
      return options;
   }

   /**
    * Maps a container id back to a datastore moid by cutting the urn id between its 20-character
    * prefix and its last colon, for example urn:vmomi:Datastore:datastore-12:<guid> gives
    * "datastore-12".
    */
   public String getContainerDatastoreId(String containerId) throws QsQueryException {
      String[] queryValues = { containerId };
      String result = (String) QsQueryTemplate.query("QueryDatastoreFromContainerId",
                                                     new String[] { "CONTAINER_ID" },
                                                     queryValues,
                                                     _callbackFactory.getEntityPropertyGetter());
      if (result == null || result.length() == 0) {
         return null;
      } else {
         int endIdx = result.lastIndexOf(":");
         // Ids without the datastore prefix are logged as errors and give null.
         if (result.startsWith(DATASTORE_QSID_PREFIX) && endIdx > 0) {
            return result.substring(DATASTORE_QSID_PREFIX.length(), endIdx);
         } else {
            _logger.error("Invalid datastore qsid: " + result);
            return null;
         }
      }
   }

   /**
    * Parses the free-space property as a long; an empty result or a value that is not a number
    * gives 0, so 0 also stands for "unknown".
    */
   @Override
   public long getDatastoreFreeSpace(String datastoreMoId) throws QsQueryException {
      String[] queryValues = { datastoreMoId, SpsConfiguration.getVcGuid() };
      String result = (String) QsQueryTemplate.query("QueryDatastoreFreeSpace",
                                                     new String[] { "DATASTORE_MOID", "VC_GUID" },
                                                     queryValues,
                                                     _callbackFactory.getEntityPropertyGetter());

      if (result == null || result.length() == 0) {
         return 0;
      } else {
         try {
            return Long.valueOf(result);
         }
         catch (NumberFormatException ex) {
            _logger.error("Failed to fetch datastore free space: " + result);
            return 0;
         }
      }
   }

   /**
    * Wraps each returned id in a ProfileId in the same order; no results gives null rather than an
    * empty array.
    */
   @Override
   public ProfileId[] getAssociatedProfileForContainer(String containerId) throws QsQueryException {
      String[] results = (String[]) QsQueryTemplate.query(
            "QueryProfileIdFromResourceId",
            new String[] { "VASA_VERSION", "RESOURCE_ID" },
            new String[] { "3.0", containerId },
            new ItemContentGetter());
      if (results == null || results.length == 0) {
         return null;
      } else {
         ProfileId[] profileIds = new ProfileId[results.length];
         for (int i = 0; i < results.length; i++) {
            profileIds[i] = new ProfileId(results[i]);
         }
         return profileIds;
      }
   }

   /**
    * Strips a leading "vvol:" or "VSAN:" from each result in place, for example "VSAN:52ab"
    * becomes "52ab"; other strings are returned unchanged, and no results gives null.
    */
   @Override
   public String[] getAssociatedContainersForProfile(ProfileId profileId) throws QsQueryException {
      String[] results = (String[]) QsQueryTemplate.query(
            "QueryResourceIdFromProfileId",
            new String[] { "VASA_VERSION", "PROFILE_ID" },
            new String[] { "3.0", profileId.getUniqueId() },
            new ItemContentGetter());
      if (results == null || results.length == 0) {
         return null;
      } else {
         for (int i = 0; i < results.length; i++) {
            if (results[i].startsWith(VVOL_PREFIX)) {
               results[i] = results[i].substring(VVOL_PREFIX.length());
            } else if (results[i].startsWith(VSAN_PREFIX)) {
               results[i] = results[i].substring(VSAN_PREFIX.length());
            }
         }

         return results;
      }
   }

   /**
    * Returns the first item of the query result.
    */
   @Override
   public String getVirtualDiskUUID(String vmMoRef, 
                                 String diskKey) throws QsQueryException {
          String[] queryValues = {vmMoRef, SpsConfiguration.getVcGuid(), diskKey};
          String[] result =
                  (String[]) QsQueryTemplate.query(
                          "QueryVirtualDiskUUID",	                          
                          new String[]{"VM_MOID","VC_GUID", "DISK_KEY"},
                          queryValues,
                          new ItemContentGetter());
          return result[0];
   }  
   
   /**
    * Returns the first UUID with surrounding whitespace trimmed, or null when nothing comes back.
    */
   @Override
   public String queryVMHomeUuid(ManagedObjectReference vm) throws QsQueryException {
          String[] queryValues = {vm.getValue(), SpsConfiguration.getVcGuid()};
          String[] result =
                  (String[]) QsQueryTemplate.query(
                          "QueryVMHomeUUID",	                          
                          new String[]{"VM_MOID","VC_GUID"},
                          queryValues,
                          new ItemContentGetter());
          
          if(result != null && result.length > 0){
             return result[0].trim();
          } else {
             return null;
          }
   }


/**
 * Reads the disk's datastore URL and treats it as object-based storage when it contains
 * "/vmfs/volumes/vsan" or "/vmfs/volumes/vvol"; matching is case-sensitive and an empty result
 * gives false.
 */
@Override
public boolean isVirtualDiskOnObjectBasedStorage(ManagedObjectReference vm,
      String diskKey) throws QsQueryException {
      
       String[] queryValues = {vm.getValue(), SpsConfiguration.getVcGuid(), diskKey};
       String result =
               (String) QsQueryTemplate.query(
                       "QueryVirtualDiskDatastoreURL",	                          
                       new String[]{"VM_MOID","VC_GUID", "DISK_KEY"},
                       queryValues,
                       _callbackFactory.getEntityPropertyGetter());
        if(result != null && result.length() > 0) {
            String dsPath = result.trim();
            if (_logger.isDebugEnabled()) {
               _logger.debug("DSPATH IS : " + dsPath);
            }
            if(dsPath != null && dsPath.trim().length() > 0) {
               return dsPath.contains("/vmfs/volumes/vsan") || dsPath.contains("/vmfs/volumes/vvol");
            } else {
               return false;
            }
         } else {
            return false;
         }
}

/**
 * With a non-blank disk key the disk's datastore URL is used, otherwise the VM home path with the
 * sync-provider retry; a VM or type that is null gives null.
 */
@Override
public String queryContainerId(ManagedObjectReference vm, String diskKey)
      throws QsQueryException {
       String url = null;
       String containerId = null;
       if (vm != null && vm.getType() != null) {
          if (diskKey != null && diskKey.trim().length() > 0 ) {
             url = queryVirtualDiskOnDatastoreUrl(vm, diskKey);
            // getDatastore URL - then get container id 
             if (url != null) {
                containerId = url.substring(url.indexOf(VOLUMES) + 8, url.length() - 1);
             }
            
         } else {
             // The VM home path is cut from the same point but without dropping a final character.
             url = queryVMHomeDatastore(vm, /*retryWithSyncProvider*/ true);
            // getDatastore URL - then get container id
             containerId = url.substring(url.indexOf(VOLUMES) + 8, url.length());
         } 
       }
       if(containerId != null) {
          if (_logger.isDebugEnabled()) {
             _logger.debug("ContainerId is :" + containerId);
          }
          // Every "vsan" becomes "VSAN", so "vsan:52ab" becomes "VSAN:52ab".
          containerId = containerId.replaceAll("vsan", "VSAN"); // use uppercase VSAN in the container id
       }
      return containerId;
}

/**
 * Same query and variable order as isVirtualDiskOnObjectBasedStorage, returned untrimmed.
 */
private String queryVirtualDiskOnDatastoreUrl(ManagedObjectReference vm,
      String diskKey) throws QsQueryException {
       String[] queryValues = {vm.getValue(), SpsConfiguration.getVcGuid(), diskKey};
       return (String) QsQueryTemplate.query(
            "QueryVirtualDiskDatastoreURL",	                          
            new String[]{"VM_MOID","VC_GUID", "DISK_KEY"},
            queryValues,
            _callbackFactory.getEntityPropertyGetter());
}

/**
 * Requires exactly one datastore moid for the VM home; zero or several results throw
 * QsQueryException, while a null VM or type gives null without a query.
 */
@Override
public ManagedObjectReference queryVmHomeDatastore(ManagedObjectReference vm)
      throws QsQueryException {
       ManagedObjectReference moRef = null;
       if(vm != null && vm.getType() != null) {
          String[] queryValues = {vm.getValue(), 
                                  SpsConfiguration.getVcGuid()};
          String[] result = (String[]) QsQueryTemplate.query(
                      "QueryDatastoreMoForVmHome",	                          
                      new String[]{"VM_MOID","VC_GUID"},
                      queryValues,
                      _callbackFactory.getItemContentGetter());
           // The single moid is trimmed before it becomes a Datastore reference.
           if(result != null && result.length == 1) {
              moRef = getDatastoreMo(result[0].trim());
           } else {
              String msg = "Invalid result for vm home-datastore mapping";
              _logger.error("[queryVmHomeDatastore] " + msg);
              throw new QsQueryException(msg);
           }
       } 
      return moRef; 
}

/**
 * Like queryVmHomeDatastore but per disk; a blank disk key gives null without a query.
 */
@Override
public ManagedObjectReference queryVmDiskDatastore(ManagedObjectReference vm, String diskKey)
      throws QsQueryException {
       ManagedObjectReference moRef = null;
       if (vm != null && vm.getType() != null && diskKey != null && diskKey.trim().length() > 0) {
          // The disk key comes second here, matching the variable names VM_MOID, DISK_KEY,
          // VC_GUID.
          String[] queryValues = {vm.getValue(), diskKey, SpsConfiguration.getVcGuid() };
          String[] result = (String[]) QsQueryTemplate.query(
                "QueryDatastoreMoForDisk",                          
                new String[]{"VM_MOID","DISK_KEY", "VC_GUID"},
                queryValues,
                _callbackFactory.getItemContentGetter());
          if(result != null && result.length == 1) {
             moRef = getDatastoreMo(result[0].trim());
          } else {
             String msg = "Invalid result for disk-datastore mapping";
             _logger.error("[queryVmDiskDatastore] " + msg);
             throw new QsQueryException(msg);
          } 
       }
      return moRef; 
}

/**
 * Builds a Datastore reference from a bare moid; no server GUID is set on it.
 */
private ManagedObjectReference getDatastoreMo(String value) {
       ManagedObjectReference datastore = new ManagedObjectReference();
       datastore.setType("Datastore");
       datastore.setValue(value);
      return datastore;  
}

/**
 * Despite the throws clause, query failures are logged and give null.
 */
@Override
public String getDatastoreType(String datastoreMoref) throws QsQueryException {
   String[] queryValues = { String.format("urn:vmomi:Datastore:%s:%s",
                                                      datastoreMoref,
                                                      SpsConfiguration.getVcGuid())
                           };
   try {
      return (String) QsQueryTemplate.query("GetDatastoreType",
                                            new String[] { "DATASTORE-QS-ID" },
                                            queryValues,
                                            _callbackFactory.getEntityPropertyGetter());
   } catch (QsQueryException ex) {
      _logger.error("Getting datastore type failed: ", ex);
      return null;
   }
}

/**
 * Builds one comma-separated list of quoted datastore ids, for example ["ds-1","ds-2"] gives
 * "urn:vmomi:Datastore:ds-1:G","urn:vmomi:Datastore:ds-2:G" with G the VC GUID, and runs a single
 * query for all of them.
 */
@Override
public Map<String, String> getDatastoreTypes(String[] datastoreMorefs) throws QsQueryException {
   StringBuilder sb = new StringBuilder();
   for (String datastore : datastoreMorefs) {
      sb.append("\"" + DATASTORE_QSID_PREFIX + datastore + ":" + SpsConfiguration.getVcGuid() + "\",");
   }
   // The array must not be empty: with no entries the builder is empty and deleteCharAt(-1) throws
   // StringIndexOutOfBoundsException.
   sb.deleteCharAt(sb.length() - 1);  // delete the last ","

   try {
      Map<String, String> result = new HashMap<String, String>();

      String[] datastoreQsIdTypeCsv = (String[]) QsQueryTemplate.query("GetDatastoreTypes",
            new String[] { "DATASTORE-QS-ID-CSV" },
            new String[] { sb.toString() }, 
            _callbackFactory.getItemContentGetter());

      // Each row is expected as "<datastore id>,<type>"; rows with fewer than two fields are
      // skipped and a repeated datastore keeps the type of its last row.
      for (String qsIdType : datastoreQsIdTypeCsv) {
         String[] data = qsIdType.split(",");
         if (data != null && data.length >= 2) {
            result.put(QsQueryTemplate.getMoRefFromQsId(data[0].trim()).getValue(), data[1].trim());
         }
      }
      return result;
   } catch (QsQueryException ex) {
      _logger.error("Getting datastore type failed: ", ex);
      throw ex;
   }
}

/**
 * Any failure is logged and, like a null result, gives an empty list rather than an exception.
 */
@Override
public List<RollupComplianceResultImpl> getAllRollupComplianceResults() throws QsQueryException {
   Object result = null;
   try {
      result = QsQueryTemplate.query("GetAllRollupComplianceResultForVM", new String[] {}, new String[] {},
            new StorageDataExtractor<RollupComplianceResultImpl>(false));
   } catch (Exception e) {
      _logger.error("getAllRollupComplianceResult failed with exception: ", e);
   }
   if (result == null) {
      return new ArrayList<RollupComplianceResultImpl>();
   }
   return (List<RollupComplianceResultImpl>) result;
}

/**
 * Resolves the VM home path and applies the same vsan/vvol substring test as
 * isVirtualDiskOnObjectBasedStorage; a null or blank path gives false.
 */
private boolean isVMHomeOnObjectBasedStorageInt(ManagedObjectReference vm,
                                                boolean retryWithSyncProvider) throws QsQueryException {
   String dsPath = queryVMHomeDatastore(vm, retryWithSyncProvider);
   if (dsPath != null && dsPath.trim().length() > 0) {
      return dsPath.contains("/vmfs/volumes/vsan") || dsPath.contains("/vmfs/volumes/vvol");
   } else {
      return false;
   }
}

/**
 * Runs QueryVmHomeDatastorePath and, when enabled, repeats it with sync-provider options only if
 * the first result was null or empty.
 */
private String queryVMHomeDatastore(ManagedObjectReference vm,
                                    boolean retryWithSyncProvider) throws QsQueryException {
   if (vm != null && vm.getValue() != null) {
      String[] queryValues = {vm.getValue(), SpsConfiguration.getVcGuid()};
      String[] result = (String[])QsQueryTemplate.query("QueryVmHomeDatastorePath",
                                                        new String[]{"VM_MOID","VC_GUID"},
                                                        queryValues,
                                                        _callbackFactory.getItemContentGetter());
      if ((result == null || result.length == 0) && retryWithSyncProvider) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("[queryVMHomeDatastore] returned null for vm:" + vm + ". Retrying by enabling sync_provider.");
         }
         result = (String[])QsQueryTemplate.queryWithOptions("QueryVmHomeDatastorePath",
               new String[]{"VM_MOID","VC_GUID"},
               queryValues,
               constructOptionsForSyncProvider(),
               _callbackFactory.getItemContentGetter());
         if (_logger.isDebugEnabled()) {
            _logger.debug("[queryVMHomeDatastore] completed for vm:" + vm);
         }
      }

      // Exactly one path is required; zero or several throw QsQueryException, whose message holds
      // the array's default string form rather than its contents.
      if(result != null && result.length == 1) {
         return result[0];
      } else {
         String msg = "Invalid result for vm home-datastore path " + result;
         _logger.error("[queryVMHomeDatastore] " + msg);
         throw new QsQueryException(msg);
      }
      
   } else {
      // A null VM or moid gives null without any query.
      return null;
   }
}

/**
 * Returns the first root folder name, or null when the query fails or finds none.
 */
@Override
public String getVCRootFolderName() throws QsQueryException {
   String[] rootFolderNames = null;
   try {
      rootFolderNames = (String[])QsQueryTemplate.query("GetVCRootFolderName", new String[0], new String[0],
            _callbackFactory.getItemContentGetter());
   } catch (QsQueryException e) {
      _logger.error("getVCRootFolderName failed with exception ", e);
   }
   if (rootFolderNames != null && rootFolderNames.length > 0) {
      return rootFolderNames[0];
   } else {
      return null;
   }
}
}
