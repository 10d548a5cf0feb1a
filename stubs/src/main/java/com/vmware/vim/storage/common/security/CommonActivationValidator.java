/*
 * Stand-in for the storage common library's CommonActivationValidator: decides, before a
 * managed-object method runs, whether the caller's session may call it.
 *
 * A session that is not signed in may only call the methods that fetch the service content and
 * sign in (ServiceInstance.retrieveContent, SessionManager.loginByToken). A signed-in user needs the
 * privileges of the call: the default privilege (except for the methods given as
 * session-only), those that the pre-validation handlers name, and those of
 * getPrivilegeChecksOnEntities. vCenter's authorization is not asked: the authorization
 * stand-in decides by a rule that a run sets, the properties file named by the system property
 * spbm.authz.privileges, whose line "<user>=<privilege>,<privilege>,..." lists what a user holds
 * ("*" for all). Without that property every signed-in user holds every privilege. A refused
 * call fails with SecurityError.
 */
package com.vmware.vim.storage.common.security;

import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.storage.common.security.privilege.EntitiesPrivilegeCheck;
import com.vmware.vim.storage.common.security.privilege.PreValidationHandler;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManagerFactory;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationValidator;
import com.vmware.vim.vmomi.server.session.SessionAuthData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonActivationValidator implements ActivationValidator {

   /** System property that names the privileges file. */
   private static final String PRIVILEGES_FILE_PROPERTY = "spbm.authz.privileges";

   private static final Set<String> SESSIONLESS_METHODS = new HashSet<>(
         Arrays.asList("ServiceInstance.retrieveContent", "SessionManager.loginByToken"));

   private static final Logger _log = LoggerFactory.getLogger(CommonActivationValidator.class);

   private final String _defaultPrivilege;
   private final Set<PreValidationHandler> _preValidationHandlers;
   private final Set<String> _sessionOnlyMethods;

   /** @param defaultPrivilege privilege every call needs */
   public CommonActivationValidator(String defaultPrivilege) {
      this(defaultPrivilege, null, null, null, null);
   }

   public CommonActivationValidator(String defaultPrivilege,
                                    Set<PreValidationHandler> preValidationHandlers) {
      this(defaultPrivilege, null, null, preValidationHandlers, null);
   }

   /**
    * @param defaultPrivilege privilege every call needs
    * @param adminConnVpxdClientManager vCenter client of the administrator (not asked: see the
    *        class comment)
    * @param vpxdClientManagerFactory source of vCenter clients (not asked either)
    * @param preValidationHandlers handlers that add privileges, or null
    * @param sessionOnlyMethods methods that need a signed-in session but not the default
    *        privilege, or null
    */
   public CommonActivationValidator(String defaultPrivilege,
                                    VpxdClientManager adminConnVpxdClientManager,
                                    VpxdClientManagerFactory vpxdClientManagerFactory,
                                    Set<PreValidationHandler> preValidationHandlers,
                                    Set<String> sessionOnlyMethods) {
      _defaultPrivilege = defaultPrivilege;
      _preValidationHandlers = preValidationHandlers == null
            ? Collections.<PreValidationHandler>emptySet() : preValidationHandlers;
      _sessionOnlyMethods = sessionOnlyMethods == null
            ? Collections.<String>emptySet() : sessionOnlyMethods;
   }

   @Override
   public void validate(Activation activation, ActivationValidator.Future future) {
      try {
         check(activation, future);
         future.set();
      } catch (Exception e) {
         future.setException(e);
      }
   }

   /**
    * @return the privileges the call needs on inventory entities (none, in this class)
    */
   protected List<EntitiesPrivilegeCheck> getPrivilegeChecksOnEntities(Activation activation)
         throws PBMFault {
      return Collections.emptyList();
   }

   private void check(Activation activation, ActivationValidator.Future future) throws Exception {
      String method = activation.getMethod().getWsdlName();
      if (SESSIONLESS_METHODS.contains(activation.getMethod().getQualifiedName())) {
         return;
      }
      SessionAuthData authData = activation.getSession() == null ? null
            : activation.getSession().getAuthData();
      if (authData == null || authData.getUser() == null) {
         throw securityError("Method " + method + " needs a signed-in session");
      }
      String user = authData.getUser();
      Set<String> needed = new LinkedHashSet<>();
      if (!_sessionOnlyMethods.contains(method) && _defaultPrivilege != null) {
         needed.add(_defaultPrivilege);
      }
      for (PreValidationHandler handler : _preValidationHandlers) {
         if (handler.isApplicable(activation, future)) {
            needed.addAll(handler.getPrivilegesToCheck(activation, future));
         }
      }
      List<EntitiesPrivilegeCheck> entityChecks = getPrivilegeChecksOnEntities(activation);
      for (EntitiesPrivilegeCheck check : entityChecks) {
         needed.addAll(check.getPrivileges());
      }
      Set<String> held = privilegesOf(user);
      if (held != null && !held.contains("*")) {
         Set<String> missing = new LinkedHashSet<>(needed);
         missing.removeAll(held);
         if (!missing.isEmpty()) {
            StringBuilder entities = new StringBuilder();
            for (EntitiesPrivilegeCheck check : entityChecks) {
               entities.append(' ').append(check.getEntities());
            }
            throw securityError("User " + user + " lacks privileges " + missing + " for " + method
                  + (entities.length() == 0 ? "" : " (entities" + entities + ")"));
         }
      }
      _log.trace("User {} may call {} (privileges {})", user, method, needed);
   }

   /** @return the user's privileges by the rule file; null when no file is set (all held) */
   private static Set<String> privilegesOf(String user) throws IOException {
      String path = System.getProperty(PRIVILEGES_FILE_PROPERTY);
      if (path == null || path.trim().isEmpty()) {
         return null;
      }
      Properties rules = new Properties();
      try (InputStream in = Files.newInputStream(Paths.get(path.trim()))) {
         rules.load(in);
      }
      Set<String> held = new HashSet<>();
      String value = rules.getProperty(user, "");
      for (String privilege : value.split(",")) {
         if (!privilege.trim().isEmpty()) {
            held.add(privilege.trim());
         }
      }
      return held;
   }

   private static SecurityError securityError(String message) {
      SecurityError fault = new SecurityError();
      fault.setMessage(message);
      return fault;
   }
}
