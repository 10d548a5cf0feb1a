/*
 * Stand-in for the binding managed object vim.SessionManager.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface SessionManager extends ManagedObject {

   void logout(Future<Void> result);
}
