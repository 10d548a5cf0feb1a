/*
 * Stand-in for the PBM binding type pbm.AboutInfo.
 */
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class AboutInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String name;
   public String version;
   public String instanceUuid;

   public AboutInfo() {
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public String getInstanceUuid() {
      return instanceUuid;
   }

   public void setInstanceUuid(String instanceUuid) {
      this.instanceUuid = instanceUuid;
   }
}
