/*
 * Stand-in for the PBM binding type pbm.capability.PropertyMetadata.
 */
package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;

public class PropertyMetadata extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String id;
   public ExtendedElementDescription summary;
   public boolean mandatory;
   public TypeInfo type;
   public Object defaultValue;
   public Object allowedValue;
   public String requirementsTypeHint;

   public PropertyMetadata() {
   }

   public PropertyMetadata(String id, ExtendedElementDescription summary, boolean mandatory,
         TypeInfo type, Object defaultValue, Object allowedValue, String requirementsTypeHint) {
      this.id = id;
      this.summary = summary;
      this.mandatory = mandatory;
      this.type = type;
      this.defaultValue = defaultValue;
      this.allowedValue = allowedValue;
      this.requirementsTypeHint = requirementsTypeHint;
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public ExtendedElementDescription getSummary() {
      return summary;
   }

   public void setSummary(ExtendedElementDescription summary) {
      this.summary = summary;
   }

   public boolean isMandatory() {
      return mandatory;
   }

   public void setMandatory(boolean mandatory) {
      this.mandatory = mandatory;
   }

   public TypeInfo getType() {
      return type;
   }

   public void setType(TypeInfo type) {
      this.type = type;
   }

   public Object getDefaultValue() {
      return defaultValue;
   }

   public void setDefaultValue(Object defaultValue) {
      this.defaultValue = defaultValue;
   }

   public Object getAllowedValue() {
      return allowedValue;
   }

   public void setAllowedValue(Object allowedValue) {
      this.allowedValue = allowedValue;
   }

   public String getRequirementsTypeHint() {
      return requirementsTypeHint;
   }

   public void setRequirementsTypeHint(String requirementsTypeHint) {
      this.requirementsTypeHint = requirementsTypeHint;
   }
}
