/*
 * Stand-in for the vmodl binding runtime: a reference to a managed object, by type, id
 * (value) and the guid of the server that holds it.
 */
package com.vmware.vim.binding.vmodl;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ManagedObjectReference extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private String type;
   private String value;
   private String serverGuid;

   public ManagedObjectReference() {
   }

   public ManagedObjectReference(String type, String value) {
      this(type, value, null);
   }

   public ManagedObjectReference(String type, String value, String serverGuid) {
      this.type = type;
      this.value = value;
      this.serverGuid = serverGuid;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }

   public String getServerGuid() {
      return serverGuid;
   }

   public void setServerGuid(String serverGuid) {
      this.serverGuid = serverGuid;
   }

   @Override
   public String toString() {
      return type + ":" + value + (serverGuid == null ? "" : ":" + serverGuid);
   }
}
