/*
 * Stand-in for the PBM binding type pbm.fault.IncompatibleVendorSpecificRuleSet.
 */
package com.vmware.vim.binding.pbm.fault;

import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.placement.PlacementHub;

public class IncompatibleVendorSpecificRuleSet extends CapabilityProfilePropertyMismatchFault {

   private static final long serialVersionUID = 1L;

   public IncompatibleVendorSpecificRuleSet() {
   }

   public IncompatibleVendorSpecificRuleSet(PlacementHub hub,
         CapabilityMetadata.UniqueId capabilityInstanceId,
         PropertyInstance requirementPropertyInstance, PropertyInstance resourcePropertyInstance) {
      setHub(hub);
      setCapabilityInstanceId(capabilityInstanceId);
      setRequirementPropertyInstance(requirementPropertyInstance);
      setResourcePropertyInstance(resourcePropertyInstance);
   }
}
