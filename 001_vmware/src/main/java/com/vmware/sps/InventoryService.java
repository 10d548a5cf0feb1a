package com.vmware.sps;

import com.vmware.sps.datastore.StorageCapabilityInfo;
import com.vmware.sps.fault.FeedAcquisitionException;
import com.vmware.sps.fault.PersistenceException;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.fault.RemoveException;
import com.vmware.sps.profile.StorageProfileData;
import com.vmware.vim.binding.impl.sps.profile.RollupComplianceResultImpl;
import com.vmware.vim.binding.impl.sps.profile.VirtualMachineDiskImpl;
import com.vmware.vim.binding.impl.vim.profile.ComplianceResultImpl;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.DefaultCapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.sps.datastore.StorageLabelCapability;
import com.vmware.vim.binding.sps.profile.VirtualMachineDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.query.core.provider.pull.PullAtomFeed;

import java.util.List;
import java.util.Map;

/**
 * A service for inventory related requests.
 */
public interface InventoryService {
   /*------------Query Service specific APIs ------------------*/
   public static final String VASA_VERSION_1_0 = "1.0";
   /**
    * These strings are compared with equals() against the provider's reported version, so they
    * must match that text exactly.
    */
   public static final String VASA_VERSION_1_5 = "1.5";
   public static final String VASA_VERSION_2_0 = "2.0";
   /**
    * Maps to the VASA 3.0 provider in VendorProvider.
    */
   public static final String VASA_VERSION_3_0 = "3.0";

   /**
    * Return VASA capabilities for a given provider
    *
    * @param providerId
    *           The Id of the VASA provider whose capabilities we are intersted in
    * @param namespace
    *           The namespaces to whose capabilities we are interested in
    * @return VASA capabilities for a given provider
    * @throws QsQueryException
    */
   String[] getVasaSystemCapabilityWithProvider(String providerId, String namespace)
         throws QsQueryException;

   /**
    * Retrieve a list of active VASA Providers
    *
    * @return an array containing the Provider IDs of active VASA Providers
    */
   String[] getAllVasaProvider() throws QsQueryException;

   /**
    * Retrieve the uuid of VASA provider
    *
    * @param providerId
    *           VASA provider ID
    *
    * @return uuid of the VASA provider
    *
    * @throws QsQueryException
    *            if QueryService is unavailable
    */
   String getVasaProviderUuid(String providerId) throws QsQueryException;

   /**
    * Retrieve the namespace of VASA provider
    * @param providerId
    * @return VASA Provider namespace
    * @throws QsQueryException
    */
   String getVasaProviderNamespace(String providerId) throws QsQueryException;

   /**
    * Retrieve the vasa version of VASA provider
    * @param providerId
    * @return String Vasa Version
    */
   String getVasaProviderVersion(String providerId);

   /**
    * Check if a Datastore is present in the VC inventory
    *
    * @param datastore
    *           {@link ManagedObjectReference} of the Datastore to check
    *
    * @return True if the Datastore exists, false otherwise
    */
   boolean isDatastorePresent(ManagedObjectReference datastore);

   /**
    * Check if a Storage Pod is present in the VC inventory
    *
    * @param storagePod
    *           {@link ManagedObjectReference} of the Storage Pod to check
    *
    * @return True if the Storage Pod exists, false otherwise
    */
   boolean isStoragePodPresent(ManagedObjectReference storagePod);

   /**
    * Check if the System labeled capability is present in the inventory.
    *
    * @param systemLabel
    *           The system labeled capability to check
    * @return True if the system labeled capability exists, false otherwise
    */
   boolean isSystemLabelPresent(String systemLabel);

   /**
    * Check if the VirtualMachine MoRef is present in Vc inventory. This will retry in case of
    * network timeouts.
    *
    * @param virtualMachine
    *           {@link ManagedObjectReference} of the virtual machine to check
    * @return True if the VirtualMachine present in Vc inventory
    */
   boolean isValidVirtualMachineWithRetry(ManagedObjectReference virtualMachine);

   /**
    * Check if the VirtualMachine MoRef is present in Vc inventory
    *
    * @param virtualMachine
    *           {@link ManagedObjectReference} of the virtual machine to check
    * @return True if the VirtualMachine present in Vc inventory
    */
   boolean isValidVirtualMachine(ManagedObjectReference virtualMachine);

   /**
    * Check if the VirtualMachineDisk is present in Vc inventory
    *
    * @param virtualDisk
    *           the virtual machine disk to check
    * @return True if the VirtualMachineDisk present in Vc inventory
    */
   boolean isValidVirtualMachineDisk(VirtualMachineDisk virtualDisk);

