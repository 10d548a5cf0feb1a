/*
 * Holds the source and target PatchVersion of a patch upgrade as two mutable properties; both stay
 * null until their setters are called.
 */
package com.vmware.sps.upgrade.b2b.patch;

public class PatchUpgradeParameters {

   private PatchVersion  sourceVersion = null;
   private PatchVersion  targetVersion = null;

   public PatchVersion getSourceVersion() {
      return sourceVersion;
   }

   public void setSourceVersion(PatchVersion sourceVersion) {
      this.sourceVersion = sourceVersion;
   }

   public PatchVersion getTargetVersion() {
      return targetVersion;
   }

   public void setTargetVersion(PatchVersion targetVersion) {
      this.targetVersion = targetVersion;
   }

}
