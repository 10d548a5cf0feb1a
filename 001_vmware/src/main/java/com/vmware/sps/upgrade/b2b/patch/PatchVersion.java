/*
 * Lists the patch versions, each with a description, and maps an integer to the constant at that
 * ordinal, logging and throwing UpgradeParametersException when the number is out of range.
 */
package com.vmware.sps.upgrade.b2b.patch;

import com.vmware.sps.upgrade.fault.UpgradeParametersException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum PatchVersion {

   VERSION0("This is the default base version"),
   VERSION1("Mock patch 1"),
   VERSION2("Mock patch 2");
   private static final Logger log = LoggerFactory.getLogger(PatchVersion.class);

   private String description;
   /**
    * Cached once, because values() returns a new array copy on each call.
    */
   private static final PatchVersion[] patchVersions = values();

   public String getDescription() {
      return description;
   }

   PatchVersion(String description) {
      this.description = description;
   }

   public static PatchVersion getPatchVersion(int version) throws UpgradeParametersException {
      // Valid range is 0 to length-1: with three constants, 2 gives VERSION2, while 3 or -1
      // throws.
      if(version < 0 || version > patchVersions.length - 1) {
         String errorMsg = "Provided version number is invalid : " + version;
         log.error(errorMsg);
         throw new UpgradeParametersException(errorMsg);
      }
      return patchVersions[version];
   }
}
