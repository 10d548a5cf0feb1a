/*
 * Stand-in for the binding data type sms.provider.VasaProviderInfo.
 */
package com.vmware.vim.binding.sms.provider;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class VasaProviderInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private String uid;
   private String namespace;

   public String getUid() {
      return uid;
   }

   public void setUid(String uid) {
      this.uid = uid;
   }

   public String getNamespace() {
      return namespace;
   }

   public void setNamespace(String namespace) {
      this.namespace = namespace;
   }
}
