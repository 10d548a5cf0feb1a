/*
 * Immutable pair of a sub-profile owner name and a flag telling whether that owner is non-legacy;
 * both are set once in the constructor.
 */
package com.vmware.pbm.util;

public class SubProfileOwnerInfo {

   private String owner;
   
   private boolean isNonLegacy;
   
   public String getOwner() {
      return owner;
   }
   
   public boolean isNonLegacy() {
      return isNonLegacy;
   }
   
   public SubProfileOwnerInfo(String owner, boolean isNonLegacy) {
      this.owner = owner;
      this.isNonLegacy = isNonLegacy;
   }
}
