/*
 * Holds a generic list of values with value semantics that ignore order but count duplicates. The
 * Builder copies the supplied list, the instance takes ownership of that copy, and callers only
 * ever see an unmodifiable view. The hash is computed once at construction from a multiset of the
 * values. That is correct only as long as the list is not changed afterwards, which the builder
 * hand-off and the read-only getter preserve. A null input list builds an empty set.
 */
package com.vmware.spbm.domain.policy;

import com.google.common.collect.ImmutableMultiset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 *         Generic class representing an OPBM DiscreteSet
 *         <p>
 *         Once instantiated/built, all non-primitive field values will be immutable
 *
 */
public class DiscreteSet<T> {

   private final List<T> values;
   private final int hashCode;

   public List<T> getValues() {
      // Callers get a read-only view, so they cannot change the list behind the cached hash.
      return Collections.unmodifiableList(values);
   }

   public static class Builder<T> {
      private final List<T> values = new ArrayList<>();

      public Builder(DiscreteSet<T> discreteSet){
         this(discreteSet.values);
      }

      /**
       * The list is copied here, so later changes to the caller's list do not reach the built set.
       */
      public Builder(List<T> values) {
         if (values != null) {
            this.values.addAll(values);
         }
      }

      public DiscreteSet<T> build() {
         return new DiscreteSet<T>(this);
      }
   }

   private DiscreteSet(Builder<T> builder) {
      // The list is taken from the builder without a further copy.
      this.values = builder.values;
      this.hashCode = populateHashCode();
   }

   /**
    * Makes an independent copy through the Builder, so the new instance has its own list.
    */
   public static <T> DiscreteSet<T> newInstance(DiscreteSet<T> discreteSet) {
      return new Builder<T>(discreteSet).build();
   }

   private final int populateHashCode() {
      // Guava's ImmutableMultiset rejects null elements, so a set holding null fails here with
      // NullPointerException. For example, [a,b,a] and [a,a,b] hash the same, but [a,b] does not.
      return Objects.hashCode(ImmutableMultiset.copyOf(values));
   }

   @Override
   public int hashCode() {
      return hashCode;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      DiscreteSet<?> other = (DiscreteSet<?>) obj;
      // Multiset comparison ignores order but respects duplicate counts, consistent with the
      // cached hash.
      return ImmutableMultiset.copyOf(values).equals(ImmutableMultiset.copyOf(other.values));
   }

   @Override
   public String toString() {
      return "DiscreteSet [values=" + values + "]";
   }
}