   /**
    * Check if the VirtualMachineDisk Uuid is present in Vc and back QS inventory. This will retry
    * in case of network timeouts.
    *
    * @param virtualMachineUuid
    *           uuid of the virtual machine
    * @param virtualDiskUuid
    *           uuid of the virtual machine disk to check
    * @return True if the VirtualMachineDisk uuid is present in Vc and back QS inventory
    */
   boolean isValidVirtualMachineDiskWithRetry(String virtualMachineUuid, String virtualDiskUuid);

   /**
    * Gets all the {@link StorageProfileData} available to SPS.
    *
    * @return An StorageProfileData array representing all the {@link StorageProfileData} available
    *         to SPS.
    */
   public StorageProfileData[] getAllStorageProfile();

   /**
    * Queries the custom capabilities for a given Datastore
    *
    * @param datastore
    *           {@link ManagedObjectReference} of the datastore to query
    *
    * @return StorageCapabilityInfo[] array of custom capabilities and optional labels associated
    *         with the datastore, if any, otherwise returns null
    * @throws QsQueryException
    */
   StorageCapabilityInfo[] queryDatastoreCustomCapability(ManagedObjectReference datastore)
         throws QsQueryException;

   /**
    * Queries the system capabilities for a given Datastore
    *
    * @param datastore
    *           {@link ManagedObjectReference} of the datastore to query
    *
    * @return StorageCapabilityInfo[] array of system defined capabilities and optional labels
    *         associated with the datastore
    * @throws QsQueryException
    */
   StorageCapabilityInfo[] queryDatastoreSystemCapability(ManagedObjectReference datastore)
         throws QsQueryException;

   /**
    * Queries all the custom capabilities defined under Storage Capability Container and domain
    * container
    *
    * @return StorageCapabilityInfo array of custom capabilities available to SPS.
    * @throws QsQueryException
    */
   StorageCapabilityInfo[] queryCustomCapability() throws QsQueryException;

   /**
    * Retrieves the set of system capabilities provided by the VASA provider.
    *
    * @return a {@link StorageCapabilityInfo} array containing all the system capabilities
    * @throws QsQueryException
    *            if QueryService is unavailable
    */
   StorageCapabilityInfo[] querySystemCapability() throws QsQueryException;

   /**
    * Get the capability information given a system capability name
    *
    * @param capabilityName
    *           . returns null if not found.
    * @throws QsQueryException
    */
   StorageCapabilityInfo querySystemCapability(String capabilityName) throws QsQueryException;

   /**
    * Queries all datastore MoRefs within a storage pod
    *
    * @param storagePod
    *           {@link ManagedObjectReference} of the Storage Pod to query
    *
    * @return datastore MoRefs within the storage pod
    * @throws QsQueryException
    *            if QueryService is unavailable
    */
   ManagedObjectReference[] queryDatastoresForPod(ManagedObjectReference storagePod)
         throws QsQueryException;

   /**
    * Queries the datastores which has specific SystemLabel value.
    *
    * @param systemLabelValue
    *           Value of SystemLabelCapability property set in mapped datastore
    * @param capabilityNs
    *           Namespace of the system label.
    *
    * @return ManagedObjectReference[] array of datastore MoRefs
    * @throws QsQueryException
    */
   ManagedObjectReference[] queryDatastoresWithSysName(String systemLabelValue, String capabilityNs)
         throws QsQueryException;

   /**
    * Update or set the original storage profile information of the datastore.
    *
    * @param originalProfile
    *           {@link StorageLabelCapability.Information} of the original storage profile
    * @param datastore
    *           {@link ManagedObjectReference} of the datastore
    * @param name
    *           Optional label for the profile
    */
   void updateStorageCapability(StorageLabelCapability.Information originalProfile,
         ManagedObjectReference datastore, String name);

   /**
    * Return the compliance result of an entity.
    *
    * @param entityId
    *           Id of entity to check
    *
    * @return compliance result of the entity
    */
   ComplianceResultImpl queryComplianceResult(String entityId);

   /**
    * Rolled up the compliance status of vm disks attached to vm and return the final compliance
    * status for entire vm.
    * @param vmId
    *           Id of vm to check
    * @return RollupComplianceResultImpl if vm is valid, null otherwise
    */

   RollupComplianceResultImpl queryRollupComplianceResultForVM(String vmId);

   /**
    * Return the details of entities.
    *
    * @param entities
    *           Array of entity IDs
    */
   List<VirtualMachineDiskImpl> queryVmDisk(ManagedObjectReference[] entities);

   /**
    * Get all virtual machine MoRefs
    *
    * @return array of virtual machine MoRefs
    */
   ManagedObjectReference[] getAllVM();

   /**
    * Get all storage pod MoRefs
    *
    * @return array of storage pod MoRefs
    */
   ManagedObjectReference[] getAllStoragePod();

   /**
    * Get all datastore MoRefs
    *
    * @return array of datastore MoRefs
    */
   ManagedObjectReference[] getAllDatastore();

