/*
 * Stand-in for the PBM binding type pbm.auth.SessionManager.
 */
package com.vmware.vim.binding.pbm.auth;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface SessionManager extends ManagedObject {

   void loginByToken(String delegatedTokenXml, Future<Void> f);

   void logout(Future<Void> f);
}
