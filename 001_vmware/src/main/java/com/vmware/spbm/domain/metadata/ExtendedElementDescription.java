package com.vmware.spbm.domain.metadata;

import java.util.List;

/**
 * A localizable description: the key prefix of its message in the message catalog and the
 * arguments of the message.
 */
public class ExtendedElementDescription {

   /**
    * Builder for ExtendedElementDescription
    */
   public static class Builder {

      /** Mandatory parameter of Builder for ExtendedElementDescription */
      private final String messageCatalogKeyPrefix;

      /** Optional parameter; null when the message has no arguments */
      private List<KeyAnyValue> messageArg;

      public Builder(String messageCatalogKeyPrefix) {
         this.messageCatalogKeyPrefix = messageCatalogKeyPrefix;
      }

      /**
       * This replaces any earlier list. The list is kept by reference, not copied.
       */
      public Builder messageArg(List<KeyAnyValue> messageArg) {
         this.messageArg = messageArg;
         return this;
      }

      public ExtendedElementDescription build() {
         return new ExtendedElementDescription(this);
      }
   }

   private final String messageCatalogKeyPrefix;
   private final List<KeyAnyValue> messageArg;

   /**
    * The builder's list is taken as it is, so a null list stays null and does not become an empty
    * list.
    */
   private ExtendedElementDescription(Builder builder) {
      this.messageCatalogKeyPrefix = builder.messageCatalogKeyPrefix;
      this.messageArg = builder.messageArg;
   }

   public String getMessageCatalogKeyPrefix() {
      return messageCatalogKeyPrefix;
   }

   /**
    * This returns the stored list itself, so a caller that changes it changes this description.
    */
   public List<KeyAnyValue> getMessageArg() {
      return messageArg;
   }
}
