/*
 * Base for patch actions that stores the PatchVersion a patch leads to and returns it through
 * getPatchVersion. It gives subclasses a logger and a shared success message.
 */
package com.vmware.sps.upgrade.b2b.patch.action;

import com.vmware.sps.upgrade.b2b.patch.PatchVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPatchAction implements PatchAction {

   /**
    * Built from getClass(), so entries are logged under the concrete subclass's name.
    */
   protected final Logger log = LoggerFactory.getLogger(this.getClass());

   private PatchVersion patchVersion;

   public AbstractPatchAction(PatchVersion patchVersion) {
      this.patchVersion = patchVersion;
   }

   @Override
   public PatchVersion getPatchVersion() {
      return patchVersion;
   }

   /**
    * Prints information about the patch and its version
    */
   public void printPatchInfo() {
      log.info("[printPatchInfo] Patch {} executed successfully to patch to {}",
            patchVersion.getDescription(), patchVersion);
   }
}
