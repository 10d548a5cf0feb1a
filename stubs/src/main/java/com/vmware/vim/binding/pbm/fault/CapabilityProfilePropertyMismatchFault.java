/*
 * Stand-in for the PBM binding type pbm.fault.CapabilityProfilePropertyMismatchFault.
 */
package com.vmware.vim.binding.pbm.fault;

import com.vmware.vim.binding.pbm.capability.PropertyInstance;

public class CapabilityProfilePropertyMismatchFault extends PropertyMismatchFault {

   private static final long serialVersionUID = 1L;

   private PropertyInstance resourcePropertyInstance;

   public CapabilityProfilePropertyMismatchFault() {
   }

   public PropertyInstance getResourcePropertyInstance() {
      return resourcePropertyInstance;
   }

   public void setResourcePropertyInstance(PropertyInstance resourcePropertyInstance) {
      this.resourcePropertyInstance = resourcePropertyInstance;
   }
}
