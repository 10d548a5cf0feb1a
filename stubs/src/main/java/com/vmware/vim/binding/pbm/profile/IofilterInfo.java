/*
 * Stand-in for the PBM binding type pbm.profile.IofilterInfo.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class IofilterInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String vibId;
   public String filterType;

   public IofilterInfo() {
   }

   public IofilterInfo(String vibId, String filterType) {
      this.vibId = vibId;
      this.filterType = filterType;
   }

   public String getVibId() {
      return vibId;
   }

   public void setVibId(String vibId) {
      this.vibId = vibId;
   }

   public String getFilterType() {
      return filterType;
   }

   public void setFilterType(String filterType) {
      this.filterType = filterType;
   }

   public enum FilterType {
      INSPECTION, COMPRESSION, ENCRYPTION, REPLICATION, CACHE, DATAPROVIDER, DATASTOREIOCONTROL
   }
}
