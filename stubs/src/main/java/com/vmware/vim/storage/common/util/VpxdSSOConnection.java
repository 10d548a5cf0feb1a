/*
 * Stand-in for the storage common library's VpxdSSOConnection: the administrator's connection
 * to vCenter (vpxd). Reaching vCenter comes with the VC stand-in (its own issue): until then the
 * members that need vCenter throw UnsupportedOperationException.
 */
package com.vmware.vim.storage.common.util;

import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.event.EventManager;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.task.delay.Delay;
import com.vmware.vim.vmomi.client.Client;

import java.util.concurrent.TimeUnit;

public class VpxdSSOConnection {

   /** Pause between attempts to get the administrator's connection. */
   public static final Delay adminConnRetryDelay = new Delay(10, TimeUnit.SECONDS);

   static final String NOT_YET = " comes with the VC stand-in";

   /** @return the vmomi client of the connection */
   public Client getVmomiClient() {
      throw new UnsupportedOperationException("The vCenter connection (getVmomiClient)" + NOT_YET);
   }

   /** @return a stub of the managed object, made through the connection's client */
   public <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference ref) {
      return VmomiUtil.createStub(getVmomiClient(), type, ref);
   }

   /** @return a stub of vCenter's service instance */
   public ServiceInstance getService() {
      ManagedObjectReference ref = new ManagedObjectReference();
      ref.setType("ServiceInstance");
      ref.setValue("ServiceInstance");
      return createStub(ServiceInstance.class, ref);
   }

   /** @return a stub of vCenter's event manager */
   public EventManager getVpxdEventManager() {
      throw new UnsupportedOperationException("vCenter's event manager" + NOT_YET);
   }

   /** @return vCenter's instance UUID */
   public String getVpxInstanceUuid() {
      throw new UnsupportedOperationException("vCenter's instance UUID" + NOT_YET);
   }
}
