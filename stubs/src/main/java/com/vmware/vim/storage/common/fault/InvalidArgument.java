/*
 * Stand-in for the storage common library's InvalidArgument fault: an argument handed to a
 * storage provider is not valid.
 */
package com.vmware.vim.storage.common.fault;

public class InvalidArgument extends MethodFault {

   private static final long serialVersionUID = 1L;
}
