/*
 * Runs the configured patch action of each version after the source, up to the target, in enum
 * declaration order.
 */
package com.vmware.sps.upgrade.b2b;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.vmware.sps.upgrade.b2b.patch.PatchUpgradeParameters;
import com.vmware.sps.upgrade.b2b.patch.PatchVersion;
import com.vmware.sps.upgrade.b2b.patch.action.PatchAction;
import com.vmware.sps.upgrade.b2b.patch.exception.PatchException;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class SpsPatchRunner {
   private List<PatchAction> patchActions;

   public void setPatchActions(List<PatchAction> patchActions) {
      this.patchActions = patchActions;
   }

   public void patch(PatchUpgradeParameters patchUpgradeParams) throws PatchException {

      // uniqueIndex throws IllegalArgumentException if two actions share a version.
      Map<PatchVersion, PatchAction> patchActionMap = Maps.uniqueIndex(patchActions,
            new Function<PatchAction, PatchVersion>() {
               @Override
               public PatchVersion apply(PatchAction patchAction) {
                  return patchAction.getPatchVersion();
               }
            });

      // Patch every version after the source version up to and including the target
      EnumSet<PatchVersion> patchVersionSet = EnumSet.range(
            patchUpgradeParams.getSourceVersion(), patchUpgradeParams.getTargetVersion());
      // range includes both ends; with declared order A, B, C, source A and target C patch B then
      // C, and equal versions patch nothing.
      patchVersionSet.remove(patchUpgradeParams.getSourceVersion());

      for (PatchVersion patchVersion : patchVersionSet) {
         // A version in the range without an action gives null here, and the call fails.
         patchActionMap.get(patchVersion).patch();
      }
   }
}
