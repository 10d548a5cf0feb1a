/*
 * Stand-in for the SMS domain type StorageContainer: a storage container of a VASA provider.
 */
package com.vmware.vim.sms.domain.storage;

public class StorageContainer {

   private final String _uniqueIdentifier;
   private final String _namespace;

   /**
    * @param namespace the container's persistence namespace, or null
    */
   public StorageContainer(String uniqueIdentifier, String namespace) {
      _uniqueIdentifier = uniqueIdentifier;
      _namespace = namespace;
   }

   public String getUniqueIdentifier() {
      return _uniqueIdentifier;
   }

   public String getNamespace() {
      return _namespace;
   }
}
