/*
 * Stand-in for the PBM binding type pbm.profile.ResourceTypeEnum.
 */
package com.vmware.vim.binding.pbm.profile;

public enum ResourceTypeEnum {
   STORAGE
}
