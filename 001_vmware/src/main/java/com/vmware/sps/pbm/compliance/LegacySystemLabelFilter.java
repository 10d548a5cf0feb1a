/*
 * A compliance check filter that keeps an inventory service and an empty list of compliance
 * results, both set up when the filter is constructed.
 */
package com.vmware.sps.pbm.compliance;

import com.vmware.sps.InventoryService;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;

import java.util.ArrayList;

public class LegacySystemLabelFilter implements ComplianceCheckFilter {
   private InventoryService _inventoryService;
   private ArrayList<ComplianceResult> list;

   /**
    * The inventory service is stored as given, with no null check here.
    */
   public LegacySystemLabelFilter(InventoryService inventoryService) {
      list = new ArrayList<ComplianceResult>();
      _inventoryService = inventoryService;
   }
   
   @Override
   public void process(ComplianceCheckContext context) {
         
   }
}
