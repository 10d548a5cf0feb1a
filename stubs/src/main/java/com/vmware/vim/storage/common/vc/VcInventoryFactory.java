/*
 * Stand-in for the storage common library's VcInventoryFactory: vCenter's inventory as the
 * administrator's connection (VpxdSSOConnection) sees it, answered by the VC stand-in.
 */
package com.vmware.vim.storage.common.vc;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.fault.VcInventoryListenerException;
import com.vmware.vim.storage.common.util.VpxdSSOConnectionFactory;
import com.vmware.vim.storage.common.vc.server.VcServer;

import java.util.List;
import java.util.Map;

public final class VcInventoryFactory {

   private static final VcInventory ADMIN = new VcInventory() {

      private VcServer server() {
         // Signs the administrator in, if not yet.
         VpxdSSOConnectionFactory.getAdminSSOConnection().getVmomiClient();
         return VcServer.get();
      }

      @Override
      public Map<ManagedObjectReference, Map<String, Object>> getProperties(
            List<ManagedObjectReference> objects, List<String> properties) {
         return server().getProperties(objects, properties);
      }

      @Override
      public void startChangeListener(List<String> types, List<String> properties,
            VcInventoryListener listener) throws VcInventoryListenerException {
         server().startListener(types, properties, listener);
      }

      @Override
      public void stopChangeListener(VcInventoryListener listener) {
         server().stopListener(listener);
      }
   };

   /** @return the inventory seen through the administrator's connection */
   public static VcInventory getAdminConnInstance() {
      return ADMIN;
   }
}
