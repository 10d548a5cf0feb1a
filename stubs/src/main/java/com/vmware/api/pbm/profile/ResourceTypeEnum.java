/*
 * Stand-in for the vAPI PBM bindings: the known resource types.
 */
package com.vmware.api.pbm.profile;

public enum ResourceTypeEnum {
   STORAGE
}
