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

   public ProvisioningResourceUsage() {
   }

   public String getProvisioningResourceId() {
      return provisioningResourceId;
   }

   public void setProvisioningResourceId(String provisioningResourceId) {
      this.provisioningResourceId = provisioningResourceId;
   }

   public Long getAvailableBefore() {
      return availableBefore;
   }

   public void setAvailableBefore(Long availableBefore) {
      this.availableBefore = availableBefore;
   }

   public Long getAvailableAfter() {
      return availableAfter;
   }

   public void setAvailableAfter(Long availableAfter) {
      this.availableAfter = availableAfter;
   }

   public Long getTotal() {
      return total;
   }

   public void setTotal(Long total) {
      this.total = total;
   }
}
