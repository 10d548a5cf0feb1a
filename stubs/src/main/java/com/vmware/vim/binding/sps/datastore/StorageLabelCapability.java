/*
 * Stand-in for the binding managed object sps.datastore.StorageLabelCapability.
 */
package com.vmware.vim.binding.sps.datastore;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface StorageLabelCapability extends ManagedObject {

   void getLabel(Future<String> label);

   void getDescription(Future<String> description);

   void getDatastore(Future<ManagedObjectReference[]> datastore);

   StorageLabelCapability.Information getInformation();

   void queryLabel(Future<String> label);

   void queryDescription(Future<String> description);

   void queryDatastore(Future<ManagedObjectReference[]> datastore);

   void queryInformation(Future<StorageLabelCapability.Information> information);

   void associateDatastore(ManagedObjectReference[] datastore, Future<Void> result);

   void dissociateDatastore(ManagedObjectReference[] datastore, Future<Void> result);

   void destroy(Future<Void> result);

   public interface Information extends DataObject {

      ManagedObjectReference getCapability();

      void setCapability(ManagedObjectReference capability);

      String getLabel();

      void setLabel(String label);

      String getDescription();

      void setDescription(String description);

      ManagedObjectReference[] getDatastore();

      void setDatastore(ManagedObjectReference[] datastore);
   }
}