   /**
    * Gets the system labeled capabilities for a given virtual machine.
    *
    * @param vm
    *           {@link ManagedObjectReference} of the virtual machine to check
    * @return system label capability, otherwise null
    */
   String getSystemLabelCapabilityForVM(ManagedObjectReference vm);

   /**
    * Gets the Custom labeled capabilities for a given virtual machine.
    *
    * @param vm
    *           {@link ManagedObjectReference} of the virtual machine to check
    * @return custom label capability, otherwise null
    */
   String getCustomLabelCapabilityForVM(ManagedObjectReference vm);

   /**
    * Gets the system labeled capabilities for a given virtual machine disk.
    *
    * @param diskId
    *           disk to be checked
    * @return system label capability, otherwise null
    */
   String getSystemLabelCapabilityForVMDisk(VirtualMachineDisk diskId);

   /**
    * Gets the Custom labeled capability for a given virtual machine disk
    *
    * @param diskId
    *           disk to be checked
    * @return custom label capabilities, otherwise null
    */
   String getCustomLabelCapabilityForVMDisk(VirtualMachineDisk diskId);

   /*------------Generic QS related APIs ------------------*/

   /**
    * Persist entity in query service
    * @param entity an entity to be persisted
    * @param entityID an id of the entity
    * @param entityNamespace an namespace of the entity
    */
   void persistEntity(Object entity, String entityID, String entityNamespace)
         throws PersistenceException;

   /**
    * Persist entity in query service as string
    * @param entity an entity to be persisted
    * @param entityID an id of the entity
    * @param entityNamespace an namespace of the entity
    */
   void persistEntityAsString(String entity, String entityID, String entityNamespace)
         throws PersistenceException;

   /**
    * Remove entity from a query service
    * @param entityKey an key of entity to be removed
    */
   void removeEntity(String entityKey) throws RemoveException;

   /**
    * Return feed of requested namespace
    * @param sequenceNumber
    * @param namespace of entity for which feed is requested
    * @return
    * @throws FeedAcquisitionException
    */
   PullAtomFeed getFeed(long sequenceNumber, String namespace) throws FeedAcquisitionException;

   /*------------PBM specific APIs ------------------*/

   /**
    * Gets the all the CapabilityMetadata associated with particular namespace
    *
    * @param namespace
    * @return Array of CapabilityObjetSchema
    * @throws QsQueryException
    */
   CapabilityObjectSchema[] queryCapabilityMetadata(String namespace) throws QsQueryException;

   /**
    * Gets the All CapabilityBased Profiles associated with particular namespace
    *
    * @param namespace
    * @return Array of CapabilityBasedProfiles
    * @throws QsQueryException
    */
   CapabilityBasedProfile[] queryCapabilityProfile(String namespace) throws QsQueryException;

   /**
    * Gets the all Default Profiles associated with particular namespace
    *
    * @param namespace
    * @return Array of DefaultCapabilityBasedProfile
    * @throws QsQueryException
    */
   DefaultCapabilityBasedProfile[] queryDefaultCapabilityProfile(String namespace)
         throws QsQueryException;

   /**
    * Gets the DatastoreID associated with the given ContainerId
    *
    * @param containerId
    *           ContainerId
    * @return DatastoreMoref
    * @throws QsQueryException
    */
   String getDatastoreContainerId(String containerId) throws QsQueryException;

   /*------------PBM related APIs ------------------*/

   /**
    * Gets the containerID for the given backing object ID
    * @param objectId Backing Object Id
    * @return ContainerId
    * @throws QsQueryException
    */
   String getContainerId(String objectId) throws QsQueryException;

   /**
    * Gets the datastore for a given containerId
    * @param containerId
    * @return DatastoreObjectId
    * @throws QsQueryException
    */
   String getContainerDatastoreId(String containerId) throws QsQueryException;

   /**
    * Get free space of a datastore
    * @param datastoreMoId
    * @return long free space of datastore
    * @throws QsQueryException
    */
   long getDatastoreFreeSpace(String datastoreMoId) throws QsQueryException;

   /**
    * Gets all associated profileIDs for the given containerId
    * @param containerId
    * @return List of associated ProfileIds
    * @throws QsQueryException
    */
   ProfileId[] getAssociatedProfileForContainer(String containerId) throws QsQueryException;

   /**
    * Gets all associated ContainerIDs for the given profileIds
    * @param profileId
    * @return List of associated ContainerIds
    * @throws QsQueryException
    */
   String[] getAssociatedContainersForProfile(ProfileId profileId) throws QsQueryException;

   /**
    * Gets the Uuid for the given vmdk path
    * @param vmUuid vm instance uuid
    * @param vmdkPath vmdk path
    * @return vmdk uuid If vmdk not found, return will be null
    * @throws QsQueryException
    */
   String getVirtualDiskUUID(String vmUuid, String vmdkPath) throws QsQueryException;

