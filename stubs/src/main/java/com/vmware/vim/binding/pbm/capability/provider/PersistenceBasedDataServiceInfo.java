/*
 * Stand-in for the PBM binding type pbm.capability.provider.PersistenceBasedDataServiceInfo.
 */
package com.vmware.vim.binding.pbm.capability.provider;

public class PersistenceBasedDataServiceInfo extends LineOfServiceInfo {

   private static final long serialVersionUID = 1L;

   public String[] compatiblePersistenceSchemaNamespace;

   public PersistenceBasedDataServiceInfo() {
   }

   public String[] getCompatiblePersistenceSchemaNamespace() {
      return compatiblePersistenceSchemaNamespace;
   }

   public void setCompatiblePersistenceSchemaNamespace(
         String[] compatiblePersistenceSchemaNamespace) {
      this.compatiblePersistenceSchemaNamespace = compatiblePersistenceSchemaNamespace;
   }
}
