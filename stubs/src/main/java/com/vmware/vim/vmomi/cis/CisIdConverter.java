/*
 * Stand-in for the vmomi CIS helpers: the global id of a managed object, in the form that the
 * project's query-service ids use: urn:vmomi:TYPE:VALUE:SERVERGUID.
 */
package com.vmware.vim.vmomi.cis;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public final class CisIdConverter {

   public static String toGlobalCisId(ManagedObjectReference ref, String serverGuid) {
      return "urn:vmomi:" + ref.getType() + ":" + ref.getValue() + ":" + serverGuid;
   }
}
