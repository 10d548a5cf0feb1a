/*
 * Stand-in for the storage common library's VcInventoryUtil: references to vCenter's objects,
 * the names of their types, and the administrator's connection to vCenter.
 */
package com.vmware.vim.storage.common.vc;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.task.delay.Delay;
import com.vmware.vim.storage.common.util.VpxdSSOConnection;
import com.vmware.vim.storage.common.util.VpxdSSOConnectionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VcInventoryUtil {

   private static final Logger _log = LoggerFactory.getLogger(VcInventoryUtil.class);

   /** Types of vCenter's objects, named as in their references. */
   public enum Type {
      VirtualMachine, Datastore
   }

   /** @return a reference to the object of that type and id */
   public static ManagedObjectReference getMo(String type, String value) {
      return new ManagedObjectReference(type, value);
   }

   /**
    * @return the administrator's connection, once it is signed in to vCenter; until then, each
    *         failed attempt is logged and the next made after the delay
    * @throws IllegalStateException when interrupted while waiting
    */
   public static VpxdSSOConnection getVpxdAdminConnection(Delay retryDelay) {
      VpxdSSOConnection connection = VpxdSSOConnectionFactory.getAdminSSOConnection();
      while (true) {
         try {
            connection.getVmomiClient();
            return connection;
         } catch (RuntimeException e) {
            _log.warn("The administrator's connection to vCenter is not up; next attempt in {}",
                  retryDelay, e);
         }
         try {
            retryDelay.sleep();
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for vCenter", e);
         }
      }
   }
}
