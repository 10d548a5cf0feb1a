/*
 * Stand-in for the storage common library's VcInventory: vCenter's inventory as a property
 * collector sees it: properties of objects, and listeners of its changes. The VC stand-in
 * serves Datastore "name", "vm" and VirtualMachine "summary.config.vmPathName",
 * "config.hardware.device", and watches VirtualMachine objects.
 */
package com.vmware.vim.storage.common.vc;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.fault.VcInventoryListenerException;

import java.util.List;
import java.util.Map;

public interface VcInventory {

   /**
    * @return the properties that the objects have, by object (the references given); objects
    *         that the inventory does not hold are left out
    */
   Map<ManagedObjectReference, Map<String, Object>> getProperties(
         List<ManagedObjectReference> objects, List<String> properties);

   /**
    * Starts telling the listener about objects of the types that enter, leave and change (in
    * the properties named, or in any served property when null) from now on.
    *
    * @throws VcInventoryListenerException when a type cannot be watched
    */
   void startChangeListener(List<String> types, List<String> properties,
         VcInventoryListener listener) throws VcInventoryListenerException;

   void stopChangeListener(VcInventoryListener listener);
}
