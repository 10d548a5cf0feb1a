/*
 * Stand-in for the storage common library's SystemUtils: facts about the vCenter deployment this
 * service runs in.
 */
package com.vmware.vim.storage.common.util;

import java.util.Locale;

public final class SystemUtils {

   /** System property that names the deployment size (one of the VcSizeType names). */
   private static final String VC_SIZE_PROPERTY = "spbm.vc.size";

   /** Deployment sizes of a vCenter. */
   public enum VcSizeType {
      TINY, SMALL, MEDIUM, LARGE, XLARGE
   }

   /**
    * @return the size named by the system property spbm.vc.size (ignoring case); without it, the
    *         size that matches the processors of this machine, as the deployment sizes do:
    *         fewer than 4 tiny, 4 small, 8 medium, 16 large, 24 or more x-large
    */
   public static VcSizeType getVcSizeType() {
      String size = System.getProperty(VC_SIZE_PROPERTY);
      if (size != null && !size.trim().isEmpty()) {
         return VcSizeType.valueOf(size.trim().toUpperCase(Locale.ROOT));
      }
      int cpus = Runtime.getRuntime().availableProcessors();
      if (cpus >= 24) {
         return VcSizeType.XLARGE;
      } else if (cpus >= 16) {
         return VcSizeType.LARGE;
      } else if (cpus >= 8) {
         return VcSizeType.MEDIUM;
      } else if (cpus >= 4) {
         return VcSizeType.SMALL;
      }
      return VcSizeType.TINY;
   }
}
