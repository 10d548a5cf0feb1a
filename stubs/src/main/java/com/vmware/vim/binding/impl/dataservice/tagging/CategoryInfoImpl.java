/*
 * Stand-in for the data class of dataservice.tagging.CategoryInfo.
 */
package com.vmware.vim.binding.impl.dataservice.tagging;

import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class CategoryInfoImpl extends DataObjectImpl implements CategoryInfo {

   private static final long serialVersionUID = 1L;

   private String name;
   private String description;
   private CategoryInfo.Cardinality cardinality;
   private QName[] associableEntityType;

   @Override
   public String getName() {
      return name;
   }

   @Override
   public void setName(String name) {
      this.name = name;
   }

   @Override
   public String getDescription() {
      return description;
   }

   @Override
   public void setDescription(String description) {
      this.description = description;
   }

   @Override
   public CategoryInfo.Cardinality getCardinality() {
      return cardinality;
   }

   @Override
   public void setCardinality(CategoryInfo.Cardinality cardinality) {
      this.cardinality = cardinality;
   }

   @Override
   public QName[] getAssociableEntityType() {
      return associableEntityType;
   }

   @Override
   public void setAssociableEntityType(QName[] associableEntityType) {
      this.associableEntityType = associableEntityType;
   }
}
