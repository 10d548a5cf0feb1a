/*
 * Connects the upgrade tool to the component manager and SSO, using a component manager URL and
 * credentials given at construction. initialize loads the VMODL binding packages and then runs a
 * retried task. That task sets up the shared ComponentManagerService, looks up SSO and its admin
 * and STS endpoints, and initialises the service solution user with a bearer token from those
 * endpoints. logout uses the ComponentManagerService instance that initialize sets up, so it
 * belongs after a successful initialize.
 */
package com.vmware.sps.upgrade.util;

import com.vmware.vim.binding.cis.cm.ServiceEndPoint;
import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vim.binding.cis.cm.fault.ComponentManagerFault;
import com.vmware.vim.storage.common.fault.ComponentManagerException;
import com.vmware.vim.storage.common.task.TaskDecoratorUtil;
import com.vmware.vim.storage.common.task.delay.Delay;
import com.vmware.vim.storage.common.util.ComponentManagerService;
import com.vmware.vim.storage.common.util.ServiceSolutionUser;
import com.vmware.vim.storage.common.util.VmodlContextLoader;
import com.vmware.vim.vmomi.client.http.impl.AllowFirstThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;

import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages connection to 1. Component Manager 2. SSO
 */
public class InfraServicesConnection {
   private static final Logger log = LoggerFactory.getLogger(InfraServicesConnection.class);

   private String cmUrl;
   private String username;
   private String password;
   private HttpConfigurationImpl httpConfig;

   public InfraServicesConnection(String cmUrl, String username, String password) {
      httpConfig = new HttpConfigurationImpl();
      // The thumbprint verifier goes on the HTTP configuration that initialize later hands to the
      // component manager service.
      httpConfig.setThumbprintVerifier(new AllowFirstThumbprintVerifier());
      this.cmUrl = cmUrl;
      this.username = username;
      this.password = password;
   }

   public void initialize() throws Exception {
      log.info("[initialize] Initializing core infrastructure components");
      String[] vmodls = new String[] { "com.vmware.vim.binding.sms",
            "com.vmware.vim.binding.sps", "com.vmware.vim.binding.pbm",
            "com.vmware.vim.binding.cis.cm" };
      // Loaded once before the retried task, so retries repeat only the connection steps.
      VmodlContextLoader.initContext(vmodls, true);

      // The component manager setup and the SSO login sit in one task, so a failure in either one
      // repeats the whole sequence from the component manager setup.
      Callable<Void> task = new Callable<Void>() {
         @Override
         public Void call() throws Exception {
            try {
               ComponentManagerService.initComponentManagerService(new URI(cmUrl), httpConfig);
               initServiceSolutionUser(username, password);
               return null;
            } catch (Throwable e) {
               log.error("[initialize] Exception encountered while core infrastructure components!", e);
               throw e;
            }
         }
      };
      try {
         // The retry count and the interval in seconds come from upgrade.properties through
         // UpgradeConfig, and both default to 0 when their keys are absent.
         Callable<Void> retriableTask = TaskDecoratorUtil.wrapRetrier(task,
               UpgradeConfig.getConnectionRetryAttempts(),
               new Delay(UpgradeConfig.getConnectionRetryInterval(), TimeUnit.SECONDS));
         retriableTask.call();
      } catch (Exception e) {
         log.error("[initialize] Failed to initialize core infrastructure components!", e);
         // A failure that outlasts the retries is rethrown unchecked, so callers see a
         // RuntimeException wrapping the cause.
         throw new RuntimeException(e);
      }

      log.info("[initialize] Successfully initialialized core infrastructure components");
   }

   private void initServiceSolutionUser(String username, String password) throws ComponentManagerFault {
      ServiceInfo ssoServiceInfo = null;
      ServiceEndPoint ssoAdminEndPoint = null;
      ServiceEndPoint ssoSTSEndPoint = null;

      // Any lookup failure, including the ComponentManagerException thrown below, is caught by the
      // handler after this block and rethrown wrapped in a RuntimeException.
      try {
         ComponentManagerService cm = ComponentManagerService.getInstance();
         ssoServiceInfo = cm.lookupSso(true);
         if (ssoServiceInfo == null) {
            String errMsg = "Unable to look up SSO Service information";
            log.error(errMsg);
            throw new ComponentManagerException(errMsg);
         }

         ssoAdminEndPoint = ComponentManagerService.getServiceEndpoint(ssoServiceInfo, "com.vmware.cis.cs.identity.admin");
         if (ssoAdminEndPoint == null) {
            String errMsg = "Unable to retrieve SSO admin endpoint";
            log.error(errMsg);
            throw new ComponentManagerException(errMsg);
         }

         ssoSTSEndPoint = ComponentManagerService.getServiceEndpoint(ssoServiceInfo, "com.vmware.cis.cs.identity.sso");
         if (ssoSTSEndPoint == null) {
            String errMsg = "Unable to retrieve SSO STS endpoint";
            log.error(errMsg);
            throw new ComponentManagerException(errMsg);
         }
      } catch (Exception ex) {
         log.error("[initServiceSolutionUser] SSO Initialization failed", ex);
         throw new RuntimeException(ex);
      }

      // Reached only when both endpoints were found, so neither endpoint is null here.
      ServiceSolutionUser.initServiceSolutionUserByBearerToken(
            ssoAdminEndPoint.getUrl(),
            ssoSTSEndPoint.getUrl(),
            username, password);
   }

   public void logout() {
      ComponentManagerService.getInstance().logout();
   }
}
