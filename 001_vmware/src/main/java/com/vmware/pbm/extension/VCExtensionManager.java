/*
 * Connects this server to vpxd as an extension and keeps that admin connection as the source of
 * sessions for the rest of the code. The constructor opens the admin connection through
 * VpxdConnectionFactory, with retries, and re-registers a reverse-proxy endpoint for the local
 * HTTP port. If every attempt fails, it ends the process. The static helpers then reuse the
 * factory's shared admin client to read service-instance content or the session manager, to log
 * out, and to fetch inventory-service auth data, whose ticket logs a query-service client in. The
 * static block reads the vpxd certificate when the class is initialized.
 */
package com.vmware.pbm.extension;

import com.vmware.pbm.util.Properties;
import com.vmware.vim.binding.impl.vim.ProxyService_Impl;
import com.vmware.vim.binding.vim.InternalServiceInstanceContent;
import com.vmware.vim.binding.vim.ProxyService;
import com.vmware.vim.binding.vim.ProxyService.EndpointSpec;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.fault.AlreadyExists;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.clientutil.InventoryClientUtil;
import com.vmware.vim.clientutil.InventoryClientUtil.ServiceData;
import com.vmware.vim.query.client.QueryAuthenticationManager.AuthenticationToken;
import com.vmware.vim.storage.common.fault.QsConnectionException;
import com.vmware.vim.storage.common.util.KeyStoreConfig;
import com.vmware.vim.storage.common.util.RetryTask;
import com.vmware.vim.storage.common.util.RetryTaskExecutor;
import com.vmware.vim.storage.common.util.VpxdConnection;
import com.vmware.vim.storage.common.util.VpxdConnectionFactory;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VCExtensionManager {
   private static Log _log = LogFactory.getLog(VCExtensionManager.class);
   /**
    * Static, so every construction replaces it with a fresh reference whose value is
    * ServiceInstance and whose type is left unset.
    */
   private static ManagedObjectReference _vcServerRef;
   
   /**
    * Shared by every getServiceData call and by each of its retry attempts.
    */
   private static final InventoryClientUtil qsClientUtil = new InventoryClientUtil();

   /**
    * 1000 * 60 * 5 = 300000 ms, which is five minutes.
    */
   public static final int SESSION_TIME_OUT = 1000 * 60 * 5;

   private static final String PBM_EXTENSION_UNIQUE_KEY =
                  Properties.getInstance().getProperty("pbm.extensionKey");
   private static final String PBM_PROXY_ENTRY =
                  Properties.getInstance().getProperty("pbm.proxy.entry");
   /**
    * Integer.valueOf throws NumberFormatException when the property is missing or not numeric, and
    * that fails initialization of the whole class.
    */
   private static final int MAX_ATTEMPTS =
                   Integer.valueOf(
                   Properties.getInstance().getProperty("pbm.connectionRetryAttemps"));
   private static final int SLEEP_INTERVAL = Integer.valueOf(
         Properties.getInstance().getProperty("pbm.connectionRetryInterval"));

   static {
      // Static initializers run in textual order, so the property-backed fields above are already
      // set here. Any failure is rethrown unchecked, so class initialization fails and the class
      // cannot be used.
      try {
         // compute vpxd cert thumbprint
         FileInputStream fis = new FileInputStream(
         Properties.getInstance().getProperty("vpxd.certLocation"));
         CertificateFactory cf = CertificateFactory.getInstance("X.509");
         X509Certificate vpxdCert = (X509Certificate) cf.generateCertificate(fis);
         SslUtil.computeCertificateThumbprint(vpxdCert);
      } catch (Exception e) {
         _log.error("Error computing thumbprint for vpxd certificate", e);
         throw new RuntimeException(e);
      }
   }

   /**
    * Each getter reads Properties on every call instead of caching the value; initAdminConnection
    * receives one instance per connection attempt.
    */
   static class PropertyKeyStoreConfig implements KeyStoreConfig {
      @Override
      public String getKeyStorePassword() {
         return Properties.getInstance().getProperty("vpxd.keyStorePassword");
      }

      @Override
      public String getKeyStoreLocation() {
         return Properties.getInstance().getProperty("vpxd.keyStoreLocation");
      }

      @Override
      public String getCertLocation() {
         return Properties.getInstance().getProperty("vpxd.certLocation");
      }
   }

   public VCExtensionManager() throws Exception {

      _vcServerRef = new ManagedObjectReference();
      _vcServerRef.setValue("ServiceInstance");

      // Each attempt builds a new admin connection and then takes the client from the factory's
      // current admin connection. A failure anywhere, including the proxy registration, makes the
      // whole attempt count as failed. The executor's returned client is discarded; later code
      // fetches it from the factory again.
      RetryTask<Client> task = new RetryTask<Client>() {

         @Override
         public Client execute() throws Throwable {
            String vpxdUrl= Properties.getInstance().getProperty("vpxd.sdkUrl");
            VpxdConnection adminCxn =
                          VpxdConnectionFactory
                          .initAdminConnection(new PropertyKeyStoreConfig());

            // The extension key is passed as the login identity for the admin session.
            adminCxn.connect(vpxdUrl, PBM_EXTENSION_UNIQUE_KEY);

            int port = Integer.valueOf(
                   Properties.getInstance().getProperty("pbm.http.port"));
            Client client =
                   VpxdConnectionFactory.getAdminConnection().getVmomiClient();
            // Registering inside the retried task means a proxy error triggers a full reconnect,
            // not a lone re-registration.
            registerReverseProxy(client, PBM_PROXY_ENTRY, port);
            return client;
         }
      };

      if (_log.isDebugEnabled()) {
         _log.debug("Connecting to vpxd with " + MAX_ATTEMPTS +
                    " retries and " + SLEEP_INTERVAL + "ms intervals");
      }
      try {
         // Per the debug message above, SLEEP_INTERVAL is treated as milliseconds between
         // attempts.
         RetryTaskExecutor.execute(MAX_ATTEMPTS, SLEEP_INTERVAL, task);
      } catch (Throwable throwable) {
         // Catches any Throwable, including Errors, so the constructor never returns without a
         // connected admin client.
         _log.error("Failed to connect to vpxd", throwable);
         // Fail to connect to vpxd - Exit the PbmServer
         System.exit(1);
      }
   }

   public static String getQueryServiceUrl() throws Exception {
      return getServiceData().getUrl();
   }

   /**
    * Replaces the endpoint for serverNamespace: it lists the proxy's endpoints, removes the first
    * one with that namespace, then adds a local endpoint on the given port. Runtime exceptions
    * thrown here propagate into the retry task.
    */
   private void registerReverseProxy(Client c,
   								     String serverNamespace,
   								     int port) {
       // Get the service instance MO
       ManagedObjectReference svcRef = new ManagedObjectReference();
       svcRef.setType("ServiceInstance");
       svcRef.setValue("ServiceInstance");

       // create the stub for the service instance
       ServiceInstance si = (ServiceInstance)c.createStub(ServiceInstance.class,
                                                          svcRef);
       // retrieve the internal content of the service instance
       InternalServiceInstanceContent content = si.retrieveInternalContent();
       ManagedObjectReference proxyMoRef = content.getProxyService();
       ProxyService proxy =(ProxyService)c.createStub(ProxyService.class,
                                                      proxyMoRef);

       // remove endpoint if exists
       EndpointSpec[] specs = proxy.getEndpointList();
       // The break stops after the first match, so only one existing endpoint per namespace is
       // removed.
       for (EndpointSpec spec: specs) {
    	   if (spec.getServerNamespace().equals(serverNamespace)) {
    		   try {
    			   proxy.removeEndpoint(spec);
    		   } catch (NotFound e) {
    			   // The spec was just read from the endpoint list, so NotFound here is wrapped as
    			   // unchecked rather than handled.
    			   throw new RuntimeException("should not happen", e); // checked already
    		   }
    		   break;
    		   // what if we have more than one?
    	   }
       }

       // create new local endpoint on specify port
       ProxyService.LocalServiceSpec lspec = new ProxyService_Impl.LocalServiceSpecImpl();
       // The access mode is stored as the enum constant's string name.
       lspec.setAccessMode(ProxyService.AccessMode.httpsWithRedirect.toString());
       lspec.setPort(port);
       lspec.setServerNamespace(serverNamespace);

       // add it
       try {
    	   // The earlier removal of a same-namespace endpoint is why AlreadyExists is treated as
    	   // unexpected and wrapped.
    	   proxy.addEndpoint(lspec);
       } catch (AlreadyExists e) {
    	   throw new RuntimeException("should not happen", e);
       }

       // log to info
       if (_log.isInfoEnabled()) {
    	   _log.info("registerReverseProxy : serverNamespace = " +
    	                  serverNamespace + ", port = " + port);
       }
   }

   /**
    * The finally block shuts the client down even when sessionMgr is null or the logout call
    * fails; the logout failure still propagates.
    */
   private static void logout(Client c, SessionManager sessionMgr)
         throws Exception {
     try {
       if (sessionMgr != null) {
         BlockingFuture<Void> lf = new BlockingFuture<Void>();
         sessionMgr.logout(lf);
         // logout is asynchronous. get blocks until it completes and surfaces a server failure as
         // ExecutionException.
         lf.get();
       }
     } finally {
       c.shutdown();
     }
   }

   /**
    * Builds the ServiceInstance reference, calls the asynchronous getContent into a
    * BlockingFuture, and blocks until the content arrives or the call fails.
    */
   public static ServiceInstanceContent getServiceInstanceContent(
         Client c) throws ExecutionException, InterruptedException {
      // Get the service instance MO
      ManagedObjectReference si = new ManagedObjectReference();
      si.setType("ServiceInstance");
      si.setValue("ServiceInstance");

      // create the stub for the service instance
      ServiceInstance siStub =
            (ServiceInstance) c.createStub(ServiceInstance.class, si);

      BlockingFuture<ServiceInstanceContent> result =
         new BlockingFuture<ServiceInstanceContent>();
      siStub.getContent(result);

      ServiceInstanceContent content = result.get();
      return content;
   }

   /**
    * Repeats the content fetch from getServiceInstanceContent, then wraps the returned
    * session-manager reference in a stub on the same client.
    */
   public static SessionManager getSessionManager(Client c)
         throws ExecutionException, InterruptedException {
      // Get the service instance MO
      ManagedObjectReference si = new ManagedObjectReference();
      si.setType("ServiceInstance");
      si.setValue("ServiceInstance");

      // create the stub for the service instance
      ServiceInstance siStub =
            (ServiceInstance) c.createStub(ServiceInstance.class, si);

      BlockingFuture<ServiceInstanceContent> result =
         new BlockingFuture<ServiceInstanceContent>();
      siStub.getContent(result);

      // extract the session manager
      ServiceInstanceContent content = result.get();
      SessionManager sessionMgr = (SessionManager) c.createStub(
            SessionManager.class, content.getSessionManager());
      return sessionMgr;
   }

   /**
    * Exceptions are logged and swallowed, so callers get no signal of failure. Through logout, the
    * factory's shared admin client is shut down whenever the session manager was obtained.
    */
   public static void logoutClient() {
      SessionManager session = null;
      try {
         Client client = VpxdConnectionFactory.getAdminConnection()
                               .getVmomiClient();
         session = getSessionManager(client);
         logout(client, session);
      } catch (Exception e) {
         _log.error("Exception while logout: ", e);
      }
   }

   /**
    * Returns the factory's current admin client without checking whether it is connected or
    * already shut down.
    */
   public static Client getClientAsExtension() {
      return VpxdConnectionFactory.getAdminConnection().getVmomiClient();
   }

   /**
    * Fetch the ticket from vpxd as an super user
    *
    * @return ticket
    * @throws Exception
    */
   public static String getTicketAsSuperUser() throws Exception {
      // Every call runs a fresh retried fetch of service data; the ticket is not cached.
      return getServiceData().getTicket();
   }

   /**
    * Uses the same attempt count and interval as the initial vpxd connect. After the last failure,
    * the Throwable is logged and wrapped in QsConnectionException, so callers see a single
    * exception type.
    */
   public static ServiceData getServiceData() throws Exception  {
     RetryTask<ServiceData> task = new RetryTask<ServiceData>() {
       @Override
       public ServiceData execute() throws Throwable {
         return qsClientUtil.getAuthDataForDataService(
                VpxdConnectionFactory.getAdminConnection().getVmomiClient());
       }
     };
     try {
       return RetryTaskExecutor.execute(MAX_ATTEMPTS, SLEEP_INTERVAL, task);
     } catch (Throwable t) {
       _log.error("Failed to connect inventory service", t);
       throw new QsConnectionException(t);
     }
   }

   /**
    * Fetches a new super-user ticket and logs the given query-service client in with it. It
    * returns the same client object, now authenticated.
    */
   public static com.vmware.vim.query.client.Client acquireTicket(
         com.vmware.vim.query.client.Client client) throws Exception {
      String ticket = getTicketAsSuperUser();
      return loginToQueryServiceBySuperUserTicket(client, ticket);
   }

   /**
    * Login to the inventory service with a super user ticket
    *
    * @param client the query service client to authenticate
    * @param ticket the super user ticket
    * @return the authenticated client
    * @throws Exception
    */
   public static com.vmware.vim.query.client.Client loginToQueryServiceBySuperUserTicket(
         com.vmware.vim.query.client.Client client, final String ticket)
         throws Exception {

      // A ticket-type token that returns the captured ticket string, unchanged, on every getData
      // call.
      AuthenticationToken token = new AuthenticationToken() {
         @Override
         public Type getType() {
            return Type.TICKET;
         }
         @Override
         public String getData() {
            return ticket;
         }
      };

      // The token must be set before loginByToken, which authenticates with whatever token the
      // manager currently holds.
      client.getAuthenticationManager().setToken(token);
      client.getAuthenticationManager().loginByToken();
      _log.info("\n\nQuery service session authenticated");
      return client;
   }
}
