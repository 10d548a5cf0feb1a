/*
 * Stand-in for the vmomi server runtime: the managed objects that the server serves, known by
 * the id (value) of their reference.
 */
package com.vmware.vim.vmomi.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.vmware.vim.binding.vmodl.ManagedObject;

public class AdapterServer {

   private final Map<String, ManagedObject> _objects = new ConcurrentHashMap<>();

   /** Serves the object under its reference's id, in place of any object of that id. */
   public void registerManagedObject(ManagedObject mo) {
      _objects.put(mo._getRef().getValue(), mo);
   }

   /** Stops serving the object (if it is the one served under its id). */
   public void unregisterManagedObject(ManagedObject mo) {
      _objects.remove(mo._getRef().getValue(), mo);
   }

   /** The object served under this id, or null. */
   public ManagedObject lookupManagedObject(String id) {
      return _objects.get(id);
   }
}
