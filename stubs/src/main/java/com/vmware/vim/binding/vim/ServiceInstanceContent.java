/*
 * Stand-in for the binding data type vim.ServiceInstanceContent.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Unlike the vSphere API type, which holds many more references such as the root folder and
 * property collector, this stub keeps only three.
 */
public class ServiceInstanceContent extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private ManagedObjectReference sessionManager;
   private ManagedObjectReference ioFilterManager;
   private ManagedObjectReference vStorageObjectManager;

   public ManagedObjectReference getSessionManager() {
      return sessionManager;
   }

   public void setSessionManager(ManagedObjectReference sessionManager) {
      this.sessionManager = sessionManager;
   }

   public ManagedObjectReference getIoFilterManager() {
      return ioFilterManager;
   }

   public void setIoFilterManager(ManagedObjectReference ioFilterManager) {
      this.ioFilterManager = ioFilterManager;
   }

   public ManagedObjectReference getVStorageObjectManager() {
      return vStorageObjectManager;
   }

   public void setVStorageObjectManager(ManagedObjectReference vStorageObjectManager) {
      this.vStorageObjectManager = vStorageObjectManager;
   }
}
