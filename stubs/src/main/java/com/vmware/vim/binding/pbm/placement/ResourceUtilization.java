/*
 * Stand-in for the PBM binding type pbm.placement.ResourceUtilization.
 */
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;

public class ResourceUtilization extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ExtendedElementDescription name;
   public Long availableBefore;
   public Long availableAfter;
   public Long total;

   public ResourceUtilization() {
   }

   public ExtendedElementDescription getName() {
      return name;
   }

   public void setName(ExtendedElementDescription name) {
      this.name = name;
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
