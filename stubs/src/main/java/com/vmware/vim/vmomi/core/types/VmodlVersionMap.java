/*
 * Stand-in for the vmomi core runtime: the versions, one per version class. A version is made
 * the first time its class is asked for and the same one is handed out after that.
 */
package com.vmware.vim.vmomi.core.types;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public interface VmodlVersionMap {

   VmodlVersion getVersion(Class<?> versionClass);

   final class Factory {

      private static final VmodlVersionMap MAP = new VmodlVersionMap() {

         private final Map<Class<?>, VmodlVersion> _versions = new ConcurrentHashMap<>();

         @Override
         public VmodlVersion getVersion(Class<?> versionClass) {
            Objects.requireNonNull(versionClass, "versionClass");
            return _versions.computeIfAbsent(versionClass, VmodlVersion::new);
         }
      };

      public static VmodlVersionMap getVmodlVersionMap() {
         return MAP;
      }
   }
}
