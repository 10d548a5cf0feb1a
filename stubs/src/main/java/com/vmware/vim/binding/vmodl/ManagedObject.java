/*
 * Stand-in for the vmodl binding runtime: a managed object, known by its reference.
 */
package com.vmware.vim.binding.vmodl;

public interface ManagedObject {

   ManagedObjectReference _getRef();
}
