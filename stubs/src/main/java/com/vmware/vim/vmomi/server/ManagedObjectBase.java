/*
 * Stand-in for the vmomi server runtime: a base for managed objects that are known by an id
 * and the guid of their server. The reference's type is the vmodl type of the object's binding
 * interface (VmodlTypeMap).
 */
package com.vmware.vim.vmomi.server;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

public abstract class ManagedObjectBase implements ManagedObject {

   private final ManagedObjectReference _ref;

   protected ManagedObjectBase(String id, String serverGuid) {
      _ref = new ManagedObjectReference(
            VmodlTypeMap.Factory.getTypeMap().getDynamicVmodlType(this).getWsdlName(), id,
            serverGuid);
   }

   @Override
   public ManagedObjectReference _getRef() {
      return _ref;
   }
}
