/*
 * Stand-in for the PBM binding type pbm.capability.types.BuiltinTypesEnum.
 */
package com.vmware.vim.binding.pbm.capability.types;

public enum BuiltinTypesEnum {
   /**
    * PBM also defines XSD_SHORT and XSD_INTEGER.
    */
   XSD_LONG, XSD_INT, XSD_STRING, XSD_BOOLEAN, XSD_DOUBLE, XSD_DATETIME, VMW_TIMESPAN, VMW_POLICY
}
