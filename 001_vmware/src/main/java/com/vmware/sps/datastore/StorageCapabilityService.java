/*
 * Extends the generated service binding with the internal operations used to manage capabilities.
 * These cover listing providers, creating, removing and rebuilding system capabilities per
 * provider, reading labels and custom capabilities for datastores, and removing one capability by
 * reference.
 */
package com.vmware.sps.datastore;

import com.vmware.sps.fault.QsQueryException;
import com.vmware.vim.binding.sps.datastore.CustomLabelCapability;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Set;

public interface  StorageCapabilityService extends com.vmware.vim.binding.sps.datastore.StorageCapabilityService {

   public Set<String> getVasaProvider() throws QsQueryException;

   public void removeSystemCapabilityForProvider(Set<String> providerUuid) throws Exception;

   public Set<String> createSystemLabelCapability(Set<String> vasaProviders) throws Exception;

   public void reInitializeSysCapabilityForProvider(Set<String> providerUuid) throws Exception;

   public DatastoreCapabilityData[] fetchDatastoreCapability(ManagedObjectReference[] datastore);

   public CustomLabelCapability queryDatastoreCustomCapability(ManagedObjectReference datastore);

   public void removeCapability(ManagedObjectReference moRef);
}
