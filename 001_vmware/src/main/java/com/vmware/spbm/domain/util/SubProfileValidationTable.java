/*
 * Holds a fixed lookup from integer keys 0 to 31 to validation rules, filled once in the static
 * initializer when the class loads. Valid rows carry an owner name taken from OwnerType and a null
 * message. Invalid rows carry a null owner and the message to report. Keys outside 0 to 31 have no
 * entry, so a lookup for them returns null.
 */
package com.vmware.spbm.domain.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Hard coded mapping between Subprofile Types and Validity
 *
 */
public class SubProfileValidationTable {

   /**
    * Owners are stored as the toString of these constants, which for an enum without an override
    * is the constant name, such as IOFILTER.
    */
   public static enum OwnerType {
      VENDOR,
      LEGACY,
      IOFILTER,
      VMW,
      TAG;
   }

   /** Contains Rules */
   public static Map<Integer, SubProfileValidationRule> rules;

   static {
      // Class initialization runs this block before any access to rules, so every row is present
      // from the start.
      rules = new HashMap<Integer, SubProfileValidationRule>();

      //
      // Empty Subprofile
      //
      rules.put(0, new SubProfileValidationRule(false, null, "Empty SubProfile"));

      // Key 1 is the only row owned by TAG.
      rules.put(1, new SubProfileValidationRule(true, OwnerType.TAG.toString(), null));

      // Keys 2, 3, 6 and 7 are invalid and share the message about co-existing only with
      // non-legacy rules.
      rules.put(2, new SubProfileValidationRule(false, null,
                                                "A SubProfile containing VMware common namespace rule can only co-exist with other non-legacy namespace rules."));
      rules.put(3, new SubProfileValidationRule(false, null,
                                                "A SubProfile containing VMware common namespace rule can only co-exist with other non-legacy namespace rules."));

      // Keys 4 and 5 are valid and owned by IOFILTER.
      rules.put(4, new SubProfileValidationRule(true, OwnerType.IOFILTER.toString(), null));
      rules.put(5, new SubProfileValidationRule(true, OwnerType.IOFILTER.toString(), null));

      rules.put(6, new SubProfileValidationRule(false, null,
                                                "A SubProfile containing VMware common namespace rule can only co-exist with other non-legacy namespace rules."));
      rules.put(7, new SubProfileValidationRule(false, null,
                                                "A SubProfile containing VMware common namespace rule can only co-exist with other non-legacy namespace rules."));

      // Keys 8, 9, 12 and 13 are valid and owned by LEGACY, while keys 10, 11, 14 and 15 between
      // them are invalid.
      rules.put(8, new SubProfileValidationRule(true, OwnerType.LEGACY.toString(), null));
      rules.put(9, new SubProfileValidationRule(true, OwnerType.LEGACY.toString(), null));

      // Keys 10, 11, 14 and 15 share the message about legacy rules, which differs in wording from
      // the one used for keys 2, 3, 6 and 7.
      rules.put(10, new SubProfileValidationRule(false, null,
                                                 "A SubProfile containing VMware common namespace rule cannot co-exist with other legacy namespace rules."));
      rules.put(11, new SubProfileValidationRule(false, null,
                                                 "A SubProfile containing VMware common namespace rule cannot co-exist with other legacy namespace rules."));

      rules.put(12, new SubProfileValidationRule(true, OwnerType.LEGACY.toString(), null));
      rules.put(13, new SubProfileValidationRule(true, OwnerType.LEGACY.toString(), null));

      rules.put(14, new SubProfileValidationRule(false, null,
                                                 "A SubProfile containing VMware common namespace rule cannot co-exist with other legacy namespace rules."));
      rules.put(15, new SubProfileValidationRule(false, null,
                                                 "A SubProfile containing VMware common namespace rule cannot co-exist with other legacy namespace rules."));

      // Keys 16 to 23 inclusive, eight rows in all, are valid with VENDOR as owner.
      for (int i = 16; i <= 23; i++) {
         rules.put(i, new SubProfileValidationRule(true, OwnerType.VENDOR.toString(), null));
      }

      // Keys 24 to 31 inclusive are all invalid with one shared message, and no key above 31 is
      // added.
      for (int i = 24; i <= 31; i++) {
         rules.put(i, new SubProfileValidationRule(false, null,
                                                   "A SubProfile containing non-legacy namespace rule cannot co-exist with other legacy namespace rules."));
      }
   }
}
