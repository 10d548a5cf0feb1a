/*
 * Fetches the trusted root certificates from an SSO admin server and returns them as parsed X.509
 * certificates. It reads the server URL from the shared Properties instance and builds a VMOMI
 * client over a single-thread executor. It then goes from the SsoAdminServiceInstance stub to its
 * service content and from there to the configuration management service, which returns
 * Base64-encoded certificates. The executor and the client are always shut down, and any failure
 * is logged and turns into a null result.
 */
package com.vmware.pbm.auth.impl;

import com.vmware.pbm.util.Properties;
import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vim.binding.sso.admin.ServiceContent;
import com.vmware.vim.binding.sso.admin.ServiceInstance;
import com.vmware.vim.binding.sso.version.version1;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class to fetch the SSO root certificates
 */
public class SSOAdminBridge {
   /**
    * Key looked up in the shared Properties to get the admin server URL.
    */
   private static String ssoAdminServerUrlKey = "ssoAdminServerUrl";

   /**
    * Returns one certificate per encoded string the server sends, or null if any step throws,
    * including a bad URL or an unparsable certificate.
    */
   public static List<X509Certificate> getRootCertificates() {
      Log logger = LogFactory.getLog(SSOAdminBridge.class);
      ThreadPoolExecutor exe = null;
      Client client = null;

      try {
         // The SSO binding package must be registered before the type map lookup and stub creation
         // below can resolve SSO types.
         VmodlContext.initContext(new String[] {"com.vmware.vim.binding.sso"});
         exe = new ThreadPoolExecutor (1, 1, 10,
               TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
         String ssoAdminServerUrl =
               Properties.getInstance().getProperty(ssoAdminServerUrlKey);
         URI uri = new URI(ssoAdminServerUrl);
         HttpConfigurationImpl httpConfig = new HttpConfigurationImpl();
         // Gives up on server calls after 10 seconds (10 * 1000 ms).
         httpConfig.setTimeoutMs(10 * 1000);
         HttpClientConfiguration clientConfig =
               HttpClientConfiguration.Factory.newInstance();
         clientConfig.setExecutor(exe);
         clientConfig.setHttpConfiguration(httpConfig);
         client = Client.Factory.createClient(uri, version1.class, clientConfig);

         ManagedObjectReference serviceInstanceMoRef = new ManagedObjectReference();
         // The reference type is the WSDL name of ServiceInstance, and the value is the fixed
         // well-known instance name.
         serviceInstanceMoRef.setType(VmodlTypeMap.Factory.
               getTypeMap().getVmodlType(ServiceInstance.class).getWsdlName());
         serviceInstanceMoRef.setValue("SsoAdminServiceInstance");
         ServiceInstance ssoServerInstance =
               client.createStub(ServiceInstance.class, serviceInstanceMoRef);
         ServiceContent sc = ssoServerInstance.retrieveServiceContent();
         ManagedObjectReference cfgMgmtSvcRef =
               sc.getConfigurationManagementService();
         ConfigurationManagementService cfgMgmtSvc =
               client.createStub(ConfigurationManagementService.class,
                     cfgMgmtSvcRef);

         String[] encodedCerts = cfgMgmtSvc.getTrustedCertificates();
         ArrayList<X509Certificate> trustedCerts =
               new ArrayList<X509Certificate>(encodedCerts.length);

         int i = 0;
         for(String cert : encodedCerts)
         {
            CertificateFactory factory = CertificateFactory.getInstance("X509");
            // Each entry's UTF-8 bytes are Base64-decoded and then parsed, so a single malformed
            // entry aborts the whole fetch.
            X509Certificate xCert = (X509Certificate) factory.generateCertificate(
                  new ByteArrayInputStream(Base64.decodeBase64(cert.getBytes("UTF-8"))));
            trustedCerts.add(xCert);
            i++;
         }

         if (logger.isInfoEnabled()) {
            logger.info("SSO root certificates retrieved");
         }

         return trustedCerts;
      } catch (Exception ex) {
         logger.error("Error fetching root SSO certificates", ex);
      } finally {
         if (exe != null) {
            exe.shutdown();
         }
         if (client != null) {
            client.shutdown();
         }
      }
      // Reached only after an exception has been logged.
      return null;
   }
}
