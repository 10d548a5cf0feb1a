/*
 * Holds a minimum and a maximum of any type. A Range is made only through its nested Builder or
 * the newInstance copy method, because the constructor is private. The hash is computed once from
 * both bounds in the constructor and returned from then on. equals matches it by comparing both
 * bounds null-safely.
 */
package com.vmware.spbm.domain.policy;

import java.util.Objects;

public class Range<T> {

   private final T min;
   private final T max;

   /**
    * Computed once in the constructor from the final min and max, so it changes only if the bound
    * objects themselves are changed.
    */
   private final int hashCode;

   public static class Builder<T> {

      private final T min;
      private final T max;

      /**
       * Copy constructor
       *
       */

      public Builder(Range<T> range) {
         this(range.min, range.max);
      }

      public Builder(T min, T max) {
         super();
         this.min = min;
         this.max = max;
      }

      public Range<T> build() {
         return new Range<>(this);
      }
   }

   private Range(Builder<T> builder) {
      this.min = builder.min;
      this.max = builder.max;

      this.hashCode = populateHashCode();
   }

   public static <T> Range<T> newInstance(Range<T> range) {
      return new Builder<>(range).build();
   }

   public T getMin() {
      return this.min;
   }

   public T getMax() {
      return max;
   }

   private final int populateHashCode() {
      return java.util.Objects.hash(min, max);
   }

   @Override
   public int hashCode() {
      return hashCode;
   }

   @Override
   public boolean equals(final Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      // The classes must match exactly, so an instance of any subclass never equals a plain Range.
      if (getClass() != obj.getClass())
         return false;
      Range<?> other = (Range<?>) obj;
      return java.util.Objects.equals(min, other.getMin()) && java.util.Objects.equals(max, other.getMax());
   }

   @Override
   public String toString() {
      return "Range [min=" + min + ", max=" + max + "]";
   }
}
