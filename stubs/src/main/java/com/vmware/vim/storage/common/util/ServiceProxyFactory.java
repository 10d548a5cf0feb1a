/*
 * Stand-in for the storage common library's ServiceProxyFactory: hands out a service object by
 * its name, from a ProxyStrategy.
 */
package com.vmware.vim.storage.common.util;

public final class ServiceProxyFactory {

   /**
    * @return the strategy's service object of that name
    * @throws ClassCastException when it is not of the type
    */
   public static <T> T getServiceObject(Class<T> type, String name, ProxyStrategy strategy) {
      return type.cast(strategy.getServiceObject(type, name));
   }
}
