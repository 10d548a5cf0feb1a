/*
 * Stand-in for the storage common library's ComponentManagerService: the client of the component
 * manager, the registry where the infrastructure services are looked up.
 *
 * The component manager is outside code; this plain stand-in answers from the address the
 * client is set up with: the single sign-on service is found on the same host, with its
 * administration endpoint ("com.vmware.cis.cs.identity.admin") at /sso-adminserver/sdk and its
 * security token service endpoint ("com.vmware.cis.cs.identity.sso") at /sts/STSService.
 */
package com.vmware.vim.storage.common.util;

import com.vmware.vim.binding.cis.cm.ServiceEndPoint;
import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ComponentManagerService {

   private static final Logger _log = LoggerFactory.getLogger(ComponentManagerService.class);

   private static ComponentManagerService _instance;

   private final URI _cmUrl;
   private volatile boolean _loggedIn = true;

   private ComponentManagerService(URI cmUrl) {
      _cmUrl = cmUrl;
   }

   /**
    * Sets up the client of the component manager at the address.
    *
    * @param httpConfig HTTP settings of the connection (no connection is made: see the class
    *        comment)
    */
   public static synchronized void initComponentManagerService(URI cmUrl, HttpConfiguration httpConfig) {
      if (cmUrl.getHost() == null) {
         throw new IllegalArgumentException("Not a component manager address: " + cmUrl);
      }
      _instance = new ComponentManagerService(cmUrl);
      _log.info("Component manager client set up for {}", cmUrl);
   }

   /**
    * @return the client set up by initComponentManagerService
    * @throws IllegalStateException when none is set up
    */
   public static synchronized ComponentManagerService getInstance() {
      if (_instance == null) {
         throw new IllegalStateException("The component manager client is not set up");
      }
      return _instance;
   }

   /**
    * @param local whether the service of the local site is asked for
    * @return the registration of the single sign-on service
    */
   public ServiceInfo lookupSso(boolean local) {
      if (!_loggedIn) {
         throw new IllegalStateException("Logged out of the component manager at " + _cmUrl);
      }
      Map<String, URI> endpoints = new LinkedHashMap<>();
      endpoints.put("com.vmware.cis.cs.identity.admin", onHost("/sso-adminserver/sdk"));
      endpoints.put("com.vmware.cis.cs.identity.sso", onHost("/sts/STSService"));
      return new SsoServiceInfo(endpoints);
   }

   /** @return the endpoint of the type in the registration, or null when it has none */
   public static ServiceEndPoint getServiceEndpoint(ServiceInfo serviceInfo, String endpointType) {
      if (!(serviceInfo instanceof SsoServiceInfo)) {
         return null;
      }
      URI url = ((SsoServiceInfo) serviceInfo)._endpoints.get(endpointType);
      if (url == null) {
         return null;
      }
      ServiceEndPoint endpoint = new ServiceEndPoint();
      endpoint.setUrl(url);
      return endpoint;
   }

   /** Ends the session with the component manager. */
   public void logout() {
      _loggedIn = false;
      _log.info("Logged out of the component manager at {}", _cmUrl);
   }

   private URI onHost(String path) {
      try {
         return new URI(_cmUrl.getScheme(), null, _cmUrl.getHost(), _cmUrl.getPort(), path, null, null);
      } catch (URISyntaxException e) {
         throw new IllegalArgumentException(e);
      }
   }

   /** A registration with its endpoints by type. */
   private static final class SsoServiceInfo extends ServiceInfo {

      private static final long serialVersionUID = 1L;

      private final Map<String, URI> _endpoints;

      SsoServiceInfo(Map<String, URI> endpoints) {
         _endpoints = endpoints;
      }
   }
}
