/*
 * Stand-in for the storage common library's EntityComplianceResult: a compliance result that a
 * storage provider gives for an entity it hosts (a file share), with the storage container the
 * entity lives in.
 */
package com.vmware.vim.storage.common.data.policy.compliance;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;

public class EntityComplianceResult extends ComplianceResult {

   private static final long serialVersionUID = 1L;

   private ContainerId containerId;

   public ContainerId getContainerId() {
      return containerId;
   }

   /** The id of a storage container. */
   public static class ContainerId extends DataObjectImpl {

      private static final long serialVersionUID = 1L;

      private String id;

      public String getId() {
         return id;
      }
   }
}
