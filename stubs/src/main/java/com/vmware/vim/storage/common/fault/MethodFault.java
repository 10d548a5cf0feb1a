/*
 * Stand-in for the storage common library's MethodFault: the base of the faults that storage
 * providers report inside their results (placement, association and compliance results).
 */
package com.vmware.vim.storage.common.fault;

public class MethodFault extends Exception {

   private static final long serialVersionUID = 1L;
}
