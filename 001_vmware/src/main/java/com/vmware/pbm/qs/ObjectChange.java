package com.vmware.pbm.qs;

import com.vmware.vim.storage.common.kv.VersionedObject;

import java.io.Serializable;

/**
 * A simple representation of change of PBM object. It is just a wrapper over a changed
 * object and whether the change is a delete.
 */
public class ObjectChange {
   private VersionedObject<? extends Serializable> object;
   /**
    * True means the object was deleted; false means it was added or changed.
    */
   private boolean delete; // indicates whether this change represents an update or a delete.

   public ObjectChange(VersionedObject<? extends Serializable> object, boolean delete) {
      this.object = object;
      this.delete = delete;
   }

   public VersionedObject<? extends Serializable> getObject() {
      return object;
   }

   public boolean isDelete() {
      return delete;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("[Object");
      // Throws NullPointerException if the object is null.
      sb.append(object.toString());
      sb.append(" Delete:");
      sb.append(delete);
      sb.append("]");
      return sb.toString();
   }
}
