/*
 * Stand-in for the storage common library's ServerObjectSpec: an entity together with the
 * datastore it is looked at on (null when the entity does not need one).
 */
package com.vmware.vim.storage.common.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServerObjectSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private ServerObjectRef serverObject;
   private ManagedObjectReference datastore;

   public ServerObjectSpec(ServerObjectRef serverObject, ManagedObjectReference datastore) {
      this.serverObject = serverObject;
      this.datastore = datastore;
   }
}
