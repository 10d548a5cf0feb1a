/*
 * Stand-in for the PBM binding type pbm.capability.provider.LineOfServiceInfo.
 */
package com.vmware.vim.binding.pbm.capability.provider;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;

public class LineOfServiceInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String lineOfService;
   public ExtendedElementDescription name;

   public LineOfServiceInfo() {
   }

   public String getLineOfService() {
      return lineOfService;
   }

   public void setLineOfService(String lineOfService) {
      this.lineOfService = lineOfService;
   }

   public ExtendedElementDescription getName() {
      return name;
   }

   public void setName(ExtendedElementDescription name) {
      this.name = name;
   }

   public enum LineOfServiceEnum {
      INSPECTION, COMPRESSION, ENCRYPTION, REPLICATION, CACHING, PERSISTENCE, DATA_PROVIDER,
      DATASTORE_IO_CONTROL
   }
}
