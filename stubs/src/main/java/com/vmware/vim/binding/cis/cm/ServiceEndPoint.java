/*
 * Stand-in for the binding data type cis.cm.ServiceEndPoint.
 */
package com.vmware.vim.binding.cis.cm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

import java.net.URI;

public class ServiceEndPoint extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private URI url;

   public URI getUrl() {
      return url;
   }

   public void setUrl(URI url) {
      this.url = url;
   }
}
