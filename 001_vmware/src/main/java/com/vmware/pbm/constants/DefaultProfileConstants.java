/*
 * Holds fixed ids, names, descriptions and a namespace for the default vSAN and VVol storage
 * profiles as plain string constants. The two ids match those of VSAN and VVOL in
 * DefaultProfileEnums, while the vSAN name and description here read differently from that enum's.
 */
package com.vmware.pbm.constants;

/**
 * This class holds the pre defined constants for the default system generated 
 * VSAN and VVOL profiles.
 */
@Deprecated
public class DefaultProfileConstants {
   
   public static final String VVOL_DEFAULT_PROFILE_ID = "f4e5bade-15a2-4805-bf8e-52318c4ce443";

   public static final String VSAN_DEFAULT_PROFILE_ID = "aa6d5a82-1c88-45da-85d3-3d74b91a5bad";

   public static final String VSAN_DEFAULT_PROFILE_NAME = "vSAN Default Storage Policy";
   
   public static final String VVOL_DEFAULT_PROFILE_NAME = "VVol No Requirements Policy";
   
   public static final String VSAN_DEFAULT_PROFILE_DESCRIPTION =
         "Storage policy used as default for vSAN datastores";
   
   public static final String VVOL_DEFAULT_PROFILE_DESCRIPTION =
         "Allow the datastore to determine the best placement strategy for storage objects";
   
   public static final String VSAN_NAMESPACE = "VSAN";
}
