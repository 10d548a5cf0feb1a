package com.vmware.pbm.compliance;

/**
 * An interface that encapsulates methods for computing compliance for entities according to storage ID
 */
public interface DatastoreEntitiesComplianceComputer {

   /**
    * Computes compliance for the entities stored on the given storage ID.
    */
   void computeCompliance(String dsId, ComplianceService complianceService);
   
   /**
    * Restarts compliance computation through the given service.
    */
   void restartComputeCompliance(ComplianceService complianceService);
   
}
