/*
 * Stand-in for the PBM binding type pbm.capability.provider.VaioDataServiceInfo.
 */
package com.vmware.vim.binding.pbm.capability.provider;

public class VaioDataServiceInfo extends LineOfServiceInfo {

   private static final long serialVersionUID = 1L;

   public String filterName;
   public String version;
   public String[] vibIds;

   public VaioDataServiceInfo() {
   }

   public String getFilterName() {
      return filterName;
   }

   public void setFilterName(String filterName) {
      this.filterName = filterName;
   }

   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public String[] getVibIds() {
      return vibIds;
   }

   public void setVibIds(String[] vibIds) {
      this.vibIds = vibIds;
   }
}
