/*
 * Looks up the VMODL version registered for a class through the global version map.
 */
package com.vmware.sps.util;

import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

public class VersionFinder 
{
   
   public VmodlVersion findVersion(final Class clazz) {
      return VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(clazz);
   }
   
}
