/*
 * Stand-in for the storage common library's VcInventoryListener: told about the objects of the
 * watched types that enter, change in and leave vCenter's inventory (VcInventory).
 */
package com.vmware.vim.storage.common.vc;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;
import java.util.Map;

public interface VcInventoryListener {

   /** Objects that entered the inventory, with their watched properties. */
   void onEnter(List<ManagedObjectReference> entities,
         Map<ManagedObjectReference, Map<String, Object>> propertiesMap);

   /** Objects whose watched properties changed, with their new values. */
   void onModify(List<ManagedObjectReference> entities,
         Map<ManagedObjectReference, Map<String, Object>> propertiesMap);

   /** Objects that left the inventory. */
   void onLeave(List<ManagedObjectReference> entities);
}
