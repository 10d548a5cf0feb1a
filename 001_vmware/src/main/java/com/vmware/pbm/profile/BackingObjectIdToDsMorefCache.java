package com.vmware.pbm.profile;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Cache that maps the ID of a vSAN backing object to the datastore that holds it.
 */
public interface BackingObjectIdToDsMorefCache {

   /**
    * @return the datastore holding the backing object, or null if it is not known
    */
   ManagedObjectReference get(String backingObjectId);

   /**
    * Drops the entry of a backing object, e.g. once it is found to be deleted.
    */
   void delete(String backingObjectId);
}
