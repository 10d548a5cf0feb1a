/*
 * Stand-in for the storage common library's VpxdSSOConnection: the administrator's connection
 * to vCenter (vpxd), signed in with the SAML token of the service's solution user
 * (ServiceSolutionUser); vCenter is the in-process VC stand-in (vc.server.VcServer), whose
 * inventory says who may sign in. The connection signs in on first use, and again when its
 * session has ended.
 */
package com.vmware.vim.storage.common.util;

import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.event.EventManager;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.task.delay.Delay;
import com.vmware.vim.storage.common.vc.server.VcServer;
import com.vmware.vim.vmomi.client.Client;

import java.util.concurrent.TimeUnit;

public class VpxdSSOConnection {

   /** Pause between attempts to get the administrator's connection. */
   public static final Delay adminConnRetryDelay = new Delay(10, TimeUnit.SECONDS);

   private Client _client;

   /**
    * Signs the solution user in to vCenter.
    *
    * @throws com.vmware.vim.binding.vmodl.fault.SecurityError when vCenter refuses the user
    */
   public synchronized void connect() {
      _client = VcServer.get().loginByToken(ServiceSolutionUser.getInstance().getLoggedInToken());
   }

   /** @return the vmomi client of the connection, signed in */
   public synchronized Client getVmomiClient() {
      if (_client == null || !VcServer.get().isSignedIn(_client)) {
         connect();
      }
      return _client;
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
      ManagedObjectReference ref = new ManagedObjectReference();
      ref.setType("EventManager");
      ref.setValue("EventManager");
      return createStub(EventManager.class, ref);
   }

   /** @return vCenter's instance UUID */
   public String getVpxInstanceUuid() {
      getVmomiClient();
      return VcServer.get().getUuid();
   }
}
