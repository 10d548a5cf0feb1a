/*
 * Patch action whose patch step only logs the shared success message for its version.
 */
package com.vmware.sps.upgrade.b2b.patch.action;

import com.vmware.sps.upgrade.b2b.patch.PatchVersion;

public class MockPatch1 extends AbstractPatchAction {

   public MockPatch1(PatchVersion patchVersion) {
      super(patchVersion);
   }

   @Override
   public void patch() {
      printPatchInfo();
   }
}
