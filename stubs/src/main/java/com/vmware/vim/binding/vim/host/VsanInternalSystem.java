/*
 * Stand-in for the binding managed object vim.host.VsanInternalSystem.
 */
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface VsanInternalSystem extends ManagedObject {

   void canProvisionObjects(VsanInternalSystem.NewPolicyBatch[] npbs,
         boolean ignoreSatisfiability, Future<VsanInternalSystem.PolicySatisfiability[]> result);

   void reconfigureDomObject(String uuid, String policy);

   public interface NewPolicyBatch extends DataObject {

      long[] getSize();

      void setSize(long[] size);

      String getPolicy();

      void setPolicy(String policy);
   }

   public interface PolicySatisfiability extends DataObject {

      boolean isIsSatisfiable();

      void setIsSatisfiable(boolean isSatisfiable);

      LocalizableMessage getReason();

      void setReason(LocalizableMessage reason);
   }
}
