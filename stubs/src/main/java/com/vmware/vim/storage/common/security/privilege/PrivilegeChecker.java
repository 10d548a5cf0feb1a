/*
 * Stand-in for the storage common library's PrivilegeChecker: says which privileges an object
 * of a method call (e.g. a sub-profile being created) needs.
 */
package com.vmware.vim.storage.common.security.privilege;

import java.util.Set;

public interface PrivilegeChecker<T> {

   /** @return the privileges the object needs (empty when none) */
   Set<String> apply(T object);
}