   /**
    * Return the uuid of vm home object of the given virtual machine.
    * @param virtualMachine
    *           {@link ManagedObjectReference} of the virtual machine to fetch vm home uuid on.
    * @return vm home uuid
    * @throws QsQueryException
    */
   String queryVMHomeUuid(ManagedObjectReference virtualMachine) throws QsQueryException;

   /**
    * Method to check if vm home of the specified virtual machine is placed on the object based
    * storage with retry, in case of network exception, to get vm home backing uuid from VC.
    * @param virtualMachine
    *           {@link ManagedObjectReference} of the virtual machine to check
    * @return True if the object based storage, False otherwise.
    * @throws QsQueryException
    */
   boolean isVMHomeOnObjectBasedStorageWithRetry(ManagedObjectReference virtualMachine)
         throws QsQueryException;

   /**
    * Method to check if vm home of the specified virtual machine is placed on the object based
    * storage.
    * @param virtualMachine
    *           {@link ManagedObjectReference} of the virtual machine to check
    * @return True if the object based storage, False otherwise.
    * @throws QsQueryException
    */
   boolean isVMHomeOnObjectBasedStorage(ManagedObjectReference virtualMachine)
         throws QsQueryException;

   /**
    * Method to check if virtual disk is placed on the object based storage.
    * @param virtualMachine
    *           {@link ManagedObjectReference} of the virtual machine
    * @param vDiskFileBackingInfoPath
    *           Absolute path of the virtual disk whose location has to be checked, in {datastore}
    *           folder/vmname{-number}.vmdk format
    * @return True, if the object based storage, False otherwise.
    * @throws QsQueryException
    */
   boolean isVirtualDiskOnObjectBasedStorage(ManagedObjectReference virtualMachine,
         String vDiskFileBackingInfoPath) throws QsQueryException;

   /**
    * Return the uuid of an object provided datastore id and file path.
    * @param datastore
    *           {@link ManagedObjectReference} of the datastore.
    * @param filePath
    *           The file path of the object in {datastore name}folder/filename format in vSphere.
    * @return container uuid
    * @throws QsQueryException
    */
   String queryContainerId(ManagedObjectReference datastore, String filePath)
         throws QsQueryException;

   /**
    * Method to get the datastore moref on which the vm home of specified VM is placed
    * @param virtualMachine
    *           {@link ManagedObjectReference} of the virtual machine
    * @return
    * @throws QsQueryException
    */
   ManagedObjectReference queryVmHomeDatastore(ManagedObjectReference virtualMachine)
         throws QsQueryException;

   /**
    * Method to get the datastore moref, when fileBackingInfo path of the specified virtual disk is
    * provided as input parameter
    * @param virtualMachine
    *           {@link ManagedObjectReference} of the virtual machine
    * @param vDiskFileBackingInfoPath
    * @return
    * @throws QsQueryException
    */
   ManagedObjectReference queryVmDiskDatastore(ManagedObjectReference virtualMachine,
         String vDiskFileBackingInfoPath) throws QsQueryException;

   /**
    * Gets the type of the datastore.
    * @param datastoreMoId Datastore MoId
    * @return type VMFS/OBJECT etc
    * @throws QsQueryException
    */
   String getDatastoreType(String datastoreMoId) throws QsQueryException;

   /**
    * Gets the type of the datastores.
    * @param datastoreMoIds Set of Datastore MoIds
    * @return map type VMFS/OBJECT etc
    * @throws QsQueryException
    */

   Map<String, String> getDatastoreTypes(String[] datastoreMoIds) throws QsQueryException;

   /**
    * Gets all the rolled up compliance results.
    * @return <code>List</code> with all the {@link RollupComplianceResultImpl}
    * @throws QsQueryException
    */
   List<RollupComplianceResultImpl> getAllRollupComplianceResults() throws QsQueryException;

   /**
    * Gets the vc root folder name.
    * @return rootfoldername
    * @throws QsQueryException
    */

   String getVCRootFolderName() throws QsQueryException;
   /*------------VASA 3 Related Apis---------------------------*/

   /**
    * Add providerId, version tuple to in memory map
    * @param providerId
    * @param version
    */
   void addToVersionMap(String providerId, String version);

   /**
    * Remove providerId, version tuple from in memory map
    * @param providerId key
    */
   void removeFromVersionMap(String providerId);

   /**
    * Add providerId, namespace tuple to in memory map
    * @param providerId key
    * @param namespace
    */
   void addToNamespaceMap(String providerId, String namespace);

   /**
    * Remove providerId, namespace tuple from in memory map
    * @param providerId key
    */
   void removeFromNamespaceMap(String providerId);
}
