package com.vmware.pbm.persist.model;

import java.io.Serializable;

/**
 * Marks a datastore whose entities have a compliance computation queued or running. It is
 * persisted before the computation is submitted and removed when it ends, so a restart can resume
 * the computations that were pending.
 */
public class DatastoreComputeComplianceData implements Serializable {

   /**
    * If stored records are read back through Java serialization, changing this value makes the
    * records already written unreadable.
    */
   private static final long serialVersionUID = 1L;

   /**
    * This is the record's key and is final, so one record always names the same datastore.
    */
   private final String datastoreMoId;

   /**
    * @param datastoreMoId managed object ID of the datastore, which is also the key of the record
    */
   public DatastoreComputeComplianceData(String datastoreMoId) {
      this.datastoreMoId = datastoreMoId;
   }

   public String getDatastoreMoId() {
      return datastoreMoId;
   }
}
