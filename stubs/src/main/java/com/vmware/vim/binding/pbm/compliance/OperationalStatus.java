/*
 * Stand-in for the PBM binding type pbm.compliance.OperationalStatus.
 */
package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

/**
 * Carries only the healthy flag in this stub, unlike the PBM API type, which also reports
 * operationETA, operationProgress and transitional.
 */
public class OperationalStatus extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public Boolean healthy;

   public OperationalStatus() {
   }

   public Boolean getHealthy() {
      return healthy;
   }

   public void setHealthy(Boolean healthy) {
      this.healthy = healthy;
   }
}
