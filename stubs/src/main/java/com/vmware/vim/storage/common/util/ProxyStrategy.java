/*
 * Stand-in for the storage common library's ProxyStrategy: where the service objects handed out
 * by ServiceProxyFactory come from (see QsProxyStrategy).
 */
package com.vmware.vim.storage.common.util;

import com.vmware.vim.vmomi.client.Client;

public interface ProxyStrategy {

   /** @return the vmomi client for stubs of the service's managed objects */
   Client getVmomiClient();

   /**
    * @param type the type the object must have
    * @param name the name of the service object
    * @return the service object
    * @throws IllegalArgumentException when there is no service object of that name
    */
   Object getServiceObject(Class<?> type, String name);
}
