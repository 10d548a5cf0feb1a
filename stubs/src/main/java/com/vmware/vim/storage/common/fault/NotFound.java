/*
 * Stand-in for the storage common library's NotFound fault: a storage provider does not know the
 * object asked for.
 */
package com.vmware.vim.storage.common.fault;

public class NotFound extends MethodFault {

   private static final long serialVersionUID = 1L;
}
