/*
 * Holds constants shared across the service: VASA version strings, the labels, ids and category
 * that describe the legacy VASA 1.0 form, a namespace separator, a provider author name, an
 * initial generation id of zero and a fixed device group id.
 */
package com.vmware.sps.util;

import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;

/*
 * This module contains shared constants
 */
public class Constants {

   public static final String VASA_VERSION_1_0  = "1.0";
   public static final String VASA_VERSION_1_5  = "1.5";
   public static final String VASA_VERSION_2_0  = "2.0";
   public static final String VASA_VERSION_3_0  = "3.0";
   public static final String VASA_LEGACY_VENDOR_LABEL = "VASA 1.0";
   /**
    * Aliases VASA_VERSION_1_0, so the legacy version follows that constant if it changes.
    */
   public static final String VASA_LEGACY_VERSION = VASA_VERSION_1_0;

   public static final String VASA_LEGACY_PROPERTY_LABEL = "SystemLabel";
   public static final String VASA_LEGACY_PROPERTY_ID = "SystemLabel";

   public static final String VASA_LEGACY_CAPABILITY_ID = "SystemLabel";
   public static final String VASA_LEGACY_CATEGORY = "legacy";

   public static final String NS_SEPARATOR = "###";

   public static final String PROVIDER_AUTHOR = "Profile-Driven Storage Management";

   public static final long INIT_GENERATION_ID = 0;

   public static final String  STORAGE_RESOURCE_TYPE = ResourceTypeEnum.STORAGE.toString();

   public static final String NON_LEGACY_VP_TYPE = "nonLegacy";

   public static final String AUTO_RG_DEVICE_GROUP_ID = "ffffffff-ffff-ffff-ffff-ffffffffffff";

}
