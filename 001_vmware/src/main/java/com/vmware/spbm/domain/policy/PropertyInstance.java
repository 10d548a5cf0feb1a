/*
 * Holds one property value of type T, with its id and an optional operator, as a leaf of the
 * profile tree. Instances are made through Builder, and newInstance copies one through the Builder
 * copy constructor; getChildren returns null, so setParent only records the parent.
 */
package com.vmware.spbm.domain.policy;

import java.util.List;
import java.util.Objects;

public class PropertyInstance<T> implements ProfileNode {
   private final String id;
   private final T value;
   private final String operator;
   /**
    * Built from id and value only, while equals also compares operator, so instances differing
    * just in operator share a hash but are unequal, which hashCode's contract allows.
    */
   private final int hashCode;
   /**
    * Not set by the builder and ignored by equals and hashCode, so a copy made by newInstance
    * starts with no parent.
    */
   private ProfileNode parent;


   @Override
   public List<? extends ProfileNode> getChildren() {
      // Returns null rather than an empty list, so callers such as setParent must check before
      // iterating.
      return null;
   }

   public String getId() {
      return id;
   }

   public T getValue() {
      return value;
   }

   public String getOperator() {
      return operator;
   }

   public static class Builder<T> {
      private final String id;
      private final T value;
      private String operator;

      public Builder(PropertyInstance<T> propertyInstance) {
         this(propertyInstance.id, (T)propertyInstance.value, propertyInstance.operator);
      }

      /**
       * The operator stays null unless setOperator is called later; none of the values is
       * validated, so id and value may be null.
       */
      public Builder(String id, T value) {
         this.id = id;
         this.value = value;
      }

      public Builder(String id, T value, String operator) {
         this.id = id;
         this.value = value;
         this.operator = operator;
      }

      public PropertyInstance<T> build() {
         return new PropertyInstance<T>(this);
      }

      public Builder<T> setOperator(String operator) {
         this.operator = operator;
         return this;
      }
   }

   public static <T> PropertyInstance<T> newInstance(
         PropertyInstance<T> propertyInstance) {
      return new Builder<T>(propertyInstance).build();
   }

   private PropertyInstance(Builder<T> builder) {
      this.id = builder.id;
      this.value = (T) builder.value;
      this.operator = builder.operator;
      this.hashCode = populateHashCode();
   }

   private final int populateHashCode() {
      return Objects.hash(id, value);
   }

   @Override
   public int hashCode() {
      return this.hashCode;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (getClass() != obj.getClass()) {
         return false;
      }
      PropertyInstance<?> other = (PropertyInstance<?>) obj;
      return Objects.equals(this.id, other.id)
            && Objects.equals(this.value, other.value)
            && Objects.equals(this.operator, other.operator);
   }

   @Override
   public String toString() {
      return "PropertyInstance [id=" + this.id
            + ", value=" + this.value
            + ", operator=" + this.operator
            + "]";
   }

   /**
    * @return the parent
    */
   @Override
   public ProfileNode getParent() {
      return parent;
   }

   /**
    * @param parent
    *           the parent to set
    */
   @Override
   public void setParent(ProfileNode parent) {
      this.parent = parent;
      List<? extends ProfileNode> children = getChildren();
      if (children == null) {
         return;
      }
      for (ProfileNode pi : children) {
         pi.setParent(this);
      }
   }
}
