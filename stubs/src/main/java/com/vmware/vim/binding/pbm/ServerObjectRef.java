/*
 * Stand-in for the PBM binding type pbm.ServerObjectRef.
 */
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ServerObjectRef extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String objectType;
   public String key;
   public String serverUuid;

   public ServerObjectRef() {
   }

   public ServerObjectRef(String objectType, String key, String serverUuid) {
      this.objectType = objectType;
      this.key = key;
      this.serverUuid = serverUuid;
   }

   public String getObjectType() {
      return objectType;
   }

   public void setObjectType(String objectType) {
      this.objectType = objectType;
   }

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public String getServerUuid() {
      return serverUuid;
   }

   public void setServerUuid(String serverUuid) {
      this.serverUuid = serverUuid;
   }

   public enum ObjectType {
      virtualMachine, virtualMachineAndDisks, virtualDiskId, virtualDiskUUID, datastore,
      fileShareId, vsanObjectId
   }

   public enum VvolType {
      Config, Data, Swap
   }
}
