/*
 * Stand-in for the data classes of the binding managed object sps.datastore.StorageLabelCapability.
 */
package com.vmware.vim.binding.impl.sps.datastore;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.sps.datastore.StorageLabelCapability;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class StorageLabelCapability_Impl {

   public static class InformationImpl extends DataObjectImpl
         implements StorageLabelCapability.Information {

      private static final long serialVersionUID = 1L;

      private ManagedObjectReference capability;
      private String label;
      private String description;
      private ManagedObjectReference[] datastore;

      @Override
      public ManagedObjectReference getCapability() {
         return capability;
      }

      @Override
      public void setCapability(ManagedObjectReference capability) {
         this.capability = capability;
      }

      @Override
      public String getLabel() {
         return label;
      }

      @Override
      public void setLabel(String label) {
         this.label = label;
      }

      @Override
      public String getDescription() {
         return description;
      }

      @Override
      public void setDescription(String description) {
         this.description = description;
      }

      @Override
      public ManagedObjectReference[] getDatastore() {
         return datastore;
      }

      @Override
      public void setDatastore(ManagedObjectReference[] datastore) {
         this.datastore = datastore;
      }
   }
}
