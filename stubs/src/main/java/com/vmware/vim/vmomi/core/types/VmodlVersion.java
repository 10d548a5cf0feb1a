/*
 * Stand-in for the vmomi core runtime: a vmodl version, known by the binding's version class
 * (for example the version1 class of a binding package).
 */
package com.vmware.vim.vmomi.core.types;

public final class VmodlVersion {

   private final Class<?> _versionClass;

   VmodlVersion(Class<?> versionClass) {
      _versionClass = versionClass;
   }

   public Class<?> getVersionClass() {
      return _versionClass;
   }
}
