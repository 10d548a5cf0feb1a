/*
 * Stand-in for the PBM binding type pbm.capability.provider.CapabilityObjectMetadataPerCategory.
 */
package com.vmware.vim.binding.pbm.capability.provider;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;

public class CapabilityObjectMetadataPerCategory extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String subCategory;
   public CapabilityMetadata[] capabilityMetadata;

   public CapabilityObjectMetadataPerCategory() {
   }

   public CapabilityObjectMetadataPerCategory(String subCategory,
         CapabilityMetadata[] capabilityMetadata) {
      this.subCategory = subCategory;
      this.capabilityMetadata = capabilityMetadata;
   }

   public String getSubCategory() {
      return subCategory;
   }

   public void setSubCategory(String subCategory) {
      this.subCategory = subCategory;
   }

   public CapabilityMetadata[] getCapabilityMetadata() {
      return capabilityMetadata;
   }

   public void setCapabilityMetadata(CapabilityMetadata[] capabilityMetadata) {
      this.capabilityMetadata = capabilityMetadata;
   }
}
