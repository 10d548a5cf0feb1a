/*
 * Stand-in for the storage common library's ComponentManagerException: a lookup through the
 * component manager failed.
 */
package com.vmware.vim.storage.common.fault;

public class ComponentManagerException extends Exception {

   private static final long serialVersionUID = 1L;

   public ComponentManagerException(String message) {
      super(message);
   }
}
