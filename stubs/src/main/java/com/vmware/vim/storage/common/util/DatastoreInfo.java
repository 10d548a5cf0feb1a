/*
 * Stand-in for the storage common library's DatastoreInfo: what the inventory knows of a
 * datastore. The first commit names the type only (in a method that is not implemented); the VC
 * stand-in gives it the members its queries fill in.
 */
package com.vmware.vim.storage.common.util;

public class DatastoreInfo {
}
