/*
 * Stand-in for the binding managed object vim.ProxyService.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.fault.AlreadyExists;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ProxyService extends ManagedObject {

   ProxyService.EndpointSpec[] getEndpointList();

   void removeEndpoint(ProxyService.EndpointSpec endpoint) throws NotFound;

   void addEndpoint(ProxyService.EndpointSpec endpoint) throws AlreadyExists;

   public interface EndpointSpec extends DataObject {

      String getServerNamespace();

      void setServerNamespace(String serverNamespace);
   }

   public interface LocalServiceSpec extends ProxyService.EndpointSpec {

      String getAccessMode();

      void setAccessMode(String accessMode);

      int getPort();

      void setPort(int port);
   }

   /**
    * Only httpsWithRedirect is defined here; the vSphere API also defines httpOnly, httpsOnly and
    * httpAndHttps.
    */
   public enum AccessMode {
      httpsWithRedirect
   }
}
