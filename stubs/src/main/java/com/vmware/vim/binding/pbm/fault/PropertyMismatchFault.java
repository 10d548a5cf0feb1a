/*
 * Stand-in for the PBM binding type pbm.fault.PropertyMismatchFault.
 */
package com.vmware.vim.binding.pbm.fault;

import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.placement.PlacementHub;

public class PropertyMismatchFault extends CompatibilityCheckFault {

   private static final long serialVersionUID = 1L;

   private CapabilityMetadata.UniqueId capabilityInstanceId;
   private PropertyInstance requirementPropertyInstance;

   public PropertyMismatchFault() {
   }

   public PropertyMismatchFault(PlacementHub hub,
         CapabilityMetadata.UniqueId capabilityInstanceId,
         PropertyInstance requirementPropertyInstance) {
      setHub(hub);
      this.capabilityInstanceId = capabilityInstanceId;
      this.requirementPropertyInstance = requirementPropertyInstance;
   }

   public CapabilityMetadata.UniqueId getCapabilityInstanceId() {
      return capabilityInstanceId;
   }

   public void setCapabilityInstanceId(CapabilityMetadata.UniqueId capabilityInstanceId) {
      this.capabilityInstanceId = capabilityInstanceId;
   }

   public PropertyInstance getRequirementPropertyInstance() {
      return requirementPropertyInstance;
   }

   public void setRequirementPropertyInstance(PropertyInstance requirementPropertyInstance) {
      this.requirementPropertyInstance = requirementPropertyInstance;
   }
}
