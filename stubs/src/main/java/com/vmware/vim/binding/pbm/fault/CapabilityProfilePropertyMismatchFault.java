/*
 * Stand-in for the PBM binding type pbm.fault.CapabilityProfilePropertyMismatchFault.
 */
package com.vmware.vim.binding.pbm.fault;

import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.placement.PlacementHub;

public class CapabilityProfilePropertyMismatchFault extends PropertyMismatchFault {

   private static final long serialVersionUID = 1L;

   private PropertyInstance resourcePropertyInstance;

   public CapabilityProfilePropertyMismatchFault() {
   }

   public CapabilityProfilePropertyMismatchFault(PlacementHub hub,
         CapabilityMetadata.UniqueId capabilityInstanceId,
         PropertyInstance requirementPropertyInstance, PropertyInstance resourcePropertyInstance) {
      setHub(hub);
      setCapabilityInstanceId(capabilityInstanceId);
      setRequirementPropertyInstance(requirementPropertyInstance);
      this.resourcePropertyInstance = resourcePropertyInstance;
   }

   public PropertyInstance getResourcePropertyInstance() {
      return resourcePropertyInstance;
   }

   public void setResourcePropertyInstance(PropertyInstance resourcePropertyInstance) {
      this.resourcePropertyInstance = resourcePropertyInstance;
   }
}
