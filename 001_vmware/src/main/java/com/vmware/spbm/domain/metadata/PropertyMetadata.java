package com.vmware.spbm.domain.metadata;

import java.util.List;

/**
 * Metadata of a property of a capability: its type, and the values it may take or defaults to.
 * Types are held as the domain classes of the values, e.g. Long or DiscreteSet.
 */
public class PropertyMetadata {

   /**
    * Builder for PropertyMetadata
    */
   public static class Builder {

      private final String id;
      private final ExtendedElementDescription summary;
      private final Boolean mandatory;
      /**
       * For a set of Long values, typeName is Long.class and genericTypeName is the set class. For
       * a plain Long, genericTypeName is null.
       */
      private final Class<?> typeName;
      private final Class<?> genericTypeName;
      /**
       * These three are optional and stay null unless their setter is called.
       */
      private List<?> allowedValue;
      private Object defaultValue;
      private String requirementsTypeHint;

      /**
       * @param id the property ID
       * @param summary the description of the property
       * @param mandatory whether the property must be given
       * @param typeName the class of the values, or of the elements of a generic type
       * @param genericTypeName the class of a generic type such as a set, or null
       */
      public Builder(String id, ExtendedElementDescription summary, Boolean mandatory,
            Class<?> typeName, Class<?> genericTypeName) {
         this.id = id;
         this.summary = summary;
         this.mandatory = mandatory;
         this.typeName = typeName;
         this.genericTypeName = genericTypeName;
      }

      /**
       * List<?> takes any element type, and nothing here checks the elements against typeName.
       */
      public Builder allowedValue(List<?> allowedValue) {
         this.allowedValue = allowedValue;
         return this;
      }

      /**
       * The value is not checked against typeName or allowedValue.
       */
      public Builder defaultValue(Object defaultValue) {
         this.defaultValue = defaultValue;
         return this;
      }

      public Builder requirementsTypeHint(String requirementsTypeHint) {
         this.requirementsTypeHint = requirementsTypeHint;
         return this;
      }

      /**
       * Each call builds a new object. Objects built from one builder share the same allowedValue
       * list.
       */
      public PropertyMetadata build() {
         return new PropertyMetadata(this);
      }
   }

   private final String id;
   private final ExtendedElementDescription summary;
   private final Boolean mandatory;
   private final Class<?> typeName;
   private final Class<?> genericTypeName;
   private final List<?> allowedValue;
   private final Object defaultValue;
   private final String requirementsTypeHint;

   /**
    * Lists and values are copied by reference, so a later change to allowedValue shows in every
    * object built with it.
    */
   private PropertyMetadata(Builder builder) {
      this.id = builder.id;
      this.summary = builder.summary;
      this.mandatory = builder.mandatory;
      this.typeName = builder.typeName;
      this.genericTypeName = builder.genericTypeName;
      this.allowedValue = builder.allowedValue;
      this.defaultValue = builder.defaultValue;
      this.requirementsTypeHint = builder.requirementsTypeHint;
   }

   public String getId() {
      return id;
   }

   public ExtendedElementDescription getSummary() {
      return summary;
   }

   public Boolean getMandatory() {
      return mandatory;
   }

   public Class<?> getTypeName() {
      return typeName;
   }

   public Class<?> getGenericTypeName() {
      return genericTypeName;
   }

   public List<?> getAllowedValue() {
      // This returns null when no allowed values were set. It is not an empty list.
      return allowedValue;
   }

   public Object getDefaultValue() {
      return defaultValue;
   }

   public String getRequirementsTypeHint() {
      return requirementsTypeHint;
   }
}
