/*
 * Stand-in for the storage common library's ProvisioningResourceUsage: how much of one
 * provisioning resource a storage container has before and after a placement.
 */
package com.vmware.vim.storage.common.data.policy.placement;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ProvisioningResourceUsage extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private String provisioningResourceId;
   private Long availableBefore;
   private Long availableAfter;
   private Long total;

   public String getProvisioningResourceId() {
      return provisioningResourceId;
   }

   public Long getAvailableBefore() {
      return availableBefore;
   }

   public Long getAvailableAfter() {
      return availableAfter;
   }

   public Long getTotal() {
      return total;
   }
}
