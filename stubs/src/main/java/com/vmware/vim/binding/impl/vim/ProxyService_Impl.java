/*
 * Stand-in for the data classes of the binding managed object vim.ProxyService.
 */
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.ProxyService;

public class ProxyService_Impl {

   public static class LocalServiceSpecImpl extends DataObjectImpl
         implements ProxyService.LocalServiceSpec {

      private static final long serialVersionUID = 1L;

      private String serverNamespace;
      private String accessMode;
      private int port;

      @Override
      public String getServerNamespace() {
         return serverNamespace;
      }

      @Override
      public void setServerNamespace(String serverNamespace) {
         this.serverNamespace = serverNamespace;
      }

      @Override
      public String getAccessMode() {
         return accessMode;
      }

      @Override
      public void setAccessMode(String accessMode) {
         this.accessMode = accessMode;
      }

      @Override
      public int getPort() {
         return port;
      }

      @Override
      public void setPort(int port) {
         this.port = port;
      }
   }
}
