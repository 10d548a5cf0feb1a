/*
 * Stand-in for the binding data type vim.vm.device.VirtualDevice.
 */
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VirtualDevice extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private int key;
   private VirtualDevice.BackingInfo backing;

   public int getKey() {
      return key;
   }

   public void setKey(int key) {
      this.key = key;
   }

   public VirtualDevice.BackingInfo getBacking() {
      return backing;
   }

   public void setBacking(VirtualDevice.BackingInfo backing) {
      this.backing = backing;
   }

   public static class BackingInfo extends DataObjectImpl {

      private static final long serialVersionUID = 1L;
   }

   public static class FileBackingInfo extends VirtualDevice.BackingInfo {

      private static final long serialVersionUID = 1L;

      /**
       * Only datastore is kept here; the vSphere FileBackingInfo also carries the file's name
       * (fileName).
       */
      private ManagedObjectReference datastore;

      public ManagedObjectReference getDatastore() {
         return datastore;
      }

      public void setDatastore(ManagedObjectReference datastore) {
         this.datastore = datastore;
      }
   }
}
