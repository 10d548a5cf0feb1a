/*
 * Stand-in for the storage common library's VmomiUtil: makes a stub of a managed object through
 * a vmomi client, filling in the type of the reference from the stub's binding interface when the
 * reference has none.
 */
package com.vmware.vim.storage.common.util;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

public final class VmomiUtil {

   /** @return the client's stub of the managed object that the reference names */
   public static <T extends ManagedObject> T createStub(Client client, Class<T> type,
                                                        ManagedObjectReference ref) {
      ManagedObjectReference typed = ref;
      if (ref != null && (ref.getType() == null || ref.getType().isEmpty())) {
         typed = new ManagedObjectReference();
         typed.setType(VmodlTypeMap.Factory.getTypeMap().getVmodlType(type).getWsdlName());
         typed.setValue(ref.getValue());
         typed.setServerGuid(ref.getServerGuid());
      }
      return client.createStub(type, typed);
   }
}
