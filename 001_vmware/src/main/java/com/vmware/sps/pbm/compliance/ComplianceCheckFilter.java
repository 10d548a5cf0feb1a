package com.vmware.sps.pbm.compliance;

/**
 * ComplianceCheckFilter are executed in the
 * defined order to update/create required data in
 * {@link ComplianceCheckContext} needed for compliance
 * check algorithm
 */
public interface ComplianceCheckFilter {
   /**
    * Each filter reads and mutates the shared context in place; later filters depend on data
    * written by earlier ones, so the execution order matters.
    */
   public void process(ComplianceCheckContext context);
}
