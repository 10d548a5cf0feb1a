/*
 * Declares the policy operations used here: sub-profile validation with owner lookup, classifying
 * a capability as VAIO, line-of-service lookup by vendor namespace prefix, and pre-provision
 * validation.
 */
package com.vmware.pbm.util;

import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

/**
 * Policy Service interface
 */
public interface PolicyService {

   public SubProfileOwnerData validateSubProfileAndGetOwnerInfo(
         SubProfileCapabilityConstraints.SubProfile subProfile) throws InvalidArgument;

   /**
    * PmemProfileSpringValidator uses this answer to count a capability as IOFilter.
    */
   public boolean isVaioCapability(CapabilityInstance capabilityInstance);

   public String getLineOfService(String vendorNsPrefix);

   public void preProvisionValidate(ValidationContext validationContext)
         throws ValidationException;

}
