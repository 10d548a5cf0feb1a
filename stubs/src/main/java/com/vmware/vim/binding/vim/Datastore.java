/*
 * Stand-in for the binding managed object vim.Datastore.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface Datastore extends ManagedObject {

   Datastore.HostMount[] getHost();

   public interface HostMount extends DataObject {

      ManagedObjectReference getKey();

      void setKey(ManagedObjectReference key);
   }
}
