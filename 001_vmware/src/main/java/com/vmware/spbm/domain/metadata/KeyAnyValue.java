package com.vmware.spbm.domain.metadata;

/**
 * A key with a value of any type, e.g. an argument of a localizable message.
 */
public class KeyAnyValue {

   /**
    * Builder for KeyAnyValue
    */
   public static class Builder {

      private final String key;
      /**
       * The value is kept as Object with no type check. Readers must test its runtime type before
       * casting.
       */
      private final Object value;

      /**
       * @param key the key
       * @param value the value, kept as given
       */
      public Builder(String key, Object value) {
         this.key = key;
         this.value = value;
      }

      public KeyAnyValue build() {
         return new KeyAnyValue(this);
      }
   }

   private final String key;
   private final Object value;

   private KeyAnyValue(Builder builder) {
      this.key = builder.key;
      this.value = builder.value;
   }

   public String getKey() {
      return key;
   }

   /**
    * This can be null if the builder was given null.
    */
   public Object getValue() {
      return value;
   }
}
