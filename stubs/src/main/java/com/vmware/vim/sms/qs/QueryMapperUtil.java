/*
 * Stand-in for SMS's QueryMapperUtil: reads query-service ids.
 */
package com.vmware.vim.sms.qs;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public final class QueryMapperUtil {

   /**
    * @param qsId an id of the form urn:vmomi:TYPE:VALUE:SERVERGUID
    * @return the managed object reference it names
    */
   public static ManagedObjectReference getMoRefFromQsId(String qsId) {
      String[] parts = qsId.split(":");
      if (parts.length != 5 || !"urn".equals(parts[0]) || !"vmomi".equals(parts[1])) {
         throw new IllegalArgumentException("Not a vmomi query-service id: " + qsId);
      }
      ManagedObjectReference ref = new ManagedObjectReference();
      ref.setType(parts[2]);
      ref.setValue(parts[3]);
      ref.setServerGuid(parts[4]);
      return ref;
   }
}
