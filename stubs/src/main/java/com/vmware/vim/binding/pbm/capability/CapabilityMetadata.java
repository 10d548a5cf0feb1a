/*
 * Stand-in for the PBM binding type pbm.capability.CapabilityMetadata.
 */
package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;

public class CapabilityMetadata extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public UniqueId id;
   public ExtendedElementDescription summary;
   public Boolean mandatory;
   public Boolean hint;
   public String keyId;
   public Boolean allowMultipleConstraints;
   public PropertyMetadata[] propertyMetadata;

   public CapabilityMetadata() {
   }

   public CapabilityMetadata(UniqueId id, ExtendedElementDescription summary, Boolean mandatory,
         Boolean hint, String keyId, Boolean allowMultipleConstraints,
         PropertyMetadata[] propertyMetadata) {
      this.id = id;
      this.summary = summary;
      this.mandatory = mandatory;
      this.hint = hint;
      this.keyId = keyId;
      this.allowMultipleConstraints = allowMultipleConstraints;
      this.propertyMetadata = propertyMetadata;
   }

   public UniqueId getId() {
      return id;
   }

   public void setId(UniqueId id) {
      this.id = id;
   }

   public ExtendedElementDescription getSummary() {
      return summary;
   }

   public void setSummary(ExtendedElementDescription summary) {
      this.summary = summary;
   }

   public Boolean getMandatory() {
      return mandatory;
   }

   public void setMandatory(Boolean mandatory) {
      this.mandatory = mandatory;
   }

   public Boolean getHint() {
      return hint;
   }

   public void setHint(Boolean hint) {
      this.hint = hint;
   }

   public String getKeyId() {
      return keyId;
   }

   public void setKeyId(String keyId) {
      this.keyId = keyId;
   }

   public Boolean getAllowMultipleConstraints() {
      return allowMultipleConstraints;
   }

   public void setAllowMultipleConstraints(Boolean allowMultipleConstraints) {
      this.allowMultipleConstraints = allowMultipleConstraints;
   }

   public PropertyMetadata[] getPropertyMetadata() {
      return propertyMetadata;
   }

   public void setPropertyMetadata(PropertyMetadata[] propertyMetadata) {
      this.propertyMetadata = propertyMetadata;
   }

   public static class UniqueId extends DataObjectImpl {

      private static final long serialVersionUID = 1L;

      public String namespace;
      public String id;

      public UniqueId() {
      }

      public UniqueId(String namespace, String id) {
         this.namespace = namespace;
         this.id = id;
      }

      public String getNamespace() {
         return namespace;
      }

      public void setNamespace(String namespace) {
         this.namespace = namespace;
      }

      public String getId() {
         return id;
      }

      public void setId(String id) {
         this.id = id;
      }
   }
}
