/*
 * Compliance check filter whose process step leaves the given context unchanged.
 */
package com.vmware.sps.pbm.compliance;

/**
 * Filter that does nothing.
 **/
public class TagBasedCapInstanceFilter implements ComplianceCheckFilter {
   /**
    * The empty body returns at once, so even a null context never throws.
    */
   @Override
   public void process(ComplianceCheckContext context) {
   }
}
