/*
 * Plain holder that pairs one datastore reference with the custom and system label found for it.
 * fetchDatastoreCapability fills one per requested datastore, and a label stays null when no
 * labelled capability was found.
 */
package com.vmware.sps.datastore;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DatastoreCapabilityData {
   private String _systemLabel;
   private String _customLabel;
   private ManagedObjectReference _datastore;

   public void setSystemLabel(String label) {
      _systemLabel = label;
   }

   public String getSystemLabel() {
      return _systemLabel;
   }

   public void setCustomLabel(String customLabel) {
      _customLabel = customLabel;
   }

   public String getCustomLabel() {
      return _customLabel;
   }

   public void setDatastore(ManagedObjectReference datastore) {
      _datastore = datastore;
   }

   public ManagedObjectReference getDatastore() {
      return _datastore;
   }
}
