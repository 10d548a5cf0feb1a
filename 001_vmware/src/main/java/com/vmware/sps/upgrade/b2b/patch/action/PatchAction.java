package com.vmware.sps.upgrade.b2b.patch.action;

import com.vmware.sps.upgrade.b2b.patch.PatchVersion;
import com.vmware.sps.upgrade.b2b.patch.exception.PatchException;

/**
 * One step of a patch upgrade, tied to the version it produces.
 */
public interface PatchAction {

   /**
    * Execute the patch action
    *
    * @throws PatchException
    */
   public void patch() throws PatchException;

   /**
    * Returns the patch version indicating to which version this patch
    * leaves the system
    */
   public PatchVersion getPatchVersion();
}
