/*
 * Stand-in for the storage common library's UUIDFactory: gives a server its GUID, either a new
 * random one or one kept in a properties file.
 */
package com.vmware.vim.storage.common.util;

import java.util.UUID;

import org.apache.commons.configuration.ConfigurationException;

public abstract class UUIDFactory {

   /** @return the server GUID */
   public abstract String getServerGuid();

   /** A new random GUID per factory. */
   public static class RandomSource extends UUIDFactory {

      private final String _guid = UUID.randomUUID().toString();

      @Override
      public String getServerGuid() {
         return _guid;
      }
   }

   /**
    * The GUID kept under a key of a properties file (see PropertiesWrapper). When the key is not
    * set, is empty or still holds the placeholder value of a fresh install, the GUID becomes the
    * given source GUID (e.g. that of the server this one is upgraded from), or a new random one
    * when there is none, and is written into the file.
    */
   public static class PropertyFileBased extends UUIDFactory {

      private final String _guid;

      /**
       * @param fileName properties file
       * @param key key of the GUID
       * @param unsetValue placeholder value that means "not set yet"
       * @param sourceGuid GUID to take when none is set, or null
       */
      public PropertyFileBased(String fileName, String key, String unsetValue, String sourceGuid) {
         PropertiesWrapper properties = new PropertiesWrapper(fileName);
         String current = properties.getProperty(key);
         if (current == null || current.trim().isEmpty() || current.trim().equals(unsetValue)) {
            _guid = sourceGuid != null && !sourceGuid.trim().isEmpty()
                  ? sourceGuid.trim() : UUID.randomUUID().toString();
            try {
               properties.setProperty(key, _guid);
            } catch (ConfigurationException e) {
               throw new IllegalStateException("Cannot write " + key + " into " + fileName, e);
            }
         } else {
            _guid = current.trim();
         }
      }

      @Override
      public String getServerGuid() {
         return _guid;
      }
   }
}
