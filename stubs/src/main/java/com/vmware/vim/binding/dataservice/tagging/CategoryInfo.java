/*
 * Stand-in for the binding data type dataservice.tagging.CategoryInfo.
 */
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.vmodl.DataObject;

public interface CategoryInfo extends DataObject {

   String getName();

   void setName(String name);

   String getDescription();

   void setDescription(String description);

   CategoryInfo.Cardinality getCardinality();

   void setCardinality(CategoryInfo.Cardinality cardinality);

   QName[] getAssociableEntityType();

   void setAssociableEntityType(QName[] associableEntityType);

   public enum Cardinality {
      multiple
   }
}
