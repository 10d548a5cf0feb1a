/*
 * Holds a capability's metadata and is filled only through the nested Builder. The Builder's
 * constructor takes the four required values, its chained setters add the optional flags and key
 * ID, and build() hands the builder to a private constructor that copies each field across.
 * Optional values that are never set stay null.
 */
package com.vmware.spbm.domain.metadata;

import java.util.List;

/**
 * Metadata of a capability: its ID within its namespace, its description and the metadata of its
 * properties.
 */
public class CapabilityMetadata {

   /**
    * Builder for CapabilityMetadata
    */
   public static class Builder {

      private final String namespace;
      private final String id;
      private final ExtendedElementDescription summary;
      private final List<PropertyMetadata> propertyMetadata;
      /**
       * These optional values have no default; each stays null unless its setter is called, and
       * its getter then returns null, not false.
       */
      private Boolean mandatory;
      private Boolean hint;
      private String keyId;
      private Boolean allowMultipleConstraints;

      /**
       * @param namespace the namespace of the capability
       * @param id the ID of the capability within the namespace
       * @param summary the description of the capability
       * @param propertyMetadata the metadata of its properties
       */
      public Builder(String namespace, String id, ExtendedElementDescription summary,
            List<PropertyMetadata> propertyMetadata) {
         this.namespace = namespace;
         this.id = id;
         this.summary = summary;
         this.propertyMetadata = propertyMetadata;
      }

      /**
       * Each setter returns the same builder so calls can chain, and calling one twice keeps the
       * last value.
       */
      public Builder mandatory(Boolean mandatory) {
         this.mandatory = mandatory;
         return this;
      }

      public Builder hint(Boolean hint) {
         this.hint = hint;
         return this;
      }

      public Builder keyId(String keyId) {
         this.keyId = keyId;
         return this;
      }

      public Builder allowMultipleConstraints(Boolean allowMultipleConstraints) {
         this.allowMultipleConstraints = allowMultipleConstraints;
         return this;
      }

      /**
       * Each call makes a new object from the builder's current values, so one builder can yield a
       * copy built before hint(true) and another built after it.
       */
      public CapabilityMetadata build() {
         return new CapabilityMetadata(this);
      }
   }

   private final String namespace;
   private final String id;
   private final ExtendedElementDescription summary;
   private final List<PropertyMetadata> propertyMetadata;
   private final Boolean mandatory;
   private final Boolean hint;
   private final String keyId;
   private final Boolean allowMultipleConstraints;

   /**
    * Private, so instances come only from Builder.build().
    */
   private CapabilityMetadata(Builder builder) {
      this.namespace = builder.namespace;
      this.id = builder.id;
      this.summary = builder.summary;
      // The reference is kept, not copied: a later change to the list passed to the Builder shows
      // up in getPropertyMetadata().
      this.propertyMetadata = builder.propertyMetadata;
      this.mandatory = builder.mandatory;
      this.hint = builder.hint;
      this.keyId = builder.keyId;
      this.allowMultipleConstraints = builder.allowMultipleConstraints;
   }

   public String getNamespace() {
      return namespace;
   }

   public String getId() {
      return id;
   }

   public ExtendedElementDescription getSummary() {
      return summary;
   }

   public List<PropertyMetadata> getPropertyMetadata() {
      return propertyMetadata;
   }

   /**
    * Boolean rather than boolean, so unboxing a never-set value to a primitive throws
    * NullPointerException.
    */
   public Boolean getMandatory() {
      return mandatory;
   }

   public Boolean getHint() {
      return hint;
   }

   public String getKeyId() {
      return keyId;
   }

   public Boolean getAllowMultipleConstraints() {
      return allowMultipleConstraints;
   }
}
