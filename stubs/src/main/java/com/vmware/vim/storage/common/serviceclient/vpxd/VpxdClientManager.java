/*
 * Stand-in for the storage common library's VpxdClientManager: makes stubs of vCenter's managed
 * objects through the administrator's connection (VpxdSSOConnectionFactory).
 */
package com.vmware.vim.storage.common.serviceclient.vpxd;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.util.VmomiUtil;
import com.vmware.vim.storage.common.util.VpxdSSOConnectionFactory;

public class VpxdClientManager {

   /** @return a stub of the managed object of the type with the id */
   public <T extends ManagedObject> T createVmomiStub(Class<T> type, String id) {
      ManagedObjectReference ref = new ManagedObjectReference();
      ref.setValue(id);
      return createVmomiStub(type, ref);
   }

   /** @return a stub of the managed object that the reference names */
   public <T extends ManagedObject> T createVmomiStub(Class<T> type, ManagedObjectReference ref) {
      return VmomiUtil.createStub(
            VpxdSSOConnectionFactory.getAdminSSOConnection().getVmomiClient(), type, ref);
   }
}
