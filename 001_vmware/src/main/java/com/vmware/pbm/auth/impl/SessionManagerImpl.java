/*
 * Exposes the session manager as a managed object whose reference is fixed at construction, and
 * forwards login by token and logout to a CommonSessionManager helper, logging each attempt.
 */
package com.vmware.pbm.auth.impl;

import com.vmware.vim.binding.pbm.auth.SessionManager;
import com.vmware.vim.binding.pbm.fault.InvalidLogin;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.security.CommonSessionManager;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class SessionManagerImpl implements SessionManager {

   private final ManagedObjectReference _moRef;
   private Log _logger;
   private CommonSessionManager _csm = new CommonSessionManager();

   public SessionManagerImpl() {
      _logger = LogFactory.getLog(getClass());

      // The type is the WSDL name registered for the SessionManager binding and the value is the
      // constant "SessionManager", so every instance reports the same reference.
      _moRef = new ManagedObjectReference();
      _moRef.setType(VmodlTypeMap.Factory.getTypeMap()
                            .getVmodlType(SessionManager.class).getWsdlName());
      _moRef.setValue("SessionManager");
   }

   @Override
   public ManagedObjectReference _getRef() {
      return _moRef;
   }

   @Override
   public void loginByToken(String delegatedTokenXml,
                            Future<Void> f) {
      _logger.info("Logging in to PBM...");
      try {
         _csm.loginByToken(delegatedTokenXml, f);
      } catch (Exception e) {
         // Any failure from the helper, whatever its cause, is logged with its stack trace and
         // reaches the caller only as InvalidLogin.
         _logger.error("Login to PBM failed", e);
         f.setException(new InvalidLogin());
      }
   }

   @Override
   public void logout(Future<Void> f) {
      _logger.info("Logout from PBM...");
      _csm.logout(f);
   }
}
